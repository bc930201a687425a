package com.wn.retail.jpos113.dcal;

import java.util.EventListener;

/**
 * Listener of a DCAL device: the service that uses the device hands it in and receives the device's
 * input data and status codes.
 */
public interface DCALEventListener extends EventListener
{
	/**
	 * Input data read from the device.
	 * @param data		the data
	 * @param length	number of valid bytes in data
	 */
	void inputAvailable( byte[] data, int length );

	/**
	 * The device status changed.
	 * @param status	the new status code
	 */
	void statusUpdateOccurred( int status );
}
