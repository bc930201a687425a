/*
 * Part of the stand-in for the J/DD device driver (a device that can't be had here): the version of one firmware module.
 */
package com.alvozo.jdd.util;

public class ModId {
	private final String module;
	private final String version;

	ModId(String module, String version) {
		this.module = module;
		this.version = version;
	}

	@Override
	public String toString() {
		return module + " " + version;
	}
}
