package com.elvalio.itelmobiledialer.newMessaging;

/**
 * One received part of a multi-part message; parts sort by their part number.
 */
final class PartEntry implements Comparable<PartEntry> {
	final MultiPartBuffer owner;
	final int partNumber;
	final String content;
	final String callID;

	PartEntry(MultiPartBuffer owner, int partNumber, String content, String callID) {
		this.owner = owner;
		this.partNumber = partNumber;
		this.content = content;
		this.callID = callID;
	}

	@Override
	public int compareTo(PartEntry other) {
		// Compared without subtraction, so extreme part numbers cannot overflow; equal numbers
		// compare as equal.
		return partNumber < other.partNumber ? -1 : (partNumber == other.partNumber ? 0 : 1);
	}
}
