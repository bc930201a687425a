/*
 * Tests SeliButtonJdd against SelWorld, where each test puts or removes a key and which is reset
 * after each test. A test opens the device from a Keylock configuration entry, registers Recorder
 * as its only listener, claims it and enables it. It then waits for the n-th key report. The
 * reported array is always 11 bytes long: the first five bytes of DEFAULT_KEY followed by six
 * payload bytes taken from the 8-byte reply. With flipKey these bytes come in reverse order, and
 * without it in reader order.
 */
package com.wn.retail.jpos113.dcal;

import static com.wn.retail.jpos113.SelTestSupport.assertJposError;
import static com.wn.retail.jpos113.SelTestSupport.entry;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.List;

import com.alvozo.jdd.SelWorld;
import com.wn.retail.jpos113.OSServiceConfiguration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import jpos.JposConst;

/** The iButton keylock device as the Keylock service plays it, on the J/DD stand-in. */
class SeliButtonJddTest {

   /** the reader's reply: STX, six payload bytes, checksum */
   private static final byte[] KEY = { 0x01, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77 };
   /**
    * A second reply with a different payload, used to show that a newly inserted key is reported.
    */
   private static final byte[] OTHER_KEY = { 0x01, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x70 };
   /**
    * Reported as it stands when the key is removed; reported() copies its first five bytes.
    */
   private static final byte[] DEFAULT_KEY = { 0x01, 0x01, 0x16, 0x41, 0x57, 0, 0, 0, 0, 0, 0 };

   private final Recorder recorder = new Recorder();
   private SeliButtonJdd device;

   /**
    * Disables only an enabled device, then resets SelWorld so that a key put by one test does not
    * carry into the next.
    */
   @AfterEach
   void disableAndReset() throws Exception {
      if (device != null && device.isEnabled()) {
         device.disable();
      }
      SelWorld.reset();
   }

   private SeliButtonJdd open(String logicalName) throws Exception {
      // The entry named service.Keylock.<logicalName> must exist in the registry, or
      // OSServiceConfiguration throws IllegalArgumentException.
      device = new SeliButtonJdd(null, new OSServiceConfiguration("service.Keylock." + logicalName));
      device.addEventListener(recorder);
      device.claim();
      return device;
   }

   /** the 11 bytes reported for an 8-byte reply: the default's first five, then the payload */
   private static byte[] reported(byte[] key8, boolean flipped) {
      byte[] expected = DEFAULT_KEY.clone();
      for (int i = 0; i < 6; i++) {
         // Flipped, position 5+i takes key8[6-i], so KEY gives 0x66 down to 0x11; unflipped, it
         // takes key8[1+i], giving 0x11 up to 0x66. Bytes 0 and 7 of the reply are never copied.
         expected[5 + i] = key8[flipped ? 6 - i : 1 + i];
      }
      return expected;
   }

   @Test
   void enableReportsTheFlippedKeyAboutHalfASecondLater() throws Exception {
      SelWorld.putKey(KEY);
      open("ACOSEL_IBUTTON");
      long start = System.nanoTime();
      device.enable();
      assertTrue(device.isEnabled());
      byte[] key = recorder.await(1);
      long millis = (System.nanoTime() - start) / 1000000;
      // The 450 ms lower bound checks that the first report comes about half a second after
      // enable, not at once.
      assertTrue(millis >= 450, "reported after " + millis + " ms");
      assertArrayEquals(new byte[] { 0x01, 0x01, 0x16, 0x41, 0x57, 0x66, 0x55, 0x44, 0x33, 0x22, 0x11 }, key);
      // The length passed is 11, the full reported array, not the 8 bytes of the reply.
      assertEquals(11, recorder.lengths.get(0).intValue());
   }

