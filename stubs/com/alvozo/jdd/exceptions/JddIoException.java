/*
 * Part of the stand-in for the J/DD device driver (a device that can't be had here): a failed input/output operation on a port.
 */
package com.alvozo.jdd.exceptions;

public class JddIoException extends JddException {
	private static final long serialVersionUID = 1L;

	public JddIoException(String message) {
		super(message);
	}
}
