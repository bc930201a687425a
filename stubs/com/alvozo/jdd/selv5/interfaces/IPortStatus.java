/*
 * Part of the stand-in for the J/DD device driver (a device that can't be had here): the status report of one port.
 */
package com.alvozo.jdd.selv5.interfaces;

public interface IPortStatus {
	String getLogicalPortName();
}
