/*
 * These tests check the device MBean that the service registers on the platform MBeanServer under
 * the name built in open(). Its attributes and operations must follow the service: state, power
 * state, version, configured ports, port changes and a single claim for service operations. The
 * MBean must be unregistered on close and never registered when the entry turns it off. Each test
 * opens the one service field through a configuration entry with its own logical name.
 * closeAndReset then closes the service and resets the simulated board, so no test sees another's
 * state.
 */
package com.wn.retail.jpos113.service.jmx;

import static com.wn.retail.jpos113.IWNSpecialElectronicACOConst.DIRECT_IO_COMMAND_SWITCH_OUTPUT_PORTS_UDM;
import static com.wn.retail.jpos113.SelTestSupport.entry;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.Arrays;

import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import com.alvozo.jdd.SelWorld;
import com.wn.retail.jpos113.WNSpecialElectronicACO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import jpos.BaseControl;
import jpos.JposConst;
import jpos.ToneIndicator;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

/** The device MBean of the service, read through the platform MBeanServer. */
class MBeanTest {

   /**
    * This is the JVM-wide server, so attributes are read here as any JMX client would read them.
    */
   private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
   private final WNSpecialElectronicACO service = new WNSpecialElectronicACO();

   @AfterEach
   void closeAndReset() throws Exception {
      // Tests that close the service themselves leave it closed. Reset comes after close because
      // the board should only be reset while no device is open.
      if (service.getState() != JposConst.JPOS_S_CLOSED) {
         service.close();
      }
      SelWorld.reset();
   }

   /** opens a copy of ACOSEL_JDD as a control that allows service claiming does */
   private ObjectName open(String logicalName, String... keyValues) throws Exception {
      // Extra settings come as key/value pairs, such as "MBeanEnabled", "false".
      entry("ACOSEL_JDD", logicalName, keyValues);
      service.enableServiceClaimingFunctionality();
      service.open(logicalName, new Callbacks());
      // This name must match the domain, type and name the service registers. If it does not,
      // getAttribute fails because the MBean is not found.
      return new ObjectName("com.wn.retail.jpos113:type=WNSpecialElectronicACO,name=" + logicalName);
   }

   private ObjectName openClaimEnable(String logicalName) throws Exception {
      ObjectName name = open(logicalName);
      service.claim(1000);
      // JavaPOS allows PowerNotify to be set only while the device is disabled, so it is set
      // before enabling. Only then does PowerState become ONLINE.
      service.setPowerNotify(JposConst.JPOS_PN_ENABLED);
      service.setDeviceEnabled(true);
      return name;
   }

   private Object get(ObjectName name, String attribute) throws Exception {
      return server.getAttribute(name, attribute);
   }

   @Test
   void showsStateVersionGenericUsageAndPorts() throws Exception {
      ObjectName name = open("MBEAN_ATTRIBUTES");
      assertEquals(JposConst.JPOS_S_IDLE, get(name, "State"));
      assertEquals(JposConst.JPOS_PS_UNKNOWN, get(name, "PowerState"));
      assertEquals(service.getDeviceServiceVersion(), get(name, "DeviceServiceVersion"));
      // Dividing drops the last three digits, e.g. 1013000 / 1000 = 1013, which is version 1.13.
      assertTrue(service.getDeviceServiceVersion() / 1000 == 1013, "version " + service.getDeviceServiceVersion());
      assertEquals(Boolean.TRUE, get(name, "GenericUsageEnabled"));
      service.claim(1000);
      service.setPowerNotify(JposConst.JPOS_PN_ENABLED);
      service.setDeviceEnabled(true);
      assertEquals(JposConst.JPOS_PS_ONLINE, get(name, "PowerState"));
      // Each port shows as logical=physical, listed here in alphabetical order of the logical
      // name.
      assertArrayEquals(new String[] { "Door=DIGITALIN1", "Proximity=DIGITALIN2" },
            (String[]) get(name, "InputPorts"));
      assertArrayEquals(new String[] { "MeiNoteIn=CURR_SRC1", "PoleLightGreen=DIGITALOUT2",
            "PoleLightRed=DIGITALOUT1" }, (String[]) get(name, "OutputPorts"));
      // Disabling the device returns PowerState to UNKNOWN even though notification stays enabled.
      service.setDeviceEnabled(false);
      assertEquals(JposConst.JPOS_PS_UNKNOWN, get(name, "PowerState"));
   }

