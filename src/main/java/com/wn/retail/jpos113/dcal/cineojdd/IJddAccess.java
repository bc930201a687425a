/*
 * Declares the device facade. Callers register JddAccessMultiplexer listeners and open a device by
 * number with a connect time. They can then read its status, identification strings and an iButton
 * key, and query or drive named input, output and audio ports. Port queries and operations throw
 * JposException, while open, close and the key read declare a plain Exception.
 */
package com.wn.retail.jpos113.dcal.cineojdd;

import com.alvozo.jdd.selv5.data.EDeviceStatus;

import java.util.List;

import jpos.JposException;

/**
 * Facade to the device.
 */
public interface IJddAccess {
    public void addListener( JddAccessMultiplexer aListener);
    public void removeListener( JddAccessMultiplexer aListener);

    public void open( int aDeviceNumber, int aConnectTime)
            throws Exception;
    public void close() throws Exception;

    public EDeviceStatus getSelStatus();
    public boolean isOpen();
    
    /**
     * The key comes back as a raw byte array, not as a string.
     */
    public byte[] readIButtonKey() throws Exception;
    
    // forwarding of some stuff by JDD
    public void trace( String aLevelAndMessage);
    public String getProductName();
    public String getSerialNumber();
    public String getDeviceFirmwareVersion();
    public String getSystemSerialNumber();
    public void setSystemSerialNumber( String aSerialNumber);
    public String getFirmwareVersionElec();
    public String getFirmwareVersionMech();
    public String getUSBSerialNo();
    public String getUSBProductString();
    public String getUSBVendorString();
    public String getMaterialNumber();
    public String getBauZustand();
    public String getPositionCode();
    public String getProductionInfoElec();
    public String getProductionInfoFRUnit();
    public String getRepairDateFru();
    public String getSerialNumberElectronic();
    public String getServiceDataElectronic();
    public String getTeamCenterNumberElectronic();
    
    public List<String> getAvailableInputPortNames();
    public List<String> getAvailableOutputPortNames();
    public List<String> getAvailableAudioPortNames();
    
    public boolean queryBooleanPortState(String aPortName) throws JposException;
    /**
     * The state is returned as an Object, so callers must check its runtime type themselves.
     */
    public Object queryPortState(String aPortName) throws JposException;
    
    /**
     * The listener is passed in, so the event for the named port can go to that one listener
     * alone.
     */
    public void resendEvent(String aPortName,
            JddAccessMultiplexer aListener);
    public void operatePort(String aPortName, String aOperation)
            throws JposException;
    /**
     * The high and low times are in milliseconds. The flag chooses synchronous or asynchronous
     * toggling.
     */
    public void toggleOutputPort(String aPortName,
            int aHighTime, int aLowTime, boolean aToggleSynchronously)
                    throws JposException;
    /**
     * Sets the output to a fixed on or off state, unlike toggleOutputPort, which alternates it
     * using high and low times.
     */
    public void switchOutputPort(String aPortName, boolean aOn)
            throws JposException;

}
