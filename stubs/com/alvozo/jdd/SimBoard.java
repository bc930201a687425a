/*
 * Part of the stand-in for the J/DD device driver (a device that can't be had here): the one
 * simulated SEL board of this JVM. It holds the levels of the lines, the iButton key, the audio
 * settings, the identity data and the device instances created on it. All state is guarded by
 * LOCK; listeners are called after LOCK has been released, on the calling thread.
 */
package com.alvozo.jdd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.alvozo.jdd.eeprom.IWnEeprom;
import com.alvozo.jdd.eeprom.ProductionInfo;
import com.alvozo.jdd.eeprom.ReleaseInfo;
import com.alvozo.jdd.eeprom.SerialNumber;
import com.alvozo.jdd.eeprom.ServiceDataElectronic;
import com.alvozo.jdd.eeprom.ServiceDate;
import com.alvozo.jdd.eeprom.TeamCenterNumber;
import com.alvozo.jdd.exceptions.JddException;
import com.alvozo.jdd.selv5.data.EAudioMode;
import com.alvozo.jdd.selv5.data.EDeviceStatus;
import com.alvozo.jdd.selv5.data.ESelPortClass;
import com.alvozo.jdd.selv5.data.ESelPortType;
import com.alvozo.jdd.selv5.interfaces.IPortStatus;
import com.alvozo.jdd.selv5.interfaces.ISelStatus;

final class SimBoard {
	static final Object LOCK = new Object();
	static final Logger LOG = Logger.getLogger("com.alvozo.jdd");

	/** one port as the board defines it */
	static final class PortDef {
		final String name;
		final String physicalName;
		final ESelPortClass portClass;
		final ESelPortType portType;

		PortDef(String name, String physicalName, ESelPortClass portClass, ESelPortType portType) {
			this.name = name;
			this.physicalName = physicalName;
			this.portClass = portClass;
			this.portType = portType;
		}
	}

	/** all ports, in the order getPorts() lists them */
	static final List<PortDef> PORTS = new ArrayList<PortDef>();

	static {
		for (int i = 1; i <= 8; i++) {
			PORTS.add(new PortDef("DIGITALIN" + i, "DI" + i, ESelPortClass.DIGITAL_INPUT, ESelPortType.DIGITAL_IN));
		}
		for (int i = 1; i <= 12; i++) {
			PORTS.add(new PortDef("DIGITALOUT" + i, "DO" + i, ESelPortClass.DIGITAL_OUTPUT, ESelPortType.DIGITAL_OUT));
		}
		for (int i = 1; i <= 12; i++) {
			PORTS.add(new PortDef("CURR_SRC" + i, "CS" + i, ESelPortClass.DIGITAL_OUTPUT, ESelPortType.CURRENT_SOURCE));
		}
		PORTS.add(new PortDef("IBUTTON_1", "IB1", ESelPortClass.KEY_ACCESS, ESelPortType.IBUTTON));
		PORTS.add(new PortDef("AUDIO_1", "AU1", ESelPortClass.AUDIO, ESelPortType.AUDIO));
		PORTS.add(new PortDef("SYSTEM_1", "SY1", ESelPortClass.SYSTEM, ESelPortType.SYSTEM));
	}

	// ---- world state, guarded by LOCK ----

	/** level of every digital input and output line, by logical port name */
	static final Map<String, Boolean> levels = new HashMap<String, Boolean>();
	/** the key on the iButton reader, null if none */
	static byte[] key;
	static boolean connected;
	static boolean audioEnabled;
	static boolean speakerEnabled;
	static EAudioMode audioMode;
	static int volumeHeadphone;
	static int volumeSpeaker;
	static boolean beeping;

	static String jddRootDir;
	/** device instances created and not shut down */
	static final List<SimSel> instances = new ArrayList<SimSel>();

	static {
		resetWorld();
	}

	private SimBoard() {
	}

	/** all lines low, no key, connected, audio defaults; caller holds LOCK or is the class init */
	static void resetWorld() {
		for (PortDef def : PORTS) {
			if (def.portClass == ESelPortClass.DIGITAL_INPUT || def.portClass == ESelPortClass.DIGITAL_OUTPUT) {
				levels.put(def.name, Boolean.FALSE);
			}
		}
		key = null;
		connected = true;
		audioEnabled = true;
		speakerEnabled = true;
		audioMode = EAudioMode.AUTO;
		volumeHeadphone = 50;
		volumeSpeaker = 50;
		beeping = false;
	}

	static PortDef findPort(String name) {
		for (PortDef def : PORTS) {
			if (def.name.equals(name)) {
				return def;
			}
		}
		return null;
	}

	// ---- device instances ----

	static SimSel createInstance(JddDeviceDescriptor descriptor, String applicationName) throws JddException {
		synchronized (LOCK) {
			if (jddRootDir == null) {
				throw new JddException("J/DD root directory not set");
			}
			// A second instance for the same device replaces the first one.
			SimSel old = findInstance(descriptor);
			if (old != null) {
				old.shutDown();
				instances.remove(old);
			}
			SimSel sel = new SimSel(descriptor, applicationName);
			instances.add(sel);
			LOG.fine("device instance " + descriptor + " created for " + applicationName);
			return sel;
		}
	}

