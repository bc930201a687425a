package com.wn.retail.jpos113.dcal.cineojdd;

import java.util.EventListener;

/**
 * Local incarnations of JddEventListeners.
 */
public interface IJddEventListener extends EventListener {

	void jddStatusChanged(String aDeviceName, boolean aNewDeviceStatus);


    /**
     * This variant also carries the old status as a String, while the new one stays boolean.
     */
    void jddStatusChangedOld(String aDeviceName, String aOldDeviceStatus,
            boolean aNewDeviceStatus);

    /**
     * Here the status arrives as a String.
     */
    void jddDeviceStatusChangedNew(String aDeviceName, String aDeviceStatus);

    void iButtonStatusChanged(String aDeviceId, boolean aIsPresent);

    
    void onPortStatusChanged(String aPortName, Object aNewPortState);

}
