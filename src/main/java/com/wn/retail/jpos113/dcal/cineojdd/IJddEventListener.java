package com.wn.retail.jpos113.dcal.cineojdd;

import java.util.EventListener;

/**
 * Local incarnations of JddEventListeners.
 */
public interface IJddEventListener extends EventListener {

	void jddStatusChanged(String aPortName, boolean aIsOn);


    /**
     * This variant also carries the port's configured alias name; the state is already inverted
     * for an inverted port.
     */
    void jddStatusChangedOld(String aPortName, String aAliasName,
            boolean aIsOn);

    /**
     * Here the status arrives as a String.
     */
    void jddDeviceStatusChangedNew(String aDeviceName, String aDeviceStatus);

    void iButtonStatusChanged(String aDeviceId, boolean aIsPresent);

    
    void onPortStatusChanged(String aPortName, Object aNewPortState);

}
