/*
 * Part of the stand-in for the J/DD device driver (a device that can't be had here): what a port is for.
 */
package com.alvozo.jdd.selv5.data;

public enum ESelPortClass {
	DIGITAL_INPUT,
	DIGITAL_OUTPUT,
	KEY_ACCESS,
	AUDIO,
	SYSTEM
}
