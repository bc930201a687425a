/*
 * Tests the tone indicator service through RecordingToneIndicator. Before each test the device is
 * opened under ACOSEL_JDD, claimed, enabled and given tone 1 (500 pitch, 20 ms) and tone 2 (700
 * pitch, 30 ms) with no inter-tone wait, and it is closed after each test. Synchronous tests check
 * the tones that Beeper recorded, in order. Asynchronous tests use output IDs and wait for the
 * matching OutputCompleteEvent with awaitOutputComplete. Error cases must fail with the JavaPOS
 * error code that assertJposError checks.
 */
package com.wn.retail.jpos113;

import static com.wn.retail.jpos113.SelTestSupport.assertJposError;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wn.retail.jpos113.SelTestSupport.RecordingToneIndicator;
import com.wn.retail.jpos113.beeper.Beeper;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import jpos.JposConst;
import jpos.events.OutputCompleteEvent;

/** Tones, their events and their errors. */
class ToneTest {

   private final RecordingToneIndicator ti = new RecordingToneIndicator();

   @BeforeEach
   void openClaimEnable() throws Exception {
      ti.open("ACOSEL_JDD");
      ti.claim(1000);
      ti.setDeviceEnabled(true);
      ti.setTone1Pitch(500);
      ti.setTone1Duration(20);
      ti.setTone2Pitch(700);
      ti.setTone2Duration(30);
      ti.setInterToneWait(0);
      // Beeper's record is static, so tones from earlier tests are cleared here and each test
      // counts from zero.
      Beeper.clearPlayedTones();
   }

   @AfterEach
   void close() throws Exception {
      ti.close();
   }

   /**
    * Compares the counts first, so a missing or extra tone fails outright; each recorded tone is
    * an array of {duration, pitch}, as the setup values show.
    */
   private static void assertTones(List<int[]> played, int[]... expected) {
      assertEquals(expected.length, played.size());
      for (int i = 0; i < expected.length; i++) {
         assertArrayEquals(expected[i], played.get(i));
      }
   }

   @Test
   void synchronousSoundPlaysBothTonesEachCycle() throws Exception {
      // Two cycles play tone 1 and then tone 2 twice, giving four recorded tones; the 10 ms wait
      // between cycles is not recorded.
      ti.sound(2, 10);
      int[] tone1 = { 20, 500 };
      int[] tone2 = { 30, 700 };
      assertTones(Beeper.getPlayedTones(), tone1, tone2, tone1, tone2);
   }

   @Test
   void asynchronousSoundReturnsAtOnceAndCompletesWithItsOutputID() throws Exception {
      ti.setTone1Duration(400);
      ti.setAsyncMode(true);
      // With tone 1 at 400 ms, a return within 300 ms shows that the asynchronous sound does not
      // wait for the tone to play.
      long start = System.currentTimeMillis();
      ti.sound(1, 0);
      assertTrue(System.currentTimeMillis() - start < 300);
      int outputID = ti.getOutputID();
      ti.awaitOutputComplete(outputID);
   }

   @Test
   void clearOutputDropsAQueuedJob() throws Exception {
      ti.setTone1Duration(300);
      ti.setAsyncMode(true);
      ti.sound(1, 0);
      ti.sound(1, 0);
      // The first 300 ms job is still playing, so this second job is queued when clearOutput runs
      // and must never get an OutputCompleteEvent.
      int queued = ti.getOutputID();
      ti.clearOutput();
      ti.sound(1, 0);
      int last = ti.getOutputID();
      // Waiting for the third job shows that output works again after the clear, and it gives the
      // dropped job time to report, if it wrongly did.
      ti.awaitOutputComplete(last);
      assertTrue(ti.events().stream().noneMatch(
            e -> e instanceof OutputCompleteEvent && ((OutputCompleteEvent) e).getOutputID() == queued));
   }

   @Test
   void foreverSoundPlaysUntilCleared() throws Exception {
      ti.setAsyncMode(true);
      // A count of -1 is accepted here because async mode is on; illegalNumbersOfCycles shows that
      // synchronous mode rejects it.
      ti.sound(-1, 0);
      long end = System.currentTimeMillis() + 3000;
      // Polls for up to 3 s until three full cycles, or six tones, have been recorded; the assert
      // after clearOutput reports the actual count if the deadline passes first.
      while (Beeper.getPlayedTones().size() < 6 && System.currentTimeMillis() < end) {
         Thread.sleep(20);
      }
      ti.clearOutput();
      assertTrue(Beeper.getPlayedTones().size() >= 6, "tones played: " + Beeper.getPlayedTones().size());
   }

   @Test
   void soundImmediatePlaysBothTonesOnce() throws Exception {
      ti.soundImmediate();
      assertTones(Beeper.getPlayedTones(), new int[] { 20, 500 }, new int[] { 30, 700 });
   }

   @Test
   void illegalNumbersOfCycles() {
      // Without async mode, the forever count -1 fails with JPOS_E_ILLEGAL, and so does zero.
      assertJposError(JposConst.JPOS_E_ILLEGAL, () -> ti.sound(-1, 0));
      assertJposError(JposConst.JPOS_E_ILLEGAL, () -> ti.sound(0, 0));
   }

   @Test
   void freezeEventsHoldsEventsUntilReleased() throws Exception {
      ti.setFreezeEvents(true);
      ti.setAsyncMode(true);
      ti.sound(1, 0);
      int outputID = ti.getOutputID();
      // Half a second is far longer than the 50 ms of tones, so completion has already happened,
      // and frozen events must keep the event list empty.
      Thread.sleep(500);
      assertTrue(ti.events().isEmpty());
      // Unfreezing delivers the held OutputCompleteEvent, which awaitOutputComplete then finds.
      ti.setFreezeEvents(false);
      ti.awaitOutputComplete(outputID);
   }

   @Test
   void checkHealthIsNotSupported() {
      assertJposError(JposConst.JPOS_E_ILLEGAL, () -> ti.checkHealth(JposConst.JPOS_CH_INTERNAL));
   }

   @Test
   void retrieveStatisticsReportsTheUnifiedPOSVersion() throws Exception {
      String[] buffer = new String[1];
      ti.retrieveStatistics(buffer);
      assertTrue(buffer[0].contains("<UnifiedPOSVersion>1.13</UnifiedPOSVersion>"), buffer[0]);
   }
}
