/*
 * Part of the stand-in for the J/DD device driver (a device that can't be had here): the status report of a SEL.
 */
package com.alvozo.jdd.selv5.interfaces;

import java.util.Hashtable;

import com.alvozo.jdd.selv5.data.EDeviceStatus;

public interface ISelStatus {
	EDeviceStatus getCommonStatus();

	/** status of every sub-device, by sub-device name */
	Hashtable<String, EDeviceStatus> getDeviceStatusList();
}
