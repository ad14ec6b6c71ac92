/*
 * Runs one audio-priority thread that records 8 kHz microphone audio, turns each 80-sample read
 * into an encoded frame (or, during an incoming call with the ringback asset loaded, into the next
 * 10 bytes of that asset), and sends the frames in UDP packets over the session's RTP socket. The
 * thread starts paused: wakeSender() releases it, reloads the socket and remote address and starts
 * the recorder; requestRestart() sends it back to the pause wait; release() ends it and frees the
 * recorder. sendDtmf() stores a key that the loop sends as a run of telephone-event packets before
 * the next audio packet, using the same sequence counter and timestamp. Settings read from
 * SipProvider.getStunInfo() choose the header, and may shorten, shift and pad, XOR-mask or repeat
 * each packet, or add a dummy packet after it. While the call timer runs, the loop broadcasts the
 * formatted call duration about every 500 ms of sent audio.
 */
package com.elvalio.itelmobiledialer.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SipProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;

/**
 * Callers on other threads talk to the running loop only through volatile fields, the synchronized
 * tone accessors and the lock object. The constructor starts the thread, so each instance runs
 * exactly one send loop.
 */
public final class MediaDataSender extends Thread {
    /**
     * Wall-clock milliseconds taken by startTimer(); elapsed call time is measured from it.
     * resetTimer() leaves it unchanged, but the next startTimer() overwrites it.
     */
    private long startTime;
    /**
     * Scratch values for the duration display, used only inside run() on the sender thread.
     */
    private long currentTime;
    private long elapsedTime;
    /**
     * Supplies the socket, remote address, asset context, incoming-call flag, DTMF payload type,
     * dummy send buffer and dialer service. The socket and address are read again after each wake.
     */
    private SipProvider session;
    /**
     * While true, the loop sends altPacket, which wraps outputBuffer, in place of the freshly
     * encoded buffer, and skips the trimming, shifting, XOR and dummy steps.
     */
    private volatile boolean useAltPacket;
    /**
     * Built by run() before its first pause. Until then the three packet fields are null.
     */
    private volatile DatagramPacket altPacket;
    private volatile DatagramPacket sendPacket;
    private volatile DatagramPacket dummyPacket;
    /**
     * Set true by run() and false by release(). Both the outer loop and the frame loop stop on
     * false.
     */
    private volatile boolean running;
    /**
     * True when the session settings report a header length above zero. The packet then starts
     * with the configured header and carries its sequence number after the payload.
     */
    private boolean useRtpHeader;
    /**
     * Byte count of the ringback asset as reported by available(). The ringback offset wraps to
     * zero at this point.
     */
    private int rbtLength;
    /**
     * Allocated in run() with the same length as the send buffer. It backs altPacket and, until
     * the first dummy send replaces its data, dummyPacket.
     */
    byte[] outputBuffer;
    /**
     * Starts true, so the loop waits for wakeSender() before it records anything. requestRestart()
     * sets it again to stop the recorder and wait once more.
     */
    private volatile boolean paused;
    /**
     * Guarded by lock. It records a wake that happened before the wait, and run() clears it after
     * each wake.
     */
    private boolean woken;
    /**
     * Pending key code from 0 to 11, or -1 when none is pending. Only the sender thread resets it
     * to -1.
     */
    private volatile int currentTone;
    /**
     * Capacity of the send buffer: the header, outgoingFrames frames of 10 bytes each and, with a
     * configured header, two trailing sequence bytes. The random-padding step also writes inside
     * it.
     */
    private final int bufferSize = 212;
    /**
     * Created on the first wake and reused across pauses. It is stopped while paused and released
     * only by release().
     */
    private AudioRecord recorder;

    /**
     * Reads the header choice before starting, so run() sees useRtpHeader already set. paused =
     * true makes the new thread block until the first wakeSender().
     */
    public MediaDataSender(SipProvider owner) {
        super("MediaDataSend");
        this.running = false;
        this.useRtpHeader = false;
        this.useAltPacket = false;
        this.paused = true;
        this.currentTone = -1;
        this.rbtLength = 0;
        this.session = owner;
        // Decides the header mode from getHeaderLength(), while run() takes the actual byte count
        // from getRtpHeaderLength(). If the first is positive and the second is 0, no header is
        // copied and the header length is 0.
        this.useRtpHeader = SipProvider.getStunInfo().getHeaderLength() > 0;
        // Starts the thread from inside the constructor, so run() may begin before the caller gets
        // the reference back.
        start();
    }

    /**
     * Synchronized together with the getter, so a key set by sendDtmf() and the -1 reset in run()
     * do not interleave.
     */
    private synchronized void setCurrentTone(int value) {
        this.currentTone = value;
    }

    private synchronized int getCurrentTone() {
        return this.currentTone;
    }

    /**
     * Reads the whole ringback asset into memory once per thread. On an IOException it returns
     * null, and the loop then encodes microphone audio even while an incoming call is active.
     */
    private byte[] loadRbt() {
        byte[] buffer = null;
        try (InputStream stream = session.getContext().getAssets().open("rbt.g729")) {
            // Sizes the buffer from available(), which for an asset stream gives the byte count
            // that can be read at that point.
            this.rbtLength = stream.available();
            buffer = new byte[this.rbtLength];
            // A single read() call fills the buffer. Its return value is not checked.
            stream.read(buffer);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            buffer = null;
        }
        return buffer;
    }

    /**
     * Takes effect at the top of the next loop pass: the recorder stops and the thread waits for
     * wakeSender(). A packet already being built is still sent first.
     */
    public final void requestRestart() {
        this.paused = true;
    }

