package com.elvalio.itelmobiledialer.util;

import android.content.SharedPreferences;

import com.elvalio.itelmobiledialer.signalling.SipProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;

/**
 * Builds the call-through dial string: the access number, then after pauses the IVR language
 * choice, the PIN and password the provisioning asks for, and the number to call, each followed
 * by '#' where the DID_HAS_HASH_AFTER_* flags say so. '#' is written %23 for the tel: URI; ',' is
 * the dialer's pause.
 */
public final class DialNumberFormatter {

	private DialNumberFormatter() {
	}

	/**
	 * DID_AUTHENTICATION_TYPE: 0 none (caller id), 1 the PIN (pref "phone"), 2 the PIN and then
	 * the password (pref "password"). The pause is DID_DTMF_DELAY commas, at least one.
	 */
	public static String format(String number, SharedPreferences prefs) {
		StunInfo info = SipProvider.getStunInfo();
		String access = prefs.getString("access", "");
		// An empty preference falls back to the provisioned default access number.
		if (access.length() == 0) {
			access = info.defaultAccessNumber.toString();
		}
		if (access.length() == 0) {
			// With no access number at all the number is dialled directly, with only its '#'
			// escaped.
			return number.replace("#", "%23");
		}
		// The pause is at least one comma: DID_DTMF_DELAY 3 gives ",,,", while 0 or 1 gives ",".
		StringBuilder pause = new StringBuilder(",");
		while (pause.length() < info.DID_DTMF_DELAY) {
			pause.append(',');
		}
		StringBuilder dial = new StringBuilder(access);
		String ivr = prefs.getString("ivr", "");
		if (ivr.length() != 0) {
			dial.append(pause).append(ivr).append(info.DID_HAS_HASH_AFTER_LANGUAGE ? "#" : "");
		}
		if (info.DID_AUTHENTICATION_TYPE >= 1) {
			dial.append(pause).append(prefs.getString("phone", "")).append(info.DID_HAS_HASH_AFTER_PIN ? "#" : "");
		}
		if (info.DID_AUTHENTICATION_TYPE >= 2) {
			dial.append(pause).append(prefs.getString("password", "")).append(info.DID_HAS_HASH_AFTER_PASS ? "#" : "");
		}
		// Access "100", delay 2, type 1, PIN "55" with a hash after the PIN, no ivr, number "123":
		// "100,,55%23,,123".
		dial.append(pause).append(number).append(info.DID_HAS_HASH_AFTER_DIALED ? "#" : "");
		// Escaping happens last, so a '#' from the preferences or the number is written %23 as
		// well.
		return dial.toString().replace("#", "%23");
	}
}
