package com.wn.retail.jpos113.dcal.cineojdd;

import com.alvozo.jdd.ESelType;
import com.alvozo.jdd.ESystemType;
import com.alvozo.jdd.selv5.data.EDeviceStatus;
import com.wn.retail.jpos113.OSServiceConfiguration;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;

/**
 * The class implements a multiplexer for several device classes accessing the J/DD layer.
 */
public class JddAccessMultiplexer
{
	/**
	 * Each TYPE_xxx value is a row index into referenceStates, so every value must stay below
	 * TYPE_MAX_INDEX.
	 */
	public static final int		TYPE_TI_COMP		= 0;	// reference to TI_COMP usership
	public static final int		TYPE_TI_COMP_SHARED	= 1;	// reference to TI_COMP shared usership
	public static final int		TYPE_EL_KEYLOCK		= 2;	// reference to SEL keylock device (USB IKEY)

	// upper bounds, maximum number of different device type references
	private static final int	TYPE_MAX_INDEX		= 3;	// number of array entries for device type offsets

	/**
	 * A slot holding 0 is free. The constructor sets it to 1, connect() moves it to 2 and claim()
	 * to 3. release() drops it back to 2 and disconnect() back to 1.
	 */
	private static final int	STATE_CTOR_CALLED	= 1;	// marks a reference type from objects that have called the ctor()
	private static final int	STATE_CONNECTED		= 2;	// marks a reference type from objects that have called connect()
	private static final int	STATE_CLAIMED		= 3;	// marks a reference type from objects that have called claim()


	
	//--------------------------------------------------------------------------------
	//-------------------------------- member & variables ----------------------------
	//--------------------------------------------------------------------------------

	// reference to callback listener
	private IJddEventListener	listener			= null;
	
	// type/index entry into the reference array
	private int					type				= -1;		// see TYPE_xxx constants
	/**
	 * Stays -1 when the constructor finds no free slot for its type, and the constructor then
	 * throws.
	 */
	private int					typeIndex			= -1;		// index to the current type

	// environment and configuration data
	String						conf_SimulatorHostname	= "";			// configuration: defines simulator host name

	/**
	 * Static because referenceStates, jddAccess and connectionCounter are shared by every
	 * instance. All changes to them must hold this one lock.
	 */
	private static final Object	mySyncObject		= new Object();			// synchronization object 
	
	//
	// portConfigName    is a mapping from posLight name -to OsServiceEntry name,  
	//        e.g. 'portRedLight' realized by  'Light0Red'
	//   portConfigNamesInverted is a set of boolean flags (for inverted ports) 
	//        with the key = posLight name
	//
	private Hashtable<String, String>	portConfigNames				= new Hashtable<String, String>();	// hash mapping from lightnames to jdd port names
	private Hashtable<String, Boolean>	portConfigNamesInverted		= new Hashtable<String, Boolean>();	// hash indicating if a logical posLight is inverted logically
	private Hashtable<String, String>	portConfigNamesInverse		= new Hashtable<String, String>();	// hash mapping from jdd name to lightnames
	
	/**
	 * The class supports the signal state. 
	 */
	class OutputSignal {
		String  name ; 
		boolean isFlash  			 = false;  
		boolean isOn     			 = false;  
		/**
		 * Holds the caller's times before any inversion is applied, so a restore through
		 * toggleLight() inverts them exactly once.
		 */
		int     timeL    			 = 0;    // low part time (toogle command)
		int     timeH    			 = 0;    // high part time (toogle command)
		boolean flashSync 			 = false; 
		
		public OutputSignal(String p_name){ name  = p_name; }

		/**
		 * Copy used by PortStatesSave() so the snapshot keeps its values while the live objects
		 * are changed by later setLight() or toggleLight() calls.
		 */
		public OutputSignal(OutputSignal obj){
			this.name      = obj.name ;
			this.isOn	   = obj.isOn;
			this.isFlash   = obj.isFlash ;
			this.timeL     = obj.timeL;
			this.timeH     = obj.timeH ;
			this.flashSync = obj.flashSync ;
		}
	}



	/**
	 * The class supports the signal state. 
	 */
	class InputSignal {
		String  name; 
		boolean isOn      = false;  		// status info
		public InputSignal(String p_name){ name  = p_name; }
	}
	private Hashtable<String, OutputSignal>	portStatesCurrentOutput		= new Hashtable<String, OutputSignal>();
	private Hashtable<String, InputSignal> portStatesCurrentInput 		= new Hashtable<String, InputSignal>();
    	
	/**
	 * Stays null until PortStatesSave() runs. Index i belongs to PORTS_KNOWN_OUTPUT[i], and a null
	 * entry marks a port that is not configured.
	 */
	private OutputSignal []				   portStatesOld  				= null;
	
	//------

