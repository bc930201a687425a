package com.wn.retail.jpos113;

import static com.wn.retail.jpos113.IWNSpecialElectronicACOConst.*;

import com.alvozo.mediator.MediatorFactory;
import com.alvozo.mediator.exceptions.NewStateDeniedException;
import com.alvozo.mediator.interfaces.IMediator;
import com.wn.log.WNLogger;
import com.wn.rdbd.dmi.JavaCIMAdapter;
import com.wn.retail.jpos113.beeper.Beeper;
import com.wn.retail.jpos113.dcal.cineojdd.IJddEventListener;
import com.wn.retail.jpos113.dcal.cineojdd.JddAccessMultiplexer;
import com.wn.retail.jpos113.service.jmx.IServiceAttributeValuePopulator;
import com.wn.retail.jpos113.service.jmx.IServiceAttributeValuePopulatorACOSpecialElectronicV5;
import com.wn.retail.jpos113.service.jmx.IServiceClaimHandler;
import com.wn.retail.jpos113.service.jmx.IServiceClaimable;
import com.wn.retail.jpos113.service.jmx.IServiceOperationHandler;
import com.wn.retail.jpos113.service.jmx.ServiceAttributeValuePopulatorFactory;
import com.wn.retail.jpos113.service.jmx.ServiceClaimAndOperationHandler;
import com.wn.retail.jpos113.service.jmx.ServiceClaimFailedException;
import com.wn.retail.jpos113base.utils.DirectIOHelperWNLogger;
import com.wn.retail.jpos113base.utils.ManifestReader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.ToneIndicatorConst;
import jpos.config.JposEntry;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;
import jpos.services.ToneIndicatorService113;

/**
 * JavaPOS-Compliant Device Service for a Tone Indicator/ SpecialElectronic's signals. A maximum tone duration of 65535
 * ms is supported.
 */
