/*
 * Part of the stand-in for the J/DD device driver (a device that can't be had here): one device
 * instance on the simulated SEL board, with its port objects and listeners.
 */
package com.alvozo.jdd;

import java.util.ArrayList;
import java.util.List;

import com.alvozo.jdd.exceptions.JddException;
import com.alvozo.jdd.exceptions.JddIoException;
import com.alvozo.jdd.selv5.data.EAudioMode;
import com.alvozo.jdd.selv5.data.ESelPortClass;
import com.alvozo.jdd.selv5.data.ESelPortType;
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

/**
 * Models one device instance whose port objects, built by port class from SimBoard.PORTS, all read
 * and write board state held in SimBoard statics under the shared SimBoard.LOCK, so every instance
 * sees the same board. Port reads and changes first pass checkIo, which throws before open(),
 * after shutDown(), or while SimBoard.connected is false. Methods that notify listeners (open,
 * addDeviceChangedListener, refreshStatus, the setters going through change) gather the calls as
 * Runnables while holding the lock. They hand those to SimBoard.deliver only after leaving it.
 * Digital input and output ports report events only after setEventStatus(true). shutDown(), which
 * SimBoard calls with the lock held, ends the instance for good, and a later open() throws.
 */
final class SimSel implements ISel {
	private static final Object LOCK = SimBoard.LOCK;

	final JddDeviceDescriptor descriptor;
	private final String applicationName;
	/** the type the board answers as: the first one asked for, SEL_ACO by default */
	private ESelType selType = ESelType.SEL_ACO;
	private boolean opened;
	private boolean shutDown;
	private final List<IDeviceChangedListener> deviceListeners = new ArrayList<IDeviceChangedListener>();
	private final List<Port> ports = new ArrayList<Port>();

	SimSel(JddDeviceDescriptor descriptor, String applicationName) {
		this.descriptor = descriptor;
		this.applicationName = applicationName;
		for (SimBoard.PortDef def : SimBoard.PORTS) {
			switch (def.portClass) {
				case DIGITAL_INPUT:
					ports.add(new InputPort(def));
					break;
				case DIGITAL_OUTPUT:
					ports.add(new OutputPort(def));
					break;
				case KEY_ACCESS:
					ports.add(new KeyPort(def));
					break;
				case AUDIO:
					ports.add(new AudioPort(def));
					break;
				default:
					ports.add(new SystemPort(def));
					break;
			}
		}
	}

	/** sub-device name, e.g. SEL_ACO */
	private String subDeviceName() {
		return selType.name();
	}

	private String id() {
		return descriptor + "_" + subDeviceName();
	}

	public void setSelTypeList(List<ESelType> selTypes) {
		synchronized (LOCK) {
			if (selTypes != null && !selTypes.isEmpty() && selTypes.get(0) != null) {
				selType = selTypes.get(0);
			}
		}
	}

	public void open() throws JddException {
		List<Runnable> events = new ArrayList<Runnable>();
		synchronized (LOCK) {
			if (shutDown) {
				throw new JddException("device instance " + id() + " has been shut down");
			}
			if (opened) {
				return;
			}
			opened = true;
			SimBoard.LOG.fine("device " + id() + " opened by " + applicationName);
			collectStatusEvents(events);
		}
		SimBoard.deliver(events);
	}

	public void addDeviceChangedListener(IDeviceChangedListener listener) {
		List<Runnable> events = new ArrayList<Runnable>();
		synchronized (LOCK) {
			if (shutDown || deviceListeners.contains(listener)) {
				return;
			}
			deviceListeners.add(listener);
			if (opened) {
				ISelStatus status = new SimBoard.SelStatus(subDeviceName());
				events.add(() -> listener.deviceStatusChanged(status));
			}
		}
		SimBoard.deliver(events);
	}

	public void removeDeviceChangedListener(IDeviceChangedListener listener) {
		synchronized (LOCK) {
			deviceListeners.remove(listener);
		}
	}

	public List<ISelBoard> getBoards() {
		List<ISelBoard> boards = new ArrayList<ISelBoard>();
		boards.add(new ISelBoard() {
			public String getSelName() {
				synchronized (LOCK) {
					return subDeviceName();
				}
			}

			public Object getBoardContents() {
				return SimBoard.EEPROM;
			}
		});
		return boards;
	}

	public List<ISelPort> getPorts() {
		return new ArrayList<ISelPort>(ports);
	}

	public List<ISelPort> getPorts(ESelPortClass portClass) {
		List<ISelPort> result = new ArrayList<ISelPort>();
		for (Port port : ports) {
			if (port.def.portClass == portClass) {
				result.add(port);
			}
		}
		return result;
	}

