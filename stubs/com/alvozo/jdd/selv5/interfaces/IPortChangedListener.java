/*
 * Part of the stand-in for the J/DD device driver (a device that can't be had here): receives status reports of a port.
 */
package com.alvozo.jdd.selv5.interfaces;

public interface IPortChangedListener {
	void portStatusChanged(IPortStatus status);
}
