package com.elvalio.itelmobiledialer.util;

/**
 * State of the VoIP call: none, an outgoing INVITE sent, the far end ringing (18x), an incoming
 * INVITE ringing here, or established (200 OK).
 */
public enum CallState {
	IDLE,
	CALLING,
	RINGING,
	INCOMING,
	/**
	 * Starts with an underscore because an identifier cannot begin with a digit.
	 */
	_200_OK
}