	static void shutdown(JddDeviceDescriptor descriptor) throws JddException {
		synchronized (LOCK) {
			SimSel sel = findInstance(descriptor);
			if (sel == null) {
				throw new JddException("no device instance " + descriptor);
			}
			sel.shutDown();
			instances.remove(sel);
			LOG.fine("device instance " + descriptor + " shut down");
		}
	}

	private static SimSel findInstance(JddDeviceDescriptor descriptor) {
		for (SimSel sel : instances) {
			if (sel.descriptor.systemType == descriptor.systemType
					&& sel.descriptor.deviceNumber == descriptor.deviceNumber) {
				return sel;
			}
		}
		return null;
	}

	// ---- events ----

	static final class PortStatus implements IPortStatus {
		private final String name;

		PortStatus(String name) {
			this.name = name;
		}

		public String getLogicalPortName() {
			return name;
		}

		@Override
		public String toString() {
			return "PortStatus[" + name + "]";
		}
	}

	static final class SelStatus implements ISelStatus {
		private final EDeviceStatus common;
		private final Hashtable<String, EDeviceStatus> devices = new Hashtable<String, EDeviceStatus>();

		SelStatus(String subDeviceName) {
			common = connected ? EDeviceStatus.RUNNING : EDeviceStatus.DISCONNECT;
			devices.put(subDeviceName, connected ? EDeviceStatus.CONNECTED : EDeviceStatus.DISCONNECT);
		}

		public EDeviceStatus getCommonStatus() {
			return common;
		}

		public Hashtable<String, EDeviceStatus> getDeviceStatusList() {
			return new Hashtable<String, EDeviceStatus>(devices);
		}

		@Override
		public String toString() {
			return "SelStatus[" + common + ", " + devices + "]";
		}
	}

	/** the reports for a change of the named port, to the listeners of every open instance; caller holds LOCK */
	static List<Runnable> portChangeEvents(String portName) {
		List<Runnable> events = new ArrayList<Runnable>();
		if (connected) {
			for (SimSel sel : instances) {
				sel.collectPortEvents(portName, events);
			}
		}
		return events;
	}

	/** the current status, to the device listeners of every open instance; caller holds LOCK */
	static List<Runnable> statusEvents() {
		List<Runnable> events = new ArrayList<Runnable>();
		for (SimSel sel : instances) {
			sel.collectStatusEvents(events);
		}
		return events;
	}

	/** runs the reports; the caller must not hold LOCK */
	static void deliver(List<Runnable> events) {
		for (Runnable event : events) {
			try {
				event.run();
			} catch (RuntimeException e) {
				LOG.log(Level.WARNING, "listener failed", e);
			}
		}
	}

	// ---- identity data ----

	static final IWnEeprom EEPROM = new IWnEeprom() {
		private void check() throws JddException {
			synchronized (LOCK) {
				if (!connected) {
					throw new JddException("eeprom not readable, SEL disconnected");
				}
			}
		}

		public SerialNumber getSerialNumberFru() throws JddException {
			check();
			return new SerialNumber("SIM0000001");
		}

		public SerialNumber getSystemSerialNumber() throws JddException {
			check();
			return new SerialNumber("SYS0000001");
		}

		public SerialNumber getSerialNumberElectronic() throws JddException {
			check();
			return new SerialNumber("PCB0000001");
		}

		public ReleaseInfo getElectronicRelease() throws JddException {
			check();
			return new ReleaseInfo(5, 12, 3);
		}

		public ReleaseInfo getMechanicRelease() throws JddException {
			check();
			return new ReleaseInfo(1, 2, 0);
		}

		public Long getConstructionLevel() throws JddException {
			check();
			return Long.valueOf(3);
		}

		public Integer getPositionCode() throws JddException {
			check();
			return Integer.valueOf(1);
		}

		public TeamCenterNumber getTeamCenterNumberFRU() throws JddException {
			check();
			return new TeamCenterNumber("TCN-FRU-0001");
		}

		public TeamCenterNumber getTeamCenterNumberElectronic() throws JddException {
			check();
			return new TeamCenterNumber("TCN-PCB-0001");
		}

		public ProductionInfo getProductionInfoElectronic() throws JddException {
			check();
			return new ProductionInfo("2021-04-12 line 1");
		}

		public ProductionInfo getProductionInfoFru() throws JddException {
			check();
			return new ProductionInfo("2021-05-03 line 2");
		}

		public ServiceDate getRepairDateFru() throws JddException {
			check();
			return new ServiceDate("2023-02-20");
		}

		public ServiceDataElectronic getServiceDataElectronic() throws JddException {
			check();
			return new ServiceDataElectronic("no service record");
		}
	};
}