   @Test
   void withoutFlipTheKeyKeepsReaderOrder() throws Exception {
      // The returned name is the logical name opened, with flipKey set to false.
      String name = entry("ACOSEL_IBUTTON", "IBUTTON_NO_FLIP", "flipKey", "false");
      SelWorld.putKey(KEY);
      open(name).enable();
      assertArrayEquals(new byte[] { 0x01, 0x01, 0x16, 0x41, 0x57, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66 },
            recorder.await(1));
   }

   @Test
   void keyOffReportsTheDefaultAndKeyOnTheNewKey() throws Exception {
      SelWorld.putKey(KEY);
      open("ACOSEL_IBUTTON").enable();
      recorder.await(1);
      SelWorld.removeKey();
      // Removing the key produces a second report, equal to DEFAULT_KEY.
      assertArrayEquals(DEFAULT_KEY, recorder.await(2));
      SelWorld.putKey(OTHER_KEY);
      assertArrayEquals(reported(OTHER_KEY, true), recorder.await(3));
   }

   @Test
   void writeReadsAndReportsTheKeyAgain() throws Exception {
      SelWorld.putKey(KEY);
      open("ACOSEL_IBUTTON").enable();
      recorder.await(1);
      // An empty write with a zero timeout returns true and makes the device read the key again.
      assertTrue(device.write(new byte[0], 0, 0, 0));
      // reported on the calling thread, before write returns
      assertEquals(2, recorder.count());
      assertArrayEquals(reported(KEY, true), recorder.await(2));
   }

   @Test
   void secondListenerIsNoService() throws Exception {
      open("ACOSEL_IBUTTON");
      // One listener is already registered by open, so a second one fails with JPOS_E_NOSERVICE
      // even before enable.
      assertJposError(JposConst.JPOS_E_NOSERVICE, () -> device.addEventListener(new Recorder()));
   }

   @Test
   void invalidFlipKeyIsIllegal() {
      String name = entry("ACOSEL_IBUTTON", "IBUTTON_BAD_FLIP", "flipKey", "maybe");
      // A flipKey value that is neither true nor false is rejected when the device is constructed.
      assertJposError(JposConst.JPOS_E_ILLEGAL,
            () -> new SeliButtonJdd(null, new OSServiceConfiguration("service.Keylock." + name)));
   }

   @Test
   void disableThenEnableAgainReportsTheKey() throws Exception {
      SelWorld.putKey(KEY);
      open("ACOSEL_IBUTTON").enable();
      recorder.await(1);
      device.disable();
      assertFalse(device.isEnabled());
      device.enable();
      assertTrue(device.isEnabled());
      // After re-enabling, the unchanged key is reported again.
      assertArrayEquals(reported(KEY, true), recorder.await(2));
      // the new connection reports key changes again
      SelWorld.removeKey();
      assertArrayEquals(DEFAULT_KEY, recorder.await(3));
   }

   /** records the keys reported, in order */
   private static final class Recorder implements DCALEventListener {
      private final List<byte[]> keys = new ArrayList<byte[]>();
      final List<Integer> lengths = new ArrayList<Integer>();

      public synchronized void inputAvailable(byte[] data, int length) {
         // Stores a copy, so a stored report does not depend on the caller leaving the array
         // unchanged.
         keys.add(data.clone());
         lengths.add(Integer.valueOf(length));
         // Wakes any await call that is waiting for this report.
         notifyAll();
      }

      public void statusUpdateOccurred(int status) {
      }

      synchronized int count() {
         return keys.size();
      }

      /** waits up to 3 s for the n-th key report and returns it */
      synchronized byte[] await(int n) throws InterruptedException {
         // The deadline is fixed once, so spurious or early wakeups only shorten the next wait.
         // fail throws before wait could get zero, which would wait without limit.
         long end = System.currentTimeMillis() + 3000;
         while (keys.size() < n) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
               fail("only " + keys.size() + " key reports, expected " + n);
            }
            wait(left);
         }
         // n counts from 1, so await(1) returns the first report.
         return keys.get(n - 1);
      }
   }
}
