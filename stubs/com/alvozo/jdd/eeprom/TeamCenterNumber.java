/*
 * Part of the stand-in for the J/DD device driver (a device that can't be had here): a part (material) number from the eeprom.
 */
package com.alvozo.jdd.eeprom;

public class TeamCenterNumber {
	private final String number;

	public TeamCenterNumber(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}

	@Override
	public String toString() {
		return number;
	}
}
