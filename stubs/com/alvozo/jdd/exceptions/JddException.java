/*
 * Part of the stand-in for the J/DD device driver (a device that can't be had here): any failure reported by the driver.
 */
package com.alvozo.jdd.exceptions;

public class JddException extends Exception {
	private static final long serialVersionUID = 1L;

	public JddException(String message) {
		super(message);
	}
}
