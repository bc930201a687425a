/*
 * Part of the stand-in for the J/DD device driver (a device that can't be had here): a digital output line (a plain output or a current source).
 */
package com.alvozo.jdd.selv5.interfaces;

import com.alvozo.jdd.exceptions.JddIoException;

public interface IDigitalOutput extends ISelPort {
	/** switches the delivery of this port's events on or off (off at first) */
	void setEventStatus(boolean enabled);

	boolean isHigh() throws JddIoException;

	void setHigh() throws JddIoException;

	void setLow() throws JddIoException;

	/** lets the line flash: highTime ms high, lowTime ms low; synchron 1 = in step with other ports */
	void toggleSynchron(int highTime, int lowTime, int count, byte synchron) throws JddIoException;
}
