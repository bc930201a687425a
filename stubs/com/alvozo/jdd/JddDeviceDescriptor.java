/*
 * Part of the stand-in for the J/DD device driver (a device that can't be had here): names one device, by system type and device number.
 */
package com.alvozo.jdd;

public class JddDeviceDescriptor {
	final ESystemType systemType;
	final int deviceNumber;

	public JddDeviceDescriptor(ESystemType systemType, int deviceNumber) {
		this.systemType = systemType;
		this.deviceNumber = deviceNumber;
	}

	@Override
	public String toString() {
		return systemType + "_" + deviceNumber;
	}
}
