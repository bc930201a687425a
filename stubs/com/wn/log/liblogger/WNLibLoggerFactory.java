/*
 * Replacement of the maker's logging library (com.wn.log.liblogger): hands out one WNLogger a name,
 * each backed by java.util.logging.
 */
package com.wn.log.liblogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.wn.log.WNLogger;

public class WNLibLoggerFactory {
	private static final Map<String, WNLogger> LOGGERS = new ConcurrentHashMap<String, WNLogger>();

	public static WNLogger getLogger(String name) {
		return LOGGERS.computeIfAbsent(name, WNLogger::new);
	}
}
