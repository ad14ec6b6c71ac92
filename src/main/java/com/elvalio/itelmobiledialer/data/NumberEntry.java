package com.elvalio.itelmobiledialer.data;

/**
 * One phone number of a contact, with its type label (e.g. "Mobile") and the ContactsContract
 * phone type.
 */
public final class NumberEntry {
	public String number;
	public CharSequence type;
	/**
	 * A ContactsContract phone type such as TYPE_MOBILE. type holds its label.
	 */
	public int rowType;
}
