package com.elvalio.itelmobiledialer.sms;

/**
 * A recipient of a new SMS: the contact's name ("" when typed in) and the number.
 */
final class ContactNumber {
	String name;
	String number;

	ContactNumber(String name, String number) {
		this.name = name;
		this.number = number;
	}

	/**
	 * For a number typed in by hand, with no contact name.
	 */
	ContactNumber(String number) {
		this("", number);
	}
}