public class WNSpecialElectronicACO extends WNBaseServiceWNLoggerBased implements ToneIndicatorService113,
      IJddEventListener, IServiceClaimable {
   /** Current revision number */
   public static final String SVN_REVISION = "$Revision: 20633 $";

   /** Date of last modification */
   public static final String SVN_DATE = "$LastChangedDate:: 2015-03-03 13:58:44#$";

   // ----------------- end of version info -------------------------------------------------------------

   /** display debug output (-DWNJavaPOS.debug.ds.ACOSEL_Intern) ? */
   private static boolean debugIntern = Boolean.getBoolean("WNJavaPOS.debug.ds.ACOSEL_Intern");

   /** Log module name */
   private static final String traceModule = "DS-WNSpecialElectronicACO";

   /**
    * Interface to J/DD Access Device Service instance
    */
   private JddAccessMultiplexer jddAccMplex = null;

   /**
    * status bytes (48 bytes) reported by directIO GET_STATE / GET_CONFIG_COMMAND
    */
   private byte[] selStatusBytes = new byte[48];

   /**
    * Interface to CIM information exchange
    */
   private JavaCIMAdapter jcim = null;

   /**
    * enable tracing to CIM
    */
   private boolean getCIMData = false;

   /**
    * enable additional note in light for Reserve Port 1
    */
   private boolean setAdditionalNoteInLight = true;

   /**
    * When true gate open/close switching is executed with inverted schema.
    */
   private boolean invertGateCommandLogic = false;

   /** Property holding parameters for device service configuration */
   private OSServiceConfiguration serviceConfiguration;

   /**
    * reference to thread
    */
   private WNACOSELAsyncThread asyncThread = null;
   /** Flag to reset running job in asynchron mode. */
   private volatile boolean clearRunningJob;

   /**
    * Connect status of SEL ACO
    */
   private String SEL_ACO_ConnectStatus = "UNKNOWN";

   /** Type of SEL_ACO device */
   private String selType = "V5";

   /** sensor and signal events shall be fired as DirectIOEvents */
   private boolean fireSensorEvents;

   /** Table of sensor events (name, number, event number, text for value0, text for value1) */
   private String[][] eventTable = { { "POLE_GN", "-1", "98", "Polelight green set to off",
         "Polelight green set to on", "" },

   { "COUPON", "-1", "91", "No coupon detected", "Coupon detected", "" },

   { "PROXY", "-1", "92", "No approximation detected", "Approximation detected", "" },

   { "FRONTTOP", "-1", "93", "Front door is open", "Front door is closed", "" },

   { "POLE_RD", "-1", "96", "Polelight red set to off", "Polelight red set to on", "" },

   { "TAGS", "-1", "95", "No tag detected", "Tag detected", "" },

   { "POLE_YE", "-1", "97", "Polelight yellow set to off", "Polelight yellow set to on", "" },

   { "FRONTDOWN", "-1", "94", "Cover (cash) door is open", "Cover (cash) door is closed", "" },

   { "WHITE_LIGHT", "-1", "99", "White polelight set to off", "White polelight set to on", "" },

   { "BIM", "" }, { "COININ", "" }, { "COINOUT", "" }, { "BON", "" }, { "PIN", "" }, { "TICKETIN", "" },

   { "AZM", "" } };

   /**
    * JavaPOS properties asyncMode, capPitch and capVolume
    */
   private boolean asyncMode = false, capPitch = true, capVolume = false;

   /** JavaPOS property interToneWait */
   private int interToneWait = 0;

   /** JavaPOS property tone1Duration */
   private int tone1Duration = 0;

   /** JavaPOS property tone1Pitch */
   private int tone1Pitch = 0;

   /** JavaPOS property tone1Volume */
   private int tone1Volume = 0;

   /** JavaPOS property tone2Duration */
   private int tone2Duration = 0;

   /** JavaPOS property tone2Pitch */
   private int tone2Pitch = 0;

   /** JavaPOS property tone2Volume */
   private int tone2Volume = 0;

   /**
    * default frequency
    */
   private static int DEFAULT_FREQUENCY = 880;

   /** JavaPOS 1.11 (1.13): Get/setMelodyVolume */
   private int melodyVolume = 100;

   /** version, reported as property DeviceServiceVersion */
   private int deviceServiceVersion = 0;

   /**
    * Configuration: permit usage of device by 'other' processes (shared access mode of the J/DD access multiplexer)
    */
   private boolean confPermitSharedUsage = false;

   /** Configuration: toggle port operation shall be synchronously called */
   private boolean confToggleSynchronous = false;

   /** Configuration: generic operateJddPort usage or selV5-type based usage */
   private boolean confEnableGenericDriverUsage = false;

   /**
    * The JavaDeviceDaemon port names for signals to be processed & how incoming events are handled for them are submitted
    * in the JavaPOS config file. An instance of this class holds the configuration data for one port, i.e. either a
    * input or an output port.
    */
   private static class PortConfigurationDescriptor {
      final String name;
      final String alias;
      final boolean isSignalInversed;
      final int pulseTime;
      /**
       * Not final, because enableInputStateChangedEventsFor changes it while the service runs.
       */
      boolean isEventDeliveryEnabled;
      final int eventNumber;
      private final Map<String, Integer> eventNumberMap = new HashMap<String, Integer>();
      boolean isTogglePortAllowed = false;
      /**
       * Set directly while parsing; it stays false unless mediator=TRUE is given.
       */
      boolean isMediatorInvolved = false;

      /**
       * Constructor.
       * Parse e.g.
       * 
       * <pre>
       * alias=TSOP_P32_2_BILLOUT_DAV, pulseTime=1, eventNumber=12, inversedSignal=true, eventDeliveryEnabled=TRUE
       * </pre>
       */
      public PortConfigurationDescriptor(String portname, String configString) throws JposException {
         super();
         if ((portname == null) || (portname.trim().length() < 1)) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid portname = '" + portname + "'");
         }
         if (configString == null) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid configString for port = '" + portname + "': '"
                  + configString + "'");
         }
         // Tokens are split on commas only, so no value can contain a comma. Empty tokens, such as
         // from a trailing comma, are ignored.
         StringTokenizer tokenizer = new StringTokenizer(configString, ",");
         String _alias = null;
         Boolean _isInversed = null;
         Boolean _isEventEnabled = null;
         boolean _isToggleAllowed = false;
         int _pulseTime = 100;
         int _eventNumber = -1;
         while (tokenizer.hasMoreTokens()) {
            final String token = tokenizer.nextToken().trim();
            try {
               if (token.length() > 0) {
                  // A token needs a non-empty key before '='. Both '=x' and a bare 'alias' are
                  // rejected.
                  if (token.indexOf("=") < 1) {
                     throw new Exception("separator char missing");
                  }
                  final String key = token.substring(0, token.indexOf("=")).trim();
                  final String value = token.substring(token.indexOf("=") + 1).trim();
                  if (key.equalsIgnoreCase("alias")) {
                     // An empty alias value keeps the default, so the port name serves as alias.
                     if (value.length() > 0) {
                        _alias = value;
                     }
                  } else if (key.equalsIgnoreCase("togglePortAllowed")) {
                     // Boolean options accept only TRUE or FALSE in any case. Any other value
                     // rejects the whole port descriptor.
                     if (value.equalsIgnoreCase("TRUE")) {
                        _isToggleAllowed = true;
                     } else if (value.equalsIgnoreCase("FALSE")) {
                        _isToggleAllowed = false;
                     } else {
                        throw new Exception("invalid value");
                     }
                  } else if (key.equalsIgnoreCase("mediator")) {
                     if (value.equalsIgnoreCase("TRUE")) {
                        isMediatorInvolved = true;
                     } else if (value.equalsIgnoreCase("FALSE")) {
                        isMediatorInvolved = false;
                     } else {
                        throw new Exception("invalid value");
                     }
                  } else if (key.equalsIgnoreCase("inversedSignal")) {
                     if (value.equalsIgnoreCase("TRUE")) {
                        _isInversed = new Boolean(true);
                     } else if (value.equalsIgnoreCase("FALSE")) {
                        _isInversed = new Boolean(false);
                     } else {
                        throw new Exception("invalid value");
                     }
                  } else if (key.equalsIgnoreCase("eventDeliveryEnabled")) {
                     if (value.equalsIgnoreCase("TRUE")) {
                        _isEventEnabled = new Boolean(true);
                     } else if (value.equalsIgnoreCase("FALSE")) {
                        _isEventEnabled = new Boolean(false);
                     } else {
                        throw new Exception("invalid value");
                     }
                  } else if (key.equalsIgnoreCase("pulseTime")) {
                     _pulseTime = Integer.parseInt(value);
                  } else if (key.equalsIgnoreCase("eventNumber")) {
                     _eventNumber = Integer.parseInt(value);
                  } else if (key.startsWith("eventNumber.")) {
                     // This prefix is matched case-sensitively: eventNumber.X stores X with its
                     // number, while EVENTNUMBER.X is treated as an unknown key.
                     eventNumberMap.put(key.substring("eventNumber.".length()), Integer.parseInt(value));
                  } else if (key.length() > 0) {
                     // Unknown keys reject the whole descriptor instead of being ignored, so a
                     // misspelled key shows up as a skipped port and a warning.
                     throw new Exception("unknow key=" + key);
                  }
               }
            } catch (Exception e) {
               // Every failure, including a NumberFormatException from pulseTime or eventNumber,
               // is rethrown as JPOS_E_ILLEGAL naming the offending token.
               throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid configString for port = '" + portname
                     + "' problematic token = '" + token + "'; " + e.getMessage());
            }
         }
         name = portname;
         // Without an alias the port name is its own alias, so lookups by either form find this
         // descriptor.
         alias = (_alias == null ? portname : _alias);
         isTogglePortAllowed = _isToggleAllowed;
         isSignalInversed = (_isInversed == null ? false : _isInversed.booleanValue());
         if (_isEventEnabled == null) {
            // by default only DIGITALIN ports deliver events
            if (portname.startsWith("DIGITALIN")) {
               isEventDeliveryEnabled = true;
            } else {
               isEventDeliveryEnabled = false;
            }
         } else {
            isEventDeliveryEnabled = _isEventEnabled.booleanValue();
         }
         // Numeric values are clamped, not rejected. Example: pulseTime=8000 becomes 5000,
         // pulseTime=-5 becomes 0 and eventNumber=-7 becomes -1. Without a pulseTime key the pulse
         // lasts 100 ms.
         pulseTime = getRangedInt(_pulseTime, 0, 5000);
         eventNumber = getRangedInt(_eventNumber, -1, Integer.MAX_VALUE);
      }

      @Override
      public String toString() {
         StringBuilder sb = new StringBuilder();
         sb.append("ConfiguredPort[name=").append(name);
         sb.append(", alias=").append(alias);
         sb.append(", toggleAllowed=").append(isTogglePortAllowed);
         sb.append(", signalInversed=").append(isSignalInversed);
         sb.append(", pulseTime=").append(pulseTime);
         sb.append(", eventNumber=").append(eventNumber);
         sb.append(", mediatorRelevant=").append(isMediatorInvolved);
         sb.append("]");
         return sb.toString();
      }

   }

   /**
    * The list of port names for signals to be processed (configured in the JavaPOS config file).
    */
   private final List<PortConfigurationDescriptor> listOfConfiguredPorts = new ArrayList<PortConfigurationDescriptor>();

   /** Configuration: Mediator ID as configured in JPOS XML configuration */
   private String confMediatorId = null;

   /** Internal high-level helper class for optional Mediator integration as configured */
   private IMediatorConnector mediatorConnector = new IMediatorConnector() {
      // Default connector when no MediatorId is configured. Every call does nothing, so callers
      // never have to test whether a mediator exists.
      public void updateState(String port, boolean isOn) {
      }
      public void requestState(String port, boolean isOn) {
      }
      public void onClaimedByService() {
      }
      public void onReleasedByService() {
      }
      public void onDriverOffline() {
      }
      public void onDriverOnline() {
      }
   };

   /**
    * This interface defines the operations, needed to update and observe signals.
    */
   private interface IMediatorConnector {

      void updateState(String port, boolean isOn);

      void requestState(String port, boolean isOn) throws JposException;

      void onClaimedByService();

      void onReleasedByService();

      void onDriverOffline();

      void onDriverOnline();
   }

   /**
    * This class uses the IMediator interface in order to set the initial internal states and to transfer toggle/swich
    * requests, received as JavaPOS calls, to the mediator space.
    *
    */
   private final class MediatorConnector implements IMediatorConnector {
      private IMediator mediator = null;

      private MediatorConnector(String mediatorId) throws JposException {
         try {
            // The mediator is obtained with the configured ID and a fixed client name.
            // SelTsopAccess=false is published right after, so the mediator starts in the released
            // state until a service claim is made.
            this.mediator = MediatorFactory.getMediator(mediatorId, "C1030-SELACO");

            // initial state reported
            onReleasedByService();
         } catch (Exception e) {
            // A failure to obtain the mediator becomes JPOS_E_NOEXIST, which ends open().
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_NOEXIST, "create Mediator connection failed: "
                  + e.getMessage(), e));
         }
      }

      /**
       * Both a denial and any other mediator failure become JPOS_E_BUSY with the same extended
       * code, so callers cannot tell them apart. Because callers ask before switching, the port is
       * left untouched in either case.
       */
      public void requestState(String port, boolean isOn) throws JposException {
         try {
            this.mediator.requestNewState(port, "isOn=" + isOn);
         } catch (NewStateDeniedException e) {
            // translate non-JposException into JPOS exception
            throw new JposException(JposConst.JPOS_E_BUSY, JposConst.JPOS_E_BUSY, "Operation currently disallowed: "
                  + e.getMessage(), e);
         } catch (Exception e) {
            // translate non-JposException into JPOS exception
            throw new JposException(JposConst.JPOS_E_BUSY, JposConst.JPOS_E_BUSY, "Operation currently disallowed: "
                  + e.getMessage(), e);
         }
      }

      public void updateState(String port, boolean isOn) {
         setNewState(port, "isOn=" + isOn);
      }

      public void onClaimedByService() {
         setNewState("SelTsopAccess", "true");
      }

      public void onReleasedByService() {
         setNewState("SelTsopAccess", "false");
      }

      public void onDriverOnline() {
         setNewState("SelOnlineState", "ONLINE");
      }

      public void onDriverOffline() {
         setNewState("SelOnlineState", "OFFLINE");
      }

      /**
       * State updates are fire-and-forget: a mediator failure here must not break event handling,
       * enabling or claiming.
       */
      private void setNewState(Serializable category, Serializable state) {
         try {
            this.mediator.setNewState(category, state);
         } catch (Exception e) {
            // mediator exceptions here are unexpected in normal operation and will be ignored
         }
      }
   }

   /**
    * Constructor.
    */
   public WNSpecialElectronicACO() {
      super(traceModule, true);
      initializeMembers();
      serviceClaimAndOperationHandler = ServiceClaimAndOperationHandler.createServiceClaimAndOperationHandler(this);
   }

   public WNSpecialElectronicACO(WNLogger logger) {
      super(logger, true);
      initializeMembers();
      serviceClaimAndOperationHandler = ServiceClaimAndOperationHandler.createServiceClaimAndOperationHandler(this);
   }

   /**
    * setting member data to initial values
    */
   private void initializeMembers() {
      // Byte 28 is set to 0x01 whenever the members are initialized, and jddStatusChangedOld never
      // writes it. close() also runs this method but does not reset the other status bytes.
      selStatusBytes[28] = (byte) 0x01;
      capPowerReporting = JposConst.JPOS_PR_STANDARD;
      powerNotify = JposConst.JPOS_PN_DISABLED;
      powerState = JposConst.JPOS_PS_UNKNOWN;
      state = JposConst.JPOS_S_CLOSED;
      autoDisable = false;
      dataCount = 0;
      dataEventEnabled = false;
      callbacks = null;
      claimed = false;
      asyncMode = false;
      capPitch = true;
      capVolume = false;
      interToneWait = 0;
      tone1Duration = 0;
      tone1Pitch = 0;
      tone1Volume = 0;
      tone2Duration = 0;
      tone2Pitch = 0;
      tone2Volume = 0;
      DEFAULT_FREQUENCY = 880;
      clearRunningJob = false;
      fireSensorEvents = false;
   }

   // *********************************************************************************
   // ***** Common Methods (JavaPOS)
   // *********************************************************************************

   /**
    * sound (JavaPOS Method) This method causes the tone indicator to produce a sequence of sounds.
    * 
    * @param numberOfCycles >0: Numbers of tone sequences, -1: sound forever (asynchronous mode only)
    * @param interSoundWait time between two following tone sequences in ms.
    * @throws JposException JPOS_E_DISABLED if not enabled, JPOS_E_ILLEGAL in case of invalid values.
    */
   public void sound(int numberOfCycles, int interSoundWait) throws JposException {

      writeTraceInformation("sound(numberOfCycles = " + numberOfCycles + ", interSoundWait = " + interSoundWait + ")");

      if (!deviceEnabled) {
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_DISABLED, "device not enabled"));
      }

      // Valid counts are 1 and up, or -1 (JPOS_FOREVER); the next check admits -1 only in
      // asynchronous mode.
      if ((numberOfCycles <= 0) && (numberOfCycles != JposConst.JPOS_FOREVER)) {
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "sound: illegal value "
               + numberOfCycles + " of numberOfCycles"));
      }
      if (!asyncMode && (numberOfCycles == JposConst.JPOS_FOREVER)) {
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
               "sound(sync): illegal value JPOS_FOREVER of numberOfCycles"));
      }

      // interToneWait is checked here because setInterToneWait accepts any value, and a negative
      // wait would make Thread.sleep throw IllegalArgumentException.
      if ((interSoundWait < 0) || (interToneWait < 0)) {
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
               "sound: illegal value of a tone waiting parameter"));
      }

      // A previous clearOutput or soundImmediate leaves clearRunningJob set. Without this reset
      // performSound would return at once and the new sound would never play.
      clearRunningJob = false;
      if (!asyncMode) {
         performSound(numberOfCycles, interSoundWait);
      } else {
         // In asynchronous mode the call only queues the job and returns. outputID becomes the job
         // ID that the later OutputCompleteEvent carries. The worker exists whenever the device is
         // enabled, which the check at the top ensures.
         this.outputID = asyncThread.putJob(numberOfCycles, interSoundWait);
      } // else

      writeTraceInformation("sound() returns.");

   } // sound(int,int)

   /**
    * Aborts any sound even in asynchron mode ( <code>AsyncMode==true</code> ), which is currently in progress, clears
    * all queued output requests and then sounds tone 1 and tone 2 once.
    * 
    * @throws JposException JPOS_E_DISABLED, JPOS_E_ILLEGAL (duration too long) or JPOS_E_FAILURE
    */
   public void soundImmediate() throws JposException {

      writeTraceInformation("soundImmediate()");

      if (!deviceEnabled) {
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_DISABLED, "device not enabled"));
      }
      // As in sound: setInterToneWait accepts any value, and Thread.sleep rejects a negative one.
      if (interToneWait < 0) {
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
               "soundImmediate: illegal value of interToneWait"));
      }

      // Signal to do not perform actual sound after doing a clearoutput.
      // This should also work when a long sound (e.g. 1 minute) is currently is in progress
      clearRunningJob = true;
      // clear jobqueue
      if (this.asyncThread != null) {
         // ClearAll empties the async queue. Together with clearRunningJob it also stops the job
         // the worker is currently playing, so only the immediate tones below are heard.
         this.asyncThread.ClearAll();
      }
      // clear event queue
      clearAllEvents();

      // Without pitch capability, DEFAULT_FREQUENCY (880 Hz) is used for both tones.
      int frequency = DEFAULT_FREQUENCY;
      int ret = 0;
      if (capPitch) {
         frequency = tone1Pitch;
      }
      // A tone whose pitch is 0 or less is skipped, but interToneWait is still slept between the
      // two tone positions.
      if (tone1Pitch > 0) {
         // Durations above 65535 ms are rejected; the limit is checked separately for each tone,
         // so tone 1 may already have sounded when tone 2 is rejected.
         if (tone1Duration > 65535) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "soundImmediate: wrong Duration: "
                  + tone1Duration));
         }
         writeTraceInformation("SoundImmediate(): frequency = " + frequency + " duration1 = " + tone1Duration);
         ret = beep(tone1Duration, frequency);
         if (ret <= 0) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_FAILURE, "performSound failed (tone 1)"));
         }
      }

      try {
         // This wait runs on the caller's thread whatever asyncMode is, so soundImmediate returns
         // only after both tone positions.
         Thread.sleep(interToneWait);
      } catch (InterruptedException e) {
      } // Sleep a while...
      if (capPitch) {
         frequency = tone2Pitch;
      }

      if (tone2Pitch > 0) {
         if (tone2Duration > 65535) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "soundImmediate: wrong Duration: "
                  + tone2Duration));
         }
         writeTraceInformation("SoundImmediate(): frequency = " + frequency + " duration2 = " + tone2Duration);

         ret = beep(tone2Duration, frequency);

         if (ret <= 0) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_FAILURE, "performSound failed (tone 2)"));
         }

      }
      writeTraceInformation("soundImmediate() returns.");

   } // soundImmediate()

   // **********************************************************************************
   // ***** Device Property Get/Set Methods (JavaPOS)
   // **********************************************************************************

   /**
    * getCapPitch property (JavaPOS): pitch-adjust capability of the service.
    * 
    * @throws JposException JPOS_E_CLOSED.
    */
   public boolean getCapPitch() throws JposException {
      return returnGetBooleanProperties("getCapPitch()", capPitch);
   } // getCapPitch

   /**
    * getCapVolume property (JavaPOS): A SEL has no volume-adjust capability.
    * 
    * @throws JposException JPOS_E_CLOSED.
    */
   public boolean getCapVolume() throws JposException {
      return returnGetBooleanProperties("getCapVolume()", capVolume);
   } // getCapVolume

   /**
    * getAsyncMode property (JavaPOS): Indicates whether output operations are performed synchronously or
    * asynchronously.
    * 
    * @throws JposException JPOS_E_CLOSED.
    */
   public boolean getAsyncMode() throws JposException {
      return returnGetBooleanProperties("getAsyncMode()", asyncMode);
   } // getAsyncMode

   /**
    * Indicates whether output operations are performed synchronously or asynchronously. If true, (asynchronous) the
    * method <code>sound</code> returns immediately and the output completes asynchronously. If false, the method
    * blocks for the tone indicator to complete. Changes of this property do not affect the processing of already
    * queued output operations.
    * 
    * @param asyncMode (Boolean) asynchronous mode ?
    * @throws JposException JPOS_E_CLOSED when service is in state CLOSED.
    */
   public void setAsyncMode(boolean asyncMode) throws JposException {
      writeTraceInformation("setAsyncMode(" + asyncMode + ")");

      if (this.state == JposConst.JPOS_S_CLOSED) {
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED, "setAsyncMode: device closed"));
      }

      this.asyncMode = asyncMode;
   } // setAsyncMode

   /**
    * getInterToneWait property (JavaPOS): The interToneWait property is the period of time to wait between two tones in
    * a sound (melody) output. The default value is 0 milliseconds.
    * 
    * @throws JposException JPOS_E_CLOSED.
    */
   public int getInterToneWait() throws JposException {
      return returnGetIntProperties("getInterToneWait()", interToneWait);
   } // getInterToneWait

   /**
    * setInterToneWait property (JavaPOS):
    * <p>
    * The interToneWait property is the period of time to wait between two tones in a sound (melody) output. The default
    * value is 0 milliseconds.
    * 
    * @param interToneWait (Integer) Inter tone wait in ms.
    */
   public void setInterToneWait(int interToneWait) throws JposException {

      writeTraceInformation("setInterToneWait(" + interToneWait + ")");
      this.interToneWait = interToneWait;
   } // setInterToneWait

   /**
    * getTone1Duration returns the property tone1Duration (JavaPOS). The default value of this property is 0
    * milliseconds.
    * 
    * @throws JposException JPOS_E_CLOSED when service is in state CLOSED.
    */
   public int getTone1Duration() throws JposException {
      return returnGetIntProperties("getTone1Duration()", tone1Duration);
   } // getTone1Duration

   /**
    * setTone1Duration sets the property tone1Duration (JavaPOS).
    * 
    * @param tone1Duration (Integer) Duration for first tone in ms.
    */
   public void setTone1Duration(int tone1Duration) throws JposException {

      writeTraceInformation("setTone1Duration(" + tone1Duration + ")");
      this.tone1Duration = tone1Duration;
   } // setTone1Duration

   /**
    * getTone1Pitch property (JavaPOS): This property indicates the pitch in Hertz of the first tone (<code>Tone1</code>
    * ) in a sound (melody) output..
    * 
    * @throws JposException JPOS_E_CLOSED when service is in state CLOSED.
    */
   public int getTone1Pitch() throws JposException {
      return returnGetIntProperties("getTone1Pitch()", tone1Pitch);
   } // getTone1Pitch

   /**
    * setTone1Pitch property (JavaPOS): This property indicates the pitch in Hertz of the first tone (<code>Tone1</code>
    * ) in a sound (melody) output.
    * 
    * @param tone1Pitch (Integer) Pitch for first tone.
    */
   public void setTone1Pitch(int tone1Pitch) throws JposException {

      writeTraceInformation("setTone1Pitch(" + tone1Pitch + ")");
      this.tone1Pitch = tone1Pitch;
   } // setTone1Pitch

   /**
    * getTone1Volume property (JavaPOS): This property indicates the volume of the first tone (<code>Tone1</code>) in a
    * sound (melody) output.
    * 
    * @throws JposException JPOS_E_CLOSED when service is in state CLOSED.
    */
   public int getTone1Volume() throws JposException {
      return returnGetIntProperties("getTone1Volume()", tone1Volume);
   } // getTone1Volume

   /**
    * setTone1Volume property (JavaPOS): This property indicates the volume of the first tone (<code>Tone1</code>) in a
    * sound (melody) output.
    * 
    * @param tone1Volume (Integer) Tone1 Volume.
    */
   public void setTone1Volume(int tone1Volume) throws JposException {

      writeTraceInformation("setTone1Volume(" + tone1Volume + ")");
      this.tone1Volume = tone1Volume;
   } // setTone1Volume

   /**
    * getTone2Duration property (JavaPOS): The tone2Duration property is the length of the second tone in milliseconds
    * for a melody sequence. The default value of this property is 0 milliseconds.
    * 
    * @throws JposException JPOS_E_CLOSED.
    */
   public int getTone2Duration() throws JposException {
      return returnGetIntProperties("getTone2Duration()", tone2Duration);
   } // getTone2Duration


   /**
    * setTone2Duration property (JavaPOS): The tone2Duration property is the length of the second tone in milliseconds
    * for a melody sequence.
    * 
    * @param tone2Duration (Integer) Duration for second tone.
    */
   public void setTone2Duration(int tone2Duration) throws JposException {

      writeTraceInformation("setTone2Duration(" + tone2Duration + ")");
      this.tone2Duration = tone2Duration;
   } // setTone2Duration

   /**
    * getTone2Pitch property (JavaPOS): This property indicates the pitch in Hertz of the second tone (<code>Tone2
    * </code>) in a melody.
    * 
    * @throws JposException JPOS_E_CLOSED.
    */
   public int getTone2Pitch() throws JposException {
      return returnGetIntProperties("getTone2Pitch()", tone2Pitch);
   } // getTone2Pitch

   /**
    * setTone2Pitch property (JavaPOS): This property indicates the pitch in Hertz of the second tone (<code>Tone2
    * </code>) in a melody.
    * 
    * @param tone2Pitch (Integer) Pitch of second tone.
    */
   public void setTone2Pitch(int tone2Pitch) throws JposException {

      writeTraceInformation("setTone2Pitch(" + tone2Pitch + ")");
      this.tone2Pitch = tone2Pitch;
   } // setTone2Pitch

   /**
    * getTone2Volume property (JavaPOS): This property indicates the output volume in percent of peak possible volume
    * for the second tone (<code>Tone2</code>) in a melody.
    * 
    * @throws JposException JPOS_E_CLOSED.
    */
   public int getTone2Volume() throws JposException {
      return returnGetIntProperties("getTone2Volume()", tone2Volume);
   } // getTone2Volume

   /**
    * setTone2Volume property (JavaPOS): This property indicates the output volume in percent of peak possible volume
    * for the second tone (<code>Tone2</code>) in a melody.
    * 
    * @param tone2Volume (Integer) Volume (in %) of second Tone.
    */
   public void setTone2Volume(int tone2Volume) throws JposException {

      writeTraceInformation("setTone2Volume(" + tone2Volume + ")");
      this.tone2Volume = tone2Volume;
   } // setTone2Volume

   // **********************************************************************************
   // ***** JavaPOS Method
   // **********************************************************************************

   /**
    * claim (JavaPOS Method)
    * 
    * @param timeout (Integer) Timeout in ms.
    * @throws JposException <code>JPOS_E_CLOSED</code> : device is closed.
    */
   public void claim(int timeout) throws JposException {

      writeTraceInformation("claim(timeout=" + timeout + ")");

      if (state == JposConst.JPOS_S_CLOSED) {
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED, "claim: device closed"));
      }

      // A second claim is a no-op, so connect is not repeated.
      if (claimed) {
         return;
      }
      claimed = false;

      try {
         // A failed connect or claim propagates before claimed is set, so the service stays
         // unclaimed.
         jddAccMplex.connect(this);
         jddAccMplex.claim(timeout);
      } catch (JposException e) {
         throw e;
      }

      this.writeTraceInformation("claim(): >>----- open SEL OK!!");

      System.out.println("");

      // reset status
      clearAllEvents();
      claimed = true;
      writeTraceInformation("inputReportLen= 48 / outputReportLen= 16");
      // -------------- For Inventory -------------------------------------------------------
      if (this.getCIMData && jcim != null) {
         // Inventory data is pushed to CIM once per claim. A key the multiplexer answers with null
         // is left out, not written empty.
         String answerString = null;
         answerString = jddAccMplex.getInventoryDataFor("CONF_CONNECTION");
         if (answerString != null) {
            jcim.setInventoryEntry("CONF_CONNECTION", answerString);
         }
         answerString = jddAccMplex.getInventoryDataFor("DEVICE_SERIAL_NUMBER");
         if (answerString != null) {
            jcim.setInventoryEntry("DEVICE_SERIAL_NUMBER", answerString);
         }
         answerString = jddAccMplex.getInventoryDataFor("DEVICE_MODEL_NUMBER");
         if (answerString != null) {
            jcim.setInventoryEntry("DEVICE_MODEL_NUMBER", answerString);
         }
         answerString = jddAccMplex.getInventoryDataFor("DEVICE_FIRMWARE_VERSION");
         if (answerString != null) {
            jcim.setInventoryEntry("DEVICE_FIRMWARE_VERSION", answerString);
         }
         answerString = jddAccMplex.getInventoryDataFor("DEVICE_FIRMWARE_DATE");
         if (answerString != null) {
            jcim.setInventoryEntry("DEVICE_FIRMWARE_DATE", answerString);
         }
         jcim.updateInventoryEntries();
      } // end of Inventory

      writeTraceInformation("claim() returns");

   } // claim

   /**
    * clearInput (JavaPOS Method)
    * 
    * @throws JposException NEVER.
    */
   public void clearInput() throws JposException {

      writeTraceInformation("clearInput()");

      dataCount = 0;
      clearInputEvents();

      writeTraceInformation("clearInput() returns");

   } // clearInput()

   /**
    * clearOutput (JavaPOS Method): clears queued output events and pending sound jobs.
    */
   public void clearOutput() throws JposException {

      writeTraceInformation("clearOutput()");

      // clearRunningJob also stops a sound playing synchronously on another thread and the
      // worker's current job. Only the next sound() call resets it.
      clearOutputEvents();
      // Signal to do not perform actual sound after doing a clearoutput.
      clearRunningJob = true;
      // clear jobqueue
      if (this.asyncThread != null) {
         this.asyncThread.ClearAll();
      }
      writeTraceInformation("clearOutput() returns");

   } // clearOutput

   /**
    * parser of meifrequence, and generate the correct hold-time for each cycle
    * 
    * @param frequence
    * @return int[3] - [0]: mode marker, [1]: high time, [2]: low time
    */
   private int[] generateMEIFrequency(String frequence) {
      int[] meiValue = { 0, 0, 0 };
      // Digits 1 to 4 give mode 1 and digits 5 to 8 mode 2, each with equal high and low times of
      // 1000, 500, 250 and 125 ms. Anything else, including multi-digit text, gives mode 2 with 50
      // ms. Callers pass mode 1 to toggleLight as true. A null argument throws
      // NullPointerException.
      if (frequence.equals(MEI_FLASH_SYNC_ONE_HALF_HZ)) {
         meiValue[0] = 1;
         meiValue[1] = 1000;
         meiValue[2] = 1000;
         return meiValue;
      } else if (frequence.equals(MEI_FLASH_SYNC_ONE_HZ)) {
         meiValue[0] = 1;
         meiValue[1] = 500;
         meiValue[2] = 500;
         return meiValue;
      } else if (frequence.equals(MEI_FLASH_SYNC_TWO_HZ)) {
         meiValue[0] = 1;
         meiValue[1] = 250;
         meiValue[2] = 250;
         return meiValue;
      } else if (frequence.equals(MEI_FLASH_SYNC_FOUR_HZ)) {
         meiValue[0] = 1;
         meiValue[1] = 125;
         meiValue[2] = 125;
         return meiValue;
      } else if (frequence.equals(MEI_FLASH_ASYNC_ONE_HALF_HZ)) {
         meiValue[0] = 2;
         meiValue[1] = 1000;
         meiValue[2] = 1000;
         return meiValue;
      } else if (frequence.equals(MEI_FLASH_ASYNC_ONE_HZ)) {
         meiValue[0] = 2;
         meiValue[1] = 500;
         meiValue[2] = 500;
         return meiValue;
      } else if (frequence.equals(MEI_FLASH_ASYNC_TWO_HZ)) {
         meiValue[0] = 2;
         meiValue[1] = 250;
         meiValue[2] = 250;
         return meiValue;
      } else if (frequence.equals(MEI_FLASH_ASYNC_FOUR_HZ)) {
         meiValue[0] = 2;
         meiValue[1] = 125;
         meiValue[2] = 125;
         return meiValue;
      } else {
         // fallback
         meiValue[0] = 2;
         meiValue[1] = 50;
         meiValue[2] = 50;
         return meiValue;
      }
   }

   /**
    * read a boolean property ("true"/"false") from configuration
    * 
    * @return the configured value or defaultValue if not configured
    */
   private boolean getOptionalBooleanProperty(OSServiceConfiguration ossc, String key, boolean defaultValue)
         throws JposException {
      return getOptionalBooleanProperty(ossc, key, "true", "false", defaultValue);
   }

   /**
    * read a boolean property from configuration
    * 
    * @return the configured value or defaultValue if not configured
    */
   private boolean getOptionalBooleanProperty(OSServiceConfiguration ossc, String key, String trueValue,
         String falseValue, boolean defaultValue) throws JposException {
      // Values are trimmed and compared, ignoring case, with the pair given by the caller:
      // true/false, on/off for getDMIInfo, enabled/disabled for sensorEvents. Any other value ends
      // open with JPOS_E_NOSERVICE rather than falling back to the default. Only an absent key
      // yields the default.
      String value;
      value = ossc.getValue(key);
      if (value == null) {
         return defaultValue;
      } else if (value.trim().equalsIgnoreCase(trueValue)) {
         return true;
      } else if (value.trim().equalsIgnoreCase(falseValue)) {
         return false;
      } else {
         throw new JposException(JposConst.JPOS_E_NOSERVICE, "invalid device service configuration: " + key + " = "
               + value);
      }
   }

   /**
    * Reads several configuration parameters from JavaPOS configuration file.
    * 
    * @throws JposException
    * 
    * */
   private void readConfiguration() throws JposException {
      // Older configuration classes lack getJposEntry. The NoSuchMethodError only turns off port
      // descriptor parsing; all other options below are still read.
      boolean isGetJposEntryAvailable = true;

      // read property "jposEntry" - may fail with older configuration classes
      try {
         logger.info("jpos configuration: %s", serviceConfiguration.getJposEntry().toString());
      } catch (NoSuchMethodError nsme) {
         isGetJposEntryAvailable = false;
      }

      // enable Mediator integration
      confMediatorId = serviceConfiguration.getValue("MediatorId");
      logger.debug("config parameter MediatorId configured to : %s", confMediatorId);

      // Enable/Disable MBeans by Configuration
      mBeanEnabledByConfiguration = getOptionalBooleanProperty(serviceConfiguration, "MBeanEnabled", true);
      logger.debug("config parameter MBeanEnabled configured to : %b", mBeanEnabledByConfiguration);

      // Use GENERIC JDD access to ACO device drivers ?
      confEnableGenericDriverUsage = getOptionalBooleanProperty(serviceConfiguration, "enableGenericUsage", false);
      logger.debug("configuration: enableGenericUsage = %b", confEnableGenericDriverUsage);

      // toggle port requests shall be send sync or async?
      confToggleSynchronous = getOptionalBooleanProperty(serviceConfiguration, "toggleSynchronous", false);
      logger.debug("configuration: toggleSynchronous = %b", confToggleSynchronous);

      // usage of device is shared with other processes ?
      confPermitSharedUsage = getOptionalBooleanProperty(serviceConfiguration, "permitSharedUsage", false);
      logger.debug("configuration: permitSharedUsage = %b", confPermitSharedUsage);

      // tracing to remote CIM server ?
      this.getCIMData = getOptionalBooleanProperty(serviceConfiguration, "getDMIInfo", "on", "off", false);
      logger.debug("configuration: getCIMData = %b", getCIMData);

      // invert logic of simple gate command 0 & 1?
      this.invertGateCommandLogic = getOptionalBooleanProperty(serviceConfiguration, "invertGateCommandLogic", false);
      logger.debug("configuration: invertGateCommandLogic = %b", invertGateCommandLogic);

      // sensor events shall be fired?
      this.fireSensorEvents = getOptionalBooleanProperty(serviceConfiguration, "sensorEvents", "enabled", "disabled",
            false);
      logger.debug("configuration: fireSensorEvents = %b", fireSensorEvents);

      // enable additional note in light by Reserve Port 1 ?
      this.setAdditionalNoteInLight = getOptionalBooleanProperty(serviceConfiguration, "setAdditionalNoteInLight",
            true);
      logger.debug("configuration: setAdditionalNoteInLight = %b", setAdditionalNoteInLight);

      /**
       * the jpos xml entries whose names may be JDD port names are parsed as port configurations
       */
      // The ports of an earlier open of this instance are dropped first, so a reopen does not see
      // them twice.
      listOfConfiguredPorts.clear();
      if (isGetJposEntryAvailable) {
         // Every entry whose key could be a JDD port name is parsed as a port descriptor. A value
         // that does not parse is logged as a warning and skipped rather than failing open. Keys
         // with lower-case letters, such as MBeanEnabled, never get here.
         Iterator<?> i = serviceConfiguration.getJposEntry().getProps();
         while (i.hasNext()) {
            JposEntry.Prop p = (JposEntry.Prop) i.next();
            if (mayBeJddPortName(p.getName())) {
               try {
                  listOfConfiguredPorts.add(new PortConfigurationDescriptor(p.getName(), p.getValueAsString()));
                  logger.info("configuration: %s = %s", p.getName(), p.getValueAsString());
               } catch (JposException e) {
                  logger.warn("Note: key = %s not recognized as input or output port", p.getName());
               }
            }
         }
      }

      // Each port is compared with every port including itself, so a counter above 1 means a
      // duplicate name or alias. An alias may also not equal another port's name. Example: A with
      // alias=X and B with alias=X, or A with alias=B where B is a port, ends open with
      // JPOS_E_NOSERVICE. This keeps every lookup by name or alias unambiguous.
      for (PortConfigurationDescriptor port : listOfConfiguredPorts) {
         logger.debug("configuration: " + port);
         int counterName = 0;
         int counterAlias = 0;
         // do sanity check
         for (PortConfigurationDescriptor port2 : listOfConfiguredPorts) {
            if (port.name.equals(port2.name)) {
               counterName++;
            }
            if (counterName > 1) {
               throw new JposException(JposConst.JPOS_E_NOSERVICE,
                     "invalid device service configuration: multiple occurrences of port = " + port.name);
            }
            if (port.alias.equals(port2.alias)) {
               counterAlias++;
            }
            if (counterAlias > 1) {
               throw new JposException(JposConst.JPOS_E_NOSERVICE,
                     "invalid device service configuration: multiple occurrences of alias = " + port.alias);
            }
            if (port != port2 && port2.alias.equals(port.name)) {
               throw new JposException(JposConst.JPOS_E_NOSERVICE,
                     "invalid device service configuration: alias must not be equal to other existing port");
            }
         }
      }
   }

   /**
    * simple test: a JDD port name consists only of upper case letters, digits and '_'
    * 
    * @param name
    * @return true if the name may be a JDD port name
    */
   private boolean mayBeJddPortName(String name) {
      if (name != null) {
         // Only A-Z, 0-9 and '_' are allowed. Example: DIGITALIN_1 passes, pulseTime does not. An
         // empty name passes here, but the descriptor constructor then rejects it, so it is
         // skipped.
         for (char c : name.toCharArray()) {
            if ((c < 'A' || c > 'Z') && (c < '0' || c > '9') && c != '_') {
               return false;
            }
         }
         return true;
      } else {
         return false;
      }
   }

   /** maps event text to its index in the event table, or -1 */
   private int findEventTableIndex(String token) {
      int i = 0;
      boolean found = false;
      // Exact, case-sensitive match on the first column. The first match wins, and -1 means not
      // found.
      for (i = 0; i < eventTable.length; i++) {
         if (eventTable[i][0].equals(token)) {
            found = true;
            break;
         }
      }
      if (found) {
         return i;
      }
      return -1;
   }

   /**
    * internal method - performs a sound.
    * 
    * @param numberOfCycles number of tone sequences
    * @param interSoundWait wait time between two tone sequences
    */
   private int performSound(int numberOfCycles, int interSoundWait) {
      int my_interToneWait = 0;
      // 440 Hz is used for both tones when capPitch is false; soundImmediate uses
      // DEFAULT_FREQUENCY in that case instead.
      int my_tone1Pitch = 440;
      int my_tone1Duration = 0;
      int my_tone2Pitch = 440;
      int my_tone2Duration = 0;
      int ret = 0;
      writeTraceInformation("performSound()");
      // clearOutput and soundImmediate set clearRunningJob. Checking it here and after every beep
      // and sleep lets a long sequence stop within one tone or wait, whether it runs on the
      // caller's thread or on the worker.
      if (clearRunningJob) {
         return ret;
      }
      // The properties are copied once, so setters called while a sequence is playing only affect
      // the next sound.
      my_interToneWait = this.interToneWait;
      if (capPitch) {
         my_tone1Pitch = tone1Pitch;
         my_tone2Pitch = tone2Pitch;
      }
      my_tone1Duration = tone1Duration;
      my_tone2Duration = tone2Duration;
      // The loop runs numberOfCycles - 1 times, and the last cycle is played after it without a
      // trailing interSoundWait. Example: 3 cycles play tone1, interToneWait, tone2,
      // interSoundWait twice, then tone1, interToneWait, tone2. That is 3 cycles with 2
      // inter-sound waits; 1 cycle skips the loop entirely. -1 (JPOS_FOREVER), which only the
      // worker plays, loops until a clear or until disabling tells the worker to finish.
      while ((numberOfCycles == JposConst.JPOS_FOREVER) ? !asyncThread.ShouldFinish : (numberOfCycles--) > 1) {
         ret = beep(my_tone1Duration, my_tone1Pitch);

         if (ret <= 0) {
            // traceAndThrowJposException is used here only to log the failure and record it to
            // CIM. The exception is caught at once, and the error is reported through the return
            // value.
            try {
               traceAndThrowJposException(new JposException(JposConst.JPOS_E_FAILURE, "performSound failed: beep error"));
            } catch (JposException e) {
               // nothing to do - the return value reports the error
            }
         }
         if (clearRunningJob) {
            return ret;
         }
         try {
            Thread.sleep(my_interToneWait);
         } // Sleep a while...
         catch (InterruptedException e) {
         }
         if (clearRunningJob) {
            return ret;
         }
         ret = beep(my_tone2Duration, my_tone2Pitch);
         if (ret <= 0) {
            try {
               traceAndThrowJposException(new JposException(JposConst.JPOS_E_FAILURE, "performSound failed: beep error"));
            } catch (JposException e) {
               // nothing to do - the return value reports the error
            }
         }
         try {
            Thread.sleep(interSoundWait);
         } // Sleep a while...
         catch (InterruptedException e) {
         }
         if (clearRunningJob) {
            return ret;
         }
      }
      ret = beep(my_tone1Duration, my_tone1Pitch);
      if (ret <= 0) {
         try {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_FAILURE, "performSound failed: beep error"));
         } catch (JposException e) {
            // nothing to do - the return value reports the error
         }
      }
      if (clearRunningJob) {
         return ret;
      }
      try {
         Thread.sleep(my_interToneWait);
      } // Sleep a while...
      catch (InterruptedException e) {
      }

      if (clearRunningJob) {
         return ret;
      }
      ret = beep(my_tone2Duration, my_tone2Pitch);
      if (ret <= 0) {
         try {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_FAILURE, "performSound failed: beep error"));
         } catch (JposException e) {
            // nothing to do - the return value reports the error
         }
      }
      writeTraceInformation("performSound returns " + ret);
      return ret;

   } // performSound

   /**
    * Sounds a single beep.
    * 
    * @param duration length of the sound
    * @param frequency frequency of the sound
    * @return always 1
    */
   public int beep(int duration, int frequency) {
      Beeper.beep(duration, frequency);
      return 1;
   }

   // **********************************************************************************
   // ***** Common Methods (JavaPOS)
   // **********************************************************************************

   /**
    * setPowerNotify property (JavaPOS): This property indicates whether the application wants to be informed of
    * synchronous and asynchronous changes in power.
    * 
    * @param powerNotify (Integer) Power notify mode.
    * @throws JposException JPOS_E_ILLEGAL when deviceEnabled is true or capPowerReporting make no sense.
    */
   public void setPowerNotify(int powerNotify) throws JposException {

      // PowerNotify can change only while the device is disabled. With no power reporting, only
      // JPOS_PN_DISABLED is accepted.
      if (deviceEnabled) {
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "device is enabled"));
      }
      if ((capPowerReporting == JposConst.JPOS_PR_NONE) && (powerNotify != JposConst.JPOS_PN_DISABLED)) {
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "illegal PowerNotify"));
      }

      writeTraceInformation("setPowerNotify(" + powerNotify + ")");
      this.powerNotify = powerNotify;
   } // setPowerNotify


   /**
    * setDeviceEnabled property (JavaPOS).
    * 
    * @param deviceEnabled (Boolean) Device enabled?
    * @throws JposException JPOS_E_CLOSED if service is in state CLOSED.<br>
    *            JPOS_E_NOTCLAIMED when claimed is false.<br>
    *            JPOS_E_OFFLINE when the device is not connected.
    */
   public void setDeviceEnabled(boolean deviceEnabled) throws JposException {

      writeTraceInformation("setDeviceEnabled: ", deviceEnabled);

      if (state == JposConst.JPOS_S_CLOSED) {
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED, "setDeviceEnabled: device closed"));
      }

      if (!claimed) {
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_NOTCLAIMED, "setDeviceEnabled: device not claimed"));
      }

      // Repeating the current value returns at once, so enabling twice starts no second event
      // thread or worker.
      if (this.deviceEnabled == deviceEnabled) {
         return;
      }

      // The flag is set before the connect check and rolled back if that check fails, so a refused
      // enable leaves the service disabled.
      this.deviceEnabled = deviceEnabled;

      if (deviceEnabled) {
         // SEL_ACO_ConnectStatus is written by jddDeviceStatusChangedNew and starts as UNKNOWN.
         // Enabling therefore fails with JPOS_E_OFFLINE until the multiplexer has reported the
         // device as connected.
         if (SEL_ACO_ConnectStatus != "CONNECTED") {
            this.deviceEnabled = false;
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_OFFLINE, "setDeviceEnabled: device not connected"));
         }

         checkEvents();
         writeTraceInformation("startEventThread");
         startEventThread("WNSpecialElectronicACO");

         // The ONLINE StatusUpdateEvent is queued only if the application asked for power
         // notification and the state was not ONLINE already.
         if (powerNotify == JposConst.JPOS_PN_ENABLED && powerState != JposConst.JPOS_PS_ONLINE) {
            powerState = JposConst.JPOS_PS_ONLINE;
            serviceAttributeValuePopulator.populateJavaPosPowerState(powerState);
            putEvent(new StatusUpdateEvent(this, powerState), null);
         }

         // A new worker is created on each enable, because the previous one ended when the device
         // was disabled.
         this.asyncThread = new WNACOSELAsyncThread(this);
         this.asyncThread.start();

         if (confEnableGenericDriverUsage) {
            // resend the current states of all configured ports
            for (PortConfigurationDescriptor portDescriptor : listOfConfiguredPorts) {
               // Resending each configured port's state lets the application receive the current
               // port states as events after enabling.
               jddAccMplex.resendEvent(portDescriptor.name);
            }
            if (additionalMBeanAttributesAvailable) {
               // In generic mode the MBean port maps are keyed by alias and map to the JDD name;
               // only configured ports appear.
               Map<String, String> inputPorts = new HashMap<String, String>();
               for (String port : jddAccMplex.getAvailableInputPortNames()) {
                  if (isPortInConfiguration(port)) {
                     inputPorts.put(getAliasPortName(port), port);
                  }
               }
               serviceAttributeValuePopulator.populateInputPorts(inputPorts);
               Map<String, String> outputPorts = new HashMap<String, String>();
               for (String port : jddAccMplex.getAvailableOutputPortNames()) {
                  if (isPortInConfiguration(port)) {
                     outputPorts.put(getAliasPortName(port), port);
                  }
               }
               serviceAttributeValuePopulator.populateOutputPorts(outputPorts);
            }
         } else {
            if (additionalMBeanAttributesAvailable) {
               // In SEL V5 mode the keys come from the multiplexer's mapping; a port appears under
               // every key whose value names it.
               Map<String, String> mappingMap = jddAccMplex.getSELV5PortConfigurationMap();
               Map<String, String> tsopInputPorts = new HashMap<String, String>();
               for (String port : jddAccMplex.getAvailableInputPortNames()) {
                  for (Map.Entry<String, String> entry : mappingMap.entrySet()) {
                     if (port.equals(entry.getValue())) {
                        tsopInputPorts.put(entry.getKey(), port);
                     }
                  }
               }
               serviceAttributeValuePopulator.populateInputPorts(tsopInputPorts);
               Map<String, String> tsopOutputPorts = new HashMap<String, String>();
               for (String port : jddAccMplex.getAvailableOutputPortNames()) {
                  for (Map.Entry<String, String> entry : mappingMap.entrySet()) {
                     if (port.equals(entry.getValue())) {
                        tsopOutputPorts.put(entry.getKey(), port);
                     }
                  }
               }
               serviceAttributeValuePopulator.populateOutputPorts(tsopOutputPorts);
            }
         }

         // -------------- For Monitoring -------------------------------------------------------
         if (this.getCIMData && jcim != null) {
            jcim.addMonitoringEntry(1, 0, 3, "ToneIndicator is enabled", "");
            if ((capPowerReporting != JposConst.JPOS_PR_NONE)) {
               jcim.addMonitoringEntry(2, 0, 5, "ToneIndicator is online", "");
            }
         }
         // end of Monitoring
         mediatorConnector.onDriverOnline();

      } else if (!deviceEnabled) {
         this.deviceEnabled = false;
         // Disabling always drops the power state to UNKNOWN and turns data events off, whether or
         // not power notification was on.
         powerState = JposConst.JPOS_PS_UNKNOWN;
         serviceAttributeValuePopulator.populateJavaPosPowerState(powerState);
         dataEventEnabled = false;
         if (asyncThread != null) {
            // ShouldFinish is set before notify so the woken worker, which rechecks it inside its
            // synchronized block, returns instead of waiting again. notify has to run while
            // holding the thread's monitor, otherwise it throws IllegalMonitorStateException.
            asyncThread.ShouldFinish = true;
            synchronized (asyncThread) {
               asyncThread.notify();
            }
            try {
               // join makes disabling return only after the worker has stopped, so no queued sound
               // runs after release() goes on to release and disconnect the multiplexer.
               asyncThread.join();
            } catch (InterruptedException e) {
            }
         }
         // -------------- For Monitoring -------------------------------------------------------
         if (this.getCIMData && jcim != null) {
            jcim.addMonitoringEntry(1, 0, 4, "ToneIndicator is disabled", "");
         }
         // end of Monitoring
         mediatorConnector.onDriverOffline();
         writeTraceInformation("device disabled");

      }

      writeTraceInformation("setDeviceEnabled() returns.");

   } // setDeviceEnabled

   /**
    * getDeviceServiceDescription property (JavaPOS): This Description of this device service.
    * 
    * @throws Never JposException.
    */
   public String getDeviceServiceDescription() throws JposException {

      writeTraceInformation("getDeviceServiceDescription()");

      String description = ("Example Retail Systems JavaPOS ToneIndicator Device Service for SEL " + selType + " (" + "compatible"
            + " mode), " + SVN_REVISION + ", " + SVN_DATE + ", (c) Example Retail Systems 2011-2016");
      writeTraceInformation("returns deviceServiceDescription = \"" + description + "\"");
      return description;

   } // getDeviceServiceDescription

   /**
    * getDeviceServiceVersion property (JavaPOS): The version of this device service.
    * 
    * @throws Never JposException.
    */
   public int getDeviceServiceVersion() throws JposException {

      writeTraceInformation("getDeviceServiceVersion() returns " + this.deviceServiceVersion);
      return this.deviceServiceVersion;
   } // getDeviceServiceVersion

   /**
    * setFreezeEvents property (JavaPOS): The freezeEvents property indicates to the Device Control Layer whether to
    * queue up events or not.
    * 
    * @throws Never JposException.
    */
   public void setFreezeEvents(boolean freezeEvents) throws JposException {

      writeTraceInformation("setFreezeEvents(" + freezeEvents + ")");
      this.freezeEvents = freezeEvents;
      // deliver queued events
      if (!freezeEvents) {
         checkEvents();
      }

   } // setFreezeEvents

   // *********************************************************************************
   // *** JavaPOS Method
   // *********************************************************************************

   /**
    * close (JavaPOS Method): The close method closes the requested device. It disables and releases the device if
    * needed and frees the CIM and MBean resources.
    * 
    * @throws JposException if disabling or releasing the device fails.
    */
   public void close() throws JposException {

      writeTraceInformation("close()");

      // Disable and release run first, so the worker is stopped and the multiplexer disconnected
      // before its reference is dropped.
      if (deviceEnabled) {
         setDeviceEnabled(false);
      }

      if (claimed) {
         release();
      }

      if (this.getCIMData && jcim != null) {
         jcim.addMonitoringEntry(1, 0, 2, "ToneIndicator is closed...", "");
         jcim.dispose();
         jcim = null;
      }
      jddAccMplex = null;

      // dispose external populator before internal is initialized
      if (this.mBeanEnabled()) {
         // The MBean populator reports UNKNOWN before it is disposed.
         serviceAttributeValuePopulator.populateJavaPosPowerState(JposConst.JPOS_PS_UNKNOWN);
         ServiceAttributeValuePopulatorFactory.getFactory().disposeServiceAttributeValuePopulator(
               serviceAttributeValuePopulator);
      }

      // initializeMembers restores the defaults a new instance has; state is then set CLOSED and
      // published.
      initializeMembers();
      state = JposConst.JPOS_S_CLOSED;
      serviceAttributeValuePopulator.populateJavaPosState(state);

   } // close

   /**
    * checkHealth (JavaPOS Method)
    * 
    * @param level: Specifies the level of health checking to be performed.
    * 
    * @throws JposException: JPOS_E_CLOSED, JPOS_E_NOTCLAIMED, JPOS_E_DISABLED; otherwise always JPOS_E_ILLEGAL since
    *            health checks are not supported.
    */
   public void checkHealth(int level) throws JposException {

      writeTraceInformation("checkHealth(level = ", level);

      if (state == JposConst.JPOS_S_CLOSED) {
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED, "checkHealth: device closed"));
      }

      if (!claimed) {
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_NOTCLAIMED, "checkHealth: device not claimed"));
      }

      if (!deviceEnabled) {
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_DISABLED, "checkHealth: device disabled"));
      }

      // Every level, known or not, ends in JPOS_E_ILLEGAL. The three checks above only decide
      // which error comes first.
      switch (level) {
      case JposConst.JPOS_CH_INTERNAL:
      case JposConst.JPOS_CH_EXTERNAL:
      case JposConst.JPOS_CH_INTERACTIVE:
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "checkHealth: not supported"));
         break;

      default:
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "unknown level"));
      } // switch

   } // checkHealth

   /**
    * Parses an ON/OFF value.
    * 
    * @param s the value string
    * @return {@code true} for "on", {@code false} for "off" (trimmed, case insensitive)
    * @throws JposException thrown for an unrecognized value
    */
   private boolean parseOnOffString(String s) throws JposException {
      // Only ON and OFF are accepted, trimmed and in any case. null and every other value are
      // JPOS_E_ILLEGAL.
      if (s != null) {
         if (s.trim().equalsIgnoreCase("ON")) {
            return true;
         } else if (s.trim().equalsIgnoreCase("OFF")) {
            return false;
         }
      }
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "cannot parse '" + s + "' to boolean ON/OFF value");
   }

   /**
    * Parses a comma separated list of port states.
    * 
    * @param input input command string;<br>
    *           e.g. "Port1=ON,Port2=OFF,Port2=ON"
    * @return map of port name to "ON"/"OFF"
    * @throws JposException
    */
   private Map<String, String> parseCommaSeparatedPortnameOnOffStringToMap(String input) throws JposException {
      Map<String, String> ret = new HashMap<String, String>();
      if (input != null) {
         StringTokenizer st = new StringTokenizer(input, ",");
         while (st.hasMoreTokens()) {
            String token = st.nextToken().trim();
            int index = token.indexOf("=");
            // A token without '=', or with nothing before it such as '=ON', rejects the whole
            // string. A null input yields an empty map, and a later entry for the same port
            // overwrites an earlier one.
            if (index < 1) {
               throw new JposException(JposConst.JPOS_E_ILLEGAL, "parse '" + input + "' failed");
            }
            String name = token.substring(0, index).trim();
            String state = token.substring(index + 1).trim();
            boolean value = parseOnOffString(state);
            ret.put(name, value ? "ON" : "OFF");
         }
      }
      return ret;
   }

   /**
    * Test whether the port is an output port.
    * 
    * @param portName the JDD port name (not mapped)
    * @return true if the portname is a known output port, false else (e.g. input ports return false)
    */
   private boolean isJddOutputPort(String portName) {
      for (String port : jddAccMplex.getAvailableOutputPortNames()) {
         if (port.equals(portName)) {
            return true;
         }
      }
      return false;
   }

   /**
    * maps the name to a configured alias name
    * 
    * @param _name name (either real name or alias)
    * @return same name (e.g. if not found in configuration) or configured alias name
    */
   private String getAliasPortName(String _name) {
      String name = _name.trim();
      // Names and aliases are unique across descriptors (checked at open), so at most one
      // descriptor matches. An unknown name comes back trimmed but otherwise unchanged. The
      // lookups that follow rely on the same rule.
      for (PortConfigurationDescriptor portDescriptor : listOfConfiguredPorts) {
         if (name.equals(portDescriptor.alias) || name.equals(portDescriptor.name)) {
            return portDescriptor.alias;
         }
      }
      return name;
   }

   /**
    * maps the alias or name to the physical (real) name (as defined in JavaDeviceDaemon.ini)
    * 
    * @param _name name (either real name or alias)
    * @return same name (e.g. if not found in configuration) or configured primary name
    */
   private String getPrimaryPortName(String _name) {
      String name = _name.trim();
      for (PortConfigurationDescriptor portDescriptor : listOfConfiguredPorts) {
         if (name.equals(portDescriptor.alias) || name.equals(portDescriptor.name)) {
            return portDescriptor.name;
         }
      }
      return name;
   }

   /**
    * test if passed name is in the port configuration
    * 
    * @param _name maybe the alias name or the real name
    * @return true if found in config (as alias or real name)
    */
   private boolean isPortInConfiguration(String _name) {
      String name = _name.trim();
      for (PortConfigurationDescriptor portDescriptor : listOfConfiguredPorts) {
         if (name.equals(portDescriptor.alias) || name.equals(portDescriptor.name)) {
            return true;
         }
      }
      return false;
   }

   /**
    * indicates that the signal for the port shall be active low, i.e. inverse logic
    * 
    * @param _name signal either name or alias name
    * @return true if configured as inversed signal
    */
   private boolean isSignalToBeInverted(String _name) {
      String name = _name.trim();
      for (PortConfigurationDescriptor portDescriptor : listOfConfiguredPorts) {
         if (name.equals(portDescriptor.alias) || name.equals(portDescriptor.name)) {
            return portDescriptor.isSignalInversed;
         }
      }
      return false;
   }

   /**
    * decides whether signal can switched by directIO toggle command
    * 
    * @param _name signal (either name or alias name)
    * @return true if toggling is allowed
    */
   private boolean isTogglePortAllowed(String _name) {
      String name = _name.trim();
      for (PortConfigurationDescriptor portDescriptor : listOfConfiguredPorts) {
         if (name.equals(portDescriptor.alias) || name.equals(portDescriptor.name)) {
            return portDescriptor.isTogglePortAllowed;
         }
      }
      return false;
   }

   /**
    * decides whether signal changes shall generated events
    * 
    * @param _name signal (either name or alias name)
    * @return true if event delivery is enabled
    */
   private boolean isEventDeliveryEnabled(String _name) {
      String name = _name.trim();
      for (PortConfigurationDescriptor portDescriptor : listOfConfiguredPorts) {
         if (name.equals(portDescriptor.alias) || name.equals(portDescriptor.name)) {
            return portDescriptor.isEventDeliveryEnabled;
         }
      }
      return false;
   }

   /**
    * decides whether state changes of this port shall be delivered to Mediator
    * 
    * @param _name signal (either name or alias name)
    * @return true of medaitor delivery configured, else false
    */
   private boolean isMediatorEnabled(String _name) {
      String name = _name.trim();
      for (PortConfigurationDescriptor portDescriptor : listOfConfiguredPorts) {
         if (name.equals(portDescriptor.alias) || name.equals(portDescriptor.name)) {
            return portDescriptor.isMediatorInvolved;
         }
      }
      return false;
   }

   /**
    * returns pulseTime as configured in the JavaPOS configuration XML
    * 
    * @param _name signal (either name or alias name)
    * @return pulse time or 0 if signal not found
    */
   private int getPulseTimeFor(String _name) {
      String name = _name.trim();
      for (PortConfigurationDescriptor portDescriptor : listOfConfiguredPorts) {
         // Returns 0 for an unknown port; the pulse command's switchOutputPort call rejects such
         // ports before this value is used.
         if (name.equals(portDescriptor.alias) || name.equals(portDescriptor.name)) {
            return portDescriptor.pulseTime;
         }
      }
      // some default
      return 0;
   }

   /**
    * Toggles a named output signal.
    * 
    * @param _portName either Alias port name (automatically mapped to port name) or port name
    * @param _highTime time in [ms] output signal in high-phase (ranged to 200...5000)
    * @param _lowTime time in [ms] output signal in low-phase (ranged to 200...5000)
    * @throws JposException
    */
   private void toggleOutputPort(String _portName, int _highTime, int _lowTime) throws JposException {
      String portName = getPrimaryPortName(_portName);
      // invert high and low time for logical inverted signals
      boolean invert = isSignalToBeInverted(portName);
      // Inversion swaps the phases before clamping to 200..5000 ms. Example: high 100 and low 6000
      // give 200 and 5000. On an inverted signal, high 300 and low 1000 become high 1000 and low
      // 300.
      int highTime = getRangedInt(invert ? _lowTime : _highTime, 200, 5000);
      int lowTime = getRangedInt(invert ? _highTime : _lowTime, 200, 5000);
      try {
         logger.debug("toggleOutputPort(portName=" + _portName + ">>" + portName + ", highTime=" + _highTime + ">>"
               + highTime + ", lowTime=" + _lowTime + ">>" + lowTime + ") called");
         // check if state change and if allowed else throw according exception
         if (!isPortInConfiguration(portName)) {
            // The checks run in order: configured, output port, toggle allowed. Each failure is
            // JPOS_E_ILLEGAL and nothing reaches the mediator or the device.
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "operation not allowed as " + _portName
                  + " is not explicitly configured");
         }
         if (!isJddOutputPort(portName)) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "operation not allowed as " + _portName
                  + " is not an output port");
         }
         if (!isTogglePortAllowed(portName)) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "operation not allowed for specified port");
         }
         // submit to Mediator
         if (isMediatorEnabled(portName)) {
            // The mediator is asked for on and then off before the hardware toggle. A denial
            // throws JPOS_E_BUSY, and the toggle is never sent to the multiplexer.
            mediatorConnector.requestState(portName, true);
            mediatorConnector.requestState(portName, false);
         }
         // Toggles a named output signal
         jddAccMplex.toggleOutputPort(portName, highTime, lowTime, confToggleSynchronous);
         logger.debug("toggleOutputPort(portName=" + _portName + ">>" + portName + ") returns");
      } catch (JposException je) {
         logger.error("toggleOutputPort(portName=" + _portName + ">>" + portName + ") failed: " + je.getMessage());
         throw je;
      }
   }

   /**
    * Sends a command string to a port (e.g. Audio port)
    * 
    * @param _portName either Alias port name (automatically mapped to port name) or port name
    * @param cmd command string depending on port
    * @throws JposException
    */
   private void operateJddPort(String _portName, String cmd) throws JposException {
      try {
         String portName = getPrimaryPortName(_portName);
         logger.debug("operateJddPort(portName=%s >> %s, cmd=%s) called", _portName, portName, cmd);
         // check if state change and if allowed else throw according exception
         if (!isPortInConfiguration(portName)) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "operation not allowed as " + _portName
                  + " is not explicitly configured");
         }
         // The command string is passed on unparsed; only the configured-port check happens here.
         jddAccMplex.operateJddPort(portName, cmd);
         logger.debug("operateJddPort(portName=%s >> %s, cmd=%s) returns", _portName, portName, cmd);
      } catch (JposException je) {
         logger.error("operateJddPort(portName=%s >> %s, cmd=%s) failed: %s", _portName, _portName, cmd, je
               .getMessage().toString());
         throw je;
      }
   }

   /**
    * Switches a named output signal.
    * 
    * @param _portName either Alias port name (automatically mapped to port name) or port name
    * @param _newState signal state in [true] or [false]
    * @throws JposException
    */
   private void switchOutputPort(String _portName, boolean _newState) throws JposException {
      String portName = getPrimaryPortName(_portName);
      // invert logic signal state for logical inverted signals
      boolean newState = isSignalToBeInverted(portName) ? !_newState : _newState;
      try {
         logger.debug("switchOutputPort(portName=" + _portName + ">>" + portName + ", newState=" + _newState + ">>"
               + newState + ") called");
         // check if state change and if allowed else throw according exception
         if (!isPortInConfiguration(portName)) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "operation not allowed as " + _portName
                  + " is not explicitly configured");
         }
         if (!isJddOutputPort(portName)) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "operation not allowed as " + _portName
                  + " is an unknown output port name");
         }
         // submit to Mediator
         if (isMediatorEnabled(portName)) {
            // The mediator is asked for the already inverted level. A denial stops the switch
            // before the multiplexer is called.
            mediatorConnector.requestState(portName, newState);
         }
         // Switches a named output signal
         jddAccMplex.switchOutputPort(portName, newState);
         logger.debug("switchOutputPort(portName=" + _portName + ">>" + portName + ") returns");
      } catch (JposException je) {
         logger.error("switchOutputPort(portName=" + _portName + ">>" + portName + ") failed: " + je.getMessage());
         throw je;
      }
   }

   /**
    * Queries a simple input signal .
    * 
    * @param _portName either Alias port name (automatically mapped to port name) or port name
    * @return signal value in [true] or [false]
    * @throws JposException
    */
   private boolean queryBooleanPortState(String _portName) throws JposException {
      String portName = getPrimaryPortName(_portName);
      // Inversion is reapplied on reading, so callers see the same logical level they switch with.
      boolean state = jddAccMplex.queryBooleanPortState(portName);
      // invert logic signal state for logical inverted signals
      return isSignalToBeInverted(portName) ? !state : state;
   }

   /**
    * Enables event delivery for the listed ports ("all" for all configured ports) and disables it for all others.
    * 
    * @param commaSeparatedListOfPorts ports to that events shall be sent
    * @throws JposException
    */
   private void enableInputStateChangedEventsFor(final String commaSeparatedListOfPorts) throws JposException {
      // 'all', trimmed and in any case, enables every configured port. Otherwise exactly the
      // listed ports get events and all others are switched off, so null or an empty list disables
      // all. Example: 'Door,Lamp' enables those two only.
      if (commaSeparatedListOfPorts != null && commaSeparatedListOfPorts.trim().equalsIgnoreCase("all")) {
         for (PortConfigurationDescriptor portDescriptor : listOfConfiguredPorts) {
            portDescriptor.isEventDeliveryEnabled = true;
         }
         return;
      }

      List<String> ports = new ArrayList<String>();
      if (commaSeparatedListOfPorts != null) {
         StringTokenizer tokenizer = new StringTokenizer(commaSeparatedListOfPorts, ",");
         while (tokenizer.hasMoreTokens()) {
            // Names are mapped to the real port name first, so aliases and real names both work.
            // Unknown names are kept as given and match nothing.
            ports.add(getPrimaryPortName(tokenizer.nextToken().trim()));
         }
      }
      for (PortConfigurationDescriptor portDescriptor : listOfConfiguredPorts) {
         portDescriptor.isEventDeliveryEnabled = (ports.contains(portDescriptor.alias) || ports.contains(portDescriptor.name));
      }
   }

   /**
    * Formal check for integer parameter validation.
    * 
    * @param data parameter to be checked; or null
    * @param minLength minimal data length requested
    * @throws JposException JPOS_E_ILLEGAL
    */
   private void validateDirectIODataParameter(final int[] data, final int minLength) throws JposException {
      if (data == null) {
         throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(...) parameter 'data' must not be null");
      }
      if (data.length < minLength) {
         throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(...) parameter 'data' is of invalid length: "
               + "length >= " + minLength + " required");
      }
   }

   /**
    * Queries port names and their aliases; result is returned either as Map or as comma separated String.
    * 
    * @param data data[0] == 0: only configured ports, else all available ports
    * @param object parameter object either Map<String,String> (for <code>returnAsMap = true</code>) or String[n]; n>=1
    *           for other
    * @param availablePorts list ports to query alias names for, e.g. list of input ports
    * @param returnAsMap indicates whether object is a Map<String,String> (for true) or String[n]; n>=1 for other
    * @throws JposException
    */
   private void doDirectIOPortNameQuery(int[] data, Object object, List<String> availablePorts, boolean returnAsMap)
         throws JposException {
      validateDirectIODataParameter(data, 1);
      // data[0] == 0 limits the result to configured ports. Any other value lists every available
      // port, with unconfigured ones using their own name as alias.
      boolean getOnlyConfiguredPorts = (data[0] == 0);
      // Map Port-name-key to alias
      Map<String, String> map = new HashMap<String, String>();
      for (String portName : availablePorts) {
         if ((getOnlyConfiguredPorts && isPortInConfiguration(portName)) || (!getOnlyConfiguredPorts)) {
            // Keys are real port names and values aliases, e.g. DIGITALIN_3=Door.
            map.put(getPrimaryPortName(portName), getAliasPortName(portName));
         }
      }
      if (returnAsMap) {
         Map<String, String> ret = castToStringStringMap(object);
         // The caller's map is cleared and refilled, so it holds only this result.
         ret.clear();
         for (String portName : map.keySet()) {
            ret.put(portName, map.get(portName));
         }
      } else {
         try {
            ((String[]) object)[0] = createCommaSeperatedKeyValueString(map);
         } catch (Exception e) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                  "invalid parameter: cannot parse 'object' to String[n]; n>=1");
         }
      }
   }

   /**
    * creates a 'k1=v1,k2=v2,...' String from the Key-Value pairs in the Map
    * 
    * @param map
    * @return String which has the form 'k1=v1,k2=v2,...'
    */
   private String createCommaSeperatedKeyValueString(Map<String, String> map) {
      StringBuilder sb = new StringBuilder("");
      if (map != null) {
         for (String key : map.keySet()) {
            // Example: {A=x, B=y} gives 'A=x,B=y' in the map's iteration order, which a HashMap
            // does not fix. A null or empty map gives an empty string.
            sb.append((sb.length() == 0) ? "" : ",");
            sb.append(key);
            sb.append("=");
            sb.append(map.get(key));
         }
      }
      return sb.toString();
   }

   /**
    * Helper for cast to String,String Map from Object.
    * 
    * @param o
    * @return the Map<String,String> casted
    * @throws JposException JPOS_E_ILLEGAL
    */
   @SuppressWarnings("unchecked")
   private Map<String, String> castToStringStringMap(Object o) throws JposException {
      if (o == null) {
         throw new JposException(JposConst.JPOS_E_ILLEGAL, "cannot parse null reference to Map<String,String>");
      }
      try {
         // The cast checks only that o is a Map. Generic element types are erased, so non-String
         // entries fail later, where they are used.
         return (Map<String, String>) o;
      } catch (Exception e) {
         throw new JposException(JposConst.JPOS_E_ILLEGAL, "cannot parse object to Map<String,String>: "
               + e.getMessage());
      }
   }

   /**
    * Helper for cast to String from Object
    * 
    * @param o
    * @return the String casted
    * @throws JposException JPOS_E_ILLEGAL
    */
   private String castObjectToString(Object o) throws JposException {
      if (o == null) {
         throw new JposException(JposConst.JPOS_E_ILLEGAL, "cannot parse null reference to String");
      }
      try {
         // A non-String object raises ClassCastException here, reported as JPOS_E_ILLEGAL.
         return (String) o;
      } catch (Exception e) {
         throw new JposException(JposConst.JPOS_E_ILLEGAL, "cannot parse object to String: " + e.getMessage());
      }
   }

   /**
    * Queries port states; result is returned either as Map or as comma separated String.
    * 
    * @param data data[0] == 0: all configured ports, else the ports given in object
    * @param object parameter object either Map<String,String> (for <code>returnAsMap = true</code>) or String[n]; n>=1
    *           for other
    * @param availablePorts list of device ports of the requested type
    * @param returnAsMap indicates whether object is a Map<String,String> (for true) or String[n]; n>=1 for other
    * @throws JposException
    */
   private void doDirectIOPortStateQuery(int[] data, Object object, List<String> availablePorts, boolean returnAsMap)
         throws JposException {
      validateDirectIODataParameter(data, 1);
      // default is "all" requested in case of data[0] == 0
      boolean queryAllConfiguredPorts = (data[0] == 0);
      List<String> portsToQuery = null;
      // data[0] == 0 queries all configured ports of this type. Otherwise the ports named in
      // object are queried: the map's keys, or a comma list in String[0].
      if (!queryAllConfiguredPorts) {
         try {
            if (returnAsMap) {
               portsToQuery = new ArrayList<String>();
               for (String p : castToStringStringMap(object).keySet()) {
                  portsToQuery.add(getPrimaryPortName(p));
               }
            } else {
               portsToQuery = new ArrayList<String>();
               StringTokenizer st = new StringTokenizer(((String[]) object)[0], ",");
               while (st.hasMoreElements()) {
                  portsToQuery.add(getPrimaryPortName(st.nextToken().trim()));
               }
            }
         } catch (Exception e) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid parameter: cannot parse 'object' input");
         }
         // formal check for ability to query
         for (String portName : portsToQuery) {
            // Each requested port must be configured and of the requested type. One bad name
            // rejects the whole query before any port is read.
            if (!isPortInConfiguration(portName)) {
               throw new JposException(JposConst.JPOS_E_ILLEGAL,
                     "cannot query port state for unknown port '" + portName + "' (port not in configuration)");
            }
            if (!availablePorts.contains(getPrimaryPortName(portName))) {
               throw new JposException(JposConst.JPOS_E_ILLEGAL, "cannot query port state for port '" + portName + "'");
            }
         }
      } else {
         // all configured ports of the requested port type
         portsToQuery = new ArrayList<String>();
         for (String port : availablePorts) {
            if (isPortInConfiguration(port)) {
               portsToQuery.add(port);
            }
         }
      }
      Map<String, String> map = new HashMap<String, String>();
      for (String portName : portsToQuery) {
         // Boolean input and output ports report ON/OFF after inversion. Other ports, such as
         // audio ports, report the text of the multiplexer's state object.
         if (isInputPort(portName) || isOutputPort(portName)) {
            boolean state = queryBooleanPortState(portName);
            // Results are keyed by alias, even when the request used the real name.
            map.put(getAliasPortName(portName), (state ? "ON" : "OFF"));
         } else {
            Object state = jddAccMplex.queryPortState(getPrimaryPortName(portName));
            map.put(getAliasPortName(portName), state.toString());
         }
      }
      if (returnAsMap) {
         Map<String, String> ret = castToStringStringMap(object);
         ret.clear();
         for (String portName : map.keySet()) {
            ret.put(portName, map.get(portName));
         }
      } else {
         try {
            ((String[]) object)[0] = createCommaSeperatedKeyValueString(map);
         } catch (Exception e) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                  "invalid parameter: cannot parse 'object' to String[n]; n>=1");
         }
      }
   }

   // ----------------------------------------------------------------------------------------------
   // describes one directIO command: description text, name and command number
   // ------------------------------------------------------------------------------------------------
   private class DirectIOCommandDescriptor {
      private final String text;
      private final String name;
      private final int cmd;

      public DirectIOCommandDescriptor(String text, String name, int cmd) {
         this.text = text;
         this.name = name;
         this.cmd = cmd;
      }
   }

   /**
    * Helper function to convert a command no into a readable form
    * 
    * @param command
    * @return command name or "???"
    */
   private String directIOCommandToName(int command) {
      // Used only for the log line in genericDirectIO; unknown numbers still reach the switch there and
      // are rejected.
      switch (command) {
      case DIRECT_IO_COMMAND_QUERY_INPUT_PORTS:
         return "QUERY_INPUT_PORTS";
      case DIRECT_IO_COMMAND_QUERY_INPUT_PORTS_UDM:
         return "QUERY_INPUT_PORTS_UDM";
      case DIRECT_IO_COMMAND_QUERY_INPUT_PORT_STATES:
         return "INPUT_PORT_STATES";
      case DIRECT_IO_COMMAND_QUERY_INPUT_PORT_STATES_UDM:
         return "INPUT_PORT_STATES_UDM";
      case DIRECT_IO_COMMAND_ENABLE_INPUT_PORT_EVENTS:
         return "ENABLE_INPUT_PORT_EVENTS";
      case DIRECT_IO_COMMAND_QUERY_OUTPUT_PORTS:
         return "QUERY_OUTPUT_PORTS";
      case DIRECT_IO_COMMAND_QUERY_OUTPUT_PORTS_UDM:
         return "QUERY_OUTPUT_PORTS_UDM";
      case DIRECT_IO_COMMAND_SWITCH_OUTPUT_PORTS:
         return "SWITCH_OUTPUT_PORTS";
      case DIRECT_IO_COMMAND_SWITCH_OUTPUT_PORTS_UDM:
         return "SWITCH_OUTPUT_PORTS_UDM";
      case DIRECT_IO_COMMAND_PULSE_OUTPUT_PORT:
         return "PULSE_OUTPUT_PORT";
      case DIRECT_IO_COMMAND_TOGGLE_OUTPUT_PORT:
         return "TOGGLE_OUTPUT_PORT";
      case DIRECT_IO_COMMAND_TOGGLE_OUTPUT_PORT_UDM:
         return "TOGGLE_OUTPUT_PORT_UDM";
      default:
         return "???";
      }
   }

   /**
    * throw invocation not allowed exception if not claimed
    * 
    * @throws JposException JPOS_E_NOTCLAIMED
    */
   private void checkIsClaimed() throws JposException {
      if (!claimed) {
         throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "operation not allowed whiled service is not claimed");
      }
   }

   /**
    * throw invocation not allowed exception if not enabled
    * 
    * @throws JposException JPOS_E_DISABLED
    */
   private void checkIsEnabled() throws JposException {
      if (!deviceEnabled) {
         throw new JposException(JposConst.JPOS_E_DISABLED, "operation not allowed whiled service is not enabled");
      }
   }

   /**
    * Handles the generic port directIO commands (11001...11032).
    * 
    * @param data
    * @param object
    * @throws JposException
    */
   public void genericDirectIO(int command, int[] data, Object object) throws JposException {
      // all callable operations require open-state
      if (state == JposConst.JPOS_S_CLOSED) {
         // This check runs outside the try, so it is thrown without the CIM entry that the other
         // failures get.
         throw new JposException(JposConst.JPOS_E_CLOSED, "directIO(command=" + command
               + ", ...) not allowed whiled service is closed");
      }
      try {
         logger.debug("directIO(...), command = %d (%s) called", command, directIOCommandToName(command));
         switch (command) {
         case DIRECT_IO_COMMAND_QUERY_INPUT_PORTS:
            checkIsClaimed();
            checkIsEnabled();
            doDirectIOPortNameQuery(data, object, jddAccMplex.getAvailableInputPortNames(), true);
            break;
         case DIRECT_IO_COMMAND_QUERY_INPUT_PORTS_UDM:
            checkIsClaimed();
            checkIsEnabled();
            doDirectIOPortNameQuery(data, object, jddAccMplex.getAvailableInputPortNames(), false);
            break;
         case DIRECT_IO_COMMAND_QUERY_INPUT_PORT_STATES:
            checkIsClaimed();
            checkIsEnabled();
            doDirectIOPortStateQuery(data, object, jddAccMplex.getAvailableInputPortNames(), true);
            break;
         case DIRECT_IO_COMMAND_QUERY_INPUT_PORT_STATES_UDM:
            checkIsClaimed();
            checkIsEnabled();
            doDirectIOPortStateQuery(data, object, jddAccMplex.getAvailableInputPortNames(), false);
            break;
         case DIRECT_IO_COMMAND_ENABLE_INPUT_PORT_EVENTS: {
            // for 11005: Input is a String containing a comma-separated list of interested ports.
            String input = castObjectToString(object);
            // 11005 has no claim or enable check, so event selection can be changed while the
            // service is merely open. The choice is kept in the port descriptors.
            enableInputStateChangedEventsFor(input);
            break;
         }
         case DIRECT_IO_COMMAND_QUERY_OUTPUT_PORTS:
            checkIsClaimed();
            checkIsEnabled();
            doDirectIOPortNameQuery(data, object, jddAccMplex.getAvailableOutputPortNames(), true);
            break;
         case DIRECT_IO_COMMAND_QUERY_OUTPUT_PORTS_UDM:
            checkIsClaimed();
            checkIsEnabled();
            doDirectIOPortNameQuery(data, object, jddAccMplex.getAvailableOutputPortNames(), false);
            break;
         case DIRECT_IO_COMMAND_SWITCH_OUTPUT_PORTS: {
            checkIsClaimed();
            checkIsEnabled();
            // for 11013: Input is a Map<String,String>;
            Map<String, String> map = castToStringStringMap(object);
            // Ports are switched one by one in map order. A failure stops the loop, and earlier
            // ports stay switched.
            for (String portName : map.keySet()) {
               switchOutputPort(portName, parseOnOffString(map.get(portName)));
            }
            break;
         }
         case DIRECT_IO_COMMAND_SWITCH_OUTPUT_PORTS_UDM: {
            checkIsClaimed();
            checkIsEnabled();
            // for 11014: String containing a comma-separated list of Portname=[ON,OFF]
            String input = castObjectToString(object);
            // Later entries for the same port overwrite earlier ones, so 'A=ON,A=OFF' only
            // switches A off.
            Map<String, String> map = parseCommaSeparatedPortnameOnOffStringToMap(input);
            for (String portName : map.keySet()) {
               switchOutputPort(portName, parseOnOffString(map.get(portName)));
            }
            break;
         }
         case DIRECT_IO_COMMAND_PULSE_OUTPUT_PORT: {
            checkIsClaimed();
            checkIsEnabled();
            // for 11015: Input is the port name as String
            String portName = castObjectToString(object);

            // switch on for a short time
            switchOutputPort(portName, true);
            try {
               // The pulse length is the port's configured pulseTime (0..5000 ms). If switching on
               // fails, the exception skips both the wait and the off step.
               Thread.sleep(getPulseTimeFor(portName));
            } catch (InterruptedException e) {
               // don't forget to switch off
            }
            switchOutputPort(portName, false);
            break;
         }
         case DIRECT_IO_COMMAND_TOGGLE_OUTPUT_PORT: {
            checkIsClaimed();
            checkIsEnabled();
            // for 11016: data must contain highTime/lowTime; object contains port name as String
            validateDirectIODataParameter(data, 2);
            String portName = castObjectToString(object);
            // data[0] is the high time and data[1] the low time in ms; toggleOutputPort clamps
            // both to 200..5000.
            toggleOutputPort(portName, data[0], data[1]);
            break;
         }
         case DIRECT_IO_COMMAND_TOGGLE_OUTPUT_PORT_UDM: {
            checkIsClaimed();
            checkIsEnabled();
            // for 11017: Input contains a String "PORTNAME:HighTime:LowTime"
            String input = castObjectToString(object);
            // Two distinct colons are required. Example: 'GATE:300:700' gives port GATE, high 300
            // ms and low 700 ms. A time that is not a number throws NumberFormatException, which
            // the JposException handler below does not catch.
            if (input.indexOf(":") < 0 || input.indexOf(":") == input.lastIndexOf(":")) {
               throw new JposException(JposConst.JPOS_E_ILLEGAL, "separator ':' missing");
            }
            String portName = (input.substring(0, input.indexOf(":"))).trim();
            int iHighTime = Integer.parseInt((input.substring(input.indexOf(":") + 1, input.lastIndexOf(":"))).trim());
            int iLowTime = Integer.parseInt((input.substring(input.lastIndexOf(":") + 1)).trim());
            toggleOutputPort(portName, iHighTime, iLowTime);
            break;
         }
         case DIRECT_IO_COMMAND_QUERY_AUDIO_PORTS_UDM:
            checkIsClaimed();
            checkIsEnabled();
            doDirectIOPortNameQuery(data, object, jddAccMplex.getAvailableAudioPortNames(), false);
            break;
         case DIRECT_IO_COMMAND_QUERY_AUDIO_PORT_STATES_UDM:
            checkIsClaimed();
            checkIsEnabled();
            doDirectIOPortStateQuery(data, object, jddAccMplex.getAvailableAudioPortNames(), false);
            break;
         case DIRECT_IO_COMMAND_OPERATE_AUDIO_PORT_UDM: {
            checkIsClaimed();
            checkIsEnabled();

            // Input is a String (of format "portname:operation-string") for audio ports.
            // Further parsing is done by the low-level dispatcher layer and the specific hw abstraction
            // layers.
            String input = castObjectToString(object);
            // Only the first colon splits. Example: 'AUDIO1:play:3' sends 'play:3' to port AUDIO1.
            if (input.indexOf(":") < 0) {
               throw new JposException(JposConst.JPOS_E_ILLEGAL, "separator ':' missing");
            }
            String portName = (input.substring(0, input.indexOf(":"))).trim();
            String portCmd = (input.substring(input.indexOf(":") + 1)).trim();
            operateJddPort(portName, portCmd);
            break;
         }
         case DIRECT_IO_COMMAND_OPERATE_SYSTEM_PORT_UDM: {
            checkIsClaimed();
            checkIsEnabled();

            // Input is a String (of format "portname:operation-string") for system ports.
            // Further parsing is done by the low-level dispatcher layer and the specific hw abstraction
            // layers.
            String input = castObjectToString(object);
            if (input.indexOf(":") < 0) {
               throw new JposException(JposConst.JPOS_E_ILLEGAL, "separator ':' missing");
            }
            String portName = (input.substring(0, input.indexOf(":"))).trim();
            String portCmd = (input.substring(input.indexOf(":") + 1)).trim();
            operateJddPort(portName, portCmd);
            break;
         }
         default:
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "unknown or unsupported directIO command = " + command);
         }
      } catch (JposException je) {
         // Every JposException from the switch passes through traceAndThrowJposException, so it is
         // logged and recorded to CIM when enabled.
         traceAndThrowJposException(je);
      }
   }

   /**
    * Helper which ranges the value into [min...max].
    * 
    * @param value the parameter value
    * @param minValue lower bound
    * @param maxValue upper bound
    * @return the ranged value
    */
   private static int getRangedInt(int value, int minValue, int maxValue) {
      // Example: (6000, 200, 5000) gives 5000 and (-5, 0, 5000) gives 0.
      if (value < minValue) {
         return minValue;
      } else if (value > maxValue) {
         return maxValue;
      } else {
         return value;
      }
   }

   /**
    * directIO (JavaPOS Method). Causes the device to perform an (extended) function.
    * 
    * @param commandType control number.
    * @param data Other data relevant to the processing of a command.
    * @param object Other data relevant to the processing of a command.
    * @throws JposException: JPOS_E_CLOSED - device is closed, JPOS_E_ILLEGAL - command or data is wrong, JPOS_E_NOTCLAIMED -
    *            device is not claimed, JPOS_E_DISABLED - device is not enabled, JPOS_E_FAILURE - a class is missing.
    */
   public void directIO(int commandType, int[] data, Object object) throws JposException {

      // ---------------  special Generic Driver Handling -----------------
      if (confEnableGenericDriverUsage) {

         // automatic relabelling
         if (commandType == 10001001) {
            // In generic mode these fixed C1030 strings are translated into the generic switch
            // (11014) and pulse (11015) commands; data is null because those commands do not read
            // it. Any other string falls through to the switch below, where 10001001 is handled as
            // SWITCH_LOGICAL_LIGHT.
            if (object != null && ((object instanceof String[]))) {
               String[] param = (String[]) object;
               if (param.length == 1 && param[0] != null) {
                  if (param[0].toString().equals("C1030-PoleLightRed=ON")) {
                     genericDirectIO(DIRECT_IO_COMMAND_SWITCH_OUTPUT_PORTS_UDM, null, "PoleLightRed=ON");
                     return;
                  }
                  if (param[0].toString().equals("C1030-PoleLightRed=OFF")) {
                     genericDirectIO(DIRECT_IO_COMMAND_SWITCH_OUTPUT_PORTS_UDM, null, "PoleLightRed=OFF");
                     return;
                  }
                  if (param[0].toString().equals("C1030-PoleLightYellow=ON")) {
                     genericDirectIO(DIRECT_IO_COMMAND_SWITCH_OUTPUT_PORTS_UDM, null, "PoleLightYellow=ON");
                     return;
                  }
                  if (param[0].toString().equals("C1030-PoleLightYellow=OFF")) {
                     genericDirectIO(DIRECT_IO_COMMAND_SWITCH_OUTPUT_PORTS_UDM, null, "PoleLightYellow=OFF");
                     return;
                  }
                  if (param[0].toString().equals("C1030-PoleLightGreen=ON")) {
                     genericDirectIO(DIRECT_IO_COMMAND_SWITCH_OUTPUT_PORTS_UDM, null, "PoleLightGreen=ON");
                     return;
                  }
                  if (param[0].toString().equals("C1030-PoleLightGreen=OFF")) {
                     genericDirectIO(DIRECT_IO_COMMAND_SWITCH_OUTPUT_PORTS_UDM, null, "PoleLightGreen=OFF");
                     return;
                  }
                  if (param[0].toString().equals("C1030-CashDrawerLock=OPEN")) {
                     genericDirectIO(DIRECT_IO_COMMAND_PULSE_OUTPUT_PORT, null, "CashDrawerLock");
                     return;
                  }
                  if (param[0].toString().equals("C1030-OverflowboxLock=OPEN")) {
                     genericDirectIO(DIRECT_IO_COMMAND_PULSE_OUTPUT_PORT, null, "OverflowboxLock");
                     return;
                  }
                  if (param[0].toString().equals("C1030-SafebagOrCITLock=OPEN")) {
                     genericDirectIO(DIRECT_IO_COMMAND_PULSE_OUTPUT_PORT, null, "SafebagOrCITLock");
                     return;
                  }
                  // default handling below
               }
            }
         } else // currentInputPortStates
         if (commandType == 10001002) {
            // In generic mode 10001002 answers from the cache filled by jddStatusChanged instead
            // of asking the multiplexer. Without a String[1] argument it falls through to the
            // multiplexer query further down.
            if ((object != null && ((object instanceof String[])))) {
               String[] param = (String[]) object;
               if (param.length == 1) {
                  param[0] = currentInputPortStatesToString();
                  return;
               }
            }
         }
      }
      // ---------------  end of Generic Usage Handling -----------------

      switch (commandType) {
      // generic port commands
      case DIRECT_IO_COMMAND_QUERY_INPUT_PORTS:
      case DIRECT_IO_COMMAND_QUERY_INPUT_PORTS_UDM:
      case DIRECT_IO_COMMAND_QUERY_INPUT_PORT_STATES:
      case DIRECT_IO_COMMAND_QUERY_INPUT_PORT_STATES_UDM:
      case DIRECT_IO_COMMAND_ENABLE_INPUT_PORT_EVENTS:
      case DIRECT_IO_COMMAND_QUERY_OUTPUT_PORTS:
      case DIRECT_IO_COMMAND_QUERY_OUTPUT_PORTS_UDM:
      case DIRECT_IO_COMMAND_SWITCH_OUTPUT_PORTS:
      case DIRECT_IO_COMMAND_SWITCH_OUTPUT_PORTS_UDM:
      case DIRECT_IO_COMMAND_PULSE_OUTPUT_PORT:
      case DIRECT_IO_COMMAND_TOGGLE_OUTPUT_PORT:
      case DIRECT_IO_COMMAND_TOGGLE_OUTPUT_PORT_UDM:
      case DIRECT_IO_COMMAND_QUERY_AUDIO_PORTS_UDM:
      case DIRECT_IO_COMMAND_QUERY_AUDIO_PORT_STATES_UDM:
      case DIRECT_IO_COMMAND_OPERATE_AUDIO_PORT_UDM:
      case DIRECT_IO_COMMAND_OPERATE_SYSTEM_PORT_UDM:
         // Generic port commands are handled entirely by genericDirectIO, including its own state
         // checks; none of the handling below applies to them.
         genericDirectIO(commandType, data, object);
         return;
      default:
         // all other supported commands goes here...
      }

      // The advertised command list depends on the mode: generic usage lists the port commands,
      // otherwise the SEL commands are listed. The list feeds command 999 and the debug name
      // lookup.
      class DirectIOCommandDescriptors {

         DirectIOCommandDescriptor[] directIOCommandDescriptors = null;

         DirectIOCommandDescriptor[] normalCommands = {
               new DirectIOCommandDescriptor("get directIO commandType list", "WNJPOS_DIRECTIO_GET_COMMANDS_LIST", 999),
               new DirectIOCommandDescriptor("get USB serial number", "WNJPOS_DIRECTIO_GET_USB_SERIAL_STRING", 900),
               new DirectIOCommandDescriptor("get USB product string", "WNJPOS_DIRECTIO_GET_USB_PRODUCT_STRING", 901),
               new DirectIOCommandDescriptor("get USB vendor name", "WNJPOS_DIRECTIO_GET_USB_VENDOR_STRING", 902),

               new DirectIOCommandDescriptor("get device state", "GET_STATE", GET_STATE),
               new DirectIOCommandDescriptor("get device state from firmware", "GET_CONFIG_COMMAND", GET_CONFIG_COMMAND),

               // MEI with Switch Command
               new DirectIOCommandDescriptor("MEI switch", "MEI_SWITCH", MEI_SWITCH),

               new DirectIOCommandDescriptor("MEI 3 (iScan 1) flash", "MEI1_FLASH", MEI1_FLASH),
               new DirectIOCommandDescriptor("MEI 4 (iScan 2) flash", "MEI2_FLASH", MEI2_FLASH),
               new DirectIOCommandDescriptor("MEI 5 (iScan 3) flash", "MEI3_FLASH", MEI3_FLASH),
               new DirectIOCommandDescriptor("MEI 6 (iScan 4) flash", "MEI4_FLASH", MEI4_FLASH),
               new DirectIOCommandDescriptor("MEI 7 (iScan 5) flash", "MEI5_FLASH", MEI5_FLASH),
               new DirectIOCommandDescriptor("MEI 8 (iScan 6) flash", "MEI6_FLASH", MEI6_FLASH),
               new DirectIOCommandDescriptor("MEI 9 (iScan 7) flash", "MEI7_FLASH", MEI7_FLASH),
               new DirectIOCommandDescriptor("MEI 10 (iScan 8) flash", "MEI8_FLASH", MEI8_FLASH),

               new DirectIOCommandDescriptor("Switch MEI 1 on (iScan)", "MEI_1_ON", MEI_1_ON),
               new DirectIOCommandDescriptor("Switch MEI 1 off (iScan)", "MEI_1_OFF", MEI_1_OFF),
               new DirectIOCommandDescriptor("Switch MEI 2 on (iScan)", "MEI_2_ON", MEI_2_ON),
               new DirectIOCommandDescriptor("Switch MEI 2 off (iScan)", "MEI_2_OFF", MEI_2_OFF),
               new DirectIOCommandDescriptor("Switch MEI 3 on (iScan)", "MEI_3_ON", MEI_3_ON),
               new DirectIOCommandDescriptor("Switch MEI 3 off (iScan)", "MEI_3_OFF", MEI_3_OFF),
               new DirectIOCommandDescriptor("Switch MEI 4 on (iScan)", "MEI_4_ON", MEI_4_ON),
               new DirectIOCommandDescriptor("Switch MEI 4 off (iScan)", "MEI_4_OFF", MEI_4_OFF),
               new DirectIOCommandDescriptor("Switch MEI 5 on (iScan)", "MEI_5_ON", MEI_5_ON),
               new DirectIOCommandDescriptor("Switch MEI 5 off (iScan)", "MEI_5_OFF", MEI_5_OFF),
               new DirectIOCommandDescriptor("Switch MEI 6 on (iScan)", "MEI_6_ON", MEI_6_ON),
               new DirectIOCommandDescriptor("Switch MEI 6 off (iScan)", "MEI_6_OFF", MEI_6_OFF),
               new DirectIOCommandDescriptor("Switch MEI 7 on (iScan)", "MEI_7_ON", MEI_7_ON),
               new DirectIOCommandDescriptor("Switch MEI 7 off (iScan)", "MEI_7_OFF", MEI_7_OFF),
               new DirectIOCommandDescriptor("Switch MEI 8 on (iScan)", "MEI_8_ON", MEI_8_ON),
               new DirectIOCommandDescriptor("Switch MEI 8 off (iScan)", "MEI_8_OFF", MEI_8_OFF),

               new DirectIOCommandDescriptor("Switch MEI 9 on (added on MEI ACOSEL)", "MEI_9_ON", MEI_9_ON),
               new DirectIOCommandDescriptor("Switch MEI 9 off (added on MEI ACOSEL)", "MEI_9_OFF", MEI_9_OFF),
               new DirectIOCommandDescriptor("Switch MEI 10 on (added on MEI ACOSEL)", "MEI_10_ON", MEI_10_ON),
               new DirectIOCommandDescriptor("Switch MEI 10 off (added on MEI ACOSEL)", "MEI_10_OFF", MEI_10_OFF),
               new DirectIOCommandDescriptor("Switch MEI 11 on (added on MEI ACOSEL)", "MEI_11_ON", MEI_11_ON),
               new DirectIOCommandDescriptor("Switch MEI 11 off (added on MEI ACOSEL)", "MEI_11_OFF", MEI_11_OFF),
               new DirectIOCommandDescriptor("Switch MEI 12 on (added on MEI ACOSEL)", "MEI_12_ON", MEI_12_ON),
               new DirectIOCommandDescriptor("Switch MEI 12 off (added on MEI ACOSEL)", "MEI_12_OFF", MEI_12_OFF),

               new DirectIOCommandDescriptor("Switch MEI BIM/NOTEIN on", "MEI_BIM_ON", MEI_BIM_ON),
               new DirectIOCommandDescriptor("Switch MEI BIM/NOTEIN off", "MEI_BIM_OFF", MEI_BIM_OFF),
               new DirectIOCommandDescriptor("Switch MEI BIM/NOTEIN flash", "MEI_BIM_FLASH", MEI_BIM_FLASH),
               new DirectIOCommandDescriptor("Switch MEI COININ on", "MEI_COININ_ON", MEI_COININ_ON),
               new DirectIOCommandDescriptor("Switch MEI COININ off", "MEI_COININ_OFF", MEI_COININ_OFF),
               new DirectIOCommandDescriptor("Switch MEI COININ flash", "MEI_COININ_FLASH", MEI_COININ_FLASH),
               new DirectIOCommandDescriptor("Switch MEI COINOUT on", "MEI_COINOUT_ON", MEI_COINOUT_ON),
               new DirectIOCommandDescriptor("Switch MEI COINOUT off", "MEI_COINOUT_OFF", MEI_COINOUT_OFF),
               new DirectIOCommandDescriptor("Switch MEI COINOUT flash", "MEI_COINOUT_FLASH", MEI_COINOUT_FLASH),
               new DirectIOCommandDescriptor("Switch MEI BON/RECEIPT on", "MEI_BON_ON", MEI_BON_ON),
               new DirectIOCommandDescriptor("Switch MEI BON/RECEIPT off", "MEI_BON_OFF", MEI_BON_OFF),
               new DirectIOCommandDescriptor("Switch MEI BON/RECEIPT flash", "MEI_BON_FLASH", MEI_BON_FLASH),
               new DirectIOCommandDescriptor("Switch MEI PIN/EFT on", "MEI_PIN_ON", MEI_PIN_ON),
               new DirectIOCommandDescriptor("Switch MEI PIN/EFT off", "MEI_PIN_OFF", MEI_PIN_OFF),
               new DirectIOCommandDescriptor("Switch MEI PIN/EFT flash", "MEI_PIN_FLASH", MEI_PIN_FLASH),
               new DirectIOCommandDescriptor("Switch MEI TICKETIN/COUPON on", "MEI_TICKETIN_ON", MEI_TICKETIN_ON),
               new DirectIOCommandDescriptor("Switch MEI TICKETIN/COUPON off", "MEI_TICKETIN_OFF", MEI_TICKETIN_OFF),
               new DirectIOCommandDescriptor("Switch MEI TICKETIN/COUPON flash", "MEI_TICKETIN_FLASH", MEI_TICKETIN_FLASH),
               new DirectIOCommandDescriptor("Switch MEI AZM/NOTEOUT on", "MEI_AZM_ON", MEI_AZM_ON),
               new DirectIOCommandDescriptor("Switch MEI AZM/NOTEOUT off", "MEI_AZM_OFF", MEI_AZM_OFF),
               new DirectIOCommandDescriptor("Switch MEI AZM/NOTEOUT flash", "MEI_AZM_FLASH", MEI_AZM_FLASH),

               new DirectIOCommandDescriptor("Special Output Port 1 switch", "SPECIAL_OUTPUT_1_SWITCH", SPECIAL_OUTPUT_1_SWITCH),
               new DirectIOCommandDescriptor("Special Output Port 2 switch", "SPECIAL_OUTPUT_2_SWITCH", SPECIAL_OUTPUT_2_SWITCH),
               new DirectIOCommandDescriptor("Special Output Port 3 switch", "SPECIAL_OUTPUT_3_SWITCH", SPECIAL_OUTPUT_3_SWITCH),

               // polelight
               new DirectIOCommandDescriptor("Switch red polelight on", "POLELIGHT_RED_ON", POLELIGHT_RED_ON),
               new DirectIOCommandDescriptor("Switch red polelight off", "POLELIGHT_RED_OFF", POLELIGHT_RED_OFF),
               new DirectIOCommandDescriptor("Switch green polelight on", "POLELIGHT_GREEN_ON", POLELIGHT_GREEN_ON),
               new DirectIOCommandDescriptor("Switch green polelight off", "POLELIGHT_GREEN_OFF", POLELIGHT_GREEN_OFF),
               new DirectIOCommandDescriptor("Switch yellow polelight on", "POLELIGHT_YELLOW_ON", POLELIGHT_YELLOW_ON),
               new DirectIOCommandDescriptor("Switch yellow polelight off", "POLELIGHT_YELLOW_OFF", POLELIGHT_YELLOW_OFF),
               new DirectIOCommandDescriptor("Switch white light on", "POLELIGHT_LIGHT_ON", WHITE_LIGHT_ON),
               new DirectIOCommandDescriptor("Switch white light off", "POLELIGHT_LIGHT_ON", WHITE_LIGHT_OFF),

               new DirectIOCommandDescriptor("Switch motor 1", "MOTOR_1_SWITCH", MOTOR_1_SWITCH),

               new DirectIOCommandDescriptor("Switch reserve port 1", "RESERVE_PORT1_SWITCH", RESERVE_PORT1_SWITCH),
               new DirectIOCommandDescriptor("Switch reserve port 2", "RESERVE_PORT2_SWITCH", RESERVE_PORT2_SWITCH),
               new DirectIOCommandDescriptor("Switch reserve port 3", "RESERVE_PORT2_SWITCH", RESERVE_PORT3_SWITCH),

               new DirectIOCommandDescriptor("Reset articel counter", "ARTICLE_COUNTER_RESET", ARTICLE_COUNTER_RESET),

               new DirectIOCommandDescriptor("Switch power supply", "POWER_SUPPLY_SWITCH", POWER_SUPPLY_SWITCH),

               new DirectIOCommandDescriptor("Cold reboot", "COLD_REBOOT", COLD_REBOOT),

               new DirectIOCommandDescriptor("Switch logical lights by name", "SWITCH_LOGICAL_LIGHT", SWITCH_LOGICAL_LIGHT),

               new DirectIOCommandDescriptor("Get HWCONF of signals", "GET_HW_CONFIGURATION", GET_HW_CONFIGURATION),
               // last entry in this array
               new DirectIOCommandDescriptor("Uncorrect commandType", "UNCORRECT_COMMAND", UNCORRECT_COMMAND) };

         DirectIOCommandDescriptor[] genericUsageCommands = {
               new DirectIOCommandDescriptor("get directIO commandType list", "WNJPOS_DIRECTIO_GET_COMMANDS_LIST", 999),
               new DirectIOCommandDescriptor("get USB serial number", "WNJPOS_DIRECTIO_GET_USB_SERIAL_STRING", 900),
               new DirectIOCommandDescriptor("get USB product string", "WNJPOS_DIRECTIO_GET_USB_PRODUCT_STRING", 901),
               new DirectIOCommandDescriptor("get USB vendor name", "WNJPOS_DIRECTIO_GET_USB_VENDOR_STRING", 902),
               new DirectIOCommandDescriptor("get device state", "GET_STATE", GET_STATE),
               new DirectIOCommandDescriptor("get device state from firmware", "GET_CONFIG_COMMAND", GET_CONFIG_COMMAND),
               new DirectIOCommandDescriptor("Get HWCONF of signals", "GET_HW_CONFIGURATION", GET_HW_CONFIGURATION),
               // input Port(s)
               new DirectIOCommandDescriptor("Query Input Ports", "Query Input Ports", DIRECT_IO_COMMAND_QUERY_INPUT_PORTS_UDM),
               new DirectIOCommandDescriptor("Query Input Port States", "Query Input Port States", DIRECT_IO_COMMAND_QUERY_INPUT_PORT_STATES_UDM),
               new DirectIOCommandDescriptor("Enable Input Port Events", "Enable Input Port Events", DIRECT_IO_COMMAND_ENABLE_INPUT_PORT_EVENTS),
               // output port(s)
               new DirectIOCommandDescriptor("Query Output Ports", "Query Output Ports", DIRECT_IO_COMMAND_QUERY_OUTPUT_PORTS_UDM),
               new DirectIOCommandDescriptor("Switch Output Ports", "Switch Output Ports", DIRECT_IO_COMMAND_SWITCH_OUTPUT_PORTS_UDM),
               new DirectIOCommandDescriptor("Pulse Output Port", "Pulse Output Port", DIRECT_IO_COMMAND_PULSE_OUTPUT_PORT),
               new DirectIOCommandDescriptor("Toggle Output Port", "Toggle Output Port", DIRECT_IO_COMMAND_TOGGLE_OUTPUT_PORT_UDM),
               // audio port(s)
               new DirectIOCommandDescriptor("Query Audio Ports", "Query Audio Ports", DIRECT_IO_COMMAND_QUERY_AUDIO_PORTS_UDM),
               new DirectIOCommandDescriptor("Query Audio Port States", "Audio Input Port States", DIRECT_IO_COMMAND_QUERY_AUDIO_PORT_STATES_UDM),
               new DirectIOCommandDescriptor("Operate Audio Port", "Operate Audio Port", DIRECT_IO_COMMAND_OPERATE_AUDIO_PORT_UDM),
               new DirectIOCommandDescriptor("Operate System Port", "Operate System Port", DIRECT_IO_COMMAND_OPERATE_SYSTEM_PORT_UDM)

         };

         public DirectIOCommandDescriptors() {
            if (confEnableGenericDriverUsage) {
               this.directIOCommandDescriptors = genericUsageCommands;
            } else {
               // else fall back to normal usage
               this.directIOCommandDescriptors = normalCommands;
            }
         }

      };

      DirectIOCommandDescriptors directIOCommandDescriptors = new DirectIOCommandDescriptors();

      String additionalCommand = "";
      int i = 0, len = 0;
      Integer no = new Integer(0);
      String portString = "";
      boolean inverseLogic;

      // The name lookup runs only for debug output. A command not in the active list is logged as
      // ???.
      if (logger.isDebugEnabled()) {
         String name = "???";
         for (i = 0; i < directIOCommandDescriptors.directIOCommandDescriptors.length; i++) {
            if (directIOCommandDescriptors.directIOCommandDescriptors[i].cmd == commandType) {
               name = directIOCommandDescriptors.directIOCommandDescriptors[i].name;
               break;
            }
         }
         writeTraceInformation(""); // visual separator line
         String s = "********** directIO; command = " + commandType + "(" + name + ")";
         if (object != null && (object instanceof String)) {
            s += ", object (String)='" + object + "'";
         }
         writeTraceInformation(s);
      }

      // Command 0 is rejected before the closed check.
      if (commandType == 0) {
         // commandType==0 is never supported
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL));
         return;
      }

      // first of all: check if the service is closed
      if (state == JposConst.JPOS_S_CLOSED) {
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED, "directIO: device closed"));
      }

      try {
         // WNJPOS_DIRECTIO_GET_COMMANDS: get all supported commands in an array of names
         if (commandType == 999) {
            // object must be an Object[] holding an int[] and a String[], each sized to the active
            // list. They are filled with the command numbers and descriptions.
            DirectIOHelperWNLogger.checkDirectIOObjectParameter(commandType, object, "int[" + directIOCommandDescriptors.directIOCommandDescriptors.length + "], String["
                  + directIOCommandDescriptors.directIOCommandDescriptors.length + "]", logger);
            int[] vals = (int[]) ((Object[]) object)[0];
            String[] desc = (String[]) ((Object[]) object)[1];
            for (int ii = 0; ii < directIOCommandDescriptors.directIOCommandDescriptors.length; ii++) {
               vals[ii] = directIOCommandDescriptors.directIOCommandDescriptors[ii].cmd;
               desc[ii] = directIOCommandDescriptors.directIOCommandDescriptors[ii].text;
            }
            writeTraceInformation("directIO(commandType = " + commandType + ", ...) returns.");
            return;
         }
         // get the USB serial number / product / vendor string from the device.
         if (commandType == 900 || commandType == 901 || commandType == 902) {
            // The USB strings need a claim, but not an enabled device.
            if (!claimed) {
               traceAndThrowJposException(new JposException(JposConst.JPOS_E_NOTCLAIMED, "directIO(commandType="
                     + commandType + ", ...): device is not claimed "));
            }
            DirectIOHelperWNLogger.checkDirectIOObjectParameter(commandType, object, "String[1]", logger);
            String[] sRet = ((String[]) object);
            if (commandType == 900)
               sRet[0] = jddAccMplex.getUSBSerialNo();
            else if (commandType == 901)
               sRet[0] = jddAccMplex.getUSBProductString();
            else if (commandType == 902)
               sRet[0] = jddAccMplex.getUSBVendorString();
            // A null answer becomes an empty string, so the stripping below never works on null.
            if (sRet[0] == null)
               sRet[0] = "";
            // strip up to two prefixes separated by ':'
            for (int ii = 1; ii <= 2; ii++) {
               // Up to two leading 'prefix:' parts are removed. Example: 'a:b:c' gives 'c'. A
               // colon at position 0 or at the very end is left in place, so 'x:' stays 'x:'.
               int colonIndex = sRet[0].indexOf(":");
               if (colonIndex > 0 && colonIndex + 1 < sRet[0].length()) {
                  sRet[0] = sRet[0].substring(colonIndex + 1);
               }
            }
            writeTraceInformation("directIO returns " + ", object=String[0]=\"" + sRet[0] + "\"");
            return;
         }
      } // try(ncdfe)
      catch (NoClassDefFoundError ncdfe) {
         // A missing class during the commands above is reported as JPOS_E_FAILURE instead of
         // letting the Error escape.
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_FAILURE,
               "cannot call directIO() because of a missing class:" + ncdfe.getMessage()));
      }

      // Every command from here on requires an enabled device.
      if (!deviceEnabled) {
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_DISABLED, "directIO: device disabled"));
      }

      // additionalCommand is object.toString(). For a String argument that is the argument itself;
      // for an array it is not the array's content.
      if (object != null) {
         additionalCommand = object.toString();
      }

      switch (commandType) {
      case RESERVE_PORT1_SWITCH:
         // Exactly one character is accepted, and it must be 0 or 1.
         if (additionalCommand.length() < 1 || additionalCommand.length() > 1) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                  "directIO: wrong RESERVE PORT1 SWITCH command: " + additionalCommand));
         }

         i = Character.digit(additionalCommand.charAt(0), 10);
         if (i < 0 || i > 1) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                  "directIO: wrong RESERVE PORT1 SWITCH on/off flag: " + additionalCommand));
         }

         // '0' sets the port true and '1' sets it false. The second note-in port follows only
         // while setAdditionalNoteInLight is on.
         if (i == 0) {
            try {
               jddAccMplex.setLight("portMeiNoteIn", true);
               if (this.setAdditionalNoteInLight) {
                  jddAccMplex.setLight("portMeiNoteIn-2", true);
               }
            } catch (JposException e) {
               throw e;
            }
         } else {
            try {
               jddAccMplex.setLight("portMeiNoteIn", false);
               if (this.setAdditionalNoteInLight) {
                  jddAccMplex.setLight("portMeiNoteIn-2", false);
               }
            } catch (JposException e) {
               throw e;
            }
         }
         return;

      case RESERVE_PORT2_SWITCH:
         if (additionalCommand.length() < 1 || additionalCommand.length() > 1) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                  "directIO: wrong RESERVE PORT2 SWITCH command: " + additionalCommand));
         }

         i = Character.digit(additionalCommand.charAt(0), 10);
         if (i < 0 || i > 1) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                  "directIO: wrong RESERVE PORT2 SWITCH on/off flag: " + additionalCommand));
         }

         if (i == 0) {
            try {
               jddAccMplex.setLight("portMeiNoteOut", true);
            } catch (JposException e) {
               throw e;
            }
         } else {
            try {
               jddAccMplex.setLight("portMeiNoteOut", false);
            } catch (JposException e) {
               throw e;
            }
         }
         return;

      case RESERVE_PORT3_SWITCH:
         if (additionalCommand.length() < 1 || additionalCommand.length() > 1) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                  "directIO: wrong RESERVE PORT3 SWITCH command: " + additionalCommand));
         }

         i = Character.digit(additionalCommand.charAt(0), 10);
         if (i < 0 || i > 1) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                  "directIO: wrong RESERVE PORT3 SWITCH on/off flag: " + additionalCommand));
         }

         if (i == 0) {
            try {
               jddAccMplex.setLight("portWhiteLight", true);
            } catch (JposException e) {
               throw e;
            }
         } else {
            try {
               jddAccMplex.setLight("portWhiteLight", false);
            } catch (JposException e) {
               throw e;
            }
         }
         return;

      case SPECIAL_OUTPUT_1_SWITCH:
         // '1' passes false and '0' passes true, the same active-low handling as the POLELIGHT
         // commands. Any other value is JPOS_E_ILLEGAL.
         if ((additionalCommand != null) && (additionalCommand.equals("1"))) {
            try {
               jddAccMplex.setLight("portRedLight", false);
            } catch (JposException e) {
               throw e;
            }
            return;
         } else if ((additionalCommand != null) && (additionalCommand.equals("0"))) {
            try {
               jddAccMplex.setLight("portRedLight", true);
            } catch (JposException e) {
               throw e;
            }
            return;
         } else {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                  "directIO: wrong SPECIAL OUTPUT SWITCH command: " + additionalCommand));
         }
         break;

      case SPECIAL_OUTPUT_2_SWITCH:
         if ((additionalCommand != null) && (additionalCommand.equals("1"))) {
            try {
               jddAccMplex.setLight("portYellowLight", false);
            } catch (JposException e) {
               throw e;
            }
            return;
         } else if ((additionalCommand != null) && (additionalCommand.equals("0"))) {
            try {
               jddAccMplex.setLight("portYellowLight", true);
            } catch (JposException e) {
               throw e;
            }
            return;
         } else {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                  "directIO: wrong SPECIAL OUTPUT SWITCH command: " + additionalCommand));
         }
         break;

      case SPECIAL_OUTPUT_3_SWITCH:
         if ((additionalCommand != null) && (additionalCommand.equals("1"))) {
            try {
               jddAccMplex.setLight("portGreenLight", false);
            } catch (JposException e) {
               throw e;
            }
            return;
         } else if ((additionalCommand != null) && (additionalCommand.equals("0"))) {
            try {
               jddAccMplex.setLight("portGreenLight", true);
            } catch (JposException e) {
               throw e;
            }
            return;
         } else {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                  "directIO: wrong SPECIAL OUTPUT SWITCH command: " + additionalCommand));
         }
         break;

      case MEI_SWITCH: {
         writeTraceInformation("directIO(MEI_SWITCH) called: " + additionalCommand);
         // *** Check command and Port Number *********************/
         if (additionalCommand.indexOf(",") < 0) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                  "directIO(MEI_SWITCH): Wrong MEI command (missing comma):" + additionalCommand));
         }
         len = additionalCommand.length();
         // Up to four characters, the part before the comma is a port number, as in 'x,F' or
         // 'xx,F'. Example: '5,2' gives number 5, port portMei3 and frequency code 2; '12,9' gives
         // portMei10 switched on.
         if (len <= 4) {
            // numeric port number in front of the comma: "x,F" or "xx,F"
            if (len == 4)
               i = 2;
            if (len == 3)
               i = 1;

            try {
               no = new Integer(additionalCommand.substring(0, i));
            } catch (NumberFormatException e) {
               writeTraceInformation("NumberFormatException; additionalCommand=" + additionalCommand.substring(0, i));
            }
            // Numbers 3 to 14 map to portMei1 to portMei12 by subtracting 2; anything else is
            // JPOS_E_ILLEGAL.
            if (no.intValue() >= 3 && no.intValue() <= 14) {
               portString = "portMei" + (no.intValue() - 2);
               writeTraceInformation("directIO(MEI_SWITCH): portname is " + portString);
            } else {
               traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                     "directIO: wrong MEI number: " + additionalCommand));
            }
         } else {
            // Longer commands name an eventTable row before the comma, e.g. 'COUPON,3', matched
            // exactly as written.
            String meiName = (additionalCommand.substring(0, additionalCommand.indexOf(","))).trim();
            writeTraceInformation("directIO(MEI_SWITCH): name is " + meiName);
            if (findEventTableIndex(meiName) < 0) {
               traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                     "directIO(MEI_SWITCH): No configuration for this MEI found: " + meiName));
            }
            try {
               no = new Integer(eventTable[findEventTableIndex(meiName)][1]);
            } catch (NumberFormatException e) {
               writeTraceInformation("NumberFormatException; additionalCommand=" + additionalCommand);
            }
            if (no.intValue() < 1 || no.intValue() > 18) {
               traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                     "directIO: wrong MEI number: " + additionalCommand));
            }
            // the row's number maps to its port as in the numeric form
            portString = "portMei" + (no.intValue() - 2);
         }

         // the last character selects the frequency
         len = additionalCommand.length();
         // Code 9 switches the port on and A switches it off. Every other code flashes it with
         // generateMEIFrequency's timing.
         String freq = additionalCommand.substring(len - 1, len);
         writeTraceInformation("directIO(MEI_SWITCH): number: " + no.intValue() + " frequence: " + freq);
         if (freq.equals(MEI_CONSTANT_ON)) {
            try {
               jddAccMplex.setLight(portString, true); // on
            } catch (JposException e) {
               throw e;
            }
         } else if (freq.equals(MEI_CONSTANT_OFF)) {
            try {
               jddAccMplex.setLight(portString, false); // off
            } catch (JposException e) {
               throw e;
            }
         } else {
            // get hold-time for the frequency and toggle
            int[] time = generateMEIFrequency(freq);

            try {
               jddAccMplex.toggleLight(portString, time[1], time[2], (time[0] == 1) ? true : false);
            } catch (JposException e) {
               throw e;
            }
         }
      } // end of MEI_SWITCH
         break;

      // '0' drives portGate with !invertGateCommandLogic and '1' with invertGateCommandLogic. Any
      // other value is accepted without action. Commands 211 and 210 set the same levels as '0'
      // and '1'.
      case MOTOR_1_SWITCH:
         // (on/off)
         if (additionalCommand.trim().equals("0")) {
            try {
               jddAccMplex.setLight("portGate", !invertGateCommandLogic);
            } catch (JposException e) {
               throw e;
            }
         } else if (additionalCommand.trim().equals("1")) {
            try {
               jddAccMplex.setLight("portGate", invertGateCommandLogic);
            } catch (JposException e) {
               throw e;
            }
         }
         break;

      // These commands are accepted without any device action.
      case ARTICLE_COUNTER_RESET:
      case COLD_REBOOT:
      case UNCORRECT_COMMAND:
         break;

      case POWER_SUPPLY_SWITCH:
         // (on/off)
         i = Character.digit(additionalCommand.charAt(0), 10);
         // Only the flag is validated; no device action follows.
         if (!(i >= 0 && i <= 1)) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                  "directIO: wrong POWER SUPPLY SWITCH on/off flag: " + i));
         }
         break;

      case GET_STATE:
         // object must be a byte[] of at least 48 entries. A shorter array makes arraycopy fail,
         // and that is reported as JPOS_E_CLOSED just like a wrong type. Both commands return the
         // cached status bytes; neither asks the device.
         if (object == null || !(object instanceof byte[])) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED,
                  "directIO: wrong command argument parameter #3 for 'GET_STATE'"));
         }
         writeTraceInformation("directIO(GET_STATE): selStatusBytes=, ('"
               + transformFromByteArray2(selStatusBytes, 0, 48) + "')");
         try {
            // Locking selStatusBytes keeps the copy from interleaving with jddStatusChangedOld, so
            // the caller gets one consistent snapshot.
            synchronized (selStatusBytes) {
               System.arraycopy(selStatusBytes, 0, object, 0, 48);
            }
         } catch (RuntimeException e) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED,
                  "directIO 'GET_STATE': check argument parameter #3 length"));
         }
         return;

      case GET_CONFIG_COMMAND:
         if (object == null || !(object instanceof byte[])) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED,
                  "directIO: wrong command argument parameter #3 for 'GET_CONFIG_COMMAND'"));
         }
         writeTraceInformation("directIO(GET_CONFIG_COMMAND): selStatusBytes=, ('"
               + transformFromByteArray2(selStatusBytes, 0, 48) + "')");
         try {
            synchronized (selStatusBytes) {
               System.arraycopy(selStatusBytes, 0, object, 0, 48);
            }
         } catch (RuntimeException e) {
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED,
                  "directIO 'GET_CONFIG_COMMAND': check argument parameter #3 length"));
         }
         return;

      // The port...Light outputs are active low here: ON passes false and OFF passes true, as
      // SWITCH_LOGICAL_LIGHT does for names of that form.
      case POLELIGHT_RED_ON:
         try {
            jddAccMplex.setLight("portRedLight", false);
         } catch (JposException e) {
            throw e;
         }
         return;

      case POLELIGHT_RED_OFF:
         try {
            jddAccMplex.setLight("portRedLight", true);
         } catch (JposException e) {
            throw e;
         }
         return;

      case POLELIGHT_GREEN_ON:
         try {
            jddAccMplex.setLight("portGreenLight", false);
         } catch (JposException e) {
            throw e;
         }
         return;

      case POLELIGHT_GREEN_OFF:
         try {
            jddAccMplex.setLight("portGreenLight", true);
         } catch (JposException e) {
            throw e;
         }
         return;

      case POLELIGHT_YELLOW_ON:
         try {
            jddAccMplex.setLight("portYellowLight", false);
         } catch (JposException e) {
            throw e;
         }
         return;

      case POLELIGHT_YELLOW_OFF:
         try {
            jddAccMplex.setLight("portYellowLight", true);
         } catch (JposException e) {
            throw e;
         }
         return;

      case MEI1_FLASH:
      case MEI2_FLASH:
      case MEI3_FLASH:
      case MEI4_FLASH:
      case MEI5_FLASH:
      case MEI6_FLASH:
      case MEI7_FLASH:
      case MEI8_FLASH:
         try {
            int[] time = generateMEIFrequency(object.toString().trim());
            // Commands 36 to 43 map to portMei1 to portMei8, e.g. 36 gives portMei1 and 43 gives
            // portMei8. object carries the frequency code.
            String portName = "portMei" + (1 + commandType - MEI1_FLASH);
            jddAccMplex.toggleLight(portName, time[1], time[2], (time[0] == 1) ? true : false);
         } catch (JposException e) {
            throw e;
         }
         break;

      case WHITE_LIGHT_ON:
         try {
            jddAccMplex.setLight("portWhiteLight", false);
         } catch (JposException e) {
            throw e;
         }
         return;

      case WHITE_LIGHT_OFF:
         try {
            jddAccMplex.setLight("portWhiteLight", true);
         } catch (JposException e) {
            throw e;
         }
         return;

      // Unlike the port...Light commands, these MEI commands pass true for on.
      case MEI_1_ON:
         writeTraceInformation("directIO(" + commandType + ") called");
         try {
            jddAccMplex.setLight("portMei1", true);
         } catch (JposException e) {
            throw e;
         }
         break;

      case MEI_1_OFF:
         writeTraceInformation("directIO(" + commandType + ") called");
         try {
            jddAccMplex.setLight("portMei1", false);
         } catch (JposException e) {
            throw e;
         }
         break;

      case MEI_2_ON:
         writeTraceInformation("directIO(" + commandType + ") called");
         try {
            jddAccMplex.setLight("portMei2", true);
         } catch (JposException e) {
            throw e;
         }
         break;

      case MEI_2_OFF:
         writeTraceInformation("directIO(" + commandType + ") called");
         try {
            jddAccMplex.setLight("portMei2", false);
         } catch (JposException e) {
            throw e;
         }
         break;

      case MEI_3_ON:
         writeTraceInformation("directIO(" + commandType + ") called");
         try {
            jddAccMplex.setLight("portMei3", true);
         } catch (JposException e) {
            throw e;
         }
         break;

      case MEI_3_OFF:
         writeTraceInformation("directIO(" + commandType + ") called");
         try {
            jddAccMplex.setLight("portMei3", false);
         } catch (JposException e) {
            throw e;
         }
         break;

      case MEI_4_ON:
         writeTraceInformation("directIO(" + commandType + ") called");
         try {
            jddAccMplex.setLight("portMei4", true);
         } catch (JposException e) {
            throw e;
         }
         break;

      case MEI_4_OFF:
         writeTraceInformation("directIO(" + commandType + ") called");
         try {
            jddAccMplex.setLight("portMei4", false);
         } catch (JposException e) {
            throw e;
         }
         break;

      case MEI_5_ON:
         writeTraceInformation("directIO(" + commandType + ") called");
         try {
            jddAccMplex.setLight("portMei5", true);
         } catch (JposException e) {
            throw e;
         }
         break;

      case MEI_5_OFF:
         writeTraceInformation("directIO(" + commandType + ") called");
         try {
            jddAccMplex.setLight("portMei5", false);
         } catch (JposException e) {
            throw e;
         }
         break;

      case MEI_6_ON:
         writeTraceInformation("directIO(" + commandType + ") called");
         try {
            jddAccMplex.setLight("portMei6", true);
         } catch (JposException e) {
            throw e;
         }
         break;

      case MEI_6_OFF:
         writeTraceInformation("directIO(" + commandType + ") called");
         try {
            jddAccMplex.setLight("portMei6", false);
         } catch (JposException e) {
            throw e;
         }
         break;

      case MEI_7_ON:
         writeTraceInformation("directIO(" + commandType + ") called");
         try {
            jddAccMplex.setLight("portMei7", true);
         } catch (JposException e) {
            throw e;
         }
         break;

      case MEI_7_OFF:
         writeTraceInformation("directIO(" + commandType + ") called");
         try {
            jddAccMplex.setLight("portMei7", false);
         } catch (JposException e) {
            throw e;
         }
         break;

      case MEI_8_ON:
         writeTraceInformation("directIO(" + commandType + ") called");
         try {
            jddAccMplex.setLight("portMei8", true);
         } catch (JposException e) {
            throw e;
         }
         break;

      case MEI_8_OFF:
         writeTraceInformation("directIO(" + commandType + ") called");
         try {
            jddAccMplex.setLight("portMei8", false);
         } catch (JposException e) {
            throw e;
         }
         break;

      // One case handles each pair: the even number switches on and the odd one off.
      case MEI_BIM_ON:
      case MEI_BIM_OFF: {
         try {
            jddAccMplex.setLight("MeiNoteIn", commandType == MEI_BIM_ON);
         } catch (JposException e) {
            throw e;
         }
         return;
      }

      case MEI_COININ_ON:
      case MEI_COININ_OFF: {
         try {
            jddAccMplex.setLight("MeiCoinIn", commandType == MEI_COININ_ON);
         } catch (JposException e) {
            throw e;
         }
         return;
      }

      case MEI_COINOUT_ON:
      case MEI_COINOUT_OFF: {
         try {
            jddAccMplex.setLight("MeiCoinOut", commandType == MEI_COINOUT_ON);
         } catch (JposException e) {
            throw e;
         }
         return;
      }

      case MEI_BON_ON:
      case MEI_BON_OFF: {
         try {
            jddAccMplex.setLight("MeiReceipt", commandType == MEI_BON_ON);
         } catch (JposException e) {
            throw e;
         }
         return;
      }

      case MEI_PIN_ON:
      case MEI_PIN_OFF: {
         try {
            jddAccMplex.setLight("MeiEFT", commandType == MEI_PIN_ON);
         } catch (JposException e) {
            throw e;
         }
         return;
      }

      case MEI_TICKETIN_ON:
      case MEI_TICKETIN_OFF: {
         try {
            jddAccMplex.setLight("MeiCoupon", commandType == MEI_TICKETIN_ON);
         } catch (JposException e) {
            throw e;
         }
         return;
      }

      case MEI_AZM_ON:
      case MEI_AZM_OFF: {
         try {
            jddAccMplex.setLight("MeiNoteOut", commandType == MEI_AZM_ON);
         } catch (JposException e) {
            throw e;
         }
         return;
      }

      // object must be the frequency code; see generateMEIFrequency.
      case MEI_BIM_FLASH:
         try {
            int[] time = generateMEIFrequency(object.toString().trim());
            jddAccMplex.toggleLight("MeiNoteIn", time[1], time[2], (time[0] == 1) ? true : false);
         } catch (JposException e) {
            throw e;
         }
         break;

      case MEI_COININ_FLASH:
         try {
            int[] time = generateMEIFrequency(object.toString().trim());
            jddAccMplex.toggleLight("MeiCoinIn", time[1], time[2], (time[0] == 1) ? true : false);
         } catch (JposException e) {
            throw e;
         }
         break;

      case MEI_COINOUT_FLASH:
         try {
            int[] time = generateMEIFrequency(object.toString().trim());
            jddAccMplex.toggleLight("MeiCoinOut", time[1], time[2], (time[0] == 1) ? true : false);
         } catch (JposException e) {
            throw e;
         }
         break;

      case MEI_BON_FLASH:
         try {
            int[] time = generateMEIFrequency(object.toString().trim());
            jddAccMplex.toggleLight("MeiReceipt", time[1], time[2], (time[0] == 1) ? true : false);
         } catch (JposException e) {
            throw e;
         }
         break;

      case MEI_PIN_FLASH:
         try {
            int[] time = generateMEIFrequency(object.toString().trim());
            jddAccMplex.toggleLight("MeiEFT", time[1], time[2], (time[0] == 1) ? true : false);
         } catch (JposException e) {
            throw e;
         }
         break;

      case MEI_TICKETIN_FLASH:
         try {
            int[] time = generateMEIFrequency(object.toString().trim());
            jddAccMplex.toggleLight("MeiCoupon", time[1], time[2], (time[0] == 1) ? true : false);
         } catch (JposException e) {
            throw e;
         }
         break;

      case MEI_AZM_FLASH:
         try {
            int[] time = generateMEIFrequency(object.toString().trim());
            jddAccMplex.toggleLight("MeiNoteOut", time[1], time[2], (time[0] == 1) ? true : false);
         } catch (JposException e) {
            throw e;
         }
         break;

      case MEI_9_ON:
         writeTraceInformation("directIO(" + commandType + ") called");
         try {
            jddAccMplex.setLight("portMei9", true);
         } catch (JposException e) {
            throw e;
         }
         break;

      case MEI_9_OFF:
         writeTraceInformation("directIO(" + commandType + ") called");
         try {
            jddAccMplex.setLight("portMei9", false);
         } catch (JposException e) {
            throw e;
         }
         break;

      case MEI_10_ON:
         writeTraceInformation("directIO(" + commandType + ") called");
         try {
            jddAccMplex.setLight("portMei10", true);
         } catch (JposException e) {
            throw e;
         }
         break;

      case MEI_10_OFF:
         writeTraceInformation("directIO(" + commandType + ") called");
         try {
            jddAccMplex.setLight("portMei10", false);
         } catch (JposException e) {
            throw e;
         }
         break;

      case MEI_11_ON:
         writeTraceInformation("directIO(" + commandType + ") called");
         try {
            jddAccMplex.setLight("portMei11", true);
         } catch (JposException e) {
            throw e;
         }
         break;

      case MEI_11_OFF:
         writeTraceInformation("directIO(" + commandType + ") called");
         try {
            jddAccMplex.setLight("portMei11", false);
         } catch (JposException e) {
            throw e;
         }
         break;

      case MEI_12_ON:
         writeTraceInformation("directIO(" + commandType + ") called");
         try {
            jddAccMplex.setLight("portMei12", true);
         } catch (JposException e) {
            throw e;
         }
         break;

      case MEI_12_OFF:
         writeTraceInformation("directIO(" + commandType + ") called");
         try {
            jddAccMplex.setLight("portMei12", false);
         } catch (JposException e) {
            throw e;
         }
         break;

      // 210 and 211 set the gate to the same levels as MOTOR_1 '1' and '0'.
      case DIRECTIO_CMD_GATE_OPEN:
         try {
            jddAccMplex.setLight("portGate", invertGateCommandLogic);
         } catch (JposException e) {
            throw e;
         }
         return;

      case DIRECTIO_CMD_GATE_CLOSE:
         try {
            jddAccMplex.setLight("portGate", !invertGateCommandLogic);
         } catch (JposException e) {
            throw e;
         }
         return;

      case GET_HW_CONFIGURATION:
      // 10000003 is handled exactly like GET_HW_CONFIGURATION.
      case 10000003: {
         DirectIOHelperWNLogger.checkDirectIOObjectParameter(commandType, object, "String[1]", logger);
         String[] sRet = (String[]) object;
         sRet[0] = getHardwareConfiguration();
         writeTraceInformation("directIO GET_HW_CONFIGURATION returns , object=String[0]=\"" + sRet[0] + "\"");
         return;
      }

      case SWITCH_LOGICAL_LIGHT: // object: String[1] with "name=on|off|flash[:<highTime>:<lowTime>],..."
      // 10001001 shares this handler. In generic mode its fixed C1030 strings have already been
      // handled at the top.
      case 10001001: {
         int highTime = 500;
         int lowTime = 500;
         DirectIOHelperWNLogger.checkDirectIOObjectParameter(commandType, object, "String[1]", logger);
         String[] sCmd = (String[]) object;
         String theLights = sCmd[0];
         // Items are applied in order, so a bad item throws after the earlier ones have already
         // been switched.
         String[] items = theLights.split(",");
         if (items != null) {
            for (i = 0; i < items.length; i++) {
               String oneItem = items[i].trim();
               int pos = oneItem.indexOf('=');
               if (pos < 0) {
                  traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                        "directIO(SWITCH_LOGICAL_LIGHT,...): String '" + theLights + "': parsing error in  command "
                              + oneItem));
               }
               String lightName = oneItem.substring(0, pos);
               // The name is mapped to its logical port name before the active-low test, so the
               // test applies to the mapped name.
               lightName = jddAccMplex.toLogicalPortName(lightName);
               // lights named "port...Light" are active low
               if (lightName.startsWith("port") && lightName.endsWith("Light")) {
                  inverseLogic = true;
               } else {
                  inverseLogic = false;
               }
               String lightValue = oneItem.substring(pos + 1);
               if (lightValue.equals("on")) {
                  // Example: a mapped name portRedLight with 'on' passes false, while a name not
                  // of the form port...Light passes true.
                  jddAccMplex.setLight(lightName, !inverseLogic);
               } else if (lightValue.equals("off")) {
                  jddAccMplex.setLight(lightName, false ^ inverseLogic);
               } else if (lightValue.startsWith("flash:")) {
                  // 'flash:300:700' gives 300 ms high and 700 ms low, swapped for active-low
                  // lights. A time that is not a number sets pos to -1, and the item is rejected
                  // without switching the light.
                  String sTime = lightValue.substring(6);
                  System.out.println("sTime is '" + sTime + "'");
                  pos = sTime.indexOf(':');
                  if (pos >= 0) {
                     try {
                        highTime = Integer.parseInt(sTime.substring(0, pos));
                        lowTime = Integer.parseInt(sTime.substring(pos + 1));
                        if (inverseLogic) {
                           jddAccMplex.toggleLight(lightName, lowTime, highTime, false);
                        } else {
                           jddAccMplex.toggleLight(lightName, highTime, lowTime, false);
                        }
                     } catch (NumberFormatException nfe) {
                        pos = -1;
                     }
                  }
                  if (pos < 0) {
                     traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                           "directIO(SWITCH_LOGICAL_LIGHT,...): String '" + theLights
                                 + "': parsing error in  command '" + oneItem
                                 + "': flash: syntax wrong, should be flash:<highTime>:<lowTime>"));
                  }
               } else if (lightValue.startsWith("flash")) {
                  // Plain 'flash' without times uses 500 ms for both phases.
                  jddAccMplex.toggleLight(lightName, 500, 500, false);
               } else {
                  traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
                        "directIO(SWITCH_LOGICAL_LIGHT,...): String '" + theLights + "': parsing error in  command '"
                              + oneItem + "': should be either on,off, flash:<highTime>:<lowTime>"));
               }
            }
         }
         break;
      }

      case GET_SERVICEABILITY_DATA:
      // 10000004 is handled exactly like GET_SERVICEABILITY_DATA.
      case 10000004: {
         DirectIOHelperWNLogger.checkDirectIOObjectParameter(commandType, object, "String[1]", logger);
         String[] sRet = (String[]) object;
         sRet[0] = jddAccMplex.getSELV5ServiceabilityInformation();
         writeTraceInformation("directIO GET_SERVICEABILITY_DATA returns , object=String[0]=\"" + sRet[0] + "\"");
         return;
      }

      case 10000005:
         jddAccMplex.PortStatesSave();
         break;

      case 10000006:
         jddAccMplex.PortStatesRestore();
         break;

      // Outside generic mode, or without the String[1] shortcut at the top, the input states come
      // from the multiplexer.
      case 10001002: {
         DirectIOHelperWNLogger.checkDirectIOObjectParameter(commandType, object, "String[1]", logger);
         String[] sRet = (String[]) object;
         sRet[0] = jddAccMplex.getInputStates();
         writeTraceInformation("directIO GET_SERVICEABILITY_DATA returns , object=String[0]=\"" + sRet[0] + "\"");
         return;
      }

      default:
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL));
         break;
      } // switch

      writeTraceInformation("********** directIO finished");
      writeTraceInformation(""); // visual separator line
   } // directIO


   private String getHardwareConfiguration() {
      // Generic mode reports configured input and output ports as alias=realName pairs. Otherwise
      // the multiplexer's SEL V5 signal configuration text is returned.
      if (confEnableGenericDriverUsage) {
         List<String> list = new ArrayList<String>();
         list.addAll(jddAccMplex.getAvailableInputPortNames());
         list.addAll(jddAccMplex.getAvailableOutputPortNames());
         // only configured ports are reported
         Map<String, String> map = new HashMap<String, String>();
         for (String portName : list) {
            if (isPortInConfiguration(portName)) {
               map.put(getAliasPortName(portName), getPrimaryPortName(portName));
            }
         }
         return createCommaSeperatedKeyValueString(map);
      } else {
         return jddAccMplex.getSELV5SignalConfiguration();
      }
   }

   /** caches last received input port data */
   private final Map<String, String> currentInputPortStatesMap = new HashMap<String, String>();

   /**
    * 
    * @return String representation of the current input signal states, format: 'Signal Alias 1'='on'/'off' {',' 'Signal
    *         Alias X'='on'/'off'}
    */
   private String currentInputPortStatesToString() {
      StringBuilder ret = new StringBuilder();
      // The lock guards against concurrent updates from jddStatusChanged. ON and OFF become lower
      // case, so {Door=ON} gives 'Door=on'; other values pass through as they are.
      synchronized (currentInputPortStatesMap) {
         for (Map.Entry<String, String> entry : currentInputPortStatesMap.entrySet()) {
            ret.append((ret.length() > 0) ? "," : "");
            ret.append(entry.getKey());
            ret.append("=");
            if (entry.getValue().equals("ON")) {
               ret.append("on");
            } else if (entry.getValue().equals("OFF")) {
               ret.append("off");
            } else {
               ret.append(entry.getValue());
            }
         }
      }
      return ret.toString();
   }

   // **********************************************************************************
   // ***** JavaPOS Method
   // **********************************************************************************

   /**
    * keeps references to all mediator connectors (logicalName,Connector object)
    */
   private static Map<String, IMediatorConnector> connectorMap = new HashMap<String, IMediatorConnector>();

   /**
    * open: (JavaPOS Method) The application opens a service by using <code>open</code> method. It is the main method to
    * allow services to allocate any resources they need to operate.
    * 
    * @param logicalName - logical device name; also used for the configuration lookup
    * @param cb - holds the methods the JposControl uses to fire events
    * @throws JposException: this method throws an JposException if the service could not be opened because of a duplicate
    *            open or an invalid configuration.
    */
   public void open(String logicalName, EventCallbacks cb) throws JposException {

      this.callbacks = cb;

      writeTraceInformation("DS-open(logicalName = " + logicalName + "):");

      // A second open is rejected before any configuration is read.
      if (state != JposConst.JPOS_S_CLOSED) {
         throw_ILLEGAL_Exception("open: already open");
      }
      try {
         // Configuration is looked up under service.ToneIndicator.<logicalName>; a missing entry
         // ends open with JPOS_E_NOEXIST.
         this.serviceConfiguration = new OSServiceConfiguration("service.ToneIndicator." + logicalName);
      } catch (Exception e) {
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_NOEXIST,
               "open: can't create object: OSServiceConfiguration:logicalDeviceName '" + logicalName
                     + "' not found." + e.getMessage()));
      }

      // Reads all options and port descriptors. An invalid boolean option, or a duplicate port
      // name or alias, ends open with JPOS_E_NOSERVICE before any device connection exists.
      readConfiguration(); // get ifc from config...

      String selTypeValue = serviceConfiguration.getValue("selType");
      // Values other than SEL_ACO and SEL_CDL, and an absent value, select V5. The result is used
      // in the device names and descriptions.
      if (selTypeValue != null && selTypeValue.equals("SEL_ACO")) {
         selType = "ACO";
      } else if (selTypeValue != null && selTypeValue.equals("SEL_CDL")) {
         selType = "CDL";
      } else {
         // all other (non existent value) is default value
         selType = "V5";
      }
      physicalDeviceName = "Example Retail Systems JavaPOS 'Special Electronic " + selType + "'"
            + " (driver WNSpecialElectronicACO)";
      physicalDeviceDescription = "SEL " + selType + " USB, " + serviceConfiguration.getValue("productDescription");

      // the same connector instance is used per logical device name
      synchronized (connectorMap) {
         // connectorMap is static, so all service instances opened under the same logical name
         // share one MediatorConnector, and MediatorFactory.getMediator runs once per name in the
         // process. The lock keeps two concurrent opens from creating two connectors. Without a
         // MediatorId the no-op connector stays in place.
         if (confMediatorId != null) {
            if (!connectorMap.containsKey(logicalName)) {
               try {
                  mediatorConnector = new MediatorConnector(confMediatorId);
               } catch (NoClassDefFoundError e) {
                  traceAndThrowJposException(new JposException(JposConst.JPOS_E_NOEXIST,
                        "cannot create Mediator connection: mediator.jar missing in CLASSPATH"));
               }
               // The connector stays in the map after close, so a reopen under the same name
               // reuses it and its mediator connection.
               connectorMap.put(logicalName, mediatorConnector);
            } else {
               mediatorConnector = connectorMap.get(logicalName);
            }
         }
      }

      // Computed before the MBean populator is created, so the populator can report it.
      this.deviceServiceVersion = determineDeviceServiceVersion(this.getClass());

      // -------------------------------------------------------------------
      // for "Device MBean" purposes
      if (mBeanEnabled()) {
         String mBeanClassName = serviceConfiguration.getValue("DeviceMBean");
         if (mBeanClassName == null) {
            writeTraceInformation("open: MBean class not configured in JavaPOS configuration (XML file)");
         } else {
            writeTraceInformation("open: configured \"DeviceMBean\" class is: " + mBeanClassName);
         }
         // An absent or empty DeviceMBean entry falls back to the ACOSpecialElectronicV5 MBean
         // class.
         if ((mBeanClassName == null) || (mBeanClassName.length() == 0)) {
            mBeanClassName = "com.wn.retail.jpos113.service.jmx.mbean.ACOSpecialElectronicV5";
         }
         writeTraceInformation("open: used \"DeviceMBean\" class is: " + mBeanClassName);
         IServiceAttributeValuePopulator populator = ServiceAttributeValuePopulatorFactory.getFactory()
               .createServiceAttributeValuePopulator(mBeanClassName,
                     new WrappedServiceOperationHandler(serviceClaimAndOperationHandler), this.getClass()
                           .getSimpleName(), logicalName);
         if (populator == null) {
            writeTraceInformation("open: populator class not instantiated.");
         } else {
            writeTraceInformation("open: populator class instantiated.");
         }
         // A populator that is missing or lacks the V5 interface is replaced by the no-op one.
         // This keeps serviceAttributeValuePopulator non-null after open, and the callers never
         // test it.
         if (populator == null || !(populator instanceof IServiceAttributeValuePopulatorACOSpecialElectronicV5)) {
            writeTraceInformation("open: going to create default NON FUNCTIONAL populator class...");
            populator = createNonFunctionalAttributeValuePopulator();
            writeTraceInformation("open: default NON FUNCTIONAL populator class taken.");
         }
         this.serviceAttributeValuePopulator = (IServiceAttributeValuePopulatorACOSpecialElectronicV5) populator;

         // Initialize values known during open procedure
         this.serviceAttributeValuePopulator.populateJavaPosDeviceServiceVersion(this.deviceServiceVersion);
         logger.debug("Device Service Version populated:%d", this.deviceServiceVersion);
         this.serviceAttributeValuePopulator.populateJavaPosState(state);
         logger.debug("Device State populated:%d", state);
         this.serviceAttributeValuePopulator.populateJavaPosPowerState(powerState);
         logger.debug("Power State populated:%d", powerState);
         logger.debug("MBean successfully initialized.");
      } else {
         // With MBeans disabled, the no-op populator is used as well.
         this.serviceAttributeValuePopulator = createNonFunctionalAttributeValuePopulator();
         writeTraceInformation("open: MBeans NOT enabled; enabledByControls : " + mBeanEnabledByControls
               + ", enabledByConfiguration: " + mBeanEnabledByConfiguration);

      }

      // -------------------------------------------------------------------

      String simulatorHostname = serviceConfiguration.getValue("simulatorHostname");
      if (simulatorHostname != null) {
         writeTraceInformation("DS-open: using simulator at:" + simulatorHostname);
      }

      // The access mode is fixed for the life of the multiplexer; changing permitSharedUsage needs
      // a close and reopen.
      try {
         if (confPermitSharedUsage) {
            // shared usage access mode
            jddAccMplex = new JddAccessMultiplexer(JddAccessMultiplexer.TYPE_TI_COMP_SHARED, serviceConfiguration);
         } else {
            // default access mode
            jddAccMplex = new JddAccessMultiplexer(JddAccessMultiplexer.TYPE_TI_COMP, serviceConfiguration);
         }
      } catch (JposException e) {
         throw e;
      } catch (java.lang.NoClassDefFoundError error) {
         // A missing J/DD class is reported as JPOS_E_NOEXIST instead of letting the Error escape.
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_NOEXIST, "class in CLASSPATH missing: '"
               + error.getMessage() + "', check configuration or installation"));
      }

      // -------------------   open for CIM Data -------------------------------
      if (this.getCIMData && jcim == null) {
         // CIM is optional. If the adapter is globally disabled, lacks getEnabled, or its classes
         // are missing, getCIMData is cleared and open continues without CIM.
         try {
            jcim = new JavaCIMAdapter("JavaPOS_ToneIndicator", logicalName);
            try {
               if (!jcim.getEnabled()) {
                  this.getCIMData = false;
                  jcim.dispose();
                  jcim = null;
                  writeTraceInformation("open(): CIM disabled since global disabled");
               }
            } catch (NoSuchMethodError e) {
               this.getCIMData = false;
               jcim.dispose();
               jcim = null;
               writeTraceInformation("open(): CIM disabled :cannot call getEnabled() (NoSuchMethodError):"
                     + e.getMessage());
            }
         } catch (NoClassDefFoundError e1) {
            jcim = null;
            this.getCIMData = false;
            writeTraceInformation("open(): CIM disabled: cannot find class in classpath (NoClassDefFoundError):"
                  + e1.getMessage());
         }
      }

      // -------------------   CIM Data ---------------------------------------
      if (this.getCIMData && jcim != null) {
         jcim.addMonitoringEntry(1, 0, 1, "ToneIndicator is opened", "");
         jcim.setInventoryEntry("CONF_OPENNAME", logicalName);
         jcim.setInventoryEntry("CONF_SERVICECLASS", this.getClass().getName());
         jcim.setInventoryEntry("CONF_CATEGORY", "JavaPOS_ToneIndicator");
         jcim.setInventoryEntry("CONF_DESCRIPTION", serviceConfiguration.getValue("productDescription"));
         jcim.setInventoryEntry("CONF_DRIVER_VERSION", "" + getDeviceServiceVersion() + "");
         jcim.setInventoryEntry("CONF_DRIVER_DESCRIPTION", getDeviceServiceDescription());
         jcim.updateInventoryEntries();
      }

      // IDLE is set only after every step above; any exception before this point leaves state
      // CLOSED.
      state = JposConst.JPOS_S_IDLE;
      serviceAttributeValuePopulator.populateJavaPosState(state);

      // this may fail with NoSuchMethodError if old classes are on classpath
      try {
         // Older common packages lack this method. The NoSuchMethodError switches off the extra
         // MBean port attributes instead of failing open.
         serviceAttributeValuePopulator.populateIsGenericUsageEnabled(confEnableGenericDriverUsage);
      } catch (NoSuchMethodError e) {
         writeTraceInformation("WARNING: YOU NEED TO UPDATE WN-JAVAPOS-COMMON PACKAGE IN ORDER TO USE FULL JMX INTERFACE!");
         additionalMBeanAttributesAvailable = false;
      }

      capStatisticsReporting = true;
      writeTraceInformation("open() returns");

   } // open

   /**
    * read the "Device-Service-Version" attribute of the manifest.
    * 
    * @return serviceVersion 1013xxx
    */
   private static int determineDeviceServiceVersion(Class<?> clazz) {
      String s = ManifestReader.getAttributesValue(clazz, "Device-Service-Version");
      int build;
      try {
         // Only the last three digits of the manifest value are kept. Example: 1013042 gives 42
         // and so 1013042; 17 gives 1013017. A negative value or a non-number gives 999, i.e.
         // 1013999.
         build = Integer.parseInt(s) % 1000;
         if (build < 0) {
            build = 999;
         }
      } catch (NumberFormatException nfe) {
         build = 999;
      }
      return 1013000 + build;
   }

   /**
    * @return anonymous instance of IServiceAttributeValuePopulator doing nothing (black hole).
    */
   private static IServiceAttributeValuePopulatorACOSpecialElectronicV5 createNonFunctionalAttributeValuePopulator() {
      return new IServiceAttributeValuePopulatorACOSpecialElectronicV5() {
         public void populateJavaPosState(int newValue) {
         }
         public void populateJavaPosPowerState(int newValue) {
         }
         public void populateJavaPosDeviceServiceVersion(int newValue) {
         }
         public void populateChangedSignals(String signalList) {
         }
         public void populateInputPorts(Map inputPorts) {
         }
         public void populateOutputPorts(Map outputPorts) {
         }
         public void populateInputPortState(String port, boolean isOn) {
         }
         public void populateOutputPortState(String port, boolean isOn) {
         }
         public void populateIsGenericUsageEnabled(boolean isGenericUsageEnabled) {
         }
      };
   }

   /**
    * release: (JavaPOS Method) Releases exclusive access to the device; the device is disabled before if needed.
    * 
    * @throws JposException E_CLOSED Device is already closed.<br>
    *            E_ILLEGAL Device is not claimed.
    */
   public void release() throws JposException {

      writeTraceInformation("release()");
      if (state == JposConst.JPOS_S_CLOSED) {
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED, "release: device closed"));
      }

      if (!claimed) {
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "release: device not claimed."));
      }

      // Disabling first stops the worker thread before the multiplexer is released and
      // disconnected.
      if (deviceEnabled) {
         setDeviceEnabled(false);
      }

      try {
         jddAccMplex.release();
         jddAccMplex.disconnect();
      } catch (JposException e) {
         throw e;
      }

      // claimed drops only after the multiplexer release succeeded, so a failure there leaves the
      // service claimed.
      claimed = false;
      stopEventThread(); // function in BaseService
      clearAllEvents();
      writeTraceInformation("release() end");

   } // release

   /**
    * deleteInstance: (JavaPOS Method) does nothing.
    */
   public void deleteInstance() throws JposException {
   } // deleteInstance

   // **********************************************************************************
   // ***** Support Functions
   // **********************************************************************************

   /**
    * Writes a debug trace line.
    * 
    * @param text Text to write.
    */
   private void writeTraceInformation(String text) {
      logger.debug(text);

   } // writeTraceInformation

   /**
    * Writes a debug trace line.
    * 
    * @param text Text to write.
    * @param value Value to write.
    */
   private void writeTraceInformation(String text, int value) {
      logger.debug("%s%d", text, value);

   } // writeTraceInformation

   /**
    * Writes a debug trace line.
    * 
    * @param text Text to write.
    * @param value Value to write.
    */
   private void writeTraceInformation(String text, boolean value) {
      logger.debug("%s%b", text, value);

   } // writeTraceInformation

   /**
    * Adds a CIM monitoring entry (if CIM is enabled) before tracing and throwing the exception.
    * 
    * @param je Exception to trace and throw
    */
   @Override
   protected void traceAndThrowJposException(JposException je) throws JposException {
      // The CIM entry is written before super throws, so every traced failure also reaches CIM
      // when CIM is enabled.
      if (this.getCIMData && jcim != null) {
         jcim.addMonitoringEntry(3, je.getErrorCode(), je.getErrorCodeExtended(), "exception thrown", je.getMessage());

      }
      super.traceAndThrowJposException(je);
   } // traceAndThrowJposException


   /**
    * Reacts on the connection state of the SEL signals to the J/DD Access Device Service. If the device is enabled and
    * power notification is enabled, a StatusUpdateEvent is fired on power state changes.
    */
   public void jddDeviceStatusChangedNew(String devName, String deviceStatus) {

      writeTraceInformation("J/DD Event received (jddDeviceStatusChangedNew) for devName = " + devName + " ("
            + deviceStatus + ")");
      // The status is stored even while the device is disabled, because setDeviceEnabled(true)
      // checks it.
      SEL_ACO_ConnectStatus = deviceStatus;

      // For state change the device must be enabled
      if (!deviceEnabled) {
         // Power events and CIM entries are produced only while enabled; a change while disabled
         // is seen only through the stored status.
         return;
      }

      // When DISCONNECT-State then set offline!
      if (deviceStatus == "DISCONNECT") {
         // The OFF_OFFLINE StatusUpdateEvent is queued only with power notification on, and only
         // when the state changes, so repeated reports do not repeat it.
         if (powerNotify == JposConst.JPOS_PN_ENABLED && powerState != JposConst.JPOS_PS_OFF_OFFLINE) {
            powerState = JposConst.JPOS_PS_OFF_OFFLINE;
            serviceAttributeValuePopulator.populateJavaPosPowerState(powerState);
            putEvent(new StatusUpdateEvent(this, powerState), null);
            writeTraceInformation("SUE with powerState=" + powerState);
         }
         // -------------- For Monitoring -------------------------------------------------------
         if (this.getCIMData && jcim != null && capPowerReporting != JposConst.JPOS_PR_NONE) {
            jcim.addMonitoringEntry(4, JposConst.JPOS_E_OFFLINE, 0, "ToneIndicator is offline", "device disconnected");
         }
      }
      // When CONNECTED-State then set online!
      if (deviceStatus == "CONNECTED") {
         if (powerNotify == JposConst.JPOS_PN_ENABLED && powerState != JposConst.JPOS_PS_ONLINE) {
            powerState = JposConst.JPOS_PS_ONLINE;
            serviceAttributeValuePopulator.populateJavaPosPowerState(powerState);
            putEvent(new StatusUpdateEvent(this, powerState), null);
            writeTraceInformation("SUE with powerState=" + powerState);
         }

         // -------------- For Monitoring -------------------------------------------------------
         if (this.getCIMData && jcim != null && capPowerReporting != JposConst.JPOS_PR_NONE) {
            jcim.addMonitoringEntry(2, 0, 5, "ToneIndicator is online", "");
         }

      }

   } // jddDeviceStatusChanged

   /**
    * Puts DirectIO Events if enabled by configuration.
    * 
    * @param signalName JavaDeviceDaemon signal name
    * @param eventNumber event number of the DirectIOEvent
    * @param value the new value of the port
    * @param isSensorSignal {@code true} for sensor signals, {@code false} for output signals
    */
   private void doPutDirectIO(String signalName, int eventNumber, boolean value, boolean isSensorSignal) {
      // Events go out only with sensorEvents=enabled. data is 1 for a true value and 0 otherwise,
      // and the event number comes from the caller.
      if (fireSensorEvents) {
         String text;
         if (isSensorSignal) {
            text = "The sensor " + signalName + " detects " + (value ? "" : "no ") + "item";
         } else {
            text = "The output signal " + signalName + " is set to " + (value ? "on" : "off") + "";
         }
         putEvent(new DirectIOEvent(callbacks.getEventSource(), eventNumber, value ? 1 : 0, text), null);
      }
   }

   /**
    * iButton status changes are ignored.
    * 
    * @param portname port name
    * @param isKeyOn key state
    */
   public void iButtonStatusChanged(String portname, boolean isKeyOn) {

   }

   /**
    * Generic mode only. Event 12000 carries one 'alias=value' string in its object, unlike the
    * 11000 events of jddStatusChanged.
    */
   public void onPortStatusChanged(String portname, Object value) {
      if (!confEnableGenericDriverUsage) {
         return;
      }
      String alias = getAliasPortName(portname);
      // only "known" (configured) events shall be forwarded to JPOS application
      if (isEventDeliveryEnabled(portname)) {
         logger.debug("Enqueue Event: port = %s/%s >>%s", alias, portname, value);
         DirectIOEvent event = new DirectIOEvent(callbacks.getEventSource(), 12000, 0, new String[] { alias + "="
               + value });
         this.putEvent(event, null);
         // -------------- For Monitoring -------------------------------------------------------
         // report port states to CIM only if they changed since the last report
         if (this.getCIMData && jcim != null) {
            String name = getPrimaryPortName(portname);
            // A CIM entry is written only when the combined state text of all reported ports
            // differs from the last entry, so repeated identical reports are recorded once.
            mapEServicePortStateMap.put(name, "=" + alias + "=" + value);
            if (!lastEServicePortStates.equals(mapEServicePortStateMap.toString())) {
               lastEServicePortStates = mapEServicePortStateMap.toString();
               if (this.getCIMData && jcim != null) {
                  jcim.addMonitoringEntry(1, 0, 0, "PortStatus changed: " + lastEServicePortStates, "");
               }
            }
         }
         // end of Monitoring
      } else {
         logger.debug("Ignored Event: port = %s/%s >>%s", alias, portname, value);
      }
      // notify changes to external listeners as observer
      serviceAttributeValuePopulator.populateChangedSignals(getAliasPortName(portname));
      if (additionalMBeanAttributesAvailable && isPortInConfiguration(portname)) {
      }
   }

   /**
    * caches the last submitted current input port states
    */
   private final Map<String, String> mapEServicePortStateMap = new HashMap<String, String>();

   /**
    * used to avoid duplicate/redundant (unnecessary) signal events with for CIM monitoring
    */
   String lastEServicePortStates = "";

   /**
    * Reacts on any value change of the SEL signals via the J/DD Access Device Service (generic usage only). For
    * configured ports the appropriate handling of an alias port name and how signal events shall be delivered is done.
    * 
    * @param portname JDD port name
    * @param isOn=true indicates that signal is set, else not set
    */
   public void jddStatusChanged(String portname, boolean isOn) {
      if (confEnableGenericDriverUsage) {
         String alias = getAliasPortName(portname);
         // Inversion is undone first, so the mediator, events, cache and MBeans all see the
         // logical level.
         boolean _isOn = (isSignalToBeInverted(portname)) ? !isOn : isOn;
         // submit to Mediator
         mediatorConnector.updateState(portname, _isOn);
         // only "known" (configured) events shall be forwarded to JPOS application
         if (isEventDeliveryEnabled(portname)) {
            logger.debug("Enqueue Event: port = %s/%s isOn=%s", alias, portname, _isOn);
            // Event 11000: data is 1 for ON and 0 for OFF, and the object holds the alias and a
            // description.
            DirectIOEvent event = new DirectIOEvent(callbacks.getEventSource(), 11000, _isOn ? 1 : 0, new String[] {
                  alias, "The state of input port " + alias + " has changed to " + (_isOn ? "ON" : "OFF") });
            this.putEvent(event, null);
            // -------------- For Monitoring -------------------------------------------------------
            // report port states to CIM only if they changed since the last report
            if (this.getCIMData && jcim != null) {
               String name = getPrimaryPortName(portname);
               mapEServicePortStateMap.put(name, "=" + alias + "=" + (_isOn ? "ON" : "OFF"));
               if (!lastEServicePortStates.equals(mapEServicePortStateMap.toString())) {
                  lastEServicePortStates = mapEServicePortStateMap.toString();
                  if (this.getCIMData && jcim != null) {
                     jcim.addMonitoringEntry(1, 0, 0, "InputPorts changed: " + lastEServicePortStates, "");
                  }
               }
            }
            // end of Monitoring
         } else {
            logger.warn("Ignored Event: port = %s/%s isOn=%s", alias, portname, _isOn);
         }
         // Only input ports enter the cache read by command 10001002; it is keyed by alias.
         synchronized (currentInputPortStatesMap) {
            if (isInputPort(portname)) {
               currentInputPortStatesMap.put(alias, _isOn ? "ON" : "OFF");
            }
         }
         // notify changes to external listeners as observer
         serviceAttributeValuePopulator.populateChangedSignals(getAliasPortName(portname));
         // MBean port states are reported by real port name and only for configured ports.
         if (additionalMBeanAttributesAvailable && isPortInConfiguration(portname)) {
            if (isInputPort(portname))
               serviceAttributeValuePopulator.populateInputPortState(portname, _isOn);
            if (isOutputPort(portname))
               serviceAttributeValuePopulator.populateOutputPortState(portname, _isOn);
         }
      }
   }

   /**
    * @param port known portname
    * @return true of known and output port, else false
    */
   private boolean isOutputPort(String port) {
      if (jddAccMplex.getAvailableOutputPortNames().contains(port)) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * @param port known portname
    * @return true of known and input port, else false
    */
   private boolean isInputPort(String port) {
      if (jddAccMplex.getAvailableInputPortNames().contains(port)) {
         return true;
      } else {
         return false;
      }
   }

   /*
    * Handles signal changes in non-generic usage: updates the status bytes and fires the legacy events.
    */
   public void jddStatusChangedOld(String portName, String aliasName, boolean isOn) {
      // Legacy mode only; generic mode handles port changes in jddStatusChanged and
      // onPortStatusChanged.
      if (confEnableGenericDriverUsage) {
         return;
      }

      boolean unknownStatusReceived = false;

      StringBuffer changedSignals = new StringBuffer();

      writeTraceInformation("J/DD Event received (jddStatusChangedOld) for portname = " + aliasName);

      // The lock keeps GET_STATE and GET_CONFIG_COMMAND from copying a half-updated array.
      synchronized (selStatusBytes) {

         if (aliasName.equals("portRedLight")) {
            // Each known port owns one status bit: a report of on clears it and off sets it.
            // Example: byte 6 = 0x00 and portRedLight off gives 0x02; on again gives 0x00. The
            // DirectIO value passed is !isOn, matching the bit.
            selStatusBytes[6] = (byte) (isOn ? selStatusBytes[6] & 0xfd : selStatusBytes[6] | 0x02);
            doPutDirectIO(aliasName, DIRECTIO_RED_LIGHT_OFF, !isOn, /* isSensorSignal= */false);
         } else if (aliasName.equals("portYellowLight")) {
            selStatusBytes[6] = (byte) (isOn ? selStatusBytes[6] & 0xfb : selStatusBytes[6] | 0x04);
            doPutDirectIO(aliasName, DIRECTIO_YELLOW_LIGHT_OFF, !isOn, /* isSensorSignal= */false);
         } else if (aliasName.equals("portGreenLight")) {
            selStatusBytes[6] = (byte) (isOn ? selStatusBytes[6] & 0xf7 : selStatusBytes[6] | 0x08);
            doPutDirectIO(aliasName, DIRECTIO_GREEN_LIGHT_OFF, !isOn, /* isSensorSignal= */false);
         } else if (aliasName.equals("portWhiteLight")) {
            selStatusBytes[4] = (byte) (isOn ? selStatusBytes[4] & 0xef : selStatusBytes[4] | 0x10);
            doPutDirectIO(aliasName, DIRECTIO_WHITE_LIGHT_OFF, !isOn, /* isSensorSignal= */false);
         }
         // sensors
         else if (aliasName.equals("couponSensor")) {
            // Sensors, unlike lights, are also added to the changed-signal list that goes to the
            // MBean populator.
            selStatusBytes[0] = (byte) (isOn ? (selStatusBytes[0] & 0xef) : (selStatusBytes[0] | 0x10));
            addTo(changedSignals, aliasName);
            doPutDirectIO(aliasName, DIRECTIO_COUPON_SENSOR, !isOn, /* isSensorSignal= */true);
         } else if (aliasName.equals("proximitySensor")) {
            selStatusBytes[0] = (byte) (isOn ? (selStatusBytes[0] & 0xdf) : (selStatusBytes[0] | 0x20));
            addTo(changedSignals, aliasName);
            doPutDirectIO(aliasName, DIRECTIO_PROXIMITY_SENSOR, !isOn, /* isSensorSignal= */true);
         } else if (aliasName.equals("frontDoor")) {
            selStatusBytes[0] = (byte) (isOn ? (selStatusBytes[0] & 0x7f) : (selStatusBytes[0] | 0x80));
            addTo(changedSignals, aliasName);
            doPutDirectIO(aliasName, DIRECTIO_FRONT_DOOR, !isOn, /* isSensorSignal= */true);
         } else if (aliasName.equals("coverDoor")) {
            selStatusBytes[4] = (byte) (isOn ? (selStatusBytes[4] & 0x7f) : (selStatusBytes[4] | 0x80));
            addTo(changedSignals, aliasName);
            doPutDirectIO(aliasName, DIRECTIO_COVER_DOOR, !isOn, /* isSensorSignal= */true);
         } else if (aliasName.equals("hardTag")) {
            selStatusBytes[7] = (byte) (isOn ? (selStatusBytes[7] & 0xfb) : (selStatusBytes[7] | 0x04));
            addTo(changedSignals, aliasName);
            doPutDirectIO(aliasName, DIRECTIO_HARD_TAG, !isOn, /* isSensorSignal= */true);
         } else {
            unknownStatusReceived = true;
         }
      }

      // Every known port, light or sensor, is followed by a StatusUpdateEvent with status 2.
      // Unknown ports are only logged.
      if (unknownStatusReceived) {
         logger.info("INFO: Event for unknown port '%s' received", aliasName);
      } else {
         // additionally send status update event with status 2 (for any light change or sensor change)
         this.putEvent(new StatusUpdateEvent(this, 2), null);
      }
      if (changedSignals.length() > 0) {
         // notify changes to external listeners as observer
         serviceAttributeValuePopulator.populateChangedSignals(changedSignals.toString());
      }
      // MBean port states are reported inverted (!isOn), like the status bits and DirectIO values
      // above.
      if (additionalMBeanAttributesAvailable) {
         if (isInputPort(portName))
            serviceAttributeValuePopulator.populateInputPortState(portName, !isOn);
         if (isOutputPort(portName))
            serviceAttributeValuePopulator.populateOutputPortState(portName, !isOn);
      }
   }

   // appends a signal name to a comma separated list
   private static void addTo(StringBuffer changedSignals, String signal) {
      if (changedSignals.length() > 0) {
         changedSignals.append(",");
      }
      changedSignals.append(signal);
   }

   /**
    * These event numbers equal the third column of the matching eventTable rows, e.g. FRONTTOP 93
    * and FRONTDOWN 94, so change both together.
    */
   private static final int DIRECTIO_FRONT_DOOR = 93;

   private static final int DIRECTIO_COVER_DOOR = 94;

   private static final int DIRECTIO_COUPON_SENSOR = 91;

   private static final int DIRECTIO_PROXIMITY_SENSOR = 92;

   private static final int DIRECTIO_RED_LIGHT_OFF = 96;

   private static final int DIRECTIO_YELLOW_LIGHT_OFF = 97;

   private static final int DIRECTIO_GREEN_LIGHT_OFF = 98;

   private static final int DIRECTIO_WHITE_LIGHT_OFF = 99;

   private static final int DIRECTIO_HARD_TAG = 95;

   private class WNACOSELAsyncThread extends Thread {

      /**
       * The owning service instance, whose state, populator and event queue the worker updates.
       */
      private WNSpecialElectronicACO service;

      /** signals to this thread that it should finish (exit the run-method) */
      protected volatile boolean ShouldFinish = false;

      /**
       * Flag to indicate <code>clearOutput</code> -method invocation.
       */
      private boolean is_clearOutput = false;

      WNACOSELAsyncThread(WNSpecialElectronicACO service) {
         this.service = service;
      }

      /** store values for a job */
      class Job {
         int numberOfCycles, interSoundWait, ID;

         Job(int numberOfCycles, int interSoundWait) {
            this.numberOfCycles = numberOfCycles;
            this.interSoundWait = interSoundWait;
            // IDs start at 1 and grow by one per job queued on this worker. sound() hands the ID
            // back as outputID, and the OutputCompleteEvent carries the same value so the
            // application can match them. Each enable creates a new worker, so numbering restarts
            // at 1.
            this.ID = CurrentOutputID++;
         }
      }

      private int CurrentOutputID = 1;

      private int jobIndex;

      /**
       * Vector synchronizes single calls itself. putJob, getJob and ClearAll additionally lock the
       * thread object, so queue changes and the wait/notify handshake in run() stay consistent.
       */
      private Vector<Job> jobs = new Vector<Job>(30);

      /** put a job into the queue */
      public synchronized int putJob(int numberOfCycles, int interSoundWait) {
         Job job = new Job(numberOfCycles, interSoundWait);
         jobs.addElement(job);
         notify();
         // The service reports BUSY as soon as a job is queued. The worker sets IDLE again when it
         // next passes the top of its outer loop.
         service.state = JposConst.JPOS_S_BUSY;
         service.serviceAttributeValuePopulator.populateJavaPosState(service.state);

         if (debug) {
            System.out.println("putjob: cycles = " + numberOfCycles + ", waittime = " + interSoundWait + ", ID = "
                  + job.ID + ", jobs = " + jobs.size());
         }
         return job.ID;
      }

      /** get the first job from the queue */
      public synchronized Job getJob() {
         // Jobs are served first in, first out. null tells run() that the queue is empty.
         if (jobs.isEmpty()) {
            return null;
         } else {
            Job j = jobs.firstElement();

            // remove the job from the queue
            jobs.removeElementAt(0);
            return j;
         }
      }

      /** kill all jobs */
      public synchronized void ClearAll() {
         // is_clearOutput makes run() abandon the job in progress, while the queue itself is
         // emptied here. State goes to IDLE at once; a sound already playing is stopped through
         // the service's clearRunningJob flag, not by this method.
         is_clearOutput = true;
         jobs.removeAllElements();
         service.state = JposConst.JPOS_S_IDLE;
         service.serviceAttributeValuePopulator.populateJavaPosState(service.state);

         if (debug) {
            System.out.println("ClearAll: is_clearOutput = " + is_clearOutput);
         }
      }

      /**
       * Processes queued sound jobs until <code>ShouldFinish</code> is set.
       */
      public void run() {


         Job j = null;
         int rc = 0;
         int errResponse = 0;
         int lastState = 0;
         int wtime = 100;

         while (!ShouldFinish) {

            synchronized (this) {
               if (ShouldFinish) {
                  return;
               }

               logger.trace("WNACOSELAsyncThread: run 1.");

               // Every pass of the outer loop reports IDLE, undoing the BUSY set by putJob. This
               // happens even when a wake-up finds jobs still queued.
               service.state = JposConst.JPOS_S_IDLE;
               service.serviceAttributeValuePopulator.populateJavaPosState(service.state);

               try {
                  // The queue is tested under the same monitor that putJob holds while adding and
                  // notifying, so a job added before this point is never missed. A job already
                  // queued skips the wait entirely. An interrupt or spurious wake-up just runs
                  // jobLoop, which finds the queue empty and comes back here.
                  if (jobs.size() == 0) {
                     wait();
                  }
               } catch (InterruptedException e) {
               }
               logger.trace("WNACOSELAsyncThread: run (wakeup!)");
            } // synchronized

            j = null;
            rc = 0;
            errResponse = 0;
            lastState = 0;
            wtime = 100; //msec
            jobIndex = 0;

            jobLoop: while (!ShouldFinish) {


               //---------------------------------------------------------
               if (debug) {
                  System.out.println("run: is_clearOutput = " + is_clearOutput);
               }
               // After ClearAll, is_clearOutput stays set until jobLoop has been left, so every
               // check abandons the current job. It is reset only after jobLoop ends.
               if (is_clearOutput) {
                  break;
               }

               /** get the first job from the queue */
               j = getJob();
               // An empty queue ends jobLoop, and the outer loop goes back to waiting for putJob.
               if (j == null) {
                  break;
               }

               if (debug) {
                  System.out.println("run: j.ID = " + j.ID + ", jobs = " + jobs.size() + ", index = " + jobIndex);
               }
               errResponse = JposConst.JPOS_ER_RETRY;

               logger.trace("WNACOSELAsyncThread: run (job!)");
               while (true) { // retry loop


                  if (debugIntern) {
                     System.out.println("run:is_clearOutput = " + is_clearOutput);
                  }


                  // A clear during the retry loop jumps back to jobLoop, whose first check then
                  // leaves it. The job is dropped without an OutputCompleteEvent.
                  if (is_clearOutput) { // <-soundImmediate()
                     continue jobLoop;
                  }

                  // repeat the sound only when it was executed with an error
                  if ((rc = performSound(j.numberOfCycles, j.interSoundWait)) > 0) {
                     // A positive performSound result counts as success and ends the retry loop.
                     // Zero or a negative value falls through to the error handling below, with rc
                     // reported as the ErrorEvent's error code.
                     break;
                  }

                  logger.trace("WNACOSELAsyncThread: run (with error)");

                  // store status and ...
                  if (service.state != JposConst.JPOS_S_ERROR) {
                     // lastState keeps the state from before the first failure. Repeated retries
                     // therefore restore that state and never ERROR itself.
                     lastState = service.state;
                  }
                  service.state = JposConst.JPOS_S_ERROR;
                  service.serviceAttributeValuePopulator.populateJavaPosState(service.state);

                  // The ErrorEvent starts with JPOS_ER_RETRY as its response, and the application
                  // may change it while handling the event. The event is fired directly through
                  // the callbacks, not queued. The wait loop that follows therefore first lets the
                  // event queue drain and holds off while events are frozen, so the error cannot
                  // overtake earlier queued OutputCompleteEvents or other events.
                  final ErrorEvent ee = new ErrorEvent(callbacks.getEventSource(), rc, 0, JposConst.JPOS_EL_OUTPUT,
                        errResponse);

                  // wait until all queued events are delivered
                  while (service.getNumberOfEvents() != 0 || freezeEvents) {
                     try {
                        Thread.sleep(wtime);
                     } catch (InterruptedException e) {
                     }
                  }

                  // ... fire errorevent
                  callbacks.fireErrorEvent(ee);

                  if (debugIntern) {
                     System.out.println("nach event: errorLocus = " + ee.getErrorLocus() + ", errorResponse = "
                           + ee.getErrorResponse());
                  }

                  // restore the state before the error
                  service.state = lastState;
                  service.serviceAttributeValuePopulator.populateJavaPosState(service.state);

                  Thread.yield();

                  // only a RETRY response repeats the job, otherwise continue with the next job
                  if (ee.getErrorResponse() != JposConst.JPOS_ER_RETRY || ShouldFinish) {
                     // Any response other than RETRY, or a pending shutdown, drops the failed job.
                     // No OutputCompleteEvent is sent for it, and the next queued job is taken.
                     continue jobLoop;
                  }


               } // while(true) for Retry!

               logger.trace("WNACOSELAsyncThread: run ( o k )");
               // A clear that arrived while the sound was playing also suppresses its
               // OutputCompleteEvent.
               if (is_clearOutput) {
                  continue;
               }


               // sound successfully performed: fire outputcomplete
               service.putEvent(new OutputCompleteEvent(callbacks.getEventSource(), j.ID), null);

            } // while(ShouldFinish==false)

            // Returning here ends the thread; setDeviceEnabled(false) waits for this in join().
            if (ShouldFinish) {
               return;
            }

            // Resetting the flag only now lets jobs queued after the clear be processed on the
            // next wake-up.
            if (is_clearOutput) {
               is_clearOutput = false;
            }
         } // while(!ShouldFinish)
      } // run
   } // WNACOSELAsyncThread


   // **********************************************************************************
   // ***** Device Property Get/Set Methods (JavaPOS 1.11)
   // **********************************************************************************

   /**
    * getCapMelody property (JavaPOS 1.11): melodies are not supported, always 0.
    * 
    * @throws Never JposException.
    */
   public int getCapMelody() throws JposException {
      return 0;
   } // getCapMelody

   /**
    * getMelodyType property (JavaPOS 1.11): always 0.
    */
   public int getMelodyType() throws JposException {
      return ToneIndicatorConst.TONE_MT_NONE;
   } // getMelodyType

   /**
    * setMelodyType property (JavaPOS 1.11). Only the value 0 is supported.
    * 
    * @param melodyType MelodyType
    * 
    * @throws JposException JPOS_E_CLOSED when service is in state CLOSED, JPOS_E_ILLEGAL for values other than 0.
    */
   public void setMelodyType(int melodyType) throws JposException {
      writeTraceInformation("setMelodyType(" + melodyType + ")");

      if (state == JposConst.JPOS_S_CLOSED) {
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED,
               "setMelodyType: not allowed while service is closed"));
      }

      if (melodyType != ToneIndicatorConst.TONE_MT_NONE) {
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
               "setMelodyType: unsupported parameter value"));
      }
      writeTraceInformation("setMelodyType() returns");
   } // setMelodyType

   /**
    * getMelodyVolume property (JavaPOS 1.11). The melody volume of the Tone Indicator.
    * 
    * @throws Never JposException.
    */
   public int getMelodyVolume() throws JposException {
      return melodyVolume;
   } // getMelodyVolume

   /**
    * setMelodyVolume property (JavaPOS 1.11). The melody volume of the Tone Indicator.
    * 
    * @param melodyVolume MelodyVolume
    * 
    * @throws JposException when the service is closed.
    */
   public void setMelodyVolume(int melodyVolume) throws JposException {

      writeTraceInformation("setMelodyVolume(" + melodyVolume + ")");
      if (state == JposConst.JPOS_S_CLOSED) {
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED,
               "setMelodyVolume: not allowed while service is closed"));
      }
      this.melodyVolume = melodyVolume;
      writeTraceInformation("setMelodyVolume() returns");
   } // setMelodyVolume

   // **********************************************************************************
   // ***** Common Methods (JavaPOS 1.11)
   // **********************************************************************************

   @Override
   public void retrieveStatistics(String[] statisticsBuffer) throws JposException {

      // The buffer is checked before the state, so a bad buffer is JPOS_E_ILLEGAL even on a closed
      // service and is not recorded to CIM.
      if (statisticsBuffer == null || statisticsBuffer.length < 1) {
         // statisticsBuffer must be a String[1]
         throw new JposException(JposConst.JPOS_E_ILLEGAL, "argument statisticsBuffer is not of type String[1]");
      }
      if (state == JposConst.JPOS_S_CLOSED) {
         traceAndThrowJposException(new JposException(JposConst.JPOS_E_CLOSED, "retrieveStatistics: device closed"));
      }

      StringBuffer answer = new StringBuffer();
      String CR = "\n";
      answer.append("<?xml version=\"1.0\" ?>").append(CR);
      // Example: 1013042 gives v1 = 1, v2 = 13 and v3 = 42, reported as UnifiedPOS 1.13.
      int v1 = deviceServiceVersion / 1000000;
      int v2 = (deviceServiceVersion - 1000000 * v1) / 1000;
      int v3 = deviceServiceVersion - 1000000 * v1 - 1000 * v2;
      answer.append("<UPOSStat version=\"").append(v1).append(".").append(v2).append(".").append(v3).append(
            "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"").append(
            " xmlns=\"http://www.nrf-arts.org/UnifiedPOS/namespace/\"").append(CR).append(
            " xsi:schemaLocation=\"http://www.nrf-arts.org/UnifiedPOS/namespace/UPOSStat.xsd\">").append(CR).append(
            " <Event>").append(CR).append(" </Event>").append(CR);
      answer.append(" <Equipment>").append(CR).append("  <UnifiedPOSVersion>").append(v1).append(".").append(v2)
            .append("</UnifiedPOSVersion>").append(CR).append("  <DeviceCategory UPOS=\"ToneIndicator\"/>").append(CR)
            .append("  <ManufacturerName>Cashdrawers R Us</ManufacturerName>").append(CR).append(
                  "  <ModelName>CD-123</ModelName>").append(CR).append("  <SerialNumber>12345</SerialNumber>").append(
                  CR).append("  <FirmwareRevision>1.0 Rev. B</FirmwareRevision>").append(CR).append(
                  "  <Interface>RS232</Interface>").append(CR).append(
                  "  <InstallationDate>2000-03-01</InstallationDate>").append(CR).append(" </Equipment>").append(CR)
            .append("</UPOSStat>").append(CR);
      statisticsBuffer[0] = answer.toString();
   } // retrieveStatistics

   private class WrappedServiceOperationHandler implements IServiceOperationHandler {
      private final ServiceClaimAndOperationHandler serviceClaimAndOperationHandler;
      public WrappedServiceOperationHandler(ServiceClaimAndOperationHandler serviceClaimAndOperationHandler) {
         this.serviceClaimAndOperationHandler = serviceClaimAndOperationHandler;
      }
      public void claimForServiceOperations(int timeout) throws ServiceClaimFailedException {
         // The mediator is told about the service claim only after it succeeded. A
         // ServiceClaimFailedException skips the notification.
         serviceClaimAndOperationHandler.claimForServiceOperations(timeout);
         WNSpecialElectronicACO.this.mediatorConnector.onClaimedByService();
      }
      public void releaseClaimForServiceOperations() {
         // The released state is always reported, even if no service claim was held.
         serviceClaimAndOperationHandler.releaseClaimForServiceOperations();
         WNSpecialElectronicACO.this.mediatorConnector.onReleasedByService();
      }
      public BaseService jposDeviceService() {
         return serviceClaimAndOperationHandler.jposDeviceService();
      }
   }

   // additional variables needed for implementation
   private boolean mBeanEnabledByControls = false;
   private boolean mBeanEnabledByConfiguration = true;
   private final ServiceClaimAndOperationHandler serviceClaimAndOperationHandler;
   // additional attributes for ACOSEL device MBean
   private IServiceAttributeValuePopulatorACOSpecialElectronicV5 serviceAttributeValuePopulator;
   private boolean additionalMBeanAttributesAvailable = true;


   private final boolean mBeanEnabled() {
      // MBeans need both the control's consent, given through enableServiceClaimingFunctionality,
      // and the MBeanEnabled option, which defaults to true.
      return mBeanEnabledByControls && mBeanEnabledByConfiguration;
   }

   /**
    * called when the used control allows service claiming; enables the MBean functionality.
    */
   public void enableServiceClaimingFunctionality() {
      this.mBeanEnabledByControls = true;
   }

   public IServiceClaimHandler serviceClaimHandler() {
      return this.serviceClaimAndOperationHandler;
   }

   /**
    * names of the methods that may be called without a service claim.
    */
   static final String[] methodsNotNeedingServiceClaim = new String[] { "getDeviceEnabled", "getClaimed",
         "getPowerState" };

   public String[] methodListNotNeedingClaim() {
      return methodsNotNeedingServiceClaim;
   }
}
