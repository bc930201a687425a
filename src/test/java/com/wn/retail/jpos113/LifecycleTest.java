/*
 * Checks the service's life cycle through a ToneIndicator control and one directly created
 * WNSpecialElectronicACO. It covers open, claim and enable and their reverse, reopening a closed
 * instance, and the JavaPOS error codes for an unknown name, bad entry properties, wrong call
 * order, a lost connection and a second claim. After each test the control is closed if still
 * open, and SelWorld is reconnected.
 */
package com.wn.retail.jpos113;

import static com.wn.retail.jpos113.SelTestSupport.assertJposError;
import static com.wn.retail.jpos113.SelTestSupport.entry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvozo.jdd.SelWorld;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import jpos.JposConst;
import jpos.ToneIndicator;

/** The service's life cycle through the JavaPOS control, on the J/DD entry. */
class LifecycleTest {

   private final ToneIndicator ti = new ToneIndicator();

   @AfterEach
   void closeAndReconnect() throws Exception {
      // Several tests leave the control closed or never manage to open it, so close is called only
      // when it is open.
      if (ti.getState() != JposConst.JPOS_S_CLOSED) {
         ti.close();
      }
      // Restores the connection that enableWhileDisconnectedIsOffline cuts.
      SelWorld.reconnect();
   }

   @Test
   void openClaimEnableDisableReleaseClose() throws Exception {
      ti.open("ACOSEL_JDD");
      assertEquals(JposConst.JPOS_S_IDLE, ti.getState());
      assertTrue(ti.getPhysicalDeviceName().contains("Special Electronic ACO"));
      ti.claim(1000);
      assertTrue(ti.getClaimed());
      ti.setDeviceEnabled(true);
      assertTrue(ti.getDeviceEnabled());
      ti.setDeviceEnabled(false);
      assertFalse(ti.getDeviceEnabled());
      ti.release();
      assertFalse(ti.getClaimed());
      ti.close();
      assertEquals(JposConst.JPOS_S_CLOSED, ti.getState());
   }

   @Test
   void closedServiceInstanceOpensAgain() throws Exception {
      // Uses the service class without the control to show that close leaves the same instance
      // able to open again.
      WNSpecialElectronicACO service = new WNSpecialElectronicACO();
      service.open("ACOSEL_JDD", null);
      service.close();
      service.open("ACOSEL_JDD", null);
      assertEquals(JposConst.JPOS_S_IDLE, service.getState());
      service.close();
   }

   @Test
   void unknownLogicalNameIsNoExist() {
      assertJposError(JposConst.JPOS_E_NOEXIST, () -> ti.open("NO_SUCH_DEVICE"));
   }

   @Test
   void invalidBooleanOptionIsNoService() {
      // sensorEvents set to maybe, which is not a boolean value, must make open fail with
      // JPOS_E_NOSERVICE.
      String name = entry("ACOSEL_JDD", "LIFECYCLE_BAD_OPTION", "sensorEvents", "maybe");
      assertJposError(JposConst.JPOS_E_NOSERVICE, () -> ti.open(name));
   }

   @Test
   void duplicateAliasIsNoService() {
      // Door is already the alias of DIGITALIN1 in the base entry, so giving it to DIGITALIN3 as
      // well must make open fail with JPOS_E_NOSERVICE.
      String name = entry("ACOSEL_JDD", "LIFECYCLE_DUPLICATE_ALIAS", "DIGITALIN3", "alias=Door");
      assertJposError(JposConst.JPOS_E_NOSERVICE, () -> ti.open(name));
   }

   @Test
   void enableBeforeClaimIsNotClaimed() throws Exception {
      ti.open("ACOSEL_JDD");
      assertJposError(JposConst.JPOS_E_NOTCLAIMED, () -> ti.setDeviceEnabled(true));
   }

   @Test
   void enableWhileDisconnectedIsOffline() throws Exception {
      ti.open("ACOSEL_JDD");
      ti.claim(1000);
      // The connection drops after the claim, so the error comes from enabling, and the control
      // must stay disabled.
      SelWorld.disconnect();
      assertJposError(JposConst.JPOS_E_OFFLINE, () -> ti.setDeviceEnabled(true));
      assertFalse(ti.getDeviceEnabled());
   }

   @Test
   void secondClaimIsClaimed() throws Exception {
      ti.open("ACOSEL_JDD");
      // A second control opens the same name; while ti holds the claim, claim(0) on it fails at
      // once with JPOS_E_CLAIMED, and finally closes it so no open control is left.
      ToneIndicator other = new ToneIndicator();
      other.open("ACOSEL_JDD");
      try {
         ti.claim(1000);
         assertJposError(JposConst.JPOS_E_CLAIMED, () -> other.claim(0));
      } finally {
         other.close();
      }
   }
}
