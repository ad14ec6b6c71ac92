package com.elvalio.itelmobiledialer.signalling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * One received SIP message: method or status code, headers (by lower-case name, the first
 * occurrence; compact names expanded; every Via in order) and body.
 */
final class SipMessage {
	final String raw;
	/** The request method, or null for a response. */
	final String method;
	/** The status code of a response, or 0 for a request. */
	final int statusCode;
	/** The reason phrase of a response ("Busy Here"), or "" for a request. */
	final String reason;
	final String body;
	final ArrayList<String> vias = new ArrayList<String>();
	private final HashMap<String, String> headers = new HashMap<String, String>();

	SipMessage(String text) {
		raw = text;
		int split = text.indexOf("\r\n\r\n");
		// Without a blank line the whole text is the head and the body is empty.
		String head = split < 0 ? text : text.substring(0, split);
		body = split < 0 ? "" : text.substring(split + 4);
		String[] lines = head.split("\r\n");
		// For "SIP/2.0 486 Busy Here", parts[1] is 486 and the reason keeps its spaces: "Busy
		// Here".
		String[] parts = lines[0].split(" ");
		if (lines[0].startsWith("SIP/2.0")) {
			method = null;
			statusCode = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
			reason = lines[0].split(" ", 3).length > 2 ? lines[0].split(" ", 3)[2].trim() : "";
		} else {
			method = parts[0];
			statusCode = 0;
			reason = "";
		}
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			// Lines with nothing before the colon, or with no colon, are skipped.
			if (colon <= 0) continue;
			String name = fullName(lines[i].substring(0, colon).trim().toLowerCase(Locale.US));
			String value = lines[i].substring(colon + 1).trim();
			// Every Via is kept in order for responses; other headers keep only their first value.
			if (name.equals("via")) vias.add(value);
			if (!headers.containsKey(name)) headers.put(name, value);
		}
	}

	private static String fullName(String name) {
		// These are RFC 3261's compact forms, so "i: x" is found as call-id.
		if (name.equals("v")) return "via";
		if (name.equals("f")) return "from";
		if (name.equals("t")) return "to";
		if (name.equals("i")) return "call-id";
		if (name.equals("m")) return "contact";
		if (name.equals("c")) return "content-type";
		if (name.equals("l")) return "content-length";
		return name;
	}

	/** The header's value, or "" when it is absent. */
	String header(String name) {
		String value = headers.get(name);
		return value == null ? "" : value;
	}

	int cseqNumber() {
		// "42 INVITE" gives 42 here and INVITE in cseqMethod; a missing header gives 0 and "".
		String[] parts = header("cseq").split(" ");
		try {
			return Integer.parseInt(parts[0].trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	String cseqMethod() {
		String[] parts = header("cseq").split(" ");
		return parts.length > 1 ? parts[parts.length - 1].trim() : "";
	}

	/** The value of ";name=value" in a header such as From, To or Via, or "" when absent. */
	static String param(String value, String name) {
		String[] parts = value.split(";");
		// The loop starts at 1 because the part before the first ';' is the value itself:
		// "<sip:a@h>;tag=x" with "tag" gives "x".
		for (int i = 1; i < parts.length; i++) {
			String part = parts[i].trim();
			if (part.startsWith(name + "=")) return part.substring(name.length() + 1).trim();
		}
		return "";
	}

	/** The user part of the first SIP URI in the value: "<sip:123@host>;tag=x" gives "123". */
	static String user(String value) {
		int start = value.indexOf("sip:");
		if (start < 0) return "";
		start += 4;
		// Scans up to '@', '>', ';', ':' or a space, so "sip:123>" also gives "123".
		int end = start;
		while (end < value.length() && "@>;: ".indexOf(value.charAt(end)) < 0) end++;
		return value.substring(start, end);
	}

	/** The URI of a Contact value: "<sip:1@host:5060>;expires=60" gives "sip:1@host:5060"; "" when absent. */
	static String target(String value) {
		int start = value.indexOf('<');
		// "sip:1@h;expires=60" without brackets gives "sip:1@h"; a '<' needs its closing '>'.
		if (start >= 0) return value.substring(start + 1, value.indexOf('>', start));
		return value.split(";")[0].trim();
	}

	/** A parameter of a Digest header, quoted or not: quoted(h, "nonce"). */
	static String quoted(String value, String name) {
		// A name must open its part after trimming, so "nonce" does not match "cnonce".
		String[] parts = value.replaceFirst("^\\s*Digest\\s+", "").split(",");
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i].trim();
			if (part.startsWith(name + "=")) {
				String v = part.substring(name.length() + 1).trim();
				// Only a value quoted at both ends loses its quotes; a lone '"' stays as it is.
				if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) v = v.substring(1, v.length() - 1);
				return v;
			}
		}
		return "";
	}
}
