package com.elvalio.itelmobiledialer.util;

import java.io.Serializable;

/**
 * A fixed-capacity byte buffer: content is arr[offset .. offset+length). The array is never
 * replaced, so a DatagramPacket bound to arr keeps receiving into it.
 */
public final class ByteArray implements Serializable {
	private static final long serialVersionUID = 1L;

	public byte[] arr;
	public int offset;
	public int length;

	public ByteArray() {
		this(1000);
	}

	public ByteArray(int capacity) {
		arr = new byte[capacity];
		offset = 0;
		length = 0;
	}

	/**
	 * Capacity equals the string's byte count, so any append throws.
	 */
	public ByteArray(String value) {
		arr = value.getBytes();
		offset = 0;
		length = arr.length;
	}

	/**
	 * Deep copy with the same capacity, so later changes to either buffer leave the other as it is.
	 */
	public ByteArray(ByteArray other) {
		// Copies the whole array, including bytes past the content.
		arr = new byte[other.arr.length];
		System.arraycopy(other.arr, 0, arr, 0, other.arr.length);
		offset = other.offset;
		length = other.length;
	}

	public void reset() {
		offset = 0;
		length = 0;
	}

	/**
	 * Copies the content of src to the start of this buffer, keeping this buffer's capacity.
	 */
	public void copy(ByteArray src) {
		// Throws ArrayIndexOutOfBoundsException when src.length exceeds this capacity.
		System.arraycopy(src.arr, src.offset, arr, 0, src.length);
		offset = 0;
		length = src.length;
	}

	public void appendByte(int value) {
		// No capacity check: appending to a full buffer throws ArrayIndexOutOfBoundsException.
		arr[offset + length] = (byte) value;
		length++;
	}

	public void append(ByteArray src) {
		System.arraycopy(src.arr, src.offset, arr, offset + length, src.length);
		length += src.length;
	}

	public void append(String value) {
		byte[] bytes = value.getBytes();
		// Uses the platform charset; no capacity check.
		System.arraycopy(bytes, 0, arr, offset + length, bytes.length);
		length += bytes.length;
	}

	/**
	 * Appends to out the bytes that follow key, up to a '\r', the end of the content or max bytes.
	 * Nothing is appended when key is absent.
	 */
	public void getStrValueUptoSlashR(String key, ByteArray out, int max) {
		byte[] pattern = key.getBytes();
		int end = offset + length;
		// Only the first match is used.
		for (int start = offset; start + pattern.length <= end; start++) {
			int i = 0;
			while (i < pattern.length && arr[start + i] == pattern[i]) {
				i++;
			}
			if (i == pattern.length) {
				int position = start + pattern.length;
				int count = 0;
				// Example: content "To: 123\r\n", key "To: " and max 10 append "123".
				while (position < end && arr[position] != '\r' && count < max) {
					// out must have room for up to max more bytes.
					out.appendByte(arr[position]);
					position++;
					count++;
				}
				return;
			}
		}
	}

	@Override
	public String toString() {
		return new String(arr, offset, length);
	}
}