	public List<IAudio> getAudioPorts() {
		List<IAudio> result = new ArrayList<IAudio>();
		for (Port port : ports) {
			if (port instanceof IAudio) {
				result.add((IAudio) port);
			}
		}
		return result;
	}

	// ---- called by SimBoard, with LOCK held ----

	/** ends this instance: no more listeners, every port operation fails */
	void shutDown() {
		shutDown = true;
		opened = false;
		deviceListeners.clear();
		for (Port port : ports) {
			port.listeners.clear();
			port.eventStatus = false;
		}
	}

	void collectStatusEvents(List<Runnable> events) {
		if (!opened) {
			return;
		}
		ISelStatus status = new SimBoard.SelStatus(subDeviceName());
		for (IDeviceChangedListener listener : deviceListeners) {
			events.add(() -> listener.deviceStatusChanged(status));
		}
	}

	void collectPortEvents(String portName, List<Runnable> events) {
		if (!opened) {
			return;
		}
		for (Port port : ports) {
			if (port.def.name.equals(portName)) {
				port.collectEvents(events);
			}
		}
	}

	/** fails unless the instance is open and the board connected; caller holds LOCK */
	private void checkIo() throws JddIoException {
		if (shutDown) {
			throw new JddIoException("device instance " + id() + " has been shut down");
		}
		if (!opened) {
			throw new JddIoException("device " + id() + " not open");
		}
		if (!SimBoard.connected) {
			throw new JddIoException("SEL " + id() + " disconnected");
		}
	}

	private static void checkVolume(int volume) throws JddIoException {
		if (volume < 0 || volume > 100) {
			throw new JddIoException("volume " + volume + " out of range 0..100");
		}
	}

	// ---- ports ----

	abstract class Port implements ISelPort {
		final SimBoard.PortDef def;
		final List<IPortChangedListener> listeners = new ArrayList<IPortChangedListener>();
		/** only digital ports switch their events; the others always report */
		boolean eventStatus;

		Port(SimBoard.PortDef def) {
			this.def = def;
		}

		public String getLogicalPortName() {
			return def.name;
		}

		public String getPhysicalPortName() {
			return def.physicalName;
		}

		public ESelType getSelType() {
			synchronized (LOCK) {
				return selType;
			}
		}

		public int getDeviceNumber() {
			return descriptor.deviceNumber;
		}

		public ESelPortClass getPortClass() {
			return def.portClass;
		}

		public ESelPortType getPortType() {
			return def.portType;
		}

		public void addEventListener(IPortChangedListener listener) {
			synchronized (LOCK) {
				if (!shutDown && !listeners.contains(listener)) {
					listeners.add(listener);
				}
			}
		}

		public void refreshStatus() throws JddIoException {
			List<Runnable> events = new ArrayList<Runnable>();
			synchronized (LOCK) {
				checkIo();
				collectEvents(events);
			}
			SimBoard.deliver(events);
		}

		boolean reportsEvents() {
			return true;
		}

		/** caller holds LOCK */
		void collectEvents(List<Runnable> events) {
			if (reportsEvents()) {
				IPortStatus status = new SimBoard.PortStatus(def.name);
				for (IPortChangedListener listener : listeners) {
					events.add(() -> listener.portStatusChanged(status));
				}
			}
		}

		/** runs a change of the board under LOCK and reports it to the listeners of this port on every instance */
		void change(Runnable change) throws JddIoException {
			List<Runnable> events;
			synchronized (LOCK) {
				checkIo();
				change.run();
				events = SimBoard.portChangeEvents(def.name);
			}
			SimBoard.deliver(events);
		}

		boolean read() throws JddIoException {
			synchronized (LOCK) {
				checkIo();
				return SimBoard.levels.get(def.name).booleanValue();
			}
		}
	}

	final class InputPort extends Port implements IDigitalInput {
		InputPort(SimBoard.PortDef def) {
			super(def);
		}

		public void setEventStatus(boolean enabled) {
			synchronized (LOCK) {
				eventStatus = enabled;
			}
		}

		@Override
		boolean reportsEvents() {
			return eventStatus;
		}

		public boolean isHigh() throws JddIoException {
			return read();
		}
	}

	final class OutputPort extends Port implements IDigitalOutput {
		OutputPort(SimBoard.PortDef def) {
			super(def);
		}

		public void setEventStatus(boolean enabled) {
			synchronized (LOCK) {
				eventStatus = enabled;
			}
		}

		@Override
		boolean reportsEvents() {
			return eventStatus;
		}

		public boolean isHigh() throws JddIoException {
			return read();
		}

		public void setHigh() throws JddIoException {
			change(() -> SimBoard.levels.put(def.name, Boolean.TRUE));
		}

