package com.wn.retail.jpos113.service.jmx.mbean;

import com.wn.retail.jpos113.service.jmx.ServiceClaimFailedException;

/**
 * Standard MBean interface of the special electronic (ToneIndicator) device service. The attributes show the values
 * the service populated last.
 */
public interface ACOSpecialElectronicV5MBean {

   /**
    * @return JavaPOS State (JposConst.JPOS_S_*).
    */
   int getState();

   /**
    * @return JavaPOS PowerState (JposConst.JPOS_PS_*).
    */
   int getPowerState();

   /**
    * @return JavaPOS DeviceServiceVersion.
    */
   int getDeviceServiceVersion();

   /**
    * @return true if the service runs in generic (configured port) mode.
    */
   boolean isGenericUsageEnabled();

   /**
    * @return signal name(s) changed last, comma separated; empty if none yet.
    */
   String getChangedSignals();

   /**
    * @return available input ports as "alias=port", sorted.
    */
   String[] getInputPorts();

   /**
    * @return available output ports as "alias=port", sorted.
    */
   String[] getOutputPorts();

   /**
    * @return last reported input port states as "port=ON" / "port=OFF", sorted by port.
    */
   String[] getInputPortStates();

   /**
    * @return last reported output port states as "port=ON" / "port=OFF", sorted by port.
    */
   String[] getOutputPortStates();

   /**
    * Claims the device service for service operations.
    * 
    * @param timeout maximum wait in ms (-1: forever).
    * @throws ServiceClaimFailedException if the service is still claimed by someone else after the timeout.
    */
   void claimForServiceOperations(int timeout) throws ServiceClaimFailedException;

   /**
    * Releases the claim for service operations.
    */
   void releaseClaimForServiceOperations();
}
