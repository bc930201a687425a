/*
 * Shared test helpers. entry clones a jpos.xml entry from the JavaPOS service loader's registry
 * under a new logical name with changed properties. assertJposError checks that a call throws a
 * JposException with a given code. RecordingToneIndicator collects the control's events in a list
 * guarded by the list's own monitor: listeners add and notify, and await rescans and waits on that
 * monitor until a match appears or 3 s pass.
 */
package com.wn.retail.jpos113;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import jpos.JposException;
import jpos.ToneIndicator;
import jpos.config.JposEntry;
import jpos.config.simple.SimpleEntry;
import jpos.events.DirectIOEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceLoader;

/**
 * Test support: jpos.xml entries copied under new logical names with changed properties, and a
 * ToneIndicator whose events are recorded.
 */
public final class SelTestSupport {

   /**
    * Only static members are used, so no instance is created.
    */
   private SelTestSupport() {
   }

   /**
    * Registers a copy of the jpos.xml entry <code>base</code> as <code>logicalName</code>.
    * 
    * @param keyValues pairs of property name and value; a null value removes the property
    */
   public static String entry(String base, String logicalName, String... keyValues) {
      // The base entry is copied before any change, so the registered original stays as it is;
      // both casts require it to be a SimpleEntry.
      SimpleEntry entry = (SimpleEntry) ((SimpleEntry) JposServiceLoader.getManager().getEntryRegistry()
            .getJposEntry(base)).copy();
      entry.modifyPropertyValue(JposEntry.LOGICAL_NAME_PROP_NAME, logicalName);
      // keyValues is read in pairs; an odd count reads past the end and throws
      // ArrayIndexOutOfBoundsException.
      for (int i = 0; i < keyValues.length; i += 2) {
         // Each named property is removed first and added back only for a non-null value, so null
         // deletes it and any other value replaces it.
         entry.removeProperty(keyValues[i]);
         if (keyValues[i + 1] != null) {
            entry.addProperty(keyValues[i], keyValues[i + 1]);
         }
      }
      JposServiceLoader.getManager().getEntryRegistry().addJposEntry(logicalName, entry);
      // Returns the logical name so callers can pass entry(...) straight to open.
      return logicalName;
   }

   /** asserts that the call fails with the JavaPOS error code */
   public static JposException assertJposError(int errorCode, Call call) {
      // A call that throws nothing or another exception type fails the test; a wrong code fails
      // with the exception's message.
      JposException e = assertThrows(JposException.class, call::run);
      assertEquals(errorCode, e.getErrorCode(), e.getMessage());
      return e;
   }

   /**
    * Lets lambdas that throw checked exceptions be passed to assertJposError.
    */
   public interface Call {
      void run() throws Exception;
   }

   /** A ToneIndicator control whose DirectIO, StatusUpdate and OutputComplete events are recorded. */
   public static class RecordingToneIndicator extends ToneIndicator {
      /**
       * Guarded by synchronizing on the list itself; events() hands out a copy so callers can
       * iterate without the lock.
       */
      private final List<JposEvent> events = new ArrayList<JposEvent>();

      public RecordingToneIndicator() {
         addDirectIOListener(this::record);
         addStatusUpdateListener(this::record);
         addOutputCompleteListener(this::record);
      }

      private void record(JposEvent e) {
         synchronized (events) {
            events.add(e);
            // Wakes any await blocked on the list so it rescans.
            events.notifyAll();
         }
      }

      /** the events recorded so far */
      public List<JposEvent> events() {
         synchronized (events) {
            return new ArrayList<JposEvent>(events);
         }
      }

      public void clearEvents() {
         synchronized (events) {
            events.clear();
         }
      }

      /** waits up to 3 s for a recorded event that matches */
      public JposEvent await(String what, Predicate<JposEvent> match) throws InterruptedException {
         // The deadline is based on nanoTime, which is not affected by changes to the wall clock.
         long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(3);
         synchronized (events) {
            while (true) {
               // Rescans the whole list on every wake, so an event recorded before the call also
               // matches; clearEvents is how a test excludes earlier events.
               for (JposEvent e : events) {
                  if (match.test(e)) {
                     return e;
                  }
               }
               // Truncated to whole milliseconds: under 1 ms left gives 0, and fail then throws,
               // so wait(0), which would block with no limit, is never reached.
               long left = TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime());
               if (left <= 0) {
                  fail("no " + what + " among " + events);
               }
               // wait releases the lock so record can add events; any wake-up just leads back to
               // the scan.
               events.wait(left);
            }
         }
      }

      public DirectIOEvent awaitDirectIO(int eventNumber, Predicate<DirectIOEvent> match) throws InterruptedException {
         // Matches on the event number first, then applies the caller's predicate to the cast
         // event.
         return (DirectIOEvent) await("DirectIOEvent " + eventNumber, e -> e instanceof DirectIOEvent
               && ((DirectIOEvent) e).getEventNumber() == eventNumber && match.test((DirectIOEvent) e));
      }

      public StatusUpdateEvent awaitStatus(int status) throws InterruptedException {
         return (StatusUpdateEvent) await("StatusUpdateEvent " + status,
               e -> e instanceof StatusUpdateEvent && ((StatusUpdateEvent) e).getStatus() == status);
      }

      public OutputCompleteEvent awaitOutputComplete(int outputID) throws InterruptedException {
         return (OutputCompleteEvent) await("OutputCompleteEvent " + outputID,
               e -> e instanceof OutputCompleteEvent && ((OutputCompleteEvent) e).getOutputID() == outputID);
      }
   }
}
