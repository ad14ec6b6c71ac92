/*
 * STAND-IN for the G.729 speech codec the app calls as media.AudioInterface (no package of it is
 * served). It keeps the codec's framing, 80 samples (10 ms at 8 kHz) to one 10-byte frame and a
 * 2-byte SID frame to 80 silent samples, but codes with a plain scheme of its own, not G.729:
 * a frame is two bytes of scale (big-endian, unsigned) and eight signed bytes, each the mean of
 * ten samples as a fraction (of 127) of that scale. Decoding repeats each mean over its ten samples.
 */
package com.elvalio.itelmobiledialer.media;

public final class AudioInterface {
    private static final AudioInterface instance = new AudioInterface();

    private AudioInterface() {
    }

    public static AudioInterface getInstance() {
        return instance;
    }

    /**
     * Codes 80 samples of pcm into 10 bytes of out from off; returns the frame length, 10.
     */
    public int encode(final short[] pcm, final byte[] out, final int off) {
        final int[] means = new int[8];
        int scale = 0;
        for (int k = 0; k < 8; k++) {
            int sum = 0;
            for (int i = 0; i < 10; i++) {
                sum += pcm[k * 10 + i];
            }
            means[k] = sum / 10;
            scale = Math.max(scale, Math.abs(means[k]));
        }
        out[off] = (byte) (scale >> 8);
        out[off + 1] = (byte) scale;
        for (int k = 0; k < 8; k++) {
            out[off + 2 + k] = (byte) (scale == 0 ? 0 : Math.round(means[k] * 127f / scale));
        }
        return 10;
    }

    /**
     * Turns the frame of len bytes (10, or 2 for a SID frame) at off into 80 samples of pcm from
     * pcmOff; returns 80.
     */
    public int decode(final byte[] in, final int off, final int len, final short[] pcm, final int pcmOff) {
        // A SID frame gives plain zero samples here, where a G.729 Annex B decoder makes comfort
        // noise from it.
        if (len < 10) {
            java.util.Arrays.fill(pcm, pcmOff, pcmOff + 80, (short) 0);
            return 80;
        }
        final int scale = (in[off] & 0xff) << 8 | (in[off + 1] & 0xff);
        for (int k = 0; k < 8; k++) {
            final int value = Math.max(-32768, Math.min(32767, in[off + 2 + k] * scale / 127));
            java.util.Arrays.fill(pcm, pcmOff + k * 10, pcmOff + k * 10 + 10, (short) value);
        }
        return 80;
    }
}
