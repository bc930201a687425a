/*
 * Exercises the legacy directIO command set and its events through a copy of the ACOSEL_SIM entry,
 * registered as LEGACY_JDD with simulatorHostname removed. Each test resets SelWorld, then opens,
 * claims and enables the copy. The checks read output levels from SelWorld, status bytes from
 * GET_STATE, and texts the service writes into one-element arrays.
 */
package com.wn.retail.jpos113;

import static com.wn.retail.jpos113.IWNSpecialElectronicACOConst.DIRECT_IO_COMMAND_SWITCH_OUTPUT_PORTS_UDM;
import static com.wn.retail.jpos113.IWNSpecialElectronicACOConst.GET_HW_CONFIGURATION;
import static com.wn.retail.jpos113.IWNSpecialElectronicACOConst.GET_SERVICEABILITY_DATA;
import static com.wn.retail.jpos113.IWNSpecialElectronicACOConst.GET_STATE;
import static com.wn.retail.jpos113.IWNSpecialElectronicACOConst.MEI_SWITCH;
import static com.wn.retail.jpos113.IWNSpecialElectronicACOConst.POLELIGHT_RED_OFF;
import static com.wn.retail.jpos113.IWNSpecialElectronicACOConst.POLELIGHT_RED_ON;
import static com.wn.retail.jpos113.IWNSpecialElectronicACOConst.SWITCH_LOGICAL_LIGHT;
import static com.wn.retail.jpos113.SelTestSupport.assertJposError;
import static com.wn.retail.jpos113.SelTestSupport.entry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvozo.jdd.SelWorld;
import com.wn.retail.jpos113.SelTestSupport.RecordingToneIndicator;

import java.util.Arrays;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import jpos.JposConst;

/** The legacy directIO commands and events, on the J/DD stand-in with the simulator's port map. */
class LegacyDirectIOTest {

   private static final String LEGACY_JDD = "LEGACY_JDD";

   private final RecordingToneIndicator ti = new RecordingToneIndicator();

   @BeforeEach
   void openClaimEnable() throws Exception {
      SelWorld.reset();
      // A null value makes entry drop simulatorHostname from the copy; the registered ACOSEL_SIM
      // entry itself is not changed.
      entry("ACOSEL_SIM", LEGACY_JDD, "simulatorHostname", null);
      ti.open(LEGACY_JDD);
      ti.claim(1000);
      ti.setDeviceEnabled(true);
   }

   @AfterEach
   void close() throws Exception {
      ti.close();
   }

   /**
    * GET_STATE fills a caller-supplied byte array; 48 bytes are accepted, while
    * getStateRefusesAShortArray shows that 47 are refused.
    */
   private byte[] getState() throws Exception {
      byte[] state = new byte[48];
      ti.directIO(GET_STATE, new int[1], state);
      return state;
   }

   @Test
   void redLightOnDrivesItsInvertedActiveLowPortHighAndOffLow() throws Exception {
      // The checks fix what SelWorld reports for DIGITALOUT1: high after POLELIGHT_RED_ON, low
      // after POLELIGHT_RED_OFF.
      ti.directIO(POLELIGHT_RED_ON, new int[1], null);
      assertTrue(SelWorld.isOutputHigh("DIGITALOUT1"));
      ti.directIO(POLELIGHT_RED_OFF, new int[1], null);
      assertFalse(SelWorld.isOutputHigh("DIGITALOUT1"));
   }

   @Test
   void sensorChangeSetsItsStatusBitAndSendsEvents() throws Exception {
      SelWorld.setInputLevel("DIGITALIN1", true);
      ti.awaitDirectIO(91, e -> e.getData() == 1);
      // Bit 0x10 of the first status byte is expected to follow DIGITALIN1: set after it went
      // high, clear after it went low.
      assertEquals(0x10, getState()[0] & 0x10);
      String[] inputStates = new String[1];
      // Command 10001002 writes the input states as one text; DIGITALIN1 is expected to show up as
      // couponSensor=on.
      ti.directIO(10001002, new int[1], inputStates);
      assertTrue(inputStates[0].contains("couponSensor=on"), inputStates[0]);
      // Cleared so that the status wait below cannot be met by an event left over from the rising
      // edge.
      ti.clearEvents();
      SelWorld.setInputLevel("DIGITALIN1", false);
      ti.awaitDirectIO(91, e -> e.getData() == 0);
      // Waits for a StatusUpdateEvent with status 2 before reading GET_STATE, so the bit is
      // checked after the service reported the change.
      ti.awaitStatus(2);
      assertEquals(0, getState()[0] & 0x10);
   }

