/*
 * Part of the stand-in for the J/DD device driver (a device that can't be had here): the kinds of SEL board.
 */
package com.alvozo.jdd;

public enum ESelType {
	SEL_ACO,
	SEL_CDL
}