	private static IJddAccess	jddAccess											;				// reference to the J/DD access mechanism
	/**
	 * These static values are overwritten by every constructed instance, so the configuration read
	 * last applies to all instances.
	 */
	private static String 		jddRoot 			= "";			// a directory containing DCALs.xml
	private static int			deviceNumber		= 1;			// number of first connected DCAL device
	private static int			connectTime			= 0;			// connection time to device in milliseconds

	static ESelType				selType;							// SEL LIGHTWEIGHT/SELV5
	static ESystemType			selName;							// SEL device type

	//--------------------------------------------------------------------------------
	//-------------------------------- static member & variables ---------------------
	//--------------------------------------------------------------------------------

	// global states of existing J/DD connections
	// [0] = ref to WN_PRIMARY
	// [1] = ref to WN_SHARED_REF
	private static int[][]		referenceStates	= new int[TYPE_MAX_INDEX][10];		// default: up to 10 references for each type
	/**
	 * Counts successful connect() calls across all types. The device is closed only when this
	 * falls back to 0.
	 */
	private static int			connectionCounter	= 0;								// connection counter

	static final String [] PORTS_KNOWN = {
		 	"portRedLight"							//
	    	,"portYellowLight"                      //
	    	,"portGreenLight"                       //
	    	,"portWhiteLight"                       //
	    	,"portMei1"                             //
	    	,"portMei2"                             //
	    	,"portMei3"                             //
	    	,"portMei4"                             //
	    	,"portMei5"                             //
	    	,"portMei6"                             //
	    	,"portMei7"                             //
	    	,"portMei8"                             //
	    	,"portMei9"                             //
	    	,"portMei10"                            //
	    	,"portMei11"                            //
	    	,"portMei12"                            //
	    	,"couponSensor"                         //
	    	,"proximitySensor"                      //
	    	,"frontDoor"                            //
	    	,"coverDoor"                            //
	    	,"hardTag"                              //
	    	,"MeiNoteIn"                            //
	    	,"MeiNoteOut"                           //
	    	,"MeiCoinIn"                            //
	    	,"MeiCoinOut"                           //
	    	,"MeiReceipt"                           //
	    	,"MeiEFT"                               //
	    	,"MeiCoupon"                            //
	    	,"portMeiNoteIn"                        //
	    	,"portMeiNoteIn-2"                      //
	    	,"portMeiNoteOut"                       //
	    	,"portGate"								//
	    	};

	static final String [] PORTS_KNOWN_OUTPUT = {
		 	"portRedLight"							//
	    	,"portYellowLight"                      //
	    	,"portGreenLight"                       //
	    	,"portWhiteLight"                       //
	    	,"MeiNoteIn"                            //
	    	,"MeiNoteOut"                           //
	    	,"MeiCoinIn"                            //
	    	,"MeiCoinOut"                           //
	    	,"MeiReceipt"                           //
	    	,"MeiEFT"                               //
	    	,"MeiCoupon"                            //
	    	};
	static final String [] PORTS_KNOWN_INPUT = {
	    	"couponSensor"                          //
	    	,"proximitySensor"                      //
	    	,"frontDoor"                            //
	    	,"coverDoor"                            //
	    	,"hardTag"                              //
	    	};
	//-----------------------------------------------------------------------------------------------------------------------
	//--- METHODS (Construction, Configuration, Reference Handling) ---------------------------------------------------------
	//-----------------------------------------------------------------------------------------------------------------------

	/**
	 * Class constructor with type.
	 * 
	 */
	public JddAccessMultiplexer(int type, OSServiceConfiguration configuration) throws JposException
	{
		String s = configuration.getValue("simulatorHostname");
		if (s != null)
			conf_SimulatorHostname = s;
		
		switch (type)
		{
			case TYPE_TI_COMP :	// reference to WN_PRIMARY device
			case TYPE_TI_COMP_SHARED :	// reference to WN_SHARED_REF device
			case TYPE_EL_KEYLOCK :			//
				// read OSServiceConfiguration for jdd device configuration
				readDeviceServiceConfiguration(configuration);

				// event in case of already declared references ...
				synchronized (mySyncObject)
				{
					// Takes the first free slot of this type. With 10 slots per type, an 11th live
					// instance of one type is rejected.
					for (int i = 0; i < referenceStates[type].length; i++)
					{
						if (referenceStates[type][i] == 0)
						{
							typeIndex = i;
							break;
						}
					}
					if (typeIndex < 0)
						throw new JposException(JposConst.JPOS_E_FAILURE, "no more instances available for type = " + type);

					// initialisations
					this.type = type;
					// Set under the lock together with the slot search, so two constructors can
					// never take the same slot.
					referenceStates[this.type][typeIndex] = STATE_CTOR_CALLED;	// set reference type state
				}
				break;
			default :
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid parameter value for 'type'");
		}
	}
	
