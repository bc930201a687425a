/*
 * Holds the JavaPOS properties the device services share, guards their getters with a closed-state
 * check that logs and throws, and delivers queued events. putEvent appends to a queue under its
 * monitor and wakes the single event thread that startEventThread creates. That thread takes the
 * oldest event, marks it as in delivery, and fires it to the callbacks outside the lock, so a
 * callback can queue further events. While FreezeEvents is true the thread keeps waiting, and
 * after it turns false, checkEvents or the next putEvent wakes it. stopEventThread clears the
 * thread reference and joins it, leaving queued events in place.
 */
package com.wn.retail.jpos113;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;

import java.util.Iterator;
import java.util.LinkedList;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

/**
 * Base class of the JavaPOS device services: the common properties, their getters, error tracing and the
 * event queue. Queued events reach the EventCallbacks of open() in order, on the event thread, and only
 * while FreezeEvents is false.
 */
public abstract class WNBaseServiceWNLoggerBased implements BaseService, JposServiceInstance {

   /**
    * Set once by the constructor and used for all tracing and error logging.
    */
   protected WNLogger logger;

   /** debug output to System.out? (true when the logger has debug enabled) */
   protected boolean debug;

   /** log each event when it is queued and when it is delivered */
   private final boolean traceEvents;

   /**
    * Starts closed, so every guarded getter throws JPOS_E_CLOSED until a subclass changes the
    * state.
    */
   protected int state = JposConst.JPOS_S_CLOSED;
   protected boolean claimed = false;
   protected boolean deviceEnabled = false;
   protected boolean freezeEvents = false;
   protected boolean autoDisable = false;
   protected int dataCount = 0;
   protected boolean dataEventEnabled = false;
   /**
    * While null, fireEvent drops each event it takes from the queue.
    */
   protected EventCallbacks callbacks = null;
   protected int outputID = 0;
   protected int capPowerReporting = JposConst.JPOS_PR_NONE;
   protected int powerNotify = JposConst.JPOS_PN_DISABLED;
   protected int powerState = JposConst.JPOS_PS_UNKNOWN;
   protected String physicalDeviceName = "";
   protected String physicalDeviceDescription = "";
   protected String checkHealthText = "";
   protected boolean capStatisticsReporting = false;

   /** events waiting for delivery, oldest first */
   private final LinkedList<JposEvent> eventQueue = new LinkedList<JposEvent>();

   /** number of events taken from the queue and not yet delivered (0 or 1) */
   private int eventsInDelivery = 0;

   /**
    * Identity of the current event thread, read and written only under the eventQueue monitor;
    * deliverEvents compares itself with it to learn that it was stopped.
    */
   private Thread eventThread = null;

   protected WNBaseServiceWNLoggerBased(String traceModule, boolean traceEvents) {
      this(WNLibLoggerFactory.getLogger(traceModule), traceEvents);
   }

   protected WNBaseServiceWNLoggerBased(WNLogger logger, boolean traceEvents) {
      this.logger = logger;
      // Sampled once, so a later change of the logger level does not update it.
      this.debug = logger.isDebugEnabled();
      this.traceEvents = traceEvents;
   }

   // *********************************************************************************
   // ***** property helpers and error tracing
   // *********************************************************************************

   protected boolean returnGetBooleanProperties(String name, boolean value) throws JposException {
      // The closed check runs first, so a closed device logs an error and no debug line.
      checkOpened(name);
      logger.debug("%s returns %b", name, value);
      return value;
   }

   protected int returnGetIntProperties(String name, int value) throws JposException {
      checkOpened(name);
      logger.debug("%s returns %d", name, value);
      return value;
   }

   private String returnGetStringProperties(String name, String value) throws JposException {
      checkOpened(name);
      logger.debug("%s returns %s", name, value);
      return value;
   }

