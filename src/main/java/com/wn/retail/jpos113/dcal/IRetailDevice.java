package com.wn.retail.jpos113.dcal;

import com.wn.retail.jpos113.OSServiceConfiguration;

import jpos.JposException;

/**
 * A DCAL device: the device layer below a JavaPOS service. The service opens the device by
 * constructing it, then claims, enables, reads and writes it, and gets its input through the
 * DCALEventListener it hands in.
 */
public abstract class IRetailDevice
{
	/** print debug output to System.out (-DWNJavaPOS.debug.dcal) */
	protected boolean debug = Boolean.getBoolean( "WNJavaPOS.debug.dcal" );

	public abstract void claim() throws JposException;

	public abstract void claim( int timeout ) throws JposException;

	public abstract void release() throws JposException;

	public abstract void enable() throws JposException;

	public abstract void disable() throws JposException;

	public abstract void close() throws JposException;

	public abstract void flush( int flags ) throws JposException;

	public abstract void addEventListener( DCALEventListener listener ) throws JposException;

	public abstract void removeEventListener( DCALEventListener listener );

	public abstract String getDescription( int idx );

	public abstract OSServiceConfiguration getOSServiceConfiguration();

	public abstract boolean isOpened();

	public abstract boolean isClaimed();

	public abstract boolean isEnabled();

	public abstract int read( byte[] buffer, int offset, int length, int timeout ) throws JposException;

	public abstract boolean write( byte[] buffer, int offset, int length, int timeout ) throws JposException;

	public abstract int writeRead( byte[] outBuffer, int outOffset, int outLength, byte[] inBuffer, int inOffset,
			int inLength, int timeout ) throws JposException;
}
