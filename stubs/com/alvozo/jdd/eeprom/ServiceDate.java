/*
 * Part of the stand-in for the J/DD device driver (a device that can't be had here):
 * a service (repair) date from the eeprom, read as text.
 */
package com.alvozo.jdd.eeprom;

public class ServiceDate {
	private final String text;

	public ServiceDate(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
