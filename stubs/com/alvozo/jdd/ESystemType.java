/*
 * Part of the stand-in for the J/DD device driver (a device that can't be had here): the system a SEL is part of (configuration key "selName").
 */
package com.alvozo.jdd;

public enum ESystemType {
	SELV5_POS
}
