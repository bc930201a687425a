/*
 * Connects to one SEL board through the JDD factory and waits for the board to report RUNNING. It
 * then reads the board's EEPROM identity data into string fields and sorts the ports into input,
 * output and audio lists, registering itself as event listener on each port. Device and port
 * change callbacks arrive on JDD's threads and are forwarded to every registered
 * JddAccessMultiplexer. Digital and audio states are cached in two maps so that resendEvent and
 * queryPortState can answer later. Port operations look a port up by logical name on each call, so
 * open must succeed first because sel stays null until then.
 */
package com.wn.retail.jpos113.dcal.cineojdd;

import com.alvozo.jdd.ESelType;
import com.alvozo.jdd.JddDeviceDescriptor;
import com.alvozo.jdd.JddFactory;
import com.alvozo.jdd.eeprom.IWnEeprom;
import com.alvozo.jdd.eeprom.ProductionInfo;
import com.alvozo.jdd.eeprom.ReleaseInfo;
import com.alvozo.jdd.eeprom.SerialNumber;
import com.alvozo.jdd.eeprom.ServiceDataElectronic;
import com.alvozo.jdd.eeprom.ServiceDate;
import com.alvozo.jdd.eeprom.TeamCenterNumber;
import com.alvozo.jdd.exceptions.JddException;
import com.alvozo.jdd.exceptions.JddIoException;
import com.alvozo.jdd.selv5.data.EAudioMode;
import com.alvozo.jdd.selv5.data.EDeviceStatus;
import com.alvozo.jdd.selv5.data.ESelPortClass;
import com.alvozo.jdd.selv5.interfaces.IAudio;
import com.alvozo.jdd.selv5.interfaces.IDeviceChangedListener;
import com.alvozo.jdd.selv5.interfaces.IDigitalInput;
import com.alvozo.jdd.selv5.interfaces.IDigitalOutput;
import com.alvozo.jdd.selv5.interfaces.IKeyAccess;
import com.alvozo.jdd.selv5.interfaces.IPortChangedListener;
import com.alvozo.jdd.selv5.interfaces.IPortStatus;
import com.alvozo.jdd.selv5.interfaces.ISel;
import com.alvozo.jdd.selv5.interfaces.ISelBoard;
import com.alvozo.jdd.selv5.interfaces.ISelPort;
import com.alvozo.jdd.selv5.interfaces.ISelStatus;
import com.alvozo.jdd.selv5.interfaces.ISystem;
import com.alvozo.jdd.util.ModId;
import com.alvozo.jdd.util.VersionHelper;
import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;

/**
 * This class implements access to the SEL board via JDD
 */

class JddAccessRealCineoJdd implements IDeviceChangedListener, IPortChangedListener, IJddAccess {

	/**
	 * Root directory handed to JddFactory.setJddRootDir at each open; kept from the constructor.
	 */
	private String jddRoot = null;

	// JDD stuff
	private JddDeviceDescriptor descriptor = null;
	/**
	 * Device handle created in open; all port lookups, operations and close dereference it, so
	 * they require a prior open.
	 */
	private ISel sel = null;

	/**
	 * Becomes true only after every step of open has passed, and false again only after
	 * JddFactory.shutdown succeeds in close.
	 */
	private boolean isOpen = false;

	/**
	 * Written by deviceStatusChanged on the JDD callback thread while open polls it on the
	 * caller's thread; volatile makes the new value visible to that polling loop without a lock.
	 */
	volatile EDeviceStatus selStatus;

	/**
	 * These identity fields are filled by dumpAllBoards during open; with several boards the last
	 * board's values remain, and an item the EEPROM does not supply leaves the field null or at
	 * its earlier value.
	 */
	private String productName;
	private String serialNumber;
	private String deviceFirmwareVersion;
	private String systemSerialNumber;
	private String firmwareVersionElec;
	private String firmwareVersionMech;
	private String materialNumber;
	private String bauZustand;
	private String positionCode;
	private String productionInfoElectronic;
	private String productionInfoFru;
	private String repairDateFru;
	private String serialNumberElectronic;
	private String serviceDataElectronic;
	private String teamCenterNumberElectronic;

