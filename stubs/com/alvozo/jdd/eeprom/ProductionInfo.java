/*
 * Part of the stand-in for the J/DD device driver (a device that can't be had here):
 * production data (date and place) from the eeprom, read as text.
 */
package com.alvozo.jdd.eeprom;

public class ProductionInfo {
	private final String text;

	public ProductionInfo(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
