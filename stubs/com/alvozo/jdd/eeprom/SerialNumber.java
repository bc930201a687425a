/*
 * Part of the stand-in for the J/DD device driver (a device that can't be had here): a serial number from the eeprom.
 */
package com.alvozo.jdd.eeprom;

public class SerialNumber {
	private final String number;

	public SerialNumber(String number) {
		this.number = number;
	}

	public String getSerialNumberAsString() {
		return number;
	}

	@Override
	public String toString() {
		return number;
	}
}
