/*
 * Covers two optional service features, each through a copy of ACOSEL_JDD with extra properties:
 * switching outputs only after a mediator grants access, and reporting inventory and monitoring
 * entries to a JavaCIMAdapter. Tests open their own entry. Afterwards the control is closed if
 * open, the other mediator client's SelTsopAccess is set back to false, and SelWorld is reset, so
 * a busy state set by one test does not reach the next.
 */
package com.wn.retail.jpos113;

import static com.wn.retail.jpos113.IWNSpecialElectronicACOConst.DIRECT_IO_COMMAND_SWITCH_OUTPUT_PORTS_UDM;
import static com.wn.retail.jpos113.SelTestSupport.assertJposError;
import static com.wn.retail.jpos113.SelTestSupport.entry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.alvozo.jdd.SelWorld;
import com.alvozo.mediator.MediatorFactory;
import com.wn.rdbd.dmi.JavaCIMAdapter;
import com.wn.retail.jpos113.SelTestSupport.RecordingToneIndicator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import jpos.JposConst;

/** Output ports switched through the mediator; inventory and monitoring entries to CIM. */
class MediatorCimTest {

   /**
    * Written into the entry copy as MediatorId; the tests use the same id to reach the mediator as
    * the client other.
    */
   private static final String MEDIATOR_ID = "MediatorCimTest";

   private final RecordingToneIndicator ti = new RecordingToneIndicator();

   @AfterEach
   void closeAndReset() throws Exception {
      if (ti.getState() != JposConst.JPOS_S_CLOSED) {
         ti.close();
      }
      MediatorFactory.getMediator(MEDIATOR_ID, "other").setNewState("SelTsopAccess", "false");
      SelWorld.reset();
   }

   private void openMediatorEntry() throws Exception {
      // DIGITALOUT1 gets the alias PoleLightRed with togglePortAllowed and mediator set to TRUE,
      // so switching it goes through the mediator with MEDIATOR_ID.
      ti.open(entry("ACOSEL_JDD", "MEDIATOR_JDD", "MediatorId", MEDIATOR_ID, "DIGITALOUT1",
            "alias=PoleLightRed, togglePortAllowed=TRUE, mediator=TRUE"));
      ti.claim(1000);
      ti.setDeviceEnabled(true);
   }

   @Test
   void switchAsksTheMediatorFirst() throws Exception {
      openMediatorEntry();
      // the level of the port at the moment the mediator grants the service's request
      List<Boolean> levelsWhenGranted = new ArrayList<Boolean>();
      // Watches the mediator's log and records the port's level at the moment the grant for
      // DIGITALOUT1=isOn=true is logged; the message must contain that exact text to count.
      Handler handler = new Handler() {
         public void publish(LogRecord r) {
            String m = r.getMessage();
            if (m.contains("'C1030-SELACO' granted DIGITALOUT1=isOn=true")) {
               levelsWhenGranted.add(Boolean.valueOf(SelWorld.isOutputHigh("DIGITALOUT1")));
            }
         }

         public void flush() {
         }

         public void close() {
         }
      };
      Logger logger = Logger.getLogger(MediatorFactory.class.getName());
      logger.addHandler(handler);
      try {
         ti.directIO(DIRECT_IO_COMMAND_SWITCH_OUTPUT_PORTS_UDM, new int[1], "PoleLightRed=ON");
      } finally {
         // Removed in finally so the handler stops recording even when the call throws.
         logger.removeHandler(handler);
      }
      // Exactly one grant, seen while the port was still low, shows the service asked the mediator
      // before switching; the port must be high afterwards.
      assertEquals(List.of(Boolean.FALSE), levelsWhenGranted);
      assertTrue(SelWorld.isOutputHigh("DIGITALOUT1"));
   }