	public String getProductName() {
		return productName;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getDeviceFirmwareVersion() {
		return deviceFirmwareVersion;
	}

	public String getSystemSerialNumber() {
		return systemSerialNumber;
	}

	public String getFirmwareVersionElec() {
		return firmwareVersionElec;
	}

	public String getFirmwareVersionMech() {
		return firmwareVersionMech;
	}

	public EDeviceStatus getSelStatus() {
		return selStatus;
	}

	public String getMaterialNumber() {
		return materialNumber;
	}

	public String getBauZustand() {
		return bauZustand;
	}

	public String getPositionCode() {
		return positionCode;
	}

	public String getProductionInfoElec() {
		return productionInfoElectronic;
	}

	public String getProductionInfoFRUnit() {
		return productionInfoFru;
	}

	public String getRepairDateFru() {
		return repairDateFru;
	}

	public String getSerialNumberElectronic() {
		return serialNumberElectronic;
	}

	public String getServiceDataElectronic() {
		return serviceDataElectronic;
	}

	public String getTeamCenterNumberElectronic() {
		return teamCenterNumberElectronic;
	}

	/**
	 * Rebuilt at each open from sel.getPorts(); key access ports get a listener but are kept in
	 * none of these lists.
	 */
	private final List<ISelPort> availableInputPorts = new ArrayList<ISelPort>();
	private final List<ISelPort> availableOutputPorts = new ArrayList<ISelPort>();
	private final List<ISelPort> availableAudioPorts = new ArrayList<ISelPort>();

	/**
	 * Module name under which the logger is obtained.
	 */
	protected static final String traceModule = "JDDACCESS";

	WNLogger logger;

	// associated multiplexer
	JddAccessMultiplexer jddAM = null;
	/**
	 * Every change event is forwarded to each entry in insertion order; Vector.add accepts
	 * duplicates, so a multiplexer added twice receives each event twice.
	 */
	private Vector<JddAccessMultiplexer> allListeners = new Vector<JddAccessMultiplexer>(); // contains
																							// registered
																							// Listeners!

	/**
	 * Constructor
	 */
	JddAccessRealCineoJdd(String jddRoot, JddAccessMultiplexer jddAM) {
		// The logger is created before anything else so the constructor's own trace call has a
		// target.
		logger = WNLibLoggerFactory.getLogger(traceModule);
		logger.trace("ctor called (jddRoot='%s')", jddRoot);
		this.jddRoot = jddRoot;
		this.jddAM = jddAM;
	}

	/**
	 * Register listeners to which change events are delegated
	 */

	public void addListener(JddAccessMultiplexer jddAccessMultiplexer) {
		// No duplicate check; removeListener removes only the first matching entry.
		allListeners.add(jddAccessMultiplexer);
	}

	public void removeListener(JddAccessMultiplexer jddAccessMultiplexer) {
		allListeners.remove(jddAccessMultiplexer);
	}

	/**
	 * Output required pieces of information to the trace
	 */
	public void trace(String text) {
		logger.debug(text);
	}

	/**
	 * Function to setup communication to the SEL board.
	 */
	public synchronized void open(int deviceNumber, int connectTime) throws Exception {
		trace("open() called");
		trace("with selName = " + JddAccessMultiplexer.selName + " , selType = " + JddAccessMultiplexer.selType);

		// set the jdd root directory
		try {
			// The root directory is set before the descriptor and device instance are created in
			// the following steps; a failure here is rethrown with the cause attached and leaves
			// the object unopened.
			JddFactory.setJddRootDir(jddRoot);
		} catch (Exception e) {
			throw new Exception("cannot set jddRoot: " + e.getMessage(), e);
		}

		// Create JddDescriptor
		descriptor = new JddDeviceDescriptor(JddAccessMultiplexer.selName, deviceNumber);

		// Create device instance
		try {
			sel = (ISel) JddFactory.createDeviceInstance(descriptor, "JPOS_SEL_ACO_ACCESS");
		} catch (Exception e) {
			throw new Exception("cannot create SEL device instance: " + e.getMessage(), e);
		}
		// Restrict the types of SEL to look for
		ArrayList<ESelType> selTypeList = new ArrayList<ESelType>();
		// Only the single SEL type configured statically on JddAccessMultiplexer is searched for.
		selTypeList.add(JddAccessMultiplexer.selType);
		sel.setSelTypeList(selTypeList);

		// Open the sel
		sel.open();

		// Set automatical event registration for the created device
		sel.addDeviceChangedListener(this);

		// The device-changed listener was registered just before, so deviceStatusChanged can set
		// selStatus while this thread waits below.
		trace(""); // empty line to separate jdd log content from the rest of
					// the log
		trace("wait for device Status RUNNING (timeout = " + (connectTime / 1000) + " s)");
		// connectTime is in milliseconds: with 10000 the loop checks about every 500 ms for up to
		// 10 s, about twenty sleeps; the trace above divides by 1000 with integer division, so
		// 2500 prints as 2 s. With 0 or less the loop does not wait at all.
		long endTime = System.currentTimeMillis() + connectTime;
		while (selStatus != EDeviceStatus.RUNNING && endTime > System.currentTimeMillis()) {
			trace("wait for 500 ms");
			try {
				// An interrupt is swallowed and waiting continues until RUNNING or the deadline.
				Thread.sleep(500);
			} catch (Exception e) {
			} // ignore
		}
		trace("END of waiting for device Status RUNNING");
		// On timeout the device listener is removed and JDD shut down before throwing, and isOpen
		// stays false.
		if (selStatus != EDeviceStatus.RUNNING) {
			sel.removeDeviceChangedListener(this);
			JddFactory.shutdown(descriptor);
			throw new Exception("cannot connect to sel (device Status does not result in RUNNING");
		}

		// Board identity is read only after RUNNING, because the EEPROM contents are fetched from
		// the live board.
		dumpAllBoards();

		dumpAllPorts();

		trace("internally addListener...");

		// IDigitalOutput is tested before IDigitalInput, so a port implementing both lands only in
		// the output list; IKeyAccess and IAudio are tested only if neither digital type matched.
		List<ISelPort> ports = sel.getPorts();
		availableInputPorts.clear();
		availableOutputPorts.clear();
		availableAudioPorts.clear();
		for (ISelPort port : ports) {
			try {

				if (port instanceof IDigitalOutput) {
					availableOutputPorts.add(port);
					((IDigitalOutput) port).setEventStatus(true);
					port.addEventListener(this);
					trace("Enabled OUTPUT port = " + port.getLogicalPortName() + " related event reception");
				} else if (port instanceof IDigitalInput) {
					// automatic event notificate now
					availableInputPorts.add(port);
					((IDigitalInput) port).setEventStatus(true);
					port.addEventListener(this);
					trace("Enabled INPUT port = " + port.getLogicalPortName() + " related event reception");
				} else if (port instanceof IKeyAccess) {
					port.addEventListener(this);
					trace("Enabled KEYACCESS port = " + port.getLogicalPortName() + " related event reception");
				} else if (port instanceof IAudio) {
					availableAudioPorts.add(port);
					port.addEventListener(this);
					trace("Enabled Audio port = " + port.getLogicalPortName() + " related event reception");
				} else {
					trace("Ignored JDD port = " + port.getLogicalPortName() + ", portType=" + port.getPortType()
							+ ", portClass=" + port.getPortClass());
				}
			} catch (java.lang.NoClassDefFoundError err) {
				// The Error is turned into a checked Exception; ports handled before it keep their
				// listeners, and isOpen remains false.
				throw new Exception(
						"CLASSPATH problem, CineoDriver package possibly not up to date: " + err.getMessage());
			}
		}

		// done
		isOpen = true;
		trace("open() successful");
	}

	/**
	 * Walks every board and overwrites the identity fields each time, so the last board wins. A
	 * JddException is printed and the loop goes on; the firmware step after the try runs even when
	 * the EEPROM read failed.
	 */
	private void dumpAllBoards() {
		List<ISelBoard> boardList = sel.getBoards();
		trace("Number of SEL boards: " + boardList.size());
		for (ISelBoard board : boardList) {
			try {
				productName = board.getSelName();
				IWnEeprom eeProm = (IWnEeprom) board.getBoardContents();
				// Concatenation with "" turns a null serial string into the text "null" instead of
				// a null field.
				serialNumber = "" + eeProm.getSerialNumberFru().getSerialNumberAsString();
				systemSerialNumber = "" + eeProm.getSystemSerialNumber().getSerialNumberAsString();

				// IWnRelease
				ReleaseInfo releaseInfo = eeProm.getElectronicRelease();
				// A missing release record leaves the earlier value, or null, in place.
				if (releaseInfo != null) {
					firmwareVersionElec = "FRM.electronic=" + releaseInfo.getFamily() + "." + releaseInfo.getRelease() + "."
							+ releaseInfo.getBuild();
				}

				releaseInfo = eeProm.getMechanicRelease();
				if (releaseInfo != null) {
					firmwareVersionMech = "FRM.mechanic=" + releaseInfo.getFamily() + "." + releaseInfo.getRelease() + "."
							+ releaseInfo.getBuild();
				}

				bauZustand = eeProm.getConstructionLevel().toString();

				positionCode = eeProm.getPositionCode().toString();

				// IWnTeamCenterDataItem
				TeamCenterNumber tmpMat = eeProm.getTeamCenterNumberFRU();
				// Each optional EEPROM item is copied only when present; the field otherwise keeps
				// its earlier value.
				if (tmpMat != null) {
					materialNumber = tmpMat.getNumber();
				}

				ProductionInfo tmpPIE = eeProm.getProductionInfoElectronic();
				if (tmpPIE != null) {
					productionInfoElectronic = tmpPIE.toString();
				}

				ProductionInfo tmpPIF = eeProm.getProductionInfoFru();
				if (tmpPIF != null) {
					productionInfoFru = tmpPIF.toString();
				}

				ServiceDate tmpRDF = eeProm.getRepairDateFru();
				if (tmpRDF != null) {
					repairDateFru = tmpRDF.toString();
				}

				SerialNumber tmpSNE = eeProm.getSerialNumberElectronic();
				if (tmpSNE != null) {
					serialNumberElectronic = tmpSNE.toString();
				}

				ServiceDataElectronic tmpSDE = eeProm.getServiceDataElectronic();
				if (tmpSDE != null) {
					serviceDataElectronic = tmpSDE.toString();
				}

				TeamCenterNumber tmpTCNE = eeProm.getTeamCenterNumberElectronic();
				if (tmpTCNE != null) {
					teamCenterNumberElectronic = tmpTCNE.toString();
				}

				trace("SEL Board name: " + productName);
				trace("	serial number: " + serialNumber);
				trace("	system number: " + systemSerialNumber);
				trace("	el. version:   " + firmwareVersionElec);
				trace("	mech. version: " + firmwareVersionMech);
				trace("\ttcn FRU no:    " + eeProm.getTeamCenterNumberFRU());
				trace("\tel. part no:   " + eeProm.getTeamCenterNumberElectronic());
				trace("\tel. serial no: " + eeProm.getSerialNumberElectronic());
				trace("	MAT number: " + materialNumber);
			} catch (JddException ex) {
				ex.printStackTrace();
			}

			// The version text is reset to "" for each board and joined with "; ": entries A and B
			// give "A; B", because the separator is only added once the text is non-empty.
			ModId[] modIds = VersionHelper.getDeviceVersionInfo("SELV5_POS_1_SEL_ACO");
			if (modIds != null) {
				deviceFirmwareVersion = "";
				for (int i = 0; i < modIds.length; i++) {
					deviceFirmwareVersion += (deviceFirmwareVersion.length() > 0 ? "; " : "");
					deviceFirmwareVersion += modIds[i];
				}
				trace("\tFRM-Versions  " + deviceFirmwareVersion);
			}
		}
	}

	/**
	 * Trace output only; nothing is stored.
	 */
	private void dumpAllPorts() {
		List<ISelPort> portList = sel.getPorts();
		trace("Number of available SEL ports: " + portList.size());
		for (ISelPort port : portList) {
			trace("---- " + port.getPhysicalPortName() + " ----");
			trace("	SEL:    " + port.getSelType().name());
			trace("	dev no: " + port.getDeviceNumber());
			trace("	class:  " + port.getPortClass());
			trace("	type:   " + port.getPortType());
			trace("	name:   " + port.getLogicalPortName());
			trace("	generic:" + port.getPortType().isGeneric());
		}
	}

	/**
	 * Builds a new list on each call, so callers may change it freely; the order is the port order
	 * at the last open. The two methods below work the same way.
	 */
	public List<String> getAvailableInputPortNames() {
		List<String> retList = new ArrayList<String>();
		for (ISelPort port : availableInputPorts) {
			retList.add(port.getLogicalPortName());
		}
		return retList;
	}

	public List<String> getAvailableAudioPortNames() {
		List<String> retList = new ArrayList<String>();
		for (ISelPort port : availableAudioPorts) {
			retList.add(port.getLogicalPortName());
		}
		return retList;
	}

	public List<String> getAvailableOutputPortNames() {
		List<String> retList = new ArrayList<String>();
		for (ISelPort port : availableOutputPorts) {
			retList.add(port.getLogicalPortName());
		}
		return retList;
	}

	/**
	 * Reads the live level from the port, not the event cache. Inputs are searched before outputs,
	 * so a name present in both resolves to the input. An I/O failure becomes JPOS_E_FAILURE, and
	 * a name in neither class becomes JPOS_E_ILLEGAL.
	 */
	public boolean queryBooleanPortState(String portName) throws JposException {
		try { // wrap JddIoException into JposException
			for (ISelPort port : sel.getPorts(ESelPortClass.DIGITAL_INPUT)) {
				if (port.getLogicalPortName().equals(portName)) {
					return ((IDigitalInput) port).isHigh();
				}
			}
			for (ISelPort port : sel.getPorts(ESelPortClass.DIGITAL_OUTPUT)) {
				if (port.getLogicalPortName().equals(portName)) {
					return ((IDigitalOutput) port).isHigh();
				}
			}
		} catch (JddIoException e) {
			throw new JposException(JposConst.JPOS_E_FAILURE,
					"query port state for port '" + portName + "' failed: " + e.getMessage(), e);
		}
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "cannot query port state for unknown port '" + portName + "'");
	}

