/*
 * Part of the stand-in for the J/DD device driver (a device that can't be had here): one board of a SEL.
 */
package com.alvozo.jdd.selv5.interfaces;

public interface ISelBoard {
	String getSelName();

	/** the board's eeprom contents (an IWnEeprom) */
	Object getBoardContents();
}
