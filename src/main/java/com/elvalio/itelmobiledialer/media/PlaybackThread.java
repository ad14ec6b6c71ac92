/*
 * Runs the playback side of a call by taking packets from the receiver's queue and checking each
 * sequence against the last one played. It fills short gaps by replaying the last frame, and
 * decodes every payload frame into 80 PCM samples for an 8 kHz mono voice-call AudioTrack. The
 * receiver thread also calls into it to loop a ringback tone from an asset, to pause, reset or
 * release the track, and to route audio to the speaker or Bluetooth SCO. lastSequence is static
 * and volatile so the receiver can reset it to -1, which makes the next packet start a new
 * sequence instead of counting as a gap.
 */
package com.elvalio.itelmobiledialer.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SipProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class PlaybackThread extends Thread {
   double jitterDelay;
   private AudioTrack audioTrack;
   private RtpReceiverThread receiver;
   private AudioManager audioManager;
   private float maxVolume = AudioTrack.getMaxVolume();
   public static volatile int lastSequence = -1;
   /**
    * Holds a copy of the most recently decoded frame, which is reused to conceal missing packets;
    * it stays empty until the first frame arrives.
    */
   byte[] lastPayload = new byte[0];
   int frameCount;
   /**
    * Counts consecutive synthetic packets; once it reaches two, an out-of-order packet is played
    * as it is.
    */
   private int concealCount = 0;
   private int framesPerPacket;
   private AudioInterface codec;
   private short[] pcmBuffer;
   private int sampleOffset;
   byte[] ringbackData;
   private int ringbackOffset = 0;
   private int ringbackLength = 0;
   private final int frameMultiplier;

   public PlaybackThread(RtpReceiverThread receiver) {
      super("Media data Player");
      this.frameMultiplier = 1;
      this.sampleOffset = 0;
      this.pcmBuffer = new short[80];
      this.jitterDelay = 200.0D;
      this.frameCount = 1;
      this.receiver = receiver;
      this.audioManager = (AudioManager)receiver.getContext().getSystemService(Context.AUDIO_SERVICE);
      this.framesPerPacket = SipProvider.getStunInfo().OUTGOING_FRAME_PER_PACKET;
      this.codec = AudioInterface.getInstance();
      // Each 80-sample write to this 8000 Hz track is 10 ms of audio.
      this.audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
            AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
            AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
      this.audioTrack.setStereoVolume(this.maxVolume, this.maxVolume);
   }

   private void decodeAndPlay(byte[] data, int offset, int length) {
      // The copy is taken before the alert check, so concealment has the newest frame even while
      // ringing suppresses output.
      this.lastPayload = Arrays.copyOfRange(data, offset, offset + length);
      if(!RingAlerter.alerting) {
         RtpReceiverThread.incrementDecodeCount();
         this.codec.decode(data, offset, length, this.pcmBuffer, this.sampleOffset);
         ++this.sampleOffset;
         // Audio decoded while the track is paused or stopped is discarded.
         if(this.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            this.audioTrack.write(this.pcmBuffer, 0, 80);
         }

         this.sampleOffset = 0;
      }
   }

   private byte[] loadRingbackTone() {
      byte[] tone;

      // The whole asset is read, using available() as its size; on an I/O failure the method
      // returns null, which turns playRingbackChunk into a no-op.
      try (InputStream stream = this.receiver.getContext().getAssets().open("rbt.g729")) {
         this.ringbackLength = stream.available();
         tone = new byte[this.ringbackLength];
         stream.read(tone);
      } catch (IOException e) {
         e.printStackTrace();
         tone = null;
      }

      return tone;
   }

   public final void playRingbackChunk() {
      if(this.ringbackData != null) {
         // Decodes one 10-byte frame per call, so the receiver loop must keep calling this method
         // to keep the tone going.
         this.codec.decode(this.ringbackData, this.ringbackOffset, 10, this.pcmBuffer, this.sampleOffset);
         this.audioTrack.write(this.pcmBuffer, 0, 80);
         // With a 100-byte tone the offsets cycle through 0, 10, ..., 90 and then back to 0.
         if(this.ringbackOffset < this.ringbackLength - 10) {
            this.ringbackOffset += 10;
         } else {
            this.ringbackOffset = 0;
         }

         this.sampleOffset = 0;
         if(this.audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            this.audioTrack.play();
         }

      }
   }

   public final void startRingback() {
      this.sampleOffset = 0;
      if(this.audioTrack != null) {
         this.audioTrack.flush();
         this.audioTrack.play();
         this.ringbackData = this.loadRingbackTone();
         // MODE_IN_COMMUNICATION exists only from Honeycomb onward, so older releases use
         // MODE_IN_CALL.
         if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            this.audioManager.setMode(AudioManager.MODE_IN_CALL);
         } else {
            this.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
         }

      }
   }

   public final void pausePlayback() {
      if(this.audioTrack != null && this.audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
         this.audioTrack.pause();
         // Clearing lastSequence lets the first packet after a resume start a new sequence instead
         // of being reported as missing.
         lastSequence = -1;
         this.audioManager.setMode(AudioManager.MODE_NORMAL);
      }

   }

   public final void resetPlayback() {
      if(this.audioTrack != null) {
         // Stop followed by flush discards buffered audio, and play restarts the track so later
         // writes are heard.
         this.audioTrack.stop();
         this.audioTrack.flush();
         this.audioTrack.play();
      }

   }

   public final void releasePlayer() {
      if(this.audioTrack != null) {
         this.audioTrack.stop();
         this.audioTrack.release();
         this.audioTrack = null;
      }

   }

   public final void enableBluetoothSco() {
      audioManager.startBluetoothSco();
      audioManager.setBluetoothScoOn(true);
   }

   public final void disableBluetoothSco() {
      audioManager.setBluetoothScoOn(false);
      audioManager.stopBluetoothSco();
   }

   public final void enableSpeaker() {
      audioManager.setSpeakerphoneOn(true);
   }

   public final void disableSpeaker() {
      audioManager.setSpeakerphoneOn(false);
   }

   @Override
   public final void run() {
      Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

      while(this.receiver.isRunning()) {
         AudioPacket packet = this.receiver.dequeuePacket();
         int sequence = packet.getSequence();
         int offset = packet.getOffset();
         int position = packet.getPayloadStart();
         int payloadEnd = packet.getPayloadEnd();
         Log.i("jdoe", "receiving xor lenght " + packet.getLength() + " payload end position " + payloadEnd + " offset " + offset);
         // The expected sequence wraps at 16 bits, so after 65535 the next packet must be 0.
         if(lastSequence != -1 && sequence != (lastSequence + 1 & 0xFFFF)) {
            Log.w("PlayerThread", "Missing packet assumed: " + (lastSequence + 1));
            RtpReceiverThread.incrementMissingCount();
            if(this.concealCount < 2) {
               // put the received packet back and fill the gap with copies of the last played frame
               this.receiver.addPacket(packet);
               this.receiver.isNewSequence(lastSequence + 1);
               // Example: with a 10-byte last frame, 2 frames per packet, offset 12 and
               // payloadStart 0, the buffer is 32 bytes, the copies go to 12 and 22, and
               // payloadEnd becomes 20.
               packet = new AudioPacket(this.lastPayload.length * this.framesPerPacket + offset + position);
               packet.setSequence(lastSequence + 1);
               int copyPosition = offset + position;

               for(int frame = 0; frame < this.framesPerPacket; ++frame) {
                  System.arraycopy(this.lastPayload, 0, packet.getData(), copyPosition, this.lastPayload.length);
                  copyPosition += this.lastPayload.length;
               }

               payloadEnd = copyPosition - offset;
               ++this.concealCount;
            }
         } else {
            // Any in-order packet ends a concealment run.
            this.concealCount = 0;
         }

         // decode 10-byte frames, falling back to 2-byte frames for the remainder
         while(true) {
            // position is relative to offset; with payloadEnd 22 the loop decodes 10-byte frames
            // at 0 and 10, a 2-byte frame at 20, and then stops.
            if(position + 10 - 1 < payloadEnd) {
               this.decodeAndPlay(packet.getData(), offset + position, 10);
               position += 10;
               continue;
            }

            if(position + 2 - 1 >= payloadEnd) {
               // lastSequence changes only after the whole payload is decoded, so a synthetic
               // packet advances it by one and the re-queued real packet can then match.
               lastSequence = packet.getSequence();
               break;
            }

            this.decodeAndPlay(packet.getData(), offset + position, 2);
            position += 2;
         }
      }

   }
}
