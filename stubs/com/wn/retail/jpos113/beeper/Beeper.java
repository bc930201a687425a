/*
 * Stand-in for the PC speaker device (com.wn.retail.jpos113.beeper): logs each tone and blocks for
 * its duration instead of sounding it.
 */
package com.wn.retail.jpos113.beeper;

import java.util.ArrayList;
import java.util.List;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;

public class Beeper {
	private static final WNLogger logger = WNLibLoggerFactory.getLogger(Beeper.class.getName());

	private static final List<int[]> PLAYED_TONES = new ArrayList<int[]>();

	/** "plays" one tone: records and logs it, then returns after durationMs milliseconds */
	public static void beep(int durationMs, int frequencyHz) {
		synchronized (PLAYED_TONES) {
			PLAYED_TONES.add(new int[] { durationMs, frequencyHz });
		}
		logger.info("beep: %d Hz for %d ms", frequencyHz, durationMs);
		if (durationMs > 0) {
			try {
				Thread.sleep(durationMs);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	// ----- for tests -----

	/** the tones played so far, oldest first, each as {durationMs, frequencyHz} */
	public static List<int[]> getPlayedTones() {
		synchronized (PLAYED_TONES) {
			List<int[]> copy = new ArrayList<int[]>();
			for (int[] tone : PLAYED_TONES) {
				copy.add(tone.clone());
			}
			return copy;
		}
	}

	public static void clearPlayedTones() {
		synchronized (PLAYED_TONES) {
			PLAYED_TONES.clear();
		}
	}
}
