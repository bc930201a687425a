/*
 * Part of the stand-in for the J/DD device driver (a device that can't be had here): receives status reports of a SEL.
 */
package com.alvozo.jdd.selv5.interfaces;

public interface IDeviceChangedListener {
	void deviceStatusChanged(ISelStatus status);
}
