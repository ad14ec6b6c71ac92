package com.elvalio.itelmobiledialer.data;

/**
 * One presence row: contact id, digits-only number, state (1 online, 2 busy, 3 away, 4 offline)
 * and note.
 */
public final class PresenceRecord {
	public int id;
	/**
	 * Digits only, matched exactly against presence.number.
	 */
	public String number;
	public int presenceState;
	public String presenceNote;
}
