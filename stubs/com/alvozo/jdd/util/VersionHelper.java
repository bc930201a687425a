/*
 * Part of the stand-in for the J/DD device driver (a device that can't be had here): firmware versions of a device.
 */
package com.alvozo.jdd.util;

import java.util.regex.Pattern;

import com.alvozo.jdd.ESelType;
import com.alvozo.jdd.ESystemType;

public final class VersionHelper {
	private VersionHelper() {
	}

	/**
	 * @param deviceName "&lt;system type&gt;_&lt;device number&gt;_&lt;SEL type&gt;", e.g. "SELV5_POS_1_SEL_ACO"
	 * @return the firmware modules of that device, or null for a name of another form
	 */
	public static ModId[] getDeviceVersionInfo(String deviceName) {
		if (deviceName == null) {
			return null;
		}
		for (ESystemType systemType : ESystemType.values()) {
			for (ESelType selType : ESelType.values()) {
				if (deviceName.matches(Pattern.quote(systemType.name()) + "_[0-9]+_" + Pattern.quote(selType.name()))) {
					return new ModId[] { new ModId("BOOT", "1.04.0"), new ModId("APPL", "5.12.3"),
							new ModId("FPGA", "2.01.0") };
				}
			}
		}
		return null;
	}
}