    /**
     * Maps '*' to 10 and '#' to 11. Any other char becomes its code minus 48, so '0' to '9' give 0
     * to 9. A call made before the loop reads the value replaces the earlier key.
     */
    public final void sendDtmf(char tone) {
        if (tone == '*') {
            setCurrentTone(10);
        } else if (tone == '#') {
            setCurrentTone(11);
        } else {
            // Characters outside '0' to '9' give codes the loop does not handle. 'A' (65) gives
            // 17, which the loop clears without sending a packet.
            setCurrentTone(tone - 48);
        }
    }

    /**
     * Releases the pause wait in run(), or the next one if the loop has not reached it yet. After
     * waking, the loop reloads the socket and remote address and restarts recording.
     */
    public final void wakeSender() {
        synchronized (this.lock) {
            this.woken = true;
            // notify() is enough because only the sender thread waits on this lock.
            this.lock.notify();
        }
    }

    /**
     * Points all three packets at the session's current remote address. It must run only after
     * run() has created the packets; before that the fields are null and this throws
     * NullPointerException. This is the only place that updates altPacket's address.
     */
    public final void updateRemoteAddress() {
        // Logs the remote address under the tag "MobileDialer".
        Log.i("MobileDialer", "tester time " + session.rtpRemoteAddress);
        this.sendPacket.setSocketAddress(this.session.rtpRemoteAddress);
        this.altPacket.setSocketAddress(this.session.rtpRemoteAddress);
        this.dummyPacket.setSocketAddress(this.session.rtpRemoteAddress);
    }

