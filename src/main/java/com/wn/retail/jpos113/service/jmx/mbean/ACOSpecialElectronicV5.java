package com.wn.retail.jpos113.service.jmx.mbean;

import com.wn.retail.jpos113.service.jmx.IServiceAttributeValuePopulatorACOSpecialElectronicV5;
import com.wn.retail.jpos113.service.jmx.IServiceOperationHandler;
import com.wn.retail.jpos113.service.jmx.ServiceAttributeValuePopulatorFactory;
import com.wn.retail.jpos113.service.jmx.ServiceClaimFailedException;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import jpos.JposConst;

/**
 * Device MBean of the special electronic (ToneIndicator) service. Stores the values the service populates and
 * exposes them as attributes; service claims go through the service's IServiceOperationHandler.
 * <p>
 * The constructor registers the instance in the platform MBeanServer under
 * {@link ServiceAttributeValuePopulatorFactory#createObjectName(String, String)}, replacing an MBean still registered
 * under that name.
 */
public class ACOSpecialElectronicV5 implements ACOSpecialElectronicV5MBean,
      IServiceAttributeValuePopulatorACOSpecialElectronicV5 {

   private static final String[] NO_ENTRIES = new String[0];

   private final IServiceOperationHandler serviceOperationHandler;

   private volatile int state = JposConst.JPOS_S_CLOSED;
   private volatile int powerState = JposConst.JPOS_PS_UNKNOWN;
   private volatile int deviceServiceVersion = 0;
   private volatile boolean genericUsageEnabled = false;
   private volatile String changedSignals = "";
   private volatile String[] inputPorts = NO_ENTRIES;
   private volatile String[] outputPorts = NO_ENTRIES;
   private final Map<String, String> inputPortStates = new ConcurrentSkipListMap<>();
   private final Map<String, String> outputPortStates = new ConcurrentSkipListMap<>();

   /**
    * Creates the MBean and registers it.
    * 
    * @param serviceOperationHandler handler for the claim operations.
    * @param serviceName simple class name of the device service.
    * @param logicalName logical device name the service was opened with.
    * @throws JMException if the MBean cannot be registered.
    */
   public ACOSpecialElectronicV5(IServiceOperationHandler serviceOperationHandler, String serviceName,
         String logicalName) throws JMException {
      if (serviceOperationHandler == null) {
         throw new IllegalArgumentException("serviceOperationHandler must not be null");
      }
      this.serviceOperationHandler = serviceOperationHandler;
      ObjectName objectName = ServiceAttributeValuePopulatorFactory.createObjectName(serviceName, logicalName);
      MBeanServer server = ManagementFactory.getPlatformMBeanServer();
      try {
         server.registerMBean(this, objectName);
      } catch (InstanceAlreadyExistsException e) {
         // an MBean of an earlier open under the same logical name is still there: the new one replaces it
         try {
            server.unregisterMBean(objectName);
         } catch (InstanceNotFoundException gone) {
            // unregistered meanwhile
         }
         server.registerMBean(this, objectName);
      }
   }

   // ---------------- populator ----------------

   public void populateJavaPosState(int newValue) {
      state = newValue;
   }

   public void populateJavaPosPowerState(int newValue) {
      powerState = newValue;
   }

   public void populateJavaPosDeviceServiceVersion(int newValue) {
      deviceServiceVersion = newValue;
   }

   public void populateChangedSignals(String signalList) {
      changedSignals = (signalList == null) ? "" : signalList;
   }

   public void populateInputPorts(Map<?, ?> inputPorts) {
      this.inputPorts = toEntries(inputPorts);
   }

   public void populateOutputPorts(Map<?, ?> outputPorts) {
      this.outputPorts = toEntries(outputPorts);
   }

   public void populateInputPortState(String port, boolean isOn) {
      inputPortStates.put(String.valueOf(port), isOn ? "ON" : "OFF");
   }

   public void populateOutputPortState(String port, boolean isOn) {
      outputPortStates.put(String.valueOf(port), isOn ? "ON" : "OFF");
   }

   public void populateIsGenericUsageEnabled(boolean isGenericUsageEnabled) {
      genericUsageEnabled = isGenericUsageEnabled;
   }

   // ---------------- MBean attributes ----------------

   public int getState() {
      return state;
   }

   public int getPowerState() {
      return powerState;
   }

   public int getDeviceServiceVersion() {
      return deviceServiceVersion;
   }

   public boolean isGenericUsageEnabled() {
      return genericUsageEnabled;
   }

   public String getChangedSignals() {
      return changedSignals;
   }

   public String[] getInputPorts() {
      return inputPorts.clone();
   }

   public String[] getOutputPorts() {
      return outputPorts.clone();
   }

   public String[] getInputPortStates() {
      return toEntries(inputPortStates);
   }

   public String[] getOutputPortStates() {
      return toEntries(outputPortStates);
   }

   // ---------------- MBean operations ----------------

   public void claimForServiceOperations(int timeout) throws ServiceClaimFailedException {
      serviceOperationHandler.claimForServiceOperations(timeout);
   }

   public void releaseClaimForServiceOperations() {
      serviceOperationHandler.releaseClaimForServiceOperations();
   }

   /**
    * @return "key=value" entries of the map, sorted by key; empty for null.
    */
   private static String[] toEntries(Map<?, ?> map) {
      if (map == null || map.isEmpty()) {
         return NO_ENTRIES;
      }
      Map<String, String> sorted = new TreeMap<>();
      for (Map.Entry<?, ?> entry : map.entrySet()) {
         sorted.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
      }
      String[] entries = new String[sorted.size()];
      int i = 0;
      for (Map.Entry<String, String> entry : sorted.entrySet()) {
         entries[i++] = entry.getKey() + "=" + entry.getValue();
      }
      return entries;
   }
}
