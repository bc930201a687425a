/*
 * Drives the ToneIndicator service's generic directIO commands on the ACOSEL_JDD entry against the
 * simulated SelWorld hardware and checks port levels, answers and recorded events. Each test
 * starts from a reset SelWorld and a control that is open, claimed, power-notifying and enabled.
 * Closing and SelWorld.reconnect afterwards undo a disconnect done by a test. Answers are read
 * through query, which passes a one-element text array that the service writes back into.
 */
package com.wn.retail.jpos113;

import static com.wn.retail.jpos113.IWNSpecialElectronicACOConst.DIRECT_IO_COMMAND_OPERATE_AUDIO_PORT_UDM;
import static com.wn.retail.jpos113.IWNSpecialElectronicACOConst.DIRECT_IO_COMMAND_OPERATE_SYSTEM_PORT_UDM;
import static com.wn.retail.jpos113.IWNSpecialElectronicACOConst.DIRECT_IO_COMMAND_PULSE_OUTPUT_PORT;
import static com.wn.retail.jpos113.IWNSpecialElectronicACOConst.DIRECT_IO_COMMAND_SWITCH_OUTPUT_PORTS_UDM;
import static com.wn.retail.jpos113.IWNSpecialElectronicACOConst.DIRECT_IO_COMMAND_TOGGLE_OUTPUT_PORT;
import static com.wn.retail.jpos113.IWNSpecialElectronicACOConst.DIRECT_IO_COMMAND_TOGGLE_OUTPUT_PORT_UDM;
import static com.wn.retail.jpos113.SelTestSupport.assertJposError;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvozo.jdd.SelWorld;
import com.wn.retail.jpos113.SelTestSupport.RecordingToneIndicator;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import jpos.JposConst;

/** Generic directIO commands, their events and power reporting, on the J/DD entry. */
class GenericDirectIOTest {

   /**
    * JUnit creates a new test instance per method, so each test gets a fresh control whose
    * recorded DirectIO and StatusUpdate events it can wait for.
    */
   private final RecordingToneIndicator ti = new RecordingToneIndicator();

   @BeforeEach
   void openClaimEnable() throws Exception {
      SelWorld.reset();
      ti.open("ACOSEL_JDD");
      ti.claim(1000);
      // JavaPOS accepts PowerNotify only while the device is disabled, so it is set before
      // enabling; it is what lets powerStateFollowsTheConnection receive power status events.
      ti.setPowerNotify(JposConst.JPOS_PN_ENABLED);
      ti.setDeviceEnabled(true);
   }

   @AfterEach
   void close() throws Exception {
      ti.close();
      // Reconnects after every test so that a test that disconnected SelWorld does not leave the
      // next one offline.
      SelWorld.reconnect();
   }

   /**
    * Sends the command with the single data value all and the port list as text, then returns what
    * the service left in text[0]; after DIGITALIN1 goes high, query(11004, 1, "Door") is expected
    * to give "Door=ON".
    */
   private String query(int command, int all, String ports) throws Exception {
      String[] text = { ports };
      ti.directIO(command, new int[] { all }, text);
      return text[0];
   }

   @Test
   void switchOutputByAlias() throws Exception {
      // Output ports are addressed by their configured alias; PoleLightRed is expected to drive
      // DIGITALOUT1.
      ti.directIO(DIRECT_IO_COMMAND_SWITCH_OUTPUT_PORTS_UDM, new int[1], "PoleLightRed=ON");
      assertTrue(SelWorld.isOutputHigh("DIGITALOUT1"));
      ti.directIO(DIRECT_IO_COMMAND_SWITCH_OUTPUT_PORTS_UDM, new int[1], "PoleLightRed=OFF");
      assertFalse(SelWorld.isOutputHigh("DIGITALOUT1"));
   }

   @Test
   void inputStateByAliasAndItsEvent() throws Exception {
      SelWorld.setInputLevel("DIGITALIN1", true);
      // Waits for event 11000 with data 1 and Door as the first object entry before querying, so
      // the state is read only after the service has seen the change.
      ti.awaitDirectIO(11000, e -> e.getData() == 1 && "Door".equals(((String[]) e.getObject())[0]));
      assertEquals("Door=ON", query(11004, 1, "Door"));
   }

   @Test
   void inputStatesAreResentOnEnable() throws Exception {
      ti.setDeviceEnabled(false);
      SelWorld.setInputLevel("DIGITALIN2", true);
      // The input changes while the device is disabled; the pause gives any reaction time to
      // arrive before the events are cleared, so the wait below can only be met by an event sent
      // after re-enabling.
      Thread.sleep(200);
      ti.clearEvents();
      ti.setDeviceEnabled(true);
      ti.awaitDirectIO(11000, e -> e.getData() == 1 && "Proximity".equals(((String[]) e.getObject())[0]));
   }

