package com.elvalio.itelmobiledialer.signalling;

/**
 * The capabilities the tab screen needs, read from the provisioned StunInfo.
 */
public final class SipConfigManager {
	private static final SipConfigManager instance = new SipConfigManager();
	public boolean IM;

	private SipConfigManager() {
	}

	/** Returns the one instance with the current provisioning's values. */
	public static SipConfigManager getInstance() {
		// Refreshed on every call, so a new provisioning shows without a new instance.
		instance.IM = SipProvider.getStunInfo().IM;
		return instance;
	}
}