    /**
     * Does nothing while running is false, which is also the case before run() has set it. Once
     * stopped, a second call finds running false and returns.
     */
    public final void release() {
        if (this.running) {
            this.running = false;
            try {
                // The interrupt frees the thread from lock.wait() or Thread.sleep(). After the
                // wait, the loop sees running false and breaks.
                interrupt();
                // Waits for run() to end before the recorder is stopped, so no read is in progress
                // when the recorder is released. Exceptions from interrupt and join are ignored.
                this.join();
            } catch (Exception e) {
            }
            try {
                // Any exception is swallowed, including the NullPointerException when no wake ever
                // created a recorder.
                recorder.stop();
                recorder.release();
                recorder = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Zero means the duration display is off. Any positive value lets the loop broadcast the
     * duration.
     */
    private long timerBase = 0;

    /**
     * Only the first call after a reset starts the clock. Later calls leave startTime alone, so
     * the shown duration keeps counting from the first call.
     */
    public final void startTimer() {
        if (this.timerBase == 0) {
            this.timerBase = System.currentTimeMillis();
            startTime = this.timerBase;
        }
    }

    /**
     * Stops the duration broadcasts and lets the next startTimer() begin counting again from that
     * moment.
     */
    public final void resetTimer() {
        this.timerBase = 0;
    }

    /**
     * Switches the loop to sending altPacket, starting with the next packet and with any
     * duplicates sent before it.
     */
    public final void enableAltSend() {
        this.useAltPacket = true;
    }

    public final void disableAltSend() {
        this.useAltPacket = false;
    }

    /**
     * Monitor for the pause handshake between wakeSender() and the pause wait in run().
     */
    private Object lock = new Object();

    @Override
    public final void run() {
        // Urgent-audio priority lets the thread keep pace with the recorder. The call applies to
        // the calling thread, which here is the sender itself.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        this.running = true;
        // Frames per packet, repeat count and the no-delay flag are read once per thread. Later
        // changes to these settings do not reach a running sender.
        int outgoingFrames = SipProvider.getStunInfo().OUTGOING_FRAME_PER_PACKET;
        int duplicateFrame = SipProvider.getStunInfo().duplicateOutgoingPacket;
        boolean noDelay = RandomUtil.noDelay;
        // Loaded once and kept for the life of the thread, whether or not an incoming call is
        // active.
        byte[] rbt = loadRbt();
        int rtpHeaderLength = SipProvider.getStunInfo().getRtpHeaderLength();
        // With the fixed header this is 12 bytes; otherwise it is the configured header length.
        int totalHeaderLength = this.useRtpHeader ? rtpHeaderLength : 12;
        byte[] buffer = new byte[bufferSize];
        if (this.useRtpHeader) {
            if (rtpHeaderLength > 0) {
                ByteArray array = SipProvider.getStunInfo().RTP_HEADER;
                // Copies the configured header bytes from the shared ByteArray, starting at its
                // offset, into the front of the buffer.
                System.arraycopy(array.arr, array.offset, buffer, 0, rtpHeaderLength);
            }
        } else {
            // Fixed 12-byte header. Bytes 0 and 8 to 11 match those of the tone packets, and bytes
            // 2 to 7 are filled with sequence and timestamp for each packet.
            buffer[0] = -128;
            buffer[1] = 18;
            buffer[8] = 25;
            buffer[9] = 46;
            buffer[10] = 32;
            buffer[11] = 77;
        }
        // The transforms before sending change the header in place; each packet starts from a copy.
        byte[] headerTemplate = Arrays.copyOf(buffer, totalHeaderLength);
        // 80 samples per read, which is 10 ms of audio at 8000 Hz and matches the 80 added to the
        // timestamp per frame.
        short[] samples = new short[320 / 4];
        // timestamp is the RTP timestamp for audio and tone packets. Each audio frame advances it
        // by 80 samples.
        int timestamp = 909000;
        // Shared by audio and tone packets. Its written bytes hold only the low 16 bits.
        int sequence = 1;
        // Taken again after each wake, because the session may replace its socket between pauses.
        DatagramSocket socket = this.session.rtpSocket;
        outputBuffer = new byte[buffer.length];
        // sendPacket wraps the buffer itself, so every change made to the buffer before a send
        // shows up in it, and repeated sends reuse its last contents.
        sendPacket = new DatagramPacket(buffer, buffer.length);
        altPacket = new DatagramPacket(outputBuffer, buffer.length);
        dummyPacket = new DatagramPacket(outputBuffer, buffer.length);
        // The encoder that turns each 80-sample read into 0, 2 or 10 bytes.
        AudioInterface audioInterface = AudioInterface.getInstance();
        // Number of packets between duration checks. With 2 frames per packet (20 ms), 500 / 20 =
        // 25, so every 25th sequence number is about every 500 ms.
        int timerInterval = 500 / ((outgoingFrames) * 10);
        // Declared outside the loop, so the ringback position carries over across pauses and calls
        // on this thread.
        int rbtOffset = 0;
        while (this.running) {
            // The loop starts paused because the constructor sets paused = true. It blocks here
            // until wakeSender() (made before or during the wait) or an interrupt.
            if (this.paused) {
                // Null on the first pass. Afterwards the recorder is stopped but kept for reuse.
                if (recorder != null) {
                    recorder.stop();
                }
                synchronized (this.lock) {
                    try {
                        while (!this.woken) lock.wait();
                    } catch (Exception e) {
                    } finally {
                        // Runs even when the wait ends by interrupt, so an interrupted thread
                        // leaves the pause and then checks running below.
                        this.paused = false;
                        this.woken = false;
                    }
                }
                // altPacket keeps its old address here. Only updateRemoteAddress() changes it.
                socket = this.session.rtpSocket;
                sendPacket.setSocketAddress(this.session.rtpRemoteAddress);
                dummyPacket.setSocketAddress(this.session.rtpRemoteAddress);
                // Drops any key pressed while paused, so it is not sent once sending resumes.
                this.setCurrentTone(-1);

                // release() clears running and interrupts the wait. Breaking here avoids starting
                // the recorder again.
                if (!running)
                    break;

                int audioSource = MediaRecorder.AudioSource.MIC;
                // VOICE_COMMUNICATION exists from API 11. Older releases record from the plain
                // microphone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;

                // The player's minimum size times 16, with a floor of 1600 bytes. At 16-bit mono 8
                // kHz, 1600 bytes hold 800 samples, or 100 ms.
                int minBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT) * 16;
                if (minBufferSize < 1600) {
                    minBufferSize = 1600;
                }
                // The recorder is reused across pauses. A new one is built only if it is missing
                // or failed to initialise. The arguments are 8000 Hz, mono input, and 16-bit
                // PCM.
                if (recorder == null || recorder.getState() == AudioRecord.STATE_UNINITIALIZED)
                    recorder = new AudioRecord(audioSource, 8000, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
                // Recording resumes on each wake. The first read follows in this same pass unless
                // a key is pending.
                recorder.startRecording();
            } else if (duplicateFrame != 0) {
                try {
                    // Sends the packet's current contents, which are the last packet built,
                    // already shifted or XOR-masked if those steps ran.
                    for(int i=0; i < duplicateFrame; i++) {
                        if (this.useAltPacket) {
                            socket.send(altPacket);
                        } else {
                            socket.send(sendPacket);
                        }
                    }
                } catch (Exception e) {
                    // A failed send skips the rest of the pass, including any pending key and the
                    // new audio packet, and the loop tries again.
                    continue;
                }
            }
            // Runs at most one key event per pass. Audio resumes on the following pass.
            if (this.getCurrentTone() != -1) {
                // send the pending tone as a series of telephone-event packets
                byte[] data = new byte[16];
                DatagramPacket pkt = new DatagramPacket(data, 16);
                // Read from the session each time, so tone packets follow the current remote
                // address even when the audio packets' addresses were set earlier.
                pkt.setSocketAddress(this.session.rtpRemoteAddress);
                // Every packet of the event carries the current audio timestamp. Sending tones
                // does not advance it.
                data[4] = (byte) (timestamp >> 24 & 255);
                data[5] = (byte) (timestamp >> 16 & 255);
                data[6] = (byte) (timestamp >> 8 & 255);
                data[7] = (byte) (timestamp & 255);
                data[0] = -128;
                // Byte 1 depends on whether the session's DTMF payload type is 96.
                if (this.session.dtmfPayloadType == 96) {
                    data[1] = -32;
                } else {
                    data[1] = -27;
                }

                // Same four bytes as in the fixed audio header.
                data[8] = 25;
                data[9] = 46;
                data[10] = 32;
                data[11] = 77;
                int count;
                // count numbers the packets of the event from 1. Each code's table ends with done
                // = true one step past its last packet.
                for (count = 1; true; ++count) {
                    // Written before the switch, so an increment inside a case shows up only in
                    // the next packet. For key 9 starting at S, the sequence numbers are S, S, S,
                    // S, S+1, S+2, S+3, S+4, S+5, S+5, and the next audio packet takes S+6.
                    data[2] = (byte) (sequence >> 8 & 0xff);
                    data[3] = (byte) (sequence & 0xff);
                    boolean done = false;
                    // Read again for every packet, so a key set mid-event switches to that key's
                    // table at the current count.
                    switch (this.getCurrentTone()) {
                        // Key 9: 10 packets. Counts 8 to 10 set the high bit of byte 13 and share
                        // one payload.
                        case 9: {
                            switch (count) {
                                case 1:
                                case 2:
                                case 3:
                                    data[12] = 9;
                                    data[13] = 0;
                                    data[14] = 1;
                                    data[15] = 64;
                                    break;
                                case 4:
                                    ++sequence;
                                    data[12] = 9;
                                    data[13] = 0;
                                    data[14] = 1;
                                    data[15] = -32;
                                    break;
                                case 5:
                                    ++sequence;
                                    data[12] = 9;
                                    data[13] = 0;
                                    data[14] = 2;
                                    data[15] = -128;
                                    break;
                                case 6:
                                    ++sequence;
                                    data[12] = 9;
                                    data[13] = 0;
                                    data[14] = 3;
                                    data[15] = 32;
                                    break;
                                case 7:
                                    ++sequence;
                                    data[12] = 9;
                                    data[13] = 0;
                                    data[14] = 3;
                                    data[15] = -64;
                                    break;
                                case 8:
                                    ++sequence;
                                case 9:
                                case 10:
                                    data[12] = 9;
                                    data[13] = -128;
                                    data[14] = 4;
                                    data[15] = 16;
                                    break;
                                default: {
                                    done = true;
                                    break;
                                }
                            }
                            break;
                        }
                        // Key 8: 10 packets, laid out as for key 9 except for the last two bytes
                        // of the ending packets.
                        case 8: {
                            switch (count) {
                                case 1:
                                case 2:
                                case 3:
                                    data[12] = 8;
                                    data[13] = 0;
                                    data[14] = 1;
                                    data[15] = 64;
                                    break;
                                case 4:
                                    ++sequence;
                                    data[12] = 8;
                                    data[13] = 0;
                                    data[14] = 1;
                                    data[15] = -32;
                                    break;
                                case 5:
                                    ++sequence;
                                    data[12] = 8;
                                    data[13] = 0;
                                    data[14] = 2;
                                    data[15] = -128;
                                    break;
                                case 6:
                                    ++sequence;
                                    data[12] = 8;
                                    data[13] = 0;
                                    data[14] = 3;
                                    data[15] = 32;
                                    break;
                                case 7:
                                    ++sequence;
                                    data[12] = 8;
                                    data[13] = 0;
                                    data[14] = 3;
                                    data[15] = -64;
                                    break;
                                case 8:
                                    ++sequence;
                                case 9:
                                case 10:
                                    data[12] = 8;
                                    data[13] = -128;
                                    data[14] = 4;
                                    data[15] = 96;
                                    break;
                                default: {
                                    done = true;
                                    break;
                                }
                            }
                            break;
                        }
                        // Key 7: 10 packets, with the same bytes as key 9 apart from byte 12.
                        case 7: {
                            switch (count) {
                                case 1:
                                case 2:
                                case 3:
                                    data[12] = 7;
                                    data[13] = 0;
                                    data[14] = 1;
                                    data[15] = 64;
                                    break;
                                case 4:
                                    ++sequence;
                                    data[12] = 7;
                                    data[13] = 0;
                                    data[14] = 1;
                                    data[15] = -32;
                                    break;
                                case 5:
                                    ++sequence;
                                    data[12] = 7;
                                    data[13] = 0;
                                    data[14] = 2;
                                    data[15] = -128;
                                    break;
                                case 6:
                                    ++sequence;
                                    data[12] = 7;
                                    data[13] = 0;
                                    data[14] = 3;
                                    data[15] = 32;
                                    break;
                                case 7:
                                    ++sequence;
                                    data[12] = 7;
                                    data[13] = 0;
                                    data[14] = 3;
                                    data[15] = -64;
                                    break;
                                case 8:
                                    ++sequence;
                                case 9:
                                case 10:
                                    data[12] = 7;
                                    data[13] = -128;
                                    data[14] = 4;
                                    data[15] = 16;
                                    break;
                                default: {
                                    done = true;
                                    break;
                                }
                            }
                            break;
                        }
                        // Key 6: 10 packets, with the same bytes as key 9 apart from byte 12.
                        case 6: {
                            switch (count) {
                                case 1:
                                case 2:
                                case 3:
                                    data[12] = 6;
                                    data[13] = 0;
                                    data[14] = 1;
                                    data[15] = 64;
                                    break;
                                case 4:
                                    ++sequence;
                                    data[12] = 6;
                                    data[13] = 0;
                                    data[14] = 1;
                                    data[15] = -32;
                                    break;
                                case 5:
                                    ++sequence;
                                    data[12] = 6;
                                    data[13] = 0;
                                    data[14] = 2;
                                    data[15] = -128;
                                    break;
                                case 6:
                                    ++sequence;
                                    data[12] = 6;
                                    data[13] = 0;
                                    data[14] = 3;
                                    data[15] = 32;
                                    break;
                                case 7:
                                    ++sequence;
                                    data[12] = 6;
                                    data[13] = 0;
                                    data[14] = 3;
                                    data[15] = -64;
                                    break;
                                case 8:
                                    ++sequence;
                                case 9:
                                case 10:
                                    data[12] = 6;
                                    data[13] = -128;
                                    data[14] = 4;
                                    data[15] = 16;
                                    break;
                                default: {
                                    done = true;
                                    break;
                                }
                            }
                            break;
                        }
                        // Key 5: 11 packets. Counts 9 to 11 set the high bit of byte 13, and count
                        // 9 is the last to increment sequence.
                        case 5: {
                            switch (count) {
                                case 1:
                                case 2:
                                case 3:
                                    data[12] = 5;
                                    data[13] = 0;
                                    data[14] = 1;
                                    data[15] = 64;
                                    break;
                                case 4:
                                    ++sequence;
                                    data[12] = 5;
                                    data[13] = 0;
                                    data[14] = 1;
                                    data[15] = -32;
                                    break;
                                case 5:
                                    ++sequence;
                                    data[12] = 5;
                                    data[13] = 0;
                                    data[14] = 2;
                                    data[15] = -128;
                                    break;
                                case 6:
                                    ++sequence;
                                    data[12] = 5;
                                    data[13] = 0;
                                    data[14] = 3;
                                    data[15] = 32;
                                    break;
                                case 7:
                                    ++sequence;
                                    data[12] = 5;
                                    data[13] = 0;
                                    data[14] = 3;
                                    data[15] = -64;
                                    break;
                                case 8:
                                    ++sequence;
                                    data[12] = 5;
                                    data[13] = 0;
                                    data[14] = 4;
                                    data[15] = 96;
                                    break;
                                case 9:
                                    ++sequence;
                                case 10:
                                case 11:
                                    data[12] = 5;
                                    data[13] = -128;
                                    data[14] = 5;
                                    data[15] = 0;
                                    break;
                                default: {
                                    done = true;
                                    break;
                                }
                            }
                            break;
                        }
                        // Key 4: 11 packets, with the same bytes as key 5 apart from byte 12.
                        case 4: {
                            switch (count) {
                                case 1:
                                case 2:
                                case 3:
                                    data[12] = 4;
                                    data[13] = 0;
                                    data[14] = 1;
                                    data[15] = 64;
                                    break;
                                case 4:
                                    ++sequence;
                                    data[12] = 4;
                                    data[13] = 0;
                                    data[14] = 1;
                                    data[15] = -32;
                                    break;
                                case 5:
                                    ++sequence;
                                    data[12] = 4;
                                    data[13] = 0;
                                    data[14] = 2;
                                    data[15] = -128;
                                    break;
                                case 6:
                                    ++sequence;
                                    data[12] = 4;
                                    data[13] = 0;
                                    data[14] = 3;
                                    data[15] = 32;
                                    break;
                                case 7:
                                    ++sequence;
                                    data[12] = 4;
                                    data[13] = 0;
                                    data[14] = 3;
                                    data[15] = -64;
                                    break;
                                case 8:
                                    ++sequence;
                                    data[12] = 4;
                                    data[13] = 0;
                                    data[14] = 4;
                                    data[15] = 96;
                                    break;
                                case 9:
                                    ++sequence;
                                case 10:
                                case 11:
                                    data[12] = 4;
                                    data[13] = -128;
                                    data[14] = 5;
                                    data[15] = 0;
                                    break;
                                default: {
                                    done = true;
                                    break;
                                }
                            }
                            break;
                        }
                        // Key 3: 12 packets. Counts 10 to 12 set the high bit of byte 13.
                        case 3: {
                            switch (count) {
                                case 1:
                                case 2:
                                case 3:
                                    data[12] = 3;
                                    data[13] = 0;
                                    data[14] = 1;
                                    data[15] = 64;
                                    break;
                                case 4:
                                    ++sequence;
                                    data[12] = 3;
                                    data[13] = 0;
                                    data[14] = 1;
                                    data[15] = -32;
                                    break;
                                case 5:
                                    ++sequence;
                                    data[12] = 3;
                                    data[13] = 0;
                                    data[14] = 2;
                                    data[15] = -128;
                                    break;
                                case 6:
                                    ++sequence;
                                    data[12] = 3;
                                    data[13] = 0;
                                    data[14] = 3;
                                    data[15] = 32;
                                    break;
                                case 7:
                                    ++sequence;
                                    data[12] = 3;
                                    data[13] = 0;
                                    data[14] = 3;
                                    data[15] = -64;
                                    break;
                                case 8:
                                    ++sequence;
                                    data[12] = 3;
                                    data[13] = 0;
                                    data[14] = 5;
                                    data[15] = 0;
                                    break;
                                case 9:
                                    ++sequence;
                                    data[12] = 3;
                                    data[13] = 0;
                                    data[14] = 5;
                                    data[15] = 80;
                                    break;
                                case 10:
                                    ++sequence;
                                case 11:
                                case 12:
                                    data[12] = 3;
                                    data[13] = -128;
                                    data[14] = 5;
                                    data[15] = 0;
                                    break;
                                default: {
                                    done = true;
                                    break;
                                }
                            }
                            break;
                        }
                        // Key 2: 11 packets. Counts 9 to 11 set the high bit of byte 13.
                        case 2: {
                            switch (count) {
                                case 1:
                                case 2:
                                case 3:
                                    data[12] = 2;
                                    data[13] = 0;
                                    data[14] = 1;
                                    data[15] = 64;
                                    break;
                                case 4:
                                    ++sequence;
                                    data[12] = 2;
                                    data[13] = 0;
                                    data[14] = 1;
                                    data[15] = -32;
                                    break;
                                case 5:
                                    ++sequence;
                                    data[12] = 2;
                                    data[13] = 0;
                                    data[14] = 2;
                                    data[15] = -128;
                                    break;
                                case 6:
                                    ++sequence;
                                    data[12] = 2;
                                    data[13] = 0;
                                    data[14] = 3;
                                    data[15] = 32;
                                    break;
                                case 7:
                                    ++sequence;
                                    data[12] = 2;
                                    data[13] = 0;
                                    data[14] = 3;
                                    data[15] = -64;
                                    break;
                                case 8:
                                    ++sequence;
                                    data[12] = 2;
                                    data[13] = 0;
                                    data[14] = 4;
                                    data[15] = 96;
                                    break;
                                case 9:
                                    ++sequence;
                                case 10:
                                case 11:
                                    data[12] = 2;
                                    data[13] = -128;
                                    data[14] = 4;
                                    data[15] = -80;
                                    break;
                                default: {
                                    done = true;
                                    break;
                                }
                            }
                            break;
                        }
                        // Key 1: 11 packets, with the same bytes as key 5 apart from byte 12.
                        case 1: {
                            switch (count) {
                                case 1:
                                case 2:
                                case 3:
                                    data[12] = 1;
                                    data[13] = 0;
                                    data[14] = 1;
                                    data[15] = 64;
                                    break;
                                case 4:
                                    ++sequence;
                                    data[12] = 1;
                                    data[13] = 0;
                                    data[14] = 1;
                                    data[15] = -32;
                                    break;
                                case 5:
                                    ++sequence;
                                    data[12] = 1;
                                    data[13] = 0;
                                    data[14] = 2;
                                    data[15] = -128;
                                    break;
                                case 6:
                                    ++sequence;
                                    data[12] = 1;
                                    data[13] = 0;
                                    data[14] = 3;
                                    data[15] = 32;
                                    break;
                                case 7:
                                    ++sequence;
                                    data[12] = 1;
                                    data[13] = 0;
                                    data[14] = 3;
                                    data[15] = -64;
                                    break;
                                case 8:
                                    ++sequence;
                                    data[12] = 1;
                                    data[13] = 0;
                                    data[14] = 4;
                                    data[15] = 96;
                                    break;
                                case 9:
                                    ++sequence;
                                case 10:
                                case 11:
                                    data[12] = 1;
                                    data[13] = -128;
                                    data[14] = 5;
                                    data[15] = 0;
                                    break;
                                default: {
                                    done = true;
                                    break;
                                }
                            }
                            break;
                        }
                        // Key 0: 13 packets, the longest event. Counts 11 to 13 set the high bit
                        // of byte 13.
                        case 0: {
                            switch (count) {
                                case 1:
                                case 2:
                                case 3:
                                    data[12] = 0;
                                    data[13] = 0;
                                    data[14] = 1;
                                    data[15] = 64;
                                    break;
                                case 4:
                                    ++sequence;
                                    data[12] = 0;
                                    data[13] = 0;
                                    data[14] = 1;
                                    data[15] = -32;
                                    break;
                                case 5:
                                    ++sequence;
                                    data[12] = 0;
                                    data[13] = 0;
                                    data[14] = 2;
                                    data[15] = -128;
                                    break;
                                case 6:
                                    ++sequence;
                                    data[12] = 0;
                                    data[13] = 0;
                                    data[14] = 3;
                                    data[15] = 32;
                                    break;
                                case 7:
                                    ++sequence;
                                    data[12] = 0;
                                    data[13] = 0;
                                    data[14] = 3;
                                    data[15] = -64;
                                    break;
                                case 8:
                                    ++sequence;
                                    data[12] = 0;
                                    data[13] = 0;
                                    data[14] = 4;
                                    data[15] = 96;
                                    break;
                                case 9:
                                    ++sequence;
                                    data[12] = 0;
                                    data[13] = 0;
                                    data[14] = 5;
                                    data[15] = 0;
                                    break;
                                case 10:
                                    ++sequence;
                                    data[12] = 0;
                                    data[13] = 0;
                                    data[14] = 5;
                                    data[15] = -96;
                                    break;
                                case 11:
                                    ++sequence;
                                case 12:
                                case 13:
                                    data[12] = 0;
                                    data[13] = -128;
                                    data[14] = 6;
                                    data[15] = 64;
                                    break;
                                default: {
                                    done = true;
                                    break;
                                }
                            }
                            break;
                        }
                        // Key 10, from '*': 11 packets, with the same bytes as key 2 apart from
                        // byte 12.
                        case 10: {
                            switch (count) {
                                case 1:
                                case 2:
                                case 3:
                                    data[12] = 10;
                                    data[13] = 0;
                                    data[14] = 1;
                                    data[15] = 64;
                                    break;
                                case 4:
                                    ++sequence;
                                    data[12] = 10;
                                    data[13] = 0;
                                    data[14] = 1;
                                    data[15] = -32;
                                    break;
                                case 5:
                                    ++sequence;
                                    data[12] = 10;
                                    data[13] = 0;
                                    data[14] = 2;
                                    data[15] = -128;
                                    break;
                                case 6:
                                    ++sequence;
                                    data[12] = 10;
                                    data[13] = 0;
                                    data[14] = 3;
                                    data[15] = 32;
                                    break;
                                case 7:
                                    ++sequence;
                                    data[12] = 10;
                                    data[13] = 0;
                                    data[14] = 3;
                                    data[15] = -64;
                                    break;
                                case 8:
                                    ++sequence;
                                    data[12] = 10;
                                    data[13] = 0;
                                    data[14] = 4;
                                    data[15] = 96;
                                    break;
                                case 9:
                                    ++sequence;
                                case 10:
                                case 11:
                                    data[12] = 10;
                                    data[13] = -128;
                                    data[14] = 4;
                                    data[15] = -80;
                                    break;
                                default: {
                                    done = true;
                                    break;
                                }
                            }
                            break;
                        }
                        // Key 11, from '#': 11 packets, with the same bytes as key 2 apart from
                        // byte 12.
                        case 11: {
                            switch (count) {
                                case 1:
                                case 2:
                                case 3:
                                    data[12] = 11;
                                    data[13] = 0;
                                    data[14] = 1;
                                    data[15] = 64;
                                    break;
                                case 4:
                                    ++sequence;
                                    data[12] = 11;
                                    data[13] = 0;
                                    data[14] = 1;
                                    data[15] = -32;
                                    break;
                                case 5:
                                    ++sequence;
                                    data[12] = 11;
                                    data[13] = 0;
                                    data[14] = 2;
                                    data[15] = -128;
                                    break;
                                case 6:
                                    ++sequence;
                                    data[12] = 11;
                                    data[13] = 0;
                                    data[14] = 3;
                                    data[15] = 32;
                                    break;
                                case 7:
                                    ++sequence;
                                    data[12] = 11;
                                    data[13] = 0;
                                    data[14] = 3;
                                    data[15] = -64;
                                    break;
                                case 8:
                                    ++sequence;
                                    data[12] = 11;
                                    data[13] = 0;
                                    data[14] = 4;
                                    data[15] = 96;
                                    break;
                                case 9:
                                    ++sequence;
                                case 10:
                                case 11:
                                    data[12] = 11;
                                    data[13] = -128;
                                    data[14] = 4;
                                    data[15] = -80;
                                    break;
                                default: {
                                    done = true;
                                    break;
                                }
                            }
                            break;
                        }
                        // An unknown tone sets no payload and ends the event before its first
                        // packet.
                        default: {
                            done = true;
                            break;
                        }
                    }
                    // Stops the event before sending, so the step that sets done sends no packet.
                    if (done) {
                        break;
                    }
                    try {
                        socket.send(pkt);
                    } catch (Exception e) {
                        // A failed send ends the event early. The key is still cleared, and
                        // sequence advances if count is above 1.
                        break;
                    }
                }
                // The next audio packet takes the number after the end packets' one.
                if (count > 1) ++sequence;
                // Clears even a key that sendDtmf() set during the event, so that key is never
                // sent.
                this.setCurrentTone(-1);
                continue;
            }

            System.arraycopy(headerTemplate, 0, buffer, 0, totalHeaderLength);
            // Counts payload bytes written after the header. It sets the send length and where the
            // trailing sequence goes.
            int pktLength = 0;
            // Declared outside the loop so the timestamp step and the sleep can use the number of
            // frames the packet holds.
            int i = 0;
            frames:
            for (; i < outgoingFrames && running; ++i) {
                // The read blocks until 80 samples are ready, which paces the loop to real time.
                // It runs even while ringback replaces the audio, so the input keeps being
                // drained. Its return value is not checked.
                recorder.read(samples, 0, samples.length);

                if (this.session.incomingCallActive && rbt != null) {
                    // Copies the next 10 bytes of the asset. With a 100-byte asset the offsets run
                    // 0, 10, ..., 90 and then wrap to 0, because 90 is not below 100 - 10.
                    System.arraycopy(rbt, rbtOffset, buffer, totalHeaderLength + pktLength, 10);
                    if (rbtOffset < this.rbtLength - 10) {
                        rbtOffset += 10;
                    } else {
                        rbtOffset = 0;
                    }
                    pktLength += 10;
                } else {
                    // a frame shorter than 10 bytes ends the packet
                    switch (audioInterface.encode(samples, buffer, totalHeaderLength + pktLength)) {
                        case 0: {
                            // Counts the read that produced nothing, so the timestamp still
                            // advances by 80 for it.
                            ++i;
                            break frames;
                        }
                        case 2: {
                            // A 2-byte frame is kept and ends the packet. It is counted like a
                            // full frame for the timestamp.
                            pktLength += 2;
                            ++i;
                            break frames;
                        }
                        case 10: {
                            pktLength += 10;
                            break;
                        }
                        default: {
                            // Any other size throws out of run() and ends the sender thread.
                            throw new RuntimeException("Unknown value returned by AudioInterface.encode");
                        }
                    }
                }
            }
            // With a configured header the header bytes stay as copied and no timestamp is
            // written; only the trailing sequence changes per packet.
            if (this.useRtpHeader) {
                // sequence number after the payload, low byte first
                buffer[rtpHeaderLength + pktLength] = (byte) (sequence & 255);
                buffer[rtpHeaderLength + pktLength + 1] = (byte) (sequence >> 8 & 255);
                // Counts the two sequence bytes as payload, so the send length includes them.
                pktLength += 2;
            } else {
                // Fixed-header mode writes the sequence into bytes 2 and 3 and the timestamp into
                // bytes 4 to 7, high byte first.
                buffer[2] = (byte) (sequence >> 8 & 255);
                buffer[3] = (byte) (sequence & 255);
                buffer[4] = (byte) (timestamp >> 24 & 255);
                buffer[5] = (byte) (timestamp >> 16 & 255);
                buffer[6] = (byte) (timestamp >> 8 & 255);
                buffer[7] = (byte) (timestamp & 255);
            }
            // One step per audio packet. Repeated sends do not advance it.
            ++sequence;
            // For example, 2 full frames add 160; a packet cut short after its first read adds 80.
            timestamp += 80 * i;

            // Runs only while the timer is on and only on sequence numbers divisible by
            // timerInterval. Tone events shift which packets those are.
            if (this.timerBase > 0 && sequence % timerInterval == 0) {
                this.currentTime = System.currentTimeMillis();
                // The first 500 ms after startTimer() produce no broadcast.
                if (this.currentTime - this.startTime > 500) {
                    this.timeText.setLength(0);
                    this.elapsedTime = this.currentTime - this.startTime;
                    // Hours appear only above one hour, with no leading zero. For example, 3725000
                    // ms gives "1:02:05", 125000 ms gives "02:05", and 9000 ms gives "00:09".
                    if (this.elapsedTime > 3600000) {
                        this.timeText.append(this.elapsedTime / 3600000);
                        this.timeText.append(':');
                        this.elapsedTime %= 3600000;
                    }
                    if (this.elapsedTime > 60000) {
                        if (this.elapsedTime / 60000 < 10) {
                            this.timeText.append('0');
                        }
                        this.timeText.append(this.elapsedTime / 60000);
                        this.timeText.append(':');
                        this.elapsedTime %= 60000;
                    } else {
                        this.timeText.append("00:");
                    }
                    if (this.elapsedTime / 1000 < 10) {
                        this.timeText.append('0');
                    }
                    this.timeText.append(this.elapsedTime / 1000);
                    // Sent from the audio thread on each check that passes, carrying the text just
                    // built.
                    this.session.getDialerService().broadcastDisplayDuration(this.timeText.toString());
                }
            }

            try {
                if (useAltPacket) {
                    // Sends outputBuffer's contents, sized to this packet's header plus payload;
                    // the encoded buffer is not sent.
                    altPacket.setLength(pktLength + totalHeaderLength);
                    socket.send(altPacket);
                } else {
                    // Header plus payload. With a configured header, this includes the trailing
                    // sequence bytes.
                    int sendLength = pktLength + totalHeaderLength;

                    // Sends one byte less. With a configured header that drops the high byte of
                    // the trailing sequence; with the fixed header it drops the last payload byte.
                    if(SipProvider.getStunInfo().useOneByteSequence != 0) {
                        sendLength--;
                    }

                    // Builds [old byte 1, old byte 0, length byte, old bytes 2 and on], then moves
                    // the original last two bytes behind a random gap. This depends on sendLength
                    // being below 60, so the modulus stays positive.
                    if(SipProvider.getStunInfo().randomOutgoingPacket) {
                        // shift the packet one byte to the right
                        System.arraycopy(buffer, 0, buffer, 1, sendLength);
                        buffer[0] = buffer[2];
                        // Stores the original length minus 1, which is the new length minus 2.
                        // Example: 32 bytes become 33 and byte 2 becomes 30.
                        buffer[2] = (byte)((sendLength - 2) & 0xff);
                        sendLength += 1;

                        // Points at the original last two bytes after the shift. In the 33-byte
                        // example that is index 31.
                        int offset = sendLength - 2;
                        // random padding
                        int paddingLen = sendLength + RandomUtil.nextInt() % (60 - sendLength);
                        buffer[paddingLen++] = buffer[offset++];
                        buffer[paddingLen++] = buffer[offset++];

                        // Zeroes the byte at index buffer[2] + 1, which is the first of the two
                        // moved bytes at its old spot: index 31 in the example.
                        buffer[buffer[2] + 1] = 0;
                        Log.i("tester", "randomoutgoingg send lenght " + paddingLen);
                        // The sent length ends just after the two moved bytes: 39 in the example.
                        sendLength = paddingLen;
                    }

                    // Logs the final length under the tag "tester" for every non-alternate packet.
                    Log.i("tester", "sending xor lenght " + sendLength);
                    // Every byte after the first is XORed with byte 0, and byte 0 itself is left
                    // as is, so the same key byte undoes the mask. After the shift step, the key
                    // is the original byte 1.
                    if (SipProvider.getStunInfo().useXorRTP != 0) { //xor them bytes
                        for (int index = 1; index < sendLength; ++index) {
                            buffer[index] = (byte) ((buffer[index] ^ buffer[0]) & 0xff);
                        }
                    }

                    // Sets the length on the packet that wraps the buffer, so the sent bytes are
                    // exactly the first sendLength bytes.
                    sendPacket.setLength(sendLength);
                    socket.send(sendPacket);

                    // Sent only when the setting is nonzero and RandomUtil.nextInt() % 10 is below
                    // 2.
                    if(SipProvider.getStunInfo().sendDummyBigFrame != 0 && RandomUtil.nextInt() % 10 < 2) {
                        int dummyLength = SipProvider.getStunInfo().sendDummyBigFrame + RandomUtil.nextInt()%200;
                        // Replaces the packet's data with the session's send buffer. That array
                        // must be at least dummyLength bytes long, or setLength throws and the
                        // send is skipped.
                        dummyPacket.setData(session.sendBuffer.arr);
                        dummyPacket.setLength(dummyLength);
                        Log.i("tester", "sending dummy len " + dummyLength);
                        socket.send(dummyPacket);
                    }
                }
            } catch (Exception e) {
                // A failed send skips the sleep and starts the next pass at once.
                continue;
            }

            // The sleep is skipped when RandomUtil.noDelay is set. Otherwise the blocking recorder
            // read is the only pacing.
            if (!noDelay) {
                try {
                    // Half the audio time in the packet: 2 frames (20 ms) sleep 10 ms. An
                    // interrupt here only cuts the sleep short.
                    Thread.sleep(i * 5);
                } catch (InterruptedException ie) {
                }
            }
        }
    }

    int minLevel = Integer.MIN_VALUE;
    int maxLevel = Integer.MAX_VALUE;
    /**
     * Reused for each duration text. The loop clears it before building new text.
     */
    private StringBuilder timeText = new StringBuilder();

    private static int[] sampleRates = {8000, 11025, 22050, 44100};
}