   /**
    * Only JPOS_S_CLOSED is rejected; every other state passes.
    */
   private void checkOpened(String name) throws JposException {
      if (state == JposConst.JPOS_S_CLOSED) {
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED, name + ": device closed"));
      }
   }

   protected void throw_ILLEGAL_Exception(String text) throws JposException {
      traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, text));
   }

   /**
    * Logs the exception and throws it.
    */
   protected void traceAndThrowJposException(JposException je) throws JposException {
      logger.error("JposException: errorCode=%d, errorCodeExtended=%d, message=%s", je.getErrorCode(),
            je.getErrorCodeExtended(), je.getMessage());
      // The same instance is rethrown, so callers see the original error codes.
      throw je;
   }

   /**
    * @return the bytes data[offset] .. data[offset+length-1] as hexadecimal text, e.g. "01 A0 FF"
    */
   protected String transformFromByteArray2(byte[] data, int offset, int length) {
      StringBuilder sb = new StringBuilder();
      // Also bounded by data.length, so a too large length is cut: data {0x01, 0xA0, 0xFF}, offset
      // 1, length 5 visits i = 1 and 2 and gives "A0 FF".
      for (int i = offset; i < offset + length && i < data.length; i++) {
         if (sb.length() > 0) {
            sb.append(' ');
         }
         // Masking with 0xFF makes byte -1 print as FF instead of FFFFFFFF.
         sb.append(String.format("%02X", data[i] & 0xFF));
      }
      return sb.toString();
   }

   // *********************************************************************************
   // ***** event queue
   // *********************************************************************************

   /**
    * Queues an event for delivery on the event thread.
    * 
    * @param event the event
    * @param reserved not used
    */
   protected void putEvent(JposEvent event, Object reserved) {
      synchronized (eventQueue) {
         // Only queues the event; nothing is delivered until startEventThread has run.
         eventQueue.addLast(event);
         if (traceEvents) {
            logger.trace("event queued: %s", event.getClass().getSimpleName());
         }
         eventQueue.notifyAll();
      }
   }

   /**
    * @return the number of events queued and not yet delivered
    */
   protected int getNumberOfEvents() {
      synchronized (eventQueue) {
         // Counts an event currently inside a callback as well: two queued and one being fired
         // give 3.
         return eventQueue.size() + eventsInDelivery;
      }
   }

   /**
    * Lets the event thread deliver what waits in the queue.
    */
   protected void checkEvents() {
      synchronized (eventQueue) {
         // Needed after FreezeEvents turns false, because the waiting thread rechecks the flag
         // only when woken.
         eventQueue.notifyAll();
      }
   }

   protected void clearAllEvents() {
      synchronized (eventQueue) {
         // An event already taken for delivery is not affected.
         eventQueue.clear();
      }
   }

   /** drops queued DataEvents and input ErrorEvents */
   protected void clearInputEvents() {
      synchronized (eventQueue) {
         for (Iterator<JposEvent> i = eventQueue.iterator(); i.hasNext();) {
            JposEvent e = i.next();
            // An ErrorEvent whose locus is anything other than JPOS_EL_OUTPUT counts as input.
            if (e instanceof DataEvent || (e instanceof ErrorEvent && ((ErrorEvent) e).getErrorLocus() != JposConst.JPOS_EL_OUTPUT)) {
               i.remove();
            }
         }
      }
   }

   /** drops queued OutputCompleteEvents and output ErrorEvents */
   protected void clearOutputEvents() {
      synchronized (eventQueue) {
         for (Iterator<JposEvent> i = eventQueue.iterator(); i.hasNext();) {
            JposEvent e = i.next();
            if (e instanceof OutputCompleteEvent || (e instanceof ErrorEvent && ((ErrorEvent) e).getErrorLocus() == JposConst.JPOS_EL_OUTPUT)) {
               i.remove();
            }
         }
      }
   }

   /**
    * Starts the event thread unless it runs already.
    */
   protected void startEventThread(String name) {
      synchronized (eventQueue) {
         // A second call is a no-op while a thread is registered; after stopEventThread the
         // reference is null, so a new thread starts.
         if (eventThread != null) {
            return;
         }
         eventThread = new Thread(this::deliverEvents, name + "-EventThread");
         // Daemon, so the event thread never keeps the JVM alive.
         eventThread.setDaemon(true);
         eventThread.start();
      }
   }

   /**
    * Ends the event thread; events still queued stay in the queue.
    */
   protected void stopEventThread() {
      Thread t;
      synchronized (eventQueue) {
         t = eventThread;
         eventThread = null;
         // Clearing the reference and then notifying makes the waiting thread see that it is no
         // longer eventThread and return.
         eventQueue.notifyAll();
      }
      // The join happens outside the lock because the thread needs the lock to exit, and it is
      // skipped when called from the event thread itself, which would otherwise wait for itself.
      if (t != null && t != Thread.currentThread()) {
         try {
            t.join();
         } catch (InterruptedException e) {
            // Restores the interrupt flag that the catch cleared.
            Thread.currentThread().interrupt();
         }
      }
   }

   private void deliverEvents() {
      Thread self = Thread.currentThread();
      while (true) {
         JposEvent event;
         synchronized (eventQueue) {
            // Waits while this thread is still registered and the queue is either empty or frozen.
            while (eventThread == self && (eventQueue.isEmpty() || freezeEvents)) {
               try {
                  eventQueue.wait();
               } catch (InterruptedException e) {
                  return;
               }
            }
            // A stopped thread returns without taking an event, so queued events stay in the
            // queue.
            if (eventThread != self) {
               return;
            }
            event = eventQueue.removeFirst();
            // Set in the same locked step as the removal, so getNumberOfEvents never misses the
            // event between removal and firing.
            eventsInDelivery = 1;
         }
         try {
            if (traceEvents) {
               logger.trace("event delivered: %s", event.getClass().getSimpleName());
            }
            // Fired outside the lock, so callbacks may call putEvent or getNumberOfEvents without
            // blocking.
            fireEvent(event);
         } catch (RuntimeException e) {
            // A RuntimeException from a callback is logged, and the loop goes on with the next
            // event.
            logger.error("event delivery failed: %s", e);
         } finally {
            synchronized (eventQueue) {
               eventsInDelivery = 0;
            }
         }
      }
   }

   private void fireEvent(JposEvent event) {
      // Reads the field once, so a concurrent change cannot turn the value null between the check
      // and the call.
      EventCallbacks cb = callbacks;
      if (cb == null) {
         return;
      }
      // Event types not listed here are taken from the queue and dropped.
      if (event instanceof DataEvent) {
         cb.fireDataEvent((DataEvent) event);
      } else if (event instanceof DirectIOEvent) {
         cb.fireDirectIOEvent((DirectIOEvent) event);
      } else if (event instanceof ErrorEvent) {
         cb.fireErrorEvent((ErrorEvent) event);
      } else if (event instanceof OutputCompleteEvent) {
         cb.fireOutputCompleteEvent((OutputCompleteEvent) event);
      } else if (event instanceof StatusUpdateEvent) {
         cb.fireStatusUpdateEvent((StatusUpdateEvent) event);
      }
   }

   // *********************************************************************************
   // ***** common properties (JavaPOS)
   // *********************************************************************************

   public boolean getClaimed() throws JposException {
      return returnGetBooleanProperties("getClaimed()", claimed);
   }

   public boolean getDeviceEnabled() throws JposException {
      return returnGetBooleanProperties("getDeviceEnabled()", deviceEnabled);
   }

   public boolean getFreezeEvents() throws JposException {
      return returnGetBooleanProperties("getFreezeEvents()", freezeEvents);
   }

   public int getState() throws JposException {
      // No closed check here, so getState also works on a closed device.
      logger.debug("getState() returns %d", state);
      return state;
   }

   public int getOutputID() throws JposException {
      return returnGetIntProperties("getOutputID()", outputID);
   }

   public String getCheckHealthText() throws JposException {
      return returnGetStringProperties("getCheckHealthText()", checkHealthText);
   }

   public String getPhysicalDeviceDescription() throws JposException {
      return returnGetStringProperties("getPhysicalDeviceDescription()", physicalDeviceDescription);
   }

   public String getPhysicalDeviceName() throws JposException {
      return returnGetStringProperties("getPhysicalDeviceName()", physicalDeviceName);
   }

   public int getCapPowerReporting() throws JposException {
      return returnGetIntProperties("getCapPowerReporting()", capPowerReporting);
   }

   public int getPowerNotify() throws JposException {
      return returnGetIntProperties("getPowerNotify()", powerNotify);
   }

   public int getPowerState() throws JposException {
      return returnGetIntProperties("getPowerState()", powerState);
   }

   public boolean getCapStatisticsReporting() throws JposException {
      return returnGetBooleanProperties("getCapStatisticsReporting()", capStatisticsReporting);
   }

   public boolean getCapUpdateStatistics() throws JposException {
      // These capabilities are fixed to false, matching the methods below that always refuse.
      return returnGetBooleanProperties("getCapUpdateStatistics()", false);
   }

   public boolean getCapCompareFirmwareVersion() throws JposException {
      return returnGetBooleanProperties("getCapCompareFirmwareVersion()", false);
   }

   public boolean getCapUpdateFirmware() throws JposException {
      return returnGetBooleanProperties("getCapUpdateFirmware()", false);
   }

   // *********************************************************************************
   // ***** unsupported methods (JavaPOS)
   // *********************************************************************************

   public void resetStatistics(String statisticsBuffer) throws JposException {
      // No closed check is made, so this throws JPOS_E_ILLEGAL, logged first, in every state.
      throw_ILLEGAL_Exception("resetStatistics: not supported");
   }

   public void updateStatistics(String statisticsBuffer) throws JposException {
      throw_ILLEGAL_Exception("updateStatistics: not supported");
   }

   public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException {
      throw_ILLEGAL_Exception("compareFirmwareVersion: not supported");
   }

   public void updateFirmware(String firmwareFileName) throws JposException {
      throw_ILLEGAL_Exception("updateFirmware: not supported");
   }
}
