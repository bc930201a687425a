/*
 * Part of the stand-in for the J/DD device driver (a device that can't be had here): creates and
 * ends the device instances on the simulated SEL board.
 */
package com.alvozo.jdd;

import com.alvozo.jdd.exceptions.JddException;

public final class JddFactory {
	private JddFactory() {
	}

	/** the directory holding the driver's configuration; must be set before createDeviceInstance() */
	public static void setJddRootDir(String rootDir) throws JddException {
		if (rootDir == null) {
			throw new JddException("no J/DD root directory given");
		}
		synchronized (SimBoard.LOCK) {
			SimBoard.jddRootDir = rootDir;
		}
		SimBoard.LOG.fine("J/DD root directory set to '" + rootDir + "'");
	}

	/**
	 * @return the device instance (an ISel); a second instance for the same device replaces the
	 *         first one
	 */
	public static Object createDeviceInstance(JddDeviceDescriptor descriptor, String applicationName)
			throws JddException {
		if (descriptor == null || descriptor.systemType == null) {
			throw new JddException("no device descriptor given");
		}
		return SimBoard.createInstance(descriptor, applicationName);
	}

	/** ends the device instance: its listeners are dropped and its ports stop working */
	public static void shutdown(JddDeviceDescriptor descriptor) throws JddException {
		if (descriptor == null) {
			throw new JddException("no device descriptor given");
		}
		SimBoard.shutdown(descriptor);
	}
}