		public void setLow() throws JddIoException {
			change(() -> SimBoard.levels.put(def.name, Boolean.FALSE));
		}

		/** the simulated line does not flash: it stays high while flashing (highTime > 0), else low */
		public void toggleSynchron(int highTime, int lowTime, int count, byte synchron) throws JddIoException {
			if (highTime < 0 || lowTime < 0) {
				throw new JddIoException("invalid toggle times " + highTime + "/" + lowTime);
			}
			change(() -> {
				SimBoard.LOG.fine(def.name + " toggles " + highTime + " ms high, " + lowTime + " ms low, count "
						+ count + ", synchron " + synchron);
				SimBoard.levels.put(def.name, Boolean.valueOf(highTime > 0));
			});
		}
	}

	final class KeyPort extends Port implements IKeyAccess {
		KeyPort(SimBoard.PortDef def) {
			super(def);
		}

		public byte[] getKey() throws JddIoException {
			synchronized (LOCK) {
				checkIo();
				return SimBoard.key == null ? null : SimBoard.key.clone();
			}
		}

		public boolean isKey() throws JddIoException {
			synchronized (LOCK) {
				checkIo();
				return SimBoard.key != null;
			}
		}
	}

	final class AudioPort extends Port implements IAudio {
		AudioPort(SimBoard.PortDef def) {
			super(def);
		}

		public boolean isAudioEnabled() throws JddIoException {
			synchronized (LOCK) {
				checkIo();
				return SimBoard.audioEnabled;
			}
		}

		public boolean isSpeakerEnabled() throws JddIoException {
			synchronized (LOCK) {
				checkIo();
				return SimBoard.speakerEnabled;
			}
		}

		/** no headphone is ever plugged into the simulated board */
		public boolean isHeadphonePlugged() throws JddIoException {
			synchronized (LOCK) {
				checkIo();
				return false;
			}
		}

		public boolean isBeeping() throws JddIoException {
			synchronized (LOCK) {
				checkIo();
				return SimBoard.beeping;
			}
		}

		public boolean isConfigured() throws JddIoException {
			synchronized (LOCK) {
				checkIo();
				return true;
			}
		}

		public EAudioMode getAudioMode() throws JddIoException {
			synchronized (LOCK) {
				checkIo();
				return SimBoard.audioMode;
			}
		}

		public int getVolumeHeadphone() throws JddIoException {
			synchronized (LOCK) {
				checkIo();
				return SimBoard.volumeHeadphone;
			}
		}

		public int getVolumeSpeaker() throws JddIoException {
			synchronized (LOCK) {
				checkIo();
				return SimBoard.volumeSpeaker;
			}
		}

		public void setAudioMode(EAudioMode mode) throws JddIoException {
			if (mode == null) {
				throw new JddIoException("no audio mode given");
			}
			change(() -> SimBoard.audioMode = mode);
		}

		public void enableAudio() throws JddIoException {
			change(() -> SimBoard.audioEnabled = true);
		}

		public void disableAudio() throws JddIoException {
			change(() -> SimBoard.audioEnabled = false);
		}

		public void enableSpeaker() throws JddIoException {
			change(() -> SimBoard.speakerEnabled = true);
		}

		public void disableSpeaker() throws JddIoException {
			change(() -> SimBoard.speakerEnabled = false);
		}

		public void setVolumeHeadphone(int volume) throws JddIoException {
			checkVolume(volume);
			change(() -> SimBoard.volumeHeadphone = volume);
		}

		/** sets the volume; the board would also keep it over a power cycle */
		public void saveVolumeHeadphone(int volume) throws JddIoException {
			setVolumeHeadphone(volume);
		}

		public void setVolumeSpeaker(int volume) throws JddIoException {
			checkVolume(volume);
			change(() -> SimBoard.volumeSpeaker = volume);
		}

		/** sets the volume; the board would also keep it over a power cycle */
		public void saveVolumeSpeaker(int volume) throws JddIoException {
			setVolumeSpeaker(volume);
		}

		public void beeperOff() throws JddIoException {
			change(() -> SimBoard.beeping = false);
		}
	}

	final class SystemPort extends Port implements ISystem {
		SystemPort(SimBoard.PortDef def) {
			super(def);
		}

		/** only logged; the simulated system is not switched off */
		public void rebootSystem(int powerOffDelay, int powerOnDelay) throws JddIoException {
			synchronized (LOCK) {
				checkIo();
			}
			SimBoard.LOG.info("rebootSystem requested on " + def.name + ": power off in " + powerOffDelay
					+ " ms, on again " + powerOnDelay + " ms later (simulated, nothing happens)");
		}
	}
}
