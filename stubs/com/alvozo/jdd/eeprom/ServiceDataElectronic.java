/*
 * Part of the stand-in for the J/DD device driver (a device that can't be had here):
 * the service record of the electronics from the eeprom, read as text.
 */
package com.alvozo.jdd.eeprom;

public class ServiceDataElectronic {
	private final String text;

	public ServiceDataElectronic(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