	public Object queryPortState(String portName) throws JposException {
		// Only the map filled by onPortStateChanged, that is, audio port summaries, is consulted;
		// digital states kept in lastKnownPortStates are not, so a name without a prior audio
		// event fails with JPOS_E_ILLEGAL.
		synchronized (lastKnownPortStatesMap) {
			if (lastKnownPortStatesMap.containsKey(portName)) {
				return lastKnownPortStatesMap.get(portName);
			}
		}

		throw new JposException(JposConst.JPOS_E_ILLEGAL, "cannot query port state for port '" + portName + "'");
	}

	/**
	 * Close device
	 */
	public synchronized void close() throws Exception {
		// Requires a prior open because sel and descriptor are set there. If shutdown throws,
		// isOpen stays true.
		trace("close() called");

		// remove listeners
		sel.removeDeviceChangedListener(this);

		// shutdown JDD
		try {
			JddFactory.shutdown(descriptor);
		} catch (Exception e) {
			throw new Exception("cannot shutdown jdd: " + e.getMessage(), e);
		}

		// done
		isOpen = false;
		trace("close() successful");

	}

	/**
	 * Check if the device is currently open
	 */
	public synchronized boolean isOpen() {
		return isOpen;
	}

	/**
	 * Toggle output port
	 */
	public synchronized void toggleOutputPort(String portname, int highTime, int lowTime, boolean toggleSynchronously)
			throws JposException {
		// The last byte passed to toggleSynchron is 1 for a synchronous and 0 for an asynchronous
		// toggle; high and low times pass through unchanged, with 0 as third argument.
		trace("toggleOutputPort(" + portname + ") " + (toggleSynchronously ? "synchron" : "asynchron") + " called");
		for (ISelPort port : sel.getPorts(ESelPortClass.DIGITAL_OUTPUT)) {
			if (port.getLogicalPortName().equals(portname)) {
				try {
					if (toggleSynchronously) {
						((IDigitalOutput) port).toggleSynchron(highTime, lowTime, 0, (byte) 1);
					} else {
						((IDigitalOutput) port).toggleSynchron(highTime, lowTime, 0, (byte) 0);
					}
					return;
				} catch (Exception e) {
					throw new JposException(JposConst.JPOS_E_FAILURE,
							"toggle output port '" + portname + "' failed: " + e.getMessage(), e);
				} finally {
					// Runs after the return and after a failure alike, so the port status is
					// refreshed in both cases; refresh errors are dropped so they cannot replace
					// the real result.
					try {
						((IDigitalOutput) port).refreshStatus();
					} catch (Exception e) {
					} // ignore
				}
			}
		}
		// Reached only when no digital output carries the name.
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "cannot toggle unknown output port '" + portname + "'");
	}

	/**
	 * switch output port
	 */
	public synchronized void switchOutputPort(String portname, boolean setHigh) throws JposException {
		// Same lookup, refresh and error mapping as toggleOutputPort, but sets a fixed level.
		trace("switchOutputPort(" + portname + ") " + (setHigh ? "HIGH" : "LOW") + " called");
		for (ISelPort port : sel.getPorts(ESelPortClass.DIGITAL_OUTPUT)) {
			if (port.getLogicalPortName().equals(portname)) {
				try {
					if (setHigh) {
						((IDigitalOutput) port).setHigh();
					} else {
						((IDigitalOutput) port).setLow();
					}
					return;
				} catch (Exception e) {
					throw new JposException(JposConst.JPOS_E_FAILURE,
							"switch output port '" + portname + "' failed: " + e.getMessage(), e);
				} finally {
					try {
						((IDigitalOutput) port).refreshStatus();
					} catch (Exception e) {
					} // ignore
				}
			}
		}
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "cannot switch unknown output port '" + portname + "'");
	}

	/**
	 * read i-button key
	 */
	public synchronized byte[] readIButtonKey() throws Exception {
		// returned if no valid 8 byte key could be read
		byte[] keyArray = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

		// Only a key access port named IBUTTON_1, compared without case, is read. Up to four reads
		// are made; a null key or a key not 8 bytes long uses up one try. Lengths 6, null, 8
		// return on the third read. An exception ends the tries for that port.
		List<ISelPort> portList = sel.getPorts(ESelPortClass.KEY_ACCESS);
		if (portList != null) {
			for (ISelPort port : portList) {
				if (port.getLogicalPortName().equalsIgnoreCase("IBUTTON_1")) {
					IKeyAccess iButton1 = (IKeyAccess) port;
					try {
						for (int i = 0; i < 4 /* max 4 tries */; ++i) {
							byte[] key = iButton1.getKey();
							if (key != null) {
								if (key.length == 8) {
									trace("getKey() read-" + (i + 1) + ": returns key-length " + key.length);
									return key;
								} else {
									trace("getKey() read-" + (i + 1) + ": returns key-length " + key.length
											+ " (IGNORED)");
								}
							}
						}
					} catch (Exception e) {
						/* continue */}
				}
			}
		}

		trace("getKey() returns keyArray = " + keyArray);
		// With no port, no valid key after four reads, or an exception, the eight zero bytes from
		// above are returned instead of throwing.
		return keyArray;
	}

	/**
	 * IDeviceChangedListener interface implementation
	 */
	public void deviceStatusChanged(ISelStatus status) {
		// Stores the common status first, which is what the wait loop in open watches for RUNNING,
		// and then traces every sub device.
		boolean isFirst;
		Hashtable<String, EDeviceStatus> htStati = status.getDeviceStatusList();

		selStatus = status.getCommonStatus();
		trace("SelStatus changed to " + selStatus);

		isFirst = true;
		// Hashtable enumeration order depends on hashing, not insertion, so which sub device
		// counts as first, and is forwarded, follows that order.
		Enumeration<String> en = htStati.keys();
		while (en.hasMoreElements()) {
			String devName = en.nextElement();
			EDeviceStatus eDevStat = htStati.get(devName);
			trace("SubDevice " + devName + " = " + eDevStat.name());

			// only the first sub device status is forwarded
			if (isFirst) {
				try {
					// An exception from one listener ends forwarding for the remaining listeners
					// of this event and is dropped.
					for (int i = 0; i < allListeners.size(); i++) {
						trace("call listener (size=" + allListeners.size() + ") for deviceStatusChanged to "
								+ eDevStat.name());
						allListeners.elementAt(i).forwardDeviceStatusChanged(devName, eDevStat.name());
					}
				} catch (Exception e) {
					// ignore
				}

				isFirst = false;
			}
		}
	}

	/**
	 * Last digital level per port name, replayed by resendEvent; guarded by its own lock.
	 */
	private final Map<String, Boolean> lastKnownPortStates = new HashMap<String, Boolean>();

	private void rememberEvent(String portname, Boolean isHigh) {
		synchronized (lastKnownPortStates) {
			lastKnownPortStates.remove(portname);
			lastKnownPortStates.put(portname, new Boolean(isHigh));
		}
	}

	/**
	 * IPortChangedListener interface implementation
	 */
	public void portStatusChanged(IPortStatus portStatus) {
		// The changed name is searched in order among digital inputs, digital outputs, key access
		// ports and audio ports; the first match is handled and the method returns, and an
		// unmatched name is only traced.
		String name = portStatus.getLogicalPortName();

		int i;
		// iterate over input ports
		for (ISelPort port : sel.getPorts(ESelPortClass.DIGITAL_INPUT)) {
			if (port.getLogicalPortName().equals(name)) {
				try {
					// The level is read again from the port object, not from portStatus, and is
					// cached before the listeners are called.
					trace("SEL Input Port '" + name + "' state changed to " + ((IDigitalInput) port).isHigh());
					rememberEvent(name, ((IDigitalInput) port).isHigh());

					// An exception from one listener skips the remaining listeners and is only
					// traced.
					for (i = 0; i < allListeners.size(); i++) {
						allListeners.elementAt(i).forwardPortStatusChangedOld(name,
								((IDigitalInput) port).isHigh());
					}
				} catch (Exception e) {
					trace("Unexpected Exception at event delegation: " + e.getMessage());
				}
				return;
			}
		}
		// iterate over output ports
		for (ISelPort port : sel.getPorts(ESelPortClass.DIGITAL_OUTPUT)) {
			if (port.getLogicalPortName().equals(name)) {
				try {
					trace("SEL Output Port '" + name + "' state changed to " + ((IDigitalOutput) port).isHigh());
					rememberEvent(name, ((IDigitalOutput) port).isHigh());

					for (i = 0; i < allListeners.size(); i++) {
						allListeners.elementAt(i).forwardPortStatusChangedOld(name,
								((IDigitalOutput) port).isHigh());
					}
				} catch (Exception e) {
					trace("Unexpected Exception at event delegation: " + e.getMessage());
				}
				return;
			}
		}
		// iterate over iButton ports
		List<ISelPort> iButtonPorts = sel.getPorts(ESelPortClass.KEY_ACCESS);
		if (iButtonPorts != null) {
			for (ISelPort iButtonPort : iButtonPorts) {
				if (iButtonPort.getLogicalPortName().equals(name)) {
					try {
						// The key presence state is forwarded but not cached, so resendEvent has
						// nothing to replay for key access ports.
						boolean isKey = ((IKeyAccess) iButtonPort).isKey();
						trace("iButton Port status of port '" + name + "' changed to isKey = " + isKey);

						for (i = 0; i < allListeners.size(); i++) {
							allListeners.elementAt(i).forwardIButtonPortStatusChanged(name, isKey);
						}
					} catch (Exception e) {
						trace("Unexpected Exception at event delegation: " + e.getMessage());
					}
					return;
				}
			}
		}
		// iterate over audio ports
		List<IAudio> iAudioPorts = sel.getAudioPorts();
		if (iAudioPorts != null) {
			for (IAudio iAudioPort : iAudioPorts) {
				if (iAudioPort.getLogicalPortName().equals(name)) {
					try {
						// The audio state becomes one string such as
						// {isAudioEnabled=true,isSpeakerEnabled=false,...}; the same string serves
						// as cache value and as the duplicate check in onPortStateChanged.
						StringBuilder sb = new StringBuilder();
						sb.append("{").append("isAudioEnabled=").append(iAudioPort.isAudioEnabled())
								.append(",isSpeakerEnabled=").append(iAudioPort.isSpeakerEnabled())
								.append(",isHeadphonePlugged=").append(iAudioPort.isHeadphonePlugged())
								.append(",isBeeping=").append(iAudioPort.isBeeping()).append(",isConfigured=")
								.append(iAudioPort.isConfigured()).append(",getAudioMode=")
								.append(iAudioPort.getAudioMode()).append(",getVolumeHeadphone=")
								.append(iAudioPort.getVolumeHeadphone()).append(",getVolumeSpeaker=")
								.append(iAudioPort.getVolumeSpeaker()).append("}");
						trace("Audio Port status of port '" + name + "' changed to " + sb.toString());
						onPortStateChanged(name, sb.toString());
					} catch (Exception e) {
						trace("Unexpected Exception at event delegation: " + e.getMessage());
					}
					return;
				}
			}
		}
		trace("Ignored changed port status of port '" + name + "'");
	}

	private final Map<String, Object> lastKnownPortStatesMap = new HashMap<String, Object>();

	/**
	 * Forwards only real changes: if the cached value for the name equals the new one, nothing is
	 * sent. The cache is updated under its lock, but listeners are called after the lock is
	 * released, so a listener never runs while holding it.
	 */
	private void onPortStateChanged(String portname, Object value) {
		synchronized (lastKnownPortStatesMap) {
			if (lastKnownPortStatesMap.containsKey(portname) && lastKnownPortStatesMap.get(portname).equals(value)) {
				return;
			}

			lastKnownPortStatesMap.put(portname, value);
		}

		try {
			for (int i = 0; i < allListeners.size(); i++) {
				allListeners.elementAt(i).forwardPortStatusChanged(portname, value);
			}
		} catch (Exception e) {
			trace("Unexpected Exception at event delegation: " + e.getMessage());
		}

	}

	/**
	 * Every exception from operateJddPort(), including its own JPOS_E_ILLEGAL and parse errors
	 * such as NumberFormatException or an unknown EAudioMode name, is reported with JPOS_E_FAILURE.
	 */
	public void operatePort(String portName, String cmd) throws JposException {
		// iterate over all ports
		for (ISelPort port : sel.getPorts()) {
			// All port classes are searched in sel.getPorts() order, and the first port with an
			// equal logical name is used; an unknown name also yields JPOS_E_FAILURE, unlike the
			// other lookups in this class.
			if (port.getLogicalPortName().equals(portName)) {
				try {
					operateJddPort(port, cmd);
					return;
				} catch (Exception e) {
					throw new JposException(JposConst.JPOS_E_FAILURE, "operate jdd port state failed: " + e.getMessage());
				}
			}
		}
		throw new JposException(JposConst.JPOS_E_FAILURE, "no jdd port with name=" + portName + " found");
	}

	/**
	 * Commands are text: exact names, or a prefix followed by a value. "setSpeakerVolume=40"
	 * parses 40 and sets it. Each successful command refreshes the port status. An audio port with
	 * an unmatched command falls through to the ISystem check and ends in the final
	 * JPOS_E_ILLEGAL.
	 */
	private void operateJddPort(ISelPort port, String cmd) throws JposException, JddIoException {
		// command for Audio port
		if (port instanceof IAudio) {
			IAudio p = (IAudio) port;
			if (cmd.startsWith("setAudioMode=")) {
				// set audio mode
				EAudioMode mode = EAudioMode.valueOf(cmd.substring("setAudioMode=".length()));
				p.setAudioMode(mode);
				p.refreshStatus();
				return;
			} else if (cmd.equals("enableAudio")) {
				// enable audio
				p.enableAudio();
				p.refreshStatus();
				return;
			} else if (cmd.equals("disableAudio")) {
				// disable audio
				p.disableAudio();
				p.refreshStatus();
				return;
			} else if (cmd.equals("enableSpeaker")) {
				// enable speaker
				p.enableSpeaker();
				p.refreshStatus();
				return;
			} else if (cmd.equals("disableSpeaker")) {
				// disable speaker
				p.disableSpeaker();
				p.refreshStatus();
				return;
			} else if (cmd.startsWith("setHeadphoneVolume=")) {
				// set headphone volume
				int volume = Integer.parseInt(cmd.substring("setHeadphoneVolume=".length()));
				p.setVolumeHeadphone(volume);
				p.refreshStatus();
				return;
			} else if (cmd.startsWith("saveHeadphoneVolume=")) {
				// save headphone volume
				int volume = Integer.parseInt(cmd.substring("saveHeadphoneVolume=".length()));
				p.saveVolumeHeadphone(volume);
				p.refreshStatus();
				return;
			} else if (cmd.startsWith("setSpeakerVolume=")) {
				// set speaker volume
				int volume = Integer.parseInt(cmd.substring("setSpeakerVolume=".length()));
				p.setVolumeSpeaker(volume);
				p.refreshStatus();
				return;
			} else if (cmd.startsWith("saveSpeakerVolume=")) {
				// save speaker volume
				int volume = Integer.parseInt(cmd.substring("saveSpeakerVolume=".length()));
				p.saveVolumeSpeaker(volume);
				p.refreshStatus();
				return;
			} else if (cmd.equals("beeperOff")) {
				// switch beeper off
				p.beeperOff();
				p.refreshStatus();
				return;
			}
		}
		// command for System port
		if (port instanceof ISystem) {
			ISystem p = (ISystem) port;
			if (cmd.startsWith("rebootSystem=")) {
				// reboot system, format "rebootSystem=<powerOffDelay>,<powerOnDelay>"
				String delays = cmd.substring("rebootSystem=".length());
				// indexOf at or below 0 rejects both a missing comma and a leading comma.
				// "rebootSystem=5000,3000" gives 5000 ms until power-off and 3000 ms more until
				// power-on; "rebootSystem=5000," passes this check but fails parsing an empty
				// number.
				if (delays.indexOf(",") <= 0) {
					throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid rebootSystem request: " + cmd);
				}
				int powerOffDelay = Integer.parseInt(delays.substring(0, delays.indexOf(",")));
				int powerOnDelay = Integer.parseInt(delays.substring(delays.indexOf(",") + 1));

				// Zero and negative delays are both rejected before anything is sent to the
				// device.
				if (powerOffDelay <= 0) {
					throw new JposException(JposConst.JPOS_E_ILLEGAL,
							"invalid parameter powerOffDelay=" + powerOffDelay);
				}
				if (powerOnDelay <= 0) {
					throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid parameter powerOnDelay=" + powerOnDelay);
				}
				trace("Initiating SystemReboot. Powering OFF in " + powerOffDelay
						+ " milliseconds, powering on after additional " + powerOnDelay + " milliseconds");
				p.rebootSystem(powerOffDelay, powerOnDelay);
				p.refreshStatus();
				return;
			}
		}
		// command unknown
		throw new JposException(JposConst.JPOS_E_ILLEGAL,
				"unsupported jdd port operation requested for portname=" + port.getLogicalPortName());
	}

	public String getUSBProductString() {
		return "USB ProductString TODO";
	}

	public String getUSBSerialNo() {
		return "USB SerNo String TODO";
	}

	public String getUSBVendorString() {
		return "USB VendorString TODO";
	}

	public void setSystemSerialNumber(String newSerialNo) {
		// not implemented for the "REAL_JDD"-version
	}

	/**
	 * Replays both caches to one listener: the Boolean level through the old forward call and the
	 * audio summary through the new one. A name present in neither cache sends nothing, and the
	 * listener is called while that cache's lock is held.
	 */
	public void resendEvent(String name, JddAccessMultiplexer listener) {
		// replay the buffered event

		synchronized (lastKnownPortStates) {
			if (lastKnownPortStates.containsKey(name)) {
				listener.forwardPortStatusChangedOld(name, lastKnownPortStates.get(name));
			}
		}

		synchronized (lastKnownPortStatesMap) {
			if (lastKnownPortStatesMap.containsKey(name)) {
				listener.forwardPortStatusChanged(name, lastKnownPortStatesMap.get(name));
			}
		}
	}

}
