/*
 * Part of the stand-in for the J/DD device driver (a device that can't be had here): status of the SEL as a whole and of its sub-devices.
 */
package com.alvozo.jdd.selv5.data;

public enum EDeviceStatus {
	RUNNING,
	CONNECTED,
	DISCONNECT
}
