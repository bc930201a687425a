/*
 * Stand-in for the mediator library's interface (com.alvozo.mediator.interfaces): a client's view
 * of a state store shared by several clients.
 */
package com.alvozo.mediator.interfaces;

import java.io.Serializable;

import com.alvozo.mediator.exceptions.NewStateDeniedException;

public interface IMediator {

	/** stores state as the current value of category, unconditionally */
	void setNewState(Serializable category, Serializable state);

	/** stores state as the current value of category if granted; throws if refused */
	void requestNewState(Serializable category, Serializable state) throws NewStateDeniedException;
}
