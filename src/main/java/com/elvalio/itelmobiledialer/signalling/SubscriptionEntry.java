/*
 * Holds one queued subscription's content and type for PresenceSubscriber, which keys it in its
 * pending map.
 */
package com.elvalio.itelmobiledialer.signalling;

final class SubscriptionEntry {
	final PresenceSubscriber owner;
	String content;
	int type;

	public SubscriptionEntry(PresenceSubscriber presenceSubscriber, int type, String content) {
		owner = presenceSubscriber;
		this.type = type;
		this.content = content;
	}
}
