/*
 * Part of the stand-in for the J/DD device driver (a device that can't be had here): an iButton key reader.
 */
package com.alvozo.jdd.selv5.interfaces;

import com.alvozo.jdd.exceptions.JddIoException;

public interface IKeyAccess extends ISelPort {
	/** the key on the reader, or null when there is none */
	byte[] getKey() throws JddIoException;

	boolean isKey() throws JddIoException;
}