   @Test
   void getStateRefusesAShortArray() {
      // An array one byte short of 48 is expected to be rejected with JPOS_E_CLOSED.
      assertJposError(JposConst.JPOS_E_CLOSED, () -> ti.directIO(GET_STATE, new int[1], new byte[47]));
   }

   @Test
   void commandListHasTheLegacyCommands() throws Exception {
      int[] commands = new int[200];
      // Command 999 fills both arrays passed together in one Object array, each with room for 200
      // entries; the list must hold POLELIGHT_RED_ON but not the generic switch command.
      ti.directIO(999, new int[1], new Object[] { commands, new String[200] });
      assertTrue(IntStream.of(commands).anyMatch(c -> c == POLELIGHT_RED_ON), Arrays.toString(commands));
      assertFalse(IntStream.of(commands).anyMatch(c -> c == DIRECT_IO_COMMAND_SWITCH_OUTPUT_PORTS_UDM), Arrays.toString(commands));
   }

   @Test
   void serviceabilityAndHardwareConfiguration() throws Exception {
      String[] text = new String[1];
      ti.directIO(GET_SERVICEABILITY_DATA, new int[1], text);
      assertTrue(text[0].contains("DEVICE_SERIAL_NUMBER="), text[0]);
      // Checks both that the serial number key is present and that its value is not the text null.
      assertFalse(text[0].contains("DEVICE_SERIAL_NUMBER=null"), text[0]);
      ti.directIO(GET_HW_CONFIGURATION, new int[1], text);
      assertTrue(text[0].contains("portRedLight=DIGITALOUT1"), text[0]);
   }

   @Test
   void switchLogicalLightByItsMappedName() throws Exception {
      // SWITCH_LOGICAL_LIGHT takes comma-separated name=on items using mapped port names:
      // portRedLight drives DIGITALOUT1 and portMei2 drives CURR_SRC2. An item with no value is
      // illegal.
      ti.directIO(SWITCH_LOGICAL_LIGHT, new int[1], new String[] { "portRedLight=on,portMei2=on" });
      assertTrue(SelWorld.isOutputHigh("DIGITALOUT1"));
      assertTrue(SelWorld.isOutputHigh("CURR_SRC2"));
      assertJposError(JposConst.JPOS_E_ILLEGAL, () -> ti.directIO(SWITCH_LOGICAL_LIGHT, new int[1], new String[] { "portRedLight" }));
   }

   @Test
   void meiSwitchByATableRowWithoutNumberIsIllegal() {
      // A row name with 9 is expected to be refused with JPOS_E_ILLEGAL, both for COUPON and for
      // BIM.
      assertJposError(JposConst.JPOS_E_ILLEGAL, () -> ti.directIO(MEI_SWITCH, new int[1], "COUPON,9"));
      assertJposError(JposConst.JPOS_E_ILLEGAL, () -> ti.directIO(MEI_SWITCH, new int[1], "BIM,9"));
   }

   @Test
   void savedPortStatesAreRestored() throws Exception {
      ti.directIO(POLELIGHT_RED_ON, new int[1], null);
      // 10000005 is sent while the red light is on; the light is then switched off, and after
      // 10000006 DIGITALOUT1 must be high again, so the second command restores the level held at
      // the first.
      ti.directIO(10000005, new int[1], null);
      ti.directIO(POLELIGHT_RED_OFF, new int[1], null);
      ti.directIO(10000006, new int[1], null);
      assertTrue(SelWorld.isOutputHigh("DIGITALOUT1"));
   }
}
