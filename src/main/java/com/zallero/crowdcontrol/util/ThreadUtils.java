package com.zallero.crowdcontrol.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread helpers.
 */
public final class ThreadUtils {

	private static final Logger logger = LoggerFactory.getLogger(ThreadUtils.class);

	private ThreadUtils() {
	}

	/**
	 * Sleeps for the given milliseconds; an interrupt ends the sleep early and keeps the thread's interrupted flag.
	 */
	public static void sleep(long millis) {
		sleep(millis, "Sleep was interrupted");
	}

	/**
	 * Like {@link #sleep(long)}, logging the given message when interrupted.
	 */
	public static void sleep(long millis, String interruptMessage) {
		// Non-positive durations return at once; Thread.sleep would throw for a negative value.
		if (millis <= 0) {
			return;
		}
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupted flag that catching the exception cleared, so callers can
			// still see the interrupt.
			Thread.currentThread().interrupt();
			logger.warn(interruptMessage);
		}
	}
}
