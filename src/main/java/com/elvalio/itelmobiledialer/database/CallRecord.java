package com.elvalio.itelmobiledialer.database;

/**
 * One call for the call log: duration in seconds; callType 1 incoming, 2 outgoing, 3 call-through,
 * 4 missed or failed.
 */
public final class CallRecord {
	public String number;
	/**
	 * Per the class comment this is in seconds, so do not store milliseconds here.
	 */
	public long startTime;
	public long duration;
	public int callType;
}
