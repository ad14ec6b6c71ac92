package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateUtils;

import java.util.Random;

/**
 * Random numbers for padding and indexes, the network checks and the date format of the screens.
 */
public final class RandomUtil {
	private static final Random random = new Random();

	/**
	 * False makes the media sender pause between packets.
	 */
	public static boolean noDelay = false;

	private RandomUtil() {
	}

	/**
	 * A random int from 0 to Integer.MAX_VALUE, usable as an array index after a modulo.
	 */
	public static int nextInt() {
		// Clearing the sign bit keeps the result non-negative even for MIN_VALUE, which becomes 0;
		// -1 becomes Integer.MAX_VALUE.
		return random.nextInt() & Integer.MAX_VALUE;
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// This is null when there is no active network.
		return manager.getActiveNetworkInfo();
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = activeNetwork(context);
		// Connected is checked as well, because an active network can still be connecting.
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		// Only the active network counts: a Wi-Fi link that is connected but not active reads
		// false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isMobileConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	public static String formatDateTime(Context context, long millis) {
		// The date with year and time, in the device's locale format.
		return DateUtils.formatDateTime(context, millis,
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
	}
}