   @Test
   void portChangesShowInChangedSignalsAndPortStates() throws Exception {
      ObjectName name = openClaimEnable("MBEAN_PORTS");
      // The board reports the change to the listeners on this thread, so the attributes can be
      // read straight away without waiting.
      SelWorld.setInputLevel("DIGITALIN1", true);
      assertEquals("Door", get(name, "ChangedSignals"));
      assertTrue(Arrays.asList((String[]) get(name, "InputPortStates")).contains("DIGITALIN1=ON"),
            Arrays.toString((String[]) get(name, "InputPortStates")));
      SelWorld.setInputLevel("DIGITALIN1", false);
      assertTrue(Arrays.asList((String[]) get(name, "InputPortStates")).contains("DIGITALIN1=OFF"));
      // Per the OutputPorts mapping above, PoleLightRed is DIGITALOUT1, so that line must read ON
      // afterwards.
      service.directIO(DIRECT_IO_COMMAND_SWITCH_OUTPUT_PORTS_UDM, new int[1], "PoleLightRed=ON");
      assertEquals("PoleLightRed", get(name, "ChangedSignals"));
      assertTrue(Arrays.asList((String[]) get(name, "OutputPortStates")).contains("DIGITALOUT1=ON"),
            Arrays.toString((String[]) get(name, "OutputPortStates")));
   }

   @Test
   void secondClaimForServiceOperationsFails() throws Exception {
      ObjectName name = openClaimEnable("MBEAN_CLAIM");
      Object[] zero = { Integer.valueOf(0) };
      String[] intSignature = { "int" };
      // Both the timeout 0 and the "int" signature are needed so that invoke finds the operation.
      server.invoke(name, "claimForServiceOperations", zero, intSignature);
      // The service's exception reaches the caller wrapped in MBeanException and is read back
      // through getCause.
      MBeanException e = assertThrows(MBeanException.class,
            () -> server.invoke(name, "claimForServiceOperations", zero, intSignature));
      assertInstanceOf(ServiceClaimFailedException.class, e.getCause());
      // After the release, the same claim succeeds again.
      server.invoke(name, "releaseClaimForServiceOperations", new Object[0], new String[0]);
      server.invoke(name, "claimForServiceOperations", zero, intSignature);
   }

   @Test
   void closeUnregistersTheMBean() throws Exception {
      ObjectName name = openClaimEnable("MBEAN_CLOSE");
      assertTrue(server.isRegistered(name));
      service.close();
      assertFalse(server.isRegistered(name));
   }

   @Test
   void noMBeanWhenDisabledByConfiguration() throws Exception {
      ObjectName name = open("MBEAN_DISABLED", "MBeanEnabled", "false");
      assertEquals(JposConst.JPOS_S_IDLE, service.getState());
      assertFalse(server.isRegistered(name));
      // The pattern matches any MBean in the domain with this name key, whatever its type, so no
      // other registration slips through.
      assertTrue(server.queryNames(new ObjectName("com.wn.retail.jpos113:name=MBEAN_DISABLED,*"), null).isEmpty());
   }

   /** the callbacks a control hands in; events are not looked at here */
   private static final class Callbacks implements EventCallbacks {
      private final ToneIndicator source = new ToneIndicator();

      public BaseControl getEventSource() {
         return source;
      }

      public void fireDataEvent(DataEvent e) {
      }

      public void fireDirectIOEvent(DirectIOEvent e) {
      }

      public void fireErrorEvent(ErrorEvent e) {
      }

      public void fireOutputCompleteEvent(OutputCompleteEvent e) {
      }

      public void fireStatusUpdateEvent(StatusUpdateEvent e) {
      }
   }
}
