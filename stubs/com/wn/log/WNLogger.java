/*
 * Replacement of the maker's logging library (com.wn.log): a WNLogger hands each message on to
 * java.util.logging.
 */
package com.wn.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WNLogger {
	private final Logger julLogger;

	public WNLogger(String name) {
		julLogger = Logger.getLogger(name);
	}

	public boolean isDebugEnabled() {
		return julLogger.isLoggable(Level.FINE);
	}

	public void trace(String format, Object... args) {
		log(Level.FINER, format, args);
	}

	public void debug(String format, Object... args) {
		log(Level.FINE, format, args);
	}

	public void info(String format, Object... args) {
		log(Level.INFO, format, args);
	}

	public void warn(String format, Object... args) {
		log(Level.WARNING, format, args);
	}

	public void error(String format, Object... args) {
		log(Level.SEVERE, format, args);
	}

	/** formats with String.format (%s %d %b) only when arguments are given; a text without them is logged as it is */
	private void log(Level level, String format, Object... args) {
		if (julLogger.isLoggable(level)) {
			julLogger.log(level, args == null || args.length == 0 ? format : String.format(format, args));
		}
	}
}
