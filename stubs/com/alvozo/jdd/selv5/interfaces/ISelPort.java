/*
 * Part of the stand-in for the J/DD device driver (a device that can't be had here): one port of a SEL.
 */
package com.alvozo.jdd.selv5.interfaces;

import com.alvozo.jdd.ESelType;
import com.alvozo.jdd.exceptions.JddIoException;
import com.alvozo.jdd.selv5.data.ESelPortClass;
import com.alvozo.jdd.selv5.data.ESelPortType;

public interface ISelPort {
	String getLogicalPortName();

	String getPhysicalPortName();

	ESelType getSelType();

	int getDeviceNumber();

	ESelPortClass getPortClass();

	ESelPortType getPortType();

	void addEventListener(IPortChangedListener listener);

	/** reports the port's current status to its listeners */
	void refreshStatus() throws JddIoException;
}
