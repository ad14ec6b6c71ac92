package com.elvalio.itelmobiledialer.model;

/**
 * One sent SMS as recorded in the history: status 0 sent, 1 failed.
 */
public final class SmsReport {
	public String number;
	public long time;
	public String text;
	/**
	 * Set by SipProvider.handleResponse from the gateway's reply, before the report is recorded.
	 */
	public int status;
}