   @Test
   void switchWhileAnotherClientHoldsTheAccessIsBusy() throws Exception {
      openMediatorEntry();
      // While another client holds SelTsopAccess, the switch must fail with JPOS_E_BUSY and leave
      // the port low; once that client releases it, the same call succeeds.
      MediatorFactory.getMediator(MEDIATOR_ID, "other").setNewState("SelTsopAccess", "true");
      assertJposError(JposConst.JPOS_E_BUSY, () -> ti.directIO(DIRECT_IO_COMMAND_SWITCH_OUTPUT_PORTS_UDM, new int[1], "PoleLightRed=ON"));
      assertFalse(SelWorld.isOutputHigh("DIGITALOUT1"));
      MediatorFactory.getMediator(MEDIATOR_ID, "other").setNewState("SelTsopAccess", "false");
      ti.directIO(DIRECT_IO_COMMAND_SWITCH_OUTPUT_PORTS_UDM, new int[1], "PoleLightRed=ON");
      assertTrue(SelWorld.isOutputHigh("DIGITALOUT1"));
   }

   /** opens, claims and enables a copy with getDMIInfo=on and returns the service's new CIM adapter */
   private JavaCIMAdapter openCimEntry(String logicalName) throws Exception {
      // The adapter created by this open is found by removing the instances that existed before
      // from those after, so exactly one must be new.
      List<JavaCIMAdapter> before = JavaCIMAdapter.getInstances();
      ti.open(entry("ACOSEL_JDD", logicalName, "getDMIInfo", "on"));
      List<JavaCIMAdapter> created = new ArrayList<JavaCIMAdapter>(JavaCIMAdapter.getInstances());
      created.removeAll(before);
      assertEquals(1, created.size(), "CIM adapters created by open");
      JavaCIMAdapter cim = created.get(0);
      // CONF_OPENNAME holding the logical name ties the found adapter to this open.
      assertEquals(logicalName, cim.getInventoryEntries().get("CONF_OPENNAME"));
      ti.claim(1000);
      ti.setDeviceEnabled(true);
      return cim;
   }

   @Test
   void openClaimAndEnableReportInventoryAndMonitoring() throws Exception {
      JavaCIMAdapter cim = openCimEntry("CIM_JDD");
      Map<String, String> inventory = cim.getInventoryEntries();
      assertEquals(WNSpecialElectronicACO.class.getName(), inventory.get("CONF_SERVICECLASS"));
      assertEquals("JavaPOS_ToneIndicator", inventory.get("CONF_CATEGORY"));
      // CONF_DRIVER_VERSION must equal the control's DeviceServiceVersion as decimal text.
      assertEquals(String.valueOf(ti.getDeviceServiceVersion()), inventory.get("CONF_DRIVER_VERSION"));
      assertTrue(inventory.get("CONF_CONNECTION").contains("via J/DD"), inventory.toString());
      assertEquals("SIM0000001", inventory.get("DEVICE_SERIAL_NUMBER"));
      assertEquals("SYS0000001", inventory.get("DEVICE_MODEL_NUMBER"));
      assertTrue(inventory.get("DEVICE_FIRMWARE_VERSION").contains("FRM.electronic=5.12.3"), inventory.toString());
      // Monitoring entries are checked through their joined text: one description each for opened,
      // enabled and online.
      String monitoring = cim.getMonitoringEntries().toString();
      assertTrue(monitoring.contains("description=ToneIndicator is opened"), monitoring);
      assertTrue(monitoring.contains("description=ToneIndicator is enabled"), monitoring);
      assertTrue(monitoring.contains("description=ToneIndicator is online"), monitoring);
   }

   @Test
   void failedDirectIOAddsAnExceptionEntry() throws Exception {
      JavaCIMAdapter cim = openCimEntry("CIM_JDD_FAILURE");
      // The count is taken first so that only the entries added by the failing call are examined.
      int entries = cim.getMonitoringEntries().size();
      // Door is an input port: switching it is illegal
      assertJposError(JposConst.JPOS_E_ILLEGAL, () -> ti.directIO(DIRECT_IO_COMMAND_SWITCH_OUTPUT_PORTS_UDM, new int[1], "Door=ON"));
      // Exactly one entry must follow the old count: type 3, with JPOS_E_ILLEGAL as error code and
      // an exception description.
      List<String> added = cim.getMonitoringEntries().subList(entries, cim.getMonitoringEntries().size());
      assertEquals(1, added.size(), added.toString());
      assertTrue(added.get(0).startsWith("entryType=3, errorCode=" + JposConst.JPOS_E_ILLEGAL), added.get(0));
      assertTrue(added.get(0).contains("description=exception thrown, details="), added.get(0));
   }
}
