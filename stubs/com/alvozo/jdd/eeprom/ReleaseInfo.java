/*
 * Part of the stand-in for the J/DD device driver (a device that can't be had here): a firmware release (family.release.build) from the eeprom.
 */
package com.alvozo.jdd.eeprom;

public class ReleaseInfo {
	private final int family;
	private final int release;
	private final int build;

	public ReleaseInfo(int family, int release, int build) {
		this.family = family;
		this.release = release;
		this.build = build;
	}

	public int getFamily() {
		return family;
	}

	public int getRelease() {
		return release;
	}

	public int getBuild() {
		return build;
	}
}
