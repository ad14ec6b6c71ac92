package com.elvalio.itelmobiledialer.database;

/**
 * One instant message row: direction 1 incoming, 0 outgoing; readStatus 0 unread, 1 read;
 * deliveryStatus -1 trying, 100 pending, 200 delivered, 404 failed.
 */
public final class ImMessage {
	public String content;
	public String user;
	public long timestamp;
	public int direction;
	public int readStatus;
	/**
	 * This is not a boolean: -1, 100, 200 and 404 each mark a separate stage.
	 */
	public int deliveryStatus;
	public String callId;
}
