/*
 * Part of the stand-in for the J/DD device driver (a device that can't be had here): a digital input line.
 */
package com.alvozo.jdd.selv5.interfaces;

import com.alvozo.jdd.exceptions.JddIoException;

public interface IDigitalInput extends ISelPort {
	/** switches the delivery of this port's events on or off (off at first) */
	void setEventStatus(boolean enabled);

	boolean isHigh() throws JddIoException;
}