	/**
	 * Cleans up, releases all data if required.
	 */
	@Override
	public void finalize() throws Throwable	{
		// A slot only becomes free again once the object is finalized. disconnect() alone resets
		// it to STATE_CTOR_CALLED, not to 0.
		synchronized (mySyncObject)
		{
			referenceStates[this.type][typeIndex] = 0;		// reset reference marker
		}
		super.finalize();
	}
	
	/**
	 * Retrieves J/DD entry from OSServiceConfiguration, extracts J/DD connection data.
	 * @param configuration	a OSServiceConfiguration that contains the properties
	 * @throws JposException	in case of any error. The exception contains
	 * 						<b>ErrorCode</b> = JPOS_E_ILLEGAL if configuration data are invalid or not available	
	 * 						<b>ErrorCode</b> = JPOS_E_NOSERVICE if an implicitly used JposEntry is not found
	 * 						<b>ErrorCode</b> = JPOS_E_FAILURE if configuration data access failed
	 */
	private void readDeviceServiceConfiguration(OSServiceConfiguration configuration) throws JposException
	{
		try {
			OSServiceConfiguration 	config 	= configuration;
			String					value	= null;
			String 					s 		= null;
			if (config == null)	throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid internal parameter OSServiceConfiguration");

			//
			// does a JposEntry refer to another, shared JposEntry wihtout "uses" jpoz.xml entries
			//
			value = config.getValue("uses");
			// A "uses" entry redirects every remaining lookup, including the port names, to the
			// referenced service entry.
			if (value != null)
			{
				try {
					// deeply nested service declarations:
					//   examine again the *real* jpos.xml entry...
					config	= new OSServiceConfiguration("service."+value);
				} catch (Exception e) {
					throw new JposException(JposConst.JPOS_E_NOSERVICE, "implicitely used JposEntry '"+value+"' not found");
				}				
			}

			// get port configuration (including naming of Light0Red etc. defined using mei* port names)
			for (int i = 0; i < PORTS_KNOWN.length; i++)
			{
				value		= config.getValue(PORTS_KNOWN[i]);
				if (value != null)
				{
					// An empty value makes charAt(0) throw. The outer catch turns that into
					// JPOS_E_FAILURE.
					char inv = value.charAt(0);
					// A leading '/' or '-' marks the port as inverted and is removed. For example,
					// "-Light0Red" maps to port "Light0Red" with the inverted flag set.
					if (inv == '/' || inv == '-')
					{	
						value = value.substring(1);
						portConfigNamesInverted.put(PORTS_KNOWN[i], new Boolean(true));
					}
					portConfigNames.put(PORTS_KNOWN[i], value);
					// If two logical names are set to the same J/DD port, the one later in
					// PORTS_KNOWN wins in this reverse map.
					portConfigNamesInverse.put(value, PORTS_KNOWN[i]);
					int j;
					//
					// check if the currently found portname is also one of the output ports 
					//
					
					for (j=0; j< PORTS_KNOWN_OUTPUT.length; j++)
					{	if ( PORTS_KNOWN[i].equals( PORTS_KNOWN_OUTPUT[j] ) ) break; // found it!
					}
					// Only names listed in PORTS_KNOWN_OUTPUT get a tracked output state.
					// Configured names such as portMei1 are only mapped and are never tracked.
					if (j<PORTS_KNOWN_OUTPUT.length)
					{ 	portStatesCurrentOutput.put(PORTS_KNOWN[i], new OutputSignal(PORTS_KNOWN[i]) );
					} 
					for (j=0; j< PORTS_KNOWN_INPUT.length; j++)
					{	if ( PORTS_KNOWN[i].equals( PORTS_KNOWN_INPUT[j] ) ) break; // found it!
					}
					if (j<PORTS_KNOWN_INPUT.length)
					{ 	portStatesCurrentInput.put(PORTS_KNOWN[i], new InputSignal(PORTS_KNOWN[i]) );
					} 
					
				}
			}

			// jddRoot, selName, selType and deviceNumber are required. connectTime defaults to
			// 10000 ms when absent.
			s = config.getValue("jddRoot");		// target jdd root directory
			if (s == null) throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid internal parameter jddRoot");
			jddRoot	= s;

			s = config.getValue("selName");		// SEL device type
			if (s == null) throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid internal parameter selName");
			// An unknown enum name makes valueOf() throw IllegalArgumentException, which becomes
			// JPOS_E_FAILURE. A non-numeric deviceNumber fails the same way.
			selName	= ESystemType.valueOf(s.trim());

			s = config.getValue("selType");		// SEL type
			if (s == null) throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid internal parameter selType");
			selType	= ESelType.valueOf(s.trim());

			s = config.getValue("deviceNumber");		// number of first connected device
			if (s == null) throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid internal parameter deviceNumber");
			deviceNumber	= Integer.parseInt(s.trim());

			s = config.getValue("connectTime");		// connection time in milliseconds
			if (s == null) connectTime	= 10000;
			else connectTime	= Integer.parseInt(s.trim());

		} catch (JposException je) {
			// Rethrown unchanged so the specific codes JPOS_E_ILLEGAL and JPOS_E_NOSERVICE are not
			// masked by the generic catch below.
			throw je;
		} catch (Exception e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "get and validate configuration failed: " + e.getMessage(), e);
		} catch (NoClassDefFoundError err) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "NoClassDefFoundError: " + err.getMessage());
		}
	}


	
	//-----------------------------------------------------------------------------------------------------------------------
	//--- METHODS (External Access of related JPOS classes, data accesss) ---------------------------------------------------
	//-----------------------------------------------------------------------------------------------------------------------

	/**
	 * open jpos device
	 */
	public void connect(IJddEventListener listener) throws JposException
	{
		synchronized (mySyncObject)
		{
			// check if connect is available
			if (referenceStates[this.type][typeIndex] != STATE_CTOR_CALLED)
				throw new JposException(JposConst.JPOS_E_FAILURE, "jdd connection alreay established");

			// J/DD access methods first
			if (jddAccess == null)
			{
				// The first connecting instance decides between simulator and real device. A
				// simulator hostname configured on a later instance has no effect once jddAccess
				// exists.
				if (conf_SimulatorHostname.length() == 0)
				{
					jddAccess	= new JddAccessRealCineoJdd(jddRoot, this);
					jddAccess.trace("connect to CINEO JDD");
				}
				else
				{
					jddAccess	= new JddAccessSimulator(jddRoot, this, conf_SimulatorHostname);		// runtime configuration simulator host name
					jddAccess.trace("connect to simulator");
				}
			}
			
			// now check: if not already open, then open device
			this.listener = listener;
			// The listener is registered before open() and removed again on every failure path, so
			// a failed connect leaves no listener behind.
			jddAccess.addListener(this);
			if (jddAccess.isOpen() == false)
			{
				try {
					jddAccess.open(deviceNumber, connectTime);
				} catch (Exception e) {
					jddAccess.removeListener(this);
					throw new JposException(JposConst.JPOS_E_FAILURE, "accessing jdd failed: " + e.getMessage(), e);
				}
			}
			else
			{
				//
				// the 2nd device category is being enabled, nothing gets connected at JPOS level...
				//
				if (jddAccess.getSelStatus() != EDeviceStatus.RUNNING) 
				{
					jddAccess.trace("wait for device Status RUNNING (timeout = "+(connectTime/1000)+" s)");
					// Polls every 500 ms until connectTime runs out. With the default of 10000 ms
					// that is about 20 polls. The trace shows whole seconds, so 1500 ms prints as
					// "1 s".
					long endTime = System.currentTimeMillis()+connectTime;
					while ( jddAccess.getSelStatus() != EDeviceStatus.RUNNING
						    && endTime > System.currentTimeMillis()	
						  )
					{
						jddAccess.trace("wait for 500 ms");
						try { Thread.sleep(500);} catch(Exception e){}
					}
					jddAccess.trace("END of waiting for device Status RUNNING");
					if (jddAccess.getSelStatus() != EDeviceStatus.RUNNING)
					{
						jddAccess.removeListener(this);
						throw new JposException(JposConst.JPOS_E_FAILURE, "cannot connect to sel (device is not RUNNING) ");
					}
				}
				else {
					// kick off state engine
					listener.jddDeviceStatusChangedNew("", "CONNECTED");
					jddAccess.trace(" >>> STATUS internally set to CONNECTED (SEL enabled as second device)");
				}
			}
			// Reached only after success, so the counter and the state both stay unchanged when
			// connect() throws.
			referenceStates[this.type][typeIndex] = STATE_CONNECTED;

			// increment connection counter
			connectionCounter++;
		}
	}

	/**
	 * Retrieves inventory data, type dependent.
	 * @param key is used to identify the inventory data to retrieve, e.g. DEVICE_FIRMWARE_VERSION.
	 * @return the inventory data as specified with the key 
	 */
	public String getInventoryDataFor(String key)
	{
		if (key == null)
			return null;		// 'not applicable'

		synchronized (mySyncObject)
		{
			if (key.equals("CONF_CONNECTION"))
				return "SEL ACO (" + jddAccess.getProductName() + ") via J/DD";
			if (key.equals("DEVICE_SERIAL_NUMBER"))
				return "" + jddAccess.getSerialNumber();
			if (key.equals("DEVICE_MODEL_NUMBER"))
				return "" + jddAccess.getSystemSerialNumber();
			if (key.equals("DEVICE_FIRMWARE_VERSION"))
				return "" + jddAccess.getDeviceFirmwareVersion() + ", " + jddAccess.getFirmwareVersionElec() +
					   ", " + jddAccess.getFirmwareVersionMech();
			if (key.equals("DEVICE_FIRMWARE_DATE"))
				return jddAccess.getDeviceFirmwareVersion();
		}
		return null;
	}

	/**
	 * close jpos device
	 */
	public void disconnect() throws JposException
	{
		synchronized (mySyncObject)
		{
			// check if connect is available
			if (referenceStates[this.type][typeIndex] != STATE_CONNECTED)
				throw new JposException(JposConst.JPOS_E_FAILURE, "jdd connection not established");

			// reset connection counter
			connectionCounter--;

			// close device if no more reference exist
			if (connectionCounter <= 0)
			{
				try {
					jddAccess.close();
				} catch (Exception e) {
					// A close failure is only traced. The state is still reset, so disconnect()
					// does not throw because of it.
					jddAccess.trace("disconnecting jdd failed: " + e.getMessage());
				}
			}
			jddAccess.removeListener(this);
			listener = null;

			referenceStates[this.type][typeIndex] = STATE_CTOR_CALLED;
		}
	}

	/**
	 * claim jpos device
	 */
	public void claim(int timeout) throws JposException
	{
		synchronized (mySyncObject)
		{
			// check if claim is available
			if (referenceStates[this.type][typeIndex] == STATE_CLAIMED)
				throw new JposException(JposConst.JPOS_E_CLAIMED, "jdd connection already claimed");
			if (referenceStates[this.type][typeIndex] != STATE_CONNECTED)
				throw new JposException(JposConst.JPOS_E_FAILURE, "jdd connection not established");

			// consistency check
			switch (this.type)
			{
				// TI_COMP is exclusive. It is refused while any other TI_COMP slot or any
				// TI_COMP_SHARED slot is claimed.
				case TYPE_TI_COMP :
					// state = free it is allow to claim the reference, getting an own usable reference
					for (int i = 0; i < referenceStates[this.type].length; i++)
					{
						if (referenceStates[this.type][i] == STATE_CLAIMED)
							throw new JposException(JposConst.JPOS_E_CLAIMED, "device function is already claimed by another instance");
					}

					// .. nice try, but because we have only one device, we are not able to join the device in TI_COMP mode
					// xif this is the actual reference class to appear, than no other CLAIMED reference of any other class may exist
					for (int i = 0; i < referenceStates[TYPE_TI_COMP_SHARED].length; i++)
					{
						if (referenceStates[TYPE_TI_COMP_SHARED][i] == STATE_CLAIMED)
							throw new JposException(JposConst.JPOS_E_CLAIMED, "device function is already claimed by another shared instance");
					}
					break;
				// Several TI_COMP_SHARED instances may be claimed at once. Only a claimed TI_COMP
				// instance blocks them.
				case TYPE_TI_COMP_SHARED :
					// nice try, but because we have only one device, we are not able to join the SHARED device
					// if this is the actual reference class to appear, than no other CLAIMED reference of any other class may exist
					for (int i = 0; i < referenceStates[TYPE_TI_COMP].length; i++)
					{
						if (referenceStates[TYPE_TI_COMP][i] == STATE_CLAIMED)
							throw new JposException(JposConst.JPOS_E_CLAIMED, "device function is already claimed by another instance");
					}
					break;
				
				case TYPE_EL_KEYLOCK :
					throw new JposException(JposConst.JPOS_E_ILLEGAL,"claim() not allowed for device category Keylock");

				default :
					throw new JposException(JposConst.JPOS_E_FAILURE, "internal error");
			}

			// set new state
			referenceStates[this.type][typeIndex] = STATE_CLAIMED;
		}
	}

	/**
	 * release jpos device
	 */
	public void release() throws JposException
	{
		synchronized (mySyncObject)
		{
			// check if release is available
			if (referenceStates[this.type][typeIndex] != STATE_CLAIMED)
				throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "jdd connection not claimed");

			referenceStates[this.type][typeIndex] = STATE_CONNECTED;
		}
	}

	/**
	 * Toggles a light.
	 */
	public void toggleLight(String lightName, int highTime, int lowTime, boolean synchronous) throws JposException
	{
		boolean		isInverted = false;
		// Lights are driven only through TI_COMP instances.
		if (this.type != TYPE_TI_COMP)
			throw new JposException(JposConst.JPOS_E_FAILURE, "not allowed");
		synchronized (mySyncObject)
		{
			// Only the claim check holds the lock. The port call below runs outside it.
			if (referenceStates[this.type][typeIndex] != STATE_CLAIMED)
				throw new JposException(JposConst.JPOS_E_FAILURE, "not allowed since not claimed");
		}
		if (synchronous)
			jddAccess.trace("toggleLight(" + lightName + ", " + highTime + ", " + lowTime + ", synchron) called");
		else
			jddAccess.trace("toggleLight(" + lightName + ", " + highTime + ", " + lowTime + ", asynchron) called");

		String portname = null;
		try {
			// A null lightName makes Hashtable.get() throw NullPointerException, which is reported
			// as "unknown light number".
			portname = portConfigNames.get(lightName);
			if (portConfigNamesInverted.get(lightName) != null)
				isInverted = true;
		} catch (Exception e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "unknown light number");
		}

        // check configuration
        jddAccess.trace("toggleLight(): portname is " + portname + ", inverted="+isInverted);
        if (portname == null)
        {
			throw new JposException(JposConst.JPOS_E_FAILURE, "unknown port " + portname+", port not in configuration");
        }

		try {
			int localHighTime	= highTime;
			int localLowTime	= lowTime;
			// For an inverted port the high and low times are swapped. For example, high 300 and
			// low 700 are sent as high 700 and low 300.
			if (isInverted)
			{
				localHighTime	= lowTime;
				localLowTime	= highTime;
			}
			jddAccess.toggleOutputPort(portname, localHighTime, localLowTime, synchronous);
			// update local status
			OutputSignal as = portStatesCurrentOutput.get(lightName);
			// The stored values are the logical ones passed in by the caller, not the swapped
			// times sent to the port.
			if (as != null)
			{
				as.isFlash 	= true;
				as.timeH   	= highTime;   
				as.timeL     = lowTime;    // low part time (toogle command)
				as.flashSync = synchronous;      // true: flash synchronized
			}

		} catch (Exception e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "toggle jdd port failed: " + e.getMessage(), e);
		}
	}

	
	/**
	 * Get details of SEL signal configuration.
	 */
	public String getSELV5SignalConfiguration()
	{
		// The entries come out in Hashtable order, not configuration order, giving text such as
		// "portRedLight=Light0Red,portGreenLight=...".
		Enumeration<String> names = portConfigNames.keys();
		StringBuffer s = new StringBuffer();
		while (names.hasMoreElements())
		{
			String name = names.nextElement();
			if (s.length() > 0)
				s.append(",");
			s.append(name).append("=").append(portConfigNames.get(name));
		}
		return s.toString();
	}


	/**
	 * Get details of SEL port configuration as a map.
	 */
	public Map<String, String> getSELV5PortConfigurationMap()
	{
		Map<String, String> result = new HashMap<String,String>();
		Enumeration<String> names = portConfigNames.keys();
		while (names.hasMoreElements())
		{
			String name = names.nextElement();
			result.put(name, portConfigNames.get(name));		// setting name,value
		}
		
		return result;
	}

	/**
	 * Get serviceability information about the SEL.
	 */
	public String getSELV5ServiceabilityInformation()
	{
		String CR = "\n";
		String s = "";
		String sa[] = getSELV5ServiceabilityInformation2();
		for (int i=0; i < sa.length; i++)
			s += sa[i] + CR;
		return s;
	}
	/**
	 * Get serviceability information about the SEL.
	 */
	public String[] getSELV5ServiceabilityInformation2()
	{
		Vector<String> v = new Vector<String>();
		v.add("CONF_CONNECTION=SEL ACO (USB) via J/DD");
		v.add("DEVICE_SERIAL_NUMBER="+jddAccess.getSerialNumber());
		v.add("SYSTEM_SERIAL_NUMBER="+jddAccess.getSystemSerialNumber());
		v.add("PRODUCT_NAME="+jddAccess.getProductName());
		v.add("DEVICE_FIRMWARE_VERSION="+jddAccess.getDeviceFirmwareVersion());
		v.add("DEVICE_FIRMWARE_VERSION_ELECTRONIC="+jddAccess.getFirmwareVersionElec());
		v.add("DEVICE_FIRMWARE_VERSION_MECHANIC="+jddAccess.getFirmwareVersionMech());
		v.add("USB_PRODUCT_NAME="+jddAccess.getUSBProductString());
		v.add("USB_VENDOR_NAME="+jddAccess.getUSBVendorString());
		v.add("USB_SERIAL_NO="+jddAccess.getUSBSerialNo());
		v.add("MATERIAL_NUMBER="+jddAccess.getMaterialNumber());
		v.add("BAUZUSTAND="+jddAccess.getBauZustand());
		v.add("POSITION_CODE="+jddAccess.getPositionCode());
		v.add("PCBA_PROD_DATA="+jddAccess.getProductionInfoElec());
		v.add("PROD_DATA="+jddAccess.getProductionInfoFRUnit());
		v.add("LAST_REPAIR_DATE="+jddAccess.getRepairDateFru());
		v.add("PCBA_SERIAL_NUMBER="+jddAccess.getSerialNumberElectronic());
		v.add("SERVICE_REPAIR_DATA_ELECTRONICS="+jddAccess.getServiceDataElectronic());
		v.add("PCBA_TC_NR="+jddAccess.getTeamCenterNumberElectronic());
		        
		String s[] = new String[v.size()];
		v.copyInto(s);
		return s;
	}

	/**
	 * Get USB serial number.
	 */
	public String getUSBSerialNo()
	{
		return jddAccess.getUSBSerialNo();
	}

	/**
	 * Get USB vendor string.
	 */
	public String getUSBVendorString()
	{
		return jddAccess.getUSBVendorString();
	}

	/**
	 * Get USB product string.
	 */
	public String getUSBProductString()
	{
		return jddAccess.getUSBProductString();
	}

	/**
	 * Set new system serial number for SEL (dummy, only prints the value).
	 */
	public void setSystemSerialNumber(String theSerialNo)
	{
		System.out.println("JddAccessMultiplexer: setSystemSerialNumber()-Dummy: set to '" + theSerialNo + "' (to be implemented)");
	}

	/**
	 * Switches a light on or off.
	 */
	public void setLight(String lightName, boolean state) throws JposException
	{
		boolean		isInverted = false;
		if (type != TYPE_TI_COMP)
			throw new JposException(JposConst.JPOS_E_FAILURE, "not allowed");
		synchronized (mySyncObject)
		{
			if (referenceStates[type][typeIndex] != STATE_CLAIMED)
				throw new JposException(JposConst.JPOS_E_FAILURE, "not allowed since not claimed");
		}
		jddAccess.trace("setLight(" + lightName + ", " + state + ") called");

		String portname = null;
		try {
			portname = portConfigNames.get(lightName);
			if (portConfigNamesInverted.get(lightName) != null)
				isInverted = true;
		} catch (Exception e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "unknown light number");
		}

        // check configuration
        jddAccess.trace("setLight(): portname is " + portname + ", inverted="+isInverted);
        if (portname == null)
        {
			throw new JposException(JposConst.JPOS_E_FAILURE, "unknwon lightName="+lightName+", port not in configuration (=null)");
        }

		try {
            // XOR applies the inversion. For an inverted port, state true drives the port low.
            jddAccess.switchOutputPort(portname, state ^ isInverted);
            // update local status
			OutputSignal as = portStatesCurrentOutput.get(lightName);
			if (as != null)
			{
				// Stores the logical state, so PortStatesRestore() can pass it back through
				// setLight() unchanged.
				as.isOn    = state;
				as.isFlash = false;
			}
		} catch (Exception e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "set jdd port failed: " + e.getMessage(), e);
		}
	}


	/**
	 * Maps a J/DD port name to its configured logical port name.
	 * @param portname The J/DD port name.
	 * @return the logical port name, or the given name if it is not configured
	 */
	public String toLogicalPortName(String portname)
	{
		// Unmapped names and null are returned unchanged.
		if (	portname != null
			 && portConfigNamesInverse.containsKey(portname)
		   )
		{	return portConfigNamesInverse.get(portname);
		}
		// else
		return portname;
	}

	public byte[] readIButtonKey() throws JposException
	{
		try {
			return jddAccess.readIButtonKey();
		} catch (Exception e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "get current iButton key failed: " + e.getMessage(), e);
		}
	}

	public void PortStatesSave ()
	{
	   int dim = PORTS_KNOWN_OUTPUT.length; 
		this.portStatesOld = new OutputSignal[dim];
		for(int i=0; i<dim;i++)
		{
			OutputSignal as = portStatesCurrentOutput.get(PORTS_KNOWN_OUTPUT[i]);
			// keep a snapshot, the current objects are updated by later calls
			portStatesOld[i] = (as == null) ? null : new OutputSignal(as);
		}
	}

	/**
	 * Replays the snapshot through toggleLight() and setLight(), so it needs a claimed TI_COMP
	 * instance. Calling it before PortStatesSave() fails, and the first port that fails stops the
	 * rest. Every error becomes a bare JPOS_E_FAILURE.
	 */
	public void PortStatesRestore ()	throws JposException
	{
		try {
			int dim = PORTS_KNOWN_OUTPUT.length; 
			for(int i=0; i<dim;i++)
			{
				OutputSignal as = portStatesOld[i];
				if (as != null)
				{
					// restore the state
					if ( as.isFlash )
					{	toggleLight(as.name, as.timeH, as.timeL, as.flashSync); }
					else
					{	setLight(as.name, as.isOn);	}
				}
			}
		}
		catch( Exception e ) 
		{throw new JposException(JposConst.JPOS_E_FAILURE, "failure"); }
	}

	public String getInputStates()
	{
		// Returns an empty string when no input port is configured.
		String s = "";
		Enumeration<InputSignal> e = portStatesCurrentInput.elements();
		while (e.hasMoreElements())
		{
			InputSignal is = e.nextElement();
			// isOn is the state the listener got; the service reads false as an active sensor
			s += (s.length()==0?"":",") + is.name +"="+(is.isOn?"off":"on");
		}
		return s;
	}

	/**
	 * This method is called by the event forwarder instance. 
	 * Retrieves the mapped input port state and notifies the application, but only for 
	 * 
	 *  "OLD PT" interface
	 *  
	 * @param port the J/DD port name
	 * @param isOn the reported port state
	 */
	public void forwardPortStatusChangedOld(String port, boolean isOn)
	{
		// forward unmodified port status, for FW upper layer, 
		// global access to SEL port naming
		try { 
			// The raw J/DD port name is always forwarded first. Its listener errors are only
			// traced so the mapped event below is still delivered.
			listener.jddStatusChanged(port, isOn);
		}
		catch (Exception e) {
			jddAccess.trace("ERROR: jddStatusChanged() throws unexpected exception: " + e.getMessage());
		}

		// check for event with valid port number names (access via logical names)
		String mappedPort = portConfigNamesInverse.get(port);
		boolean isInverted = false;
		// Ports without a logical name get only the raw event above.
		if (mappedPort != null)
		{
			// check for inverted port
			if (portConfigNamesInverted.get(mappedPort) != null)
				isInverted = true;

			// forward event
			boolean resultingState = isInverted ^ isOn;
			listener.jddStatusChangedOld(port, mappedPort, resultingState);

			// update local status, value valid to the listener callback's point of understanding
			InputSignal is = portStatesCurrentInput.get(mappedPort);
			if (is != null)
			{
				// Keeps the state after inversion, which is the same value the listener just
				// received.
				is.isOn = resultingState;
			}
		}
	}

	/**
	 * This method is called by the event forwarder instance. 
	 * Forwards an iButton port state change to the listener.
	 *  
	 * @param portname the iButton port name
	 * @param isKeyOn the key state
	 */
	public void forwardIButtonPortStatusChanged(String portname, boolean isKeyOn)
	{
		try {
			listener.iButtonStatusChanged(portname, isKeyOn);
		} catch (Exception e) {
			jddAccess.trace("ERROR: iButtonStatusChanged() throws unexpected exception: " + e.getMessage());
		}
	}

	public void forwardPortStatusChanged(String portname, Object value)
	{
		try {
			listener.onPortStatusChanged(portname, value);
		} catch (Exception e) {
			jddAccess.trace("ERROR: forwardPortStatusChanged() throws unexpected exception: " + e.getMessage());
		}
	}

	/**
	 * Forward event to the jpos class.
	 * @param devName device name
	 * @param deviceStatus new device status
	 */
	void forwardDeviceStatusChanged(String devName, String deviceStatus)
	{
		listener.jddDeviceStatusChangedNew(devName, deviceStatus);
	}

	/**
	 * Returns the available input ports as delegation to JddAccess. Retrieved list is sorted.
	 * 
	 * @return Available input ports	
	 */
	public List<String> getAvailableInputPortNames()
	{
		// Collections.sort() reorders the very list returned by jddAccess. It is not a copy.
		List<String> retList = jddAccess.getAvailableInputPortNames();
		Collections.sort(retList);
		return retList;
	}	

	/**
	 * Returns the available output ports as delegation to JddAccess. Retrieved list is sorted.
	 * 
	 * @return Available output ports	
	 */
	public List<String> getAvailableOutputPortNames()
	{
		List<String> retList = jddAccess.getAvailableOutputPortNames();
		Collections.sort(retList);
		return retList;
	}

	/**
	 * Returns the available audio ports as delegation to JddAccess. Retrieved list is sorted.
	 * 
	 * @return Available audio ports	
	 */
	public List<String> getAvailableAudioPortNames()
	{
		List<String> retList = jddAccess.getAvailableAudioPortNames();
		Collections.sort(retList);
		return retList;
	}
	
	/**
	 * Returns any boolean port status, e.g. OPEN/CLOSED status for DoorSensor.
	 * @param portname The port name.
	 */
	public boolean queryBooleanPortState(String portname) throws JposException
	{
		return jddAccess.queryBooleanPortState(portname);
	}
	
	/**
	 * Returns any port status, e.g. OPEN/CLOSED status for DoorSensor.
	 * @param portname The port name.
	 */
	public Object queryPortState(String portname) throws JposException
	{
		return jddAccess.queryPortState(portname);
	}

	/**
	 * Forwards a switch call.
	 * @param portname The port name.
	 * @param setHigh 'true' to switch the port high.
	 */
	public void switchOutputPort(String portname, boolean setHigh) throws JposException
	{
	    jddAccess.switchOutputPort(portname, setHigh);
	}

	/**
	 * Forwards a toggle call.
	 * @param portname The port name.
	 * @param highTime Part of the oscillating time.
	 * @param lowTime Part of the oscillating time.
	 * @param toggleSynchronously 'true' to toggle synchronously.
	 */
	public void toggleOutputPort(String portname, int highTime, int lowTime, boolean toggleSynchronously) throws JposException
	{
	    jddAccess.toggleOutputPort(portname, highTime, lowTime, toggleSynchronously);
	}

	/**
	 * Requests a resend of the named event.
	 * @param name the event name
	 */
	public void resendEvent(String name)
	{
		jddAccess.resendEvent(name,this);
	}
	
	/**
	 * Forwards a port command to the J/DD layer.
	 */
	public void operateJddPort(String portName, String cmd) throws JposException
	{
		jddAccess.operatePort(portName, cmd);
	}
}