   @Test
   void pulseSwitchesOnThenOffAfterPulseTime() throws Exception {
      // The test expects the pulse call to return only after the pulse ends, so it runs on its own
      // thread: 150 ms in, the port must be high, and after join it must be low again.
      Thread pulse = new Thread(() -> {
         try {
            ti.directIO(DIRECT_IO_COMMAND_PULSE_OUTPUT_PORT, new int[1], "PoleLightGreen");
         } catch (Exception e) {
            // Runnable.run cannot throw checked exceptions, so the failure is wrapped.
            throw new RuntimeException(e);
         }
      });
      pulse.start();
      Thread.sleep(150);
      assertTrue(SelWorld.isOutputHigh("DIGITALOUT2"));
      pulse.join();
      assertFalse(SelWorld.isOutputHigh("DIGITALOUT2"));
   }

   @Test
   void toggleOnlyWhereAllowed() throws Exception {
      // The plain toggle takes its two times from the data array (300 and 700); the UDM form takes
      // them in the text as alias:first:second. The same text for PoleLightGreen is expected to be
      // refused with JPOS_E_ILLEGAL.
      ti.directIO(DIRECT_IO_COMMAND_TOGGLE_OUTPUT_PORT, new int[] { 300, 700 }, "PoleLightRed");
      ti.directIO(DIRECT_IO_COMMAND_TOGGLE_OUTPUT_PORT_UDM, new int[1], "MeiNoteIn:300:700");
      assertTrue(SelWorld.isOutputHigh("CURR_SRC1"));
      assertJposError(JposConst.JPOS_E_ILLEGAL, () -> ti.directIO(DIRECT_IO_COMMAND_TOGGLE_OUTPUT_PORT_UDM, new int[1], "PoleLightGreen:300:700"));
   }

   @Test
   void configuredPortsAreListedWithTheirAliases() throws Exception {
      // Each answer is one comma-separated string of port=alias items; they are sorted before
      // comparing so the check does not depend on the order the service lists them in.
      assertEquals(Arrays.asList("DIGITALIN1=Door", "DIGITALIN2=Proximity"), Arrays.asList(sorted(query(11002, 0, null))));
      assertEquals(Arrays.asList("CURR_SRC1=MeiNoteIn", "DIGITALOUT1=PoleLightRed", "DIGITALOUT2=PoleLightGreen"),
            Arrays.asList(sorted(query(11012, 0, null))));
   }

   private static String[] sorted(String list) {
      // An empty answer yields one empty item, because splitting an empty string returns an array
      // holding that string.
      String[] items = list.split(",");
      Arrays.sort(items);
      return items;
   }

   @Test
   void audioOperationChangesItsStateAndSendsAnEvent() throws Exception {
      ti.directIO(DIRECT_IO_COMMAND_OPERATE_AUDIO_PORT_UDM, new int[1], "Audio:disableAudio");
      // Both the 12000 event and query 11019 report the audio port as Audio={isAudioEnabled=...};
      // only that prefix is compared, so the rest of the reported state may vary.
      ti.awaitDirectIO(12000, e -> ((String[]) e.getObject())[0].startsWith("Audio={isAudioEnabled=false"));
      assertTrue(query(11019, 0, null).startsWith("Audio={isAudioEnabled=false"));
      ti.directIO(DIRECT_IO_COMMAND_OPERATE_AUDIO_PORT_UDM, new int[1], "Audio:enableAudio");
      assertTrue(query(11019, 0, null).startsWith("Audio={isAudioEnabled=true"));
   }

   @Test
   void rebootWithoutPowerOffDelayFails() {
      // With 0 in the first position of the reboot parameters, the call must fail with
      // JPOS_E_FAILURE.
      assertJposError(JposConst.JPOS_E_FAILURE, () -> ti.directIO(DIRECT_IO_COMMAND_OPERATE_SYSTEM_PORT_UDM, new int[1], "System:rebootSystem=0,1000"));
   }

   @Test
   void powerStateFollowsTheConnection() throws Exception {
      // ONLINE is awaited first, and the events are cleared before reconnecting, so the last wait
      // can only be met by a new ONLINE status sent after the disconnect.
      ti.awaitStatus(JposConst.JPOS_SUE_POWER_ONLINE);
      SelWorld.disconnect();
      ti.awaitStatus(JposConst.JPOS_SUE_POWER_OFF_OFFLINE);
      ti.clearEvents();
      SelWorld.reconnect();
      ti.awaitStatus(JposConst.JPOS_SUE_POWER_ONLINE);
   }
}
