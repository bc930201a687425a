/*
 * Part of the stand-in for the J/DD device driver (a device that can't be had here): the system port (power control of the whole system).
 */
package com.alvozo.jdd.selv5.interfaces;

import com.alvozo.jdd.exceptions.JddIoException;

public interface ISystem extends ISelPort {
	/** powers the system off after powerOffDelay ms and on again powerOnDelay ms later */
	void rebootSystem(int powerOffDelay, int powerOnDelay) throws JddIoException;
}
