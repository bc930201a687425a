package com.wn.retail.jpos113.service.jmx;

/**
 * Receives the attribute values a JavaPOS device service publishes for monitoring (e.g. through an MBean). The
 * service calls the populate methods whenever a value changes; implementations only store or forward the values and
 * must not throw.
 */
public interface IServiceAttributeValuePopulator {

   /**
    * @param newValue new JavaPOS State (JposConst.JPOS_S_*).
    */
   void populateJavaPosState(int newValue);

   /**
    * @param newValue new JavaPOS PowerState (JposConst.JPOS_PS_*).
    */
   void populateJavaPosPowerState(int newValue);

   /**
    * @param newValue JavaPOS DeviceServiceVersion of the service.
    */
   void populateJavaPosDeviceServiceVersion(int newValue);
}
