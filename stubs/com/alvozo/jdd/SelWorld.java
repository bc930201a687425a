/*
 * Part of the stand-in for the J/DD device driver (a device that can't be had here): plays the
 * world around the one simulated SEL board, for tests and examples. Reports go to the listeners
 * of the open device instances on the calling thread, after the board's lock has been released.
 * While the board is disconnected no port reports are sent.
 */
package com.alvozo.jdd;

import java.util.List;

import com.alvozo.jdd.selv5.data.ESelPortClass;

public final class SelWorld {
	private SelWorld() {
	}

	/** drives an input line (DIGITALIN1..8) and reports the port's status */
	public static void setInputLevel(String portName, boolean high) {
		List<Runnable> events;
		synchronized (SimBoard.LOCK) {
			SimBoard.PortDef def = SimBoard.findPort(portName);
			if (def == null || def.portClass != ESelPortClass.DIGITAL_INPUT) {
				throw new IllegalArgumentException("no input port " + portName);
			}
			SimBoard.levels.put(portName, Boolean.valueOf(high));
			events = SimBoard.portChangeEvents(portName);
		}
		SimBoard.deliver(events);
	}

	/** puts a key on the iButton reader (getKey() returns these bytes, normally 8) and reports IBUTTON_1 */
	public static void putKey(byte[] key8) {
		if (key8 == null) {
			throw new IllegalArgumentException("no key given");
		}
		List<Runnable> events;
		synchronized (SimBoard.LOCK) {
			SimBoard.key = key8.clone();
			events = SimBoard.portChangeEvents("IBUTTON_1");
		}
		SimBoard.deliver(events);
	}

	/** takes the key off the iButton reader and reports IBUTTON_1 */
	public static void removeKey() {
		List<Runnable> events;
		synchronized (SimBoard.LOCK) {
			SimBoard.key = null;
			events = SimBoard.portChangeEvents("IBUTTON_1");
		}
		SimBoard.deliver(events);
	}

	/** the board drops off: common status and sub-device status DISCONNECT are reported */
	public static void disconnect() {
		setConnected(false);
	}

	/** the board is back: common status RUNNING, sub-device status CONNECTED are reported */
	public static void reconnect() {
		setConnected(true);
	}

	private static void setConnected(boolean connected) {
		List<Runnable> events;
		synchronized (SimBoard.LOCK) {
			SimBoard.connected = connected;
			events = SimBoard.statusEvents();
		}
		SimBoard.deliver(events);
	}

	/** the level of an output line (DIGITALOUT1..12, CURR_SRC1..12) */
	public static boolean isOutputHigh(String portName) {
		synchronized (SimBoard.LOCK) {
			SimBoard.PortDef def = SimBoard.findPort(portName);
			if (def == null || def.portClass != ESelPortClass.DIGITAL_OUTPUT) {
				throw new IllegalArgumentException("no output port " + portName);
			}
			return SimBoard.levels.get(portName).booleanValue();
		}
	}

	/**
	 * Back to the start: all lines low, no key, connected, audio defaults. Nothing is reported and
	 * device instances stay as they are, so call it while no device is open.
	 */
	public static void reset() {
		synchronized (SimBoard.LOCK) {
			SimBoard.resetWorld();
		}
	}
}
