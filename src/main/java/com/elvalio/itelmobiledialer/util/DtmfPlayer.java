/*
 * Holds one ToneGenerator on the DTMF stream at volume 80. playTone looks up the key in TONES and
 * plays it for 150 ms, and release frees the generator once the player is no longer needed.
 */
package com.elvalio.itelmobiledialer.util;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Plays the local DTMF tone of a dial-pad key: 0-9, 10 for '*', 11 for '#'.
 */
public final class DtmfPlayer {
	private static final int[] TONES = {
		ToneGenerator.TONE_DTMF_0, ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_2,
		ToneGenerator.TONE_DTMF_3, ToneGenerator.TONE_DTMF_4, ToneGenerator.TONE_DTMF_5,
		ToneGenerator.TONE_DTMF_6, ToneGenerator.TONE_DTMF_7, ToneGenerator.TONE_DTMF_8,
		ToneGenerator.TONE_DTMF_9, ToneGenerator.TONE_DTMF_S, ToneGenerator.TONE_DTMF_P
	};
	private ToneGenerator toneGenerator;

	public DtmfPlayer() {
		toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
	}

	public void playTone(int key) {
		// A key outside 0 to 11 throws ArrayIndexOutOfBoundsException.
		toneGenerator.startTone(TONES[key], 150);
	}

	public void release() {
		toneGenerator.release();
	}
}
