/*
 * Stand-in for the mediator library's exception (com.alvozo.mediator.exceptions): thrown when a
 * requested state is refused.
 */
package com.alvozo.mediator.exceptions;

public class NewStateDeniedException extends Exception {
	private static final long serialVersionUID = 1L;

	public NewStateDeniedException(String message) {
		super(message);
	}
}
