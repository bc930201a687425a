/*
 * Part of the stand-in for the J/DD device driver (a device that can't be had here): the hardware kind of a port.
 */
package com.alvozo.jdd.selv5.data;

public enum ESelPortType {
	DIGITAL_IN(true),
	DIGITAL_OUT(true),
	CURRENT_SOURCE(true),
	IBUTTON(false),
	AUDIO(false),
	SYSTEM(false);

	private final boolean generic;

	ESelPortType(boolean generic) {
		this.generic = generic;
	}

	/** true for plain switchable lines, false for ports with a special function */
	public boolean isGeneric() {
		return generic;
	}
}
