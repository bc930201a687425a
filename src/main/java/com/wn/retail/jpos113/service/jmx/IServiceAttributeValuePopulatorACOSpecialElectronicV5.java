package com.wn.retail.jpos113.service.jmx;

import java.util.Map;

/**
 * Attribute value populator of the special electronic (ToneIndicator) service: adds the signal and port values to
 * the common JavaPOS values.
 */
public interface IServiceAttributeValuePopulatorACOSpecialElectronicV5 extends IServiceAttributeValuePopulator {

   /**
    * @param signalList name or comma separated names of the signals changed last.
    */
   void populateChangedSignals(String signalList);

   /**
    * @param inputPorts available input ports, key: alias / mapped name, value: port name.
    */
   void populateInputPorts(Map<?, ?> inputPorts);

   /**
    * @param outputPorts available output ports, key: alias / mapped name, value: port name.
    */
   void populateOutputPorts(Map<?, ?> outputPorts);

   /**
    * @param port input port name.
    * @param isOn true if the signal is set.
    */
   void populateInputPortState(String port, boolean isOn);

   /**
    * @param port output port name.
    * @param isOn true if the signal is set.
    */
   void populateOutputPortState(String port, boolean isOn);

   /**
    * @param isGenericUsageEnabled true if the service runs in generic (configured port) mode.
    */
   void populateIsGenericUsageEnabled(boolean isGenericUsageEnabled);
}
