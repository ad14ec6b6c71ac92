package com.elvalio.itelmobiledialer.util;

/**
 * Tracks whether one of the app's screens is in front: set when a screen resumes, cleared when the
 * user leaves it.
 */
public final class ActivityHelper {
	/**
	 * volatile so a value written on the main thread is seen by reads on other threads.
	 */
	private static volatile boolean inForeground = false;

	private ActivityHelper() {
	}

	public static void onActivityResumed() {
		inForeground = true;
	}

	public static void onActivityLeave() {
		inForeground = false;
	}

	/**
	 * No count is kept: the last call wins, whichever screen made it.
	 */
	public static boolean isInForeground() {
		return inForeground;
	}
}
