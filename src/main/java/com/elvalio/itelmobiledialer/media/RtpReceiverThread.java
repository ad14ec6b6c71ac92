/*
 * Receives RTP audio datagrams on the session's socket and undoes the transport options taken from
 * SipProvider's stun info: duplicate markers, XOR masking, one-byte sequences and bundled packets.
 * It then files each packet, with its sequence and payload bounds, in a PacketQueue that the
 * PlaybackThread drains. The constructor creates the queue and the player and starts both threads.
 * While the session has media pending, the loop only plays ringback; when paused, it pauses
 * playback and waits on lock until wakeReceiver, then picks up the current socket. Each datagram
 * is received straight into a queue slot, which is removed again when the datagram is dropped.
 */
package com.elvalio.itelmobiledialer.media;

import android.content.Context;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SipProvider;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public final class RtpReceiverThread extends Thread {
   DatagramSocket socket;
   private PlaybackThread playbackThread;
   private PacketQueue packetQueue;
   private volatile boolean running = false;
   private SipProvider session;
   private int rtpHeaderLength;
   private boolean headerEnabled = false;
   /**
    * It starts as true so the loop waits for wakeReceiver before it first reads the socket.
    */
   private volatile boolean paused = true;
   private Object lock = new Object();
   private int oneByteSequence;
   private int duplicateCount;
   private int xorEnabled;
   private boolean lastSilent;
   private int sequenceCounter;
   private static volatile int decodeCount = 0;
   private static volatile int missingCount = 0;

   public final Context getContext() {
      return this.session.getContext();
   }

   public final void stopReceiver() {
      if(this.running) {
         this.running = false;

         try {
            this.playbackThread.interrupt();
            // The player is joined before this thread, and the track is released only after both
            // joins.
            this.playbackThread.join();
            this.interrupt();
            this.join();
            Log.d("MobileDialer", "All Threads exited successully.");
         } catch (InterruptedException e) {
         }

         this.playbackThread.releasePlayer();
      }

   }

   public final void enableSpeaker() {
      this.playbackThread.enableSpeaker();
   }

   public final void disableSpeaker() {
      this.playbackThread.disableSpeaker();
   }

   public final void disableBluetoothSco() {
      this.playbackThread.disableBluetoothSco();
   }

   public final void enableBluetoothSco() {
      this.playbackThread.enableBluetoothSco();
   }

   public final void resetPlayback() {
      this.playbackThread.resetPlayback();
   }

   public RtpReceiverThread(SipProvider session) {
      this.session = session;
      this.headerEnabled = SipProvider.getStunInfo().getHeaderLength() > 0;
      this.xorEnabled = SipProvider.getStunInfo().useXorRTP;
      this.duplicateCount = SipProvider.getStunInfo().duplicateOutgoingPacket;
      this.oneByteSequence = SipProvider.getStunInfo().useOneByteSequence;
      int jitterBufferLength = SipProvider.getStunInfo().jitterBufferLength;
      this.packetQueue = new PacketQueue(20, 800, jitterBufferLength);
      this.playbackThread = new PlaybackThread(this);
      // running must be true before start(), or both loops would exit at once.
      this.running = true;
      this.start();
      this.playbackThread.start();
   }

   public final boolean isRunning() {
      return this.running;
   }

   public final void addPacket(AudioPacket packet) {
      // reorder runs after every insert, including the packets that the player re-queues during
      // concealment.
      this.packetQueue.addToTail(packet);
      this.packetQueue.reorder();
   }

   public final AudioPacket dequeuePacket() {
      return this.packetQueue.dequeue();
   }

   public final void requestResync() {
      // The loop sees this on its next pass, pauses playback and blocks until wakeReceiver is
      // called.
      this.paused = true;
      PlaybackThread.lastSequence = -1;
   }

   public final void setSocket(DatagramSocket socket) {
      this.socket = socket;
   }

   public final boolean isNewSequence(int sequence) {
      return this.packetQueue.isUniqueSequence(sequence);
   }

   public final void wakeReceiver() {
      synchronized(this.lock) {
         this.lock.notify();
      }
   }

   public static void incrementDecodeCount() {
      ++decodeCount;
   }

   public static void resetDecodeCount() {
      decodeCount = 0;
   }

   public static void incrementMissingCount() {
      ++missingCount;
   }

   public static int getMissingCount() {
      return missingCount;
   }

   public static void resetMissingCount() {
      missingCount = 0;
   }

   @Override
   public final void run() {
      // This is only the initial buffer; setData below points the datagram at each queue slot in
      // turn.
      byte[] buffer = new byte[800];
      DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
      this.socket = this.session.rtpSocket;
      this.rtpHeaderLength = SipProvider.getStunInfo().getRtpHeaderLength();

      while(this.running) {
         if(this.session.mediaPending) {
            // No socket reads happen while media is pending; the tone is played chunk by chunk on
            // this thread.
            this.playbackThread.playRingbackChunk();
            continue;
         }

         if(this.paused) {
            this.playbackThread.pausePlayback();

            synchronized(this.lock) {
               try {
                  this.lock.wait();
               } catch (InterruptedException e) {
               } finally {
                  // paused is cleared on a notify and also on an interrupt, so the interrupt from
                  // stopReceiver lets the loop check running again.
                  this.paused = false;
               }
            }

            // The session may have replaced the socket while the loop was waiting.
            this.socket = this.session.rtpSocket;
            this.playbackThread.startRingback();
         }

         AudioPacket packet = this.packetQueue.enqueue();
         datagram.setData(packet.getData());

         try {
            this.socket.receive(datagram);
         } catch (IOException e) {
            e.printStackTrace();
            continue;
         } catch (NullPointerException e) {
            if(!this.running) {
               return;
            }
            continue;
         }

         int length = datagram.getLength();
         Log.i("jdoe", "got audio " + length);
         // Datagrams longer than 212 bytes are dropped.
         if(length > 212) {
            Log.i("jdoe", "got dummy " + length);
            this.packetQueue.deleteLast();
            continue;
         }

         int sequence;
         if(this.headerEnabled) {
            // strip the trailing 254, 253, ... marker added to duplicated packets
            if(this.duplicateCount != 0 && (255 & packet.getData()[length - 1]) == 255 && (255 & packet.getData()[length - 2]) == 254) {
               // Example: a 10-byte datagram ending in 253, 254, 255, with a different byte before
               // the 253, stops with count 2, giving a length of 7; without the 253 the length
               // becomes 8.
               int markerEnd = length - 2;
               int count;
               for(count = 1; (255 & packet.getData()[markerEnd - count]) == 254 - count; ++count) {
               }

               length = markerEnd - count + 1;
            }

            if(this.xorEnabled != 0) {
               // Every byte after the first is XORed with byte 0, and byte 0 itself is left
               // unchanged.
               for(int index = 1; index < length; ++index) {
                  packet.getData()[index] = (byte)(packet.getData()[index] ^ packet.getData()[0]);
               }
            }

            if(this.oneByteSequence != 0) {
               Log.i("aeefadsfadfa", "hijibijihijii");
               byte lastByte = packet.getData()[length - 1];
               // A high byte is appended after the received byte: values 0–20 get sequenceCounter,
               // other values get sequenceCounter-1, and a value from 21 to 50 that follows one
               // from 0–20 advances sequenceCounter. With a counter of 5, the bytes 10, 30 and 100
               // all append 5, and the counter becomes 6.
               int counter = this.sequenceCounter;
               int value = lastByte & 255;
               if(value <= 20) {
                  ++counter;
                  this.lastSilent = true;
               } else if(value <= 50 && this.lastSilent) {
                  ++counter;
                  this.sequenceCounter = counter;
                  this.lastSilent = false;
               }

               --counter;
               ++length;
               packet.getData()[length - 1] = (byte)(counter & 255);
            }

            // In header mode the sequence sits in the last two bytes, high byte last, so an ending
            // of 0x34, 0x12 gives 0x1234.
            sequence = (255 & packet.getData()[length - 1]) << 8 | packet.getData()[length - 2] & 255;
         } else {
            // Otherwise the sequence is the big-endian RTP sequence in bytes 2 and 3.
            sequence = (255 & packet.getData()[2]) << 8 | packet.getData()[3] & 255;
         }

         // Duplicates fail this check and reach deleteLast at the end of the loop.
         if(this.packetQueue.isUniqueSequence(sequence)) {
            int payloadStart = 12;
            if(SipProvider.getStunInfo().randomOutgoingPacket) {
               // the datagram bundles several length-prefixed packets
               byte[] data = packet.getData();
               this.packetQueue.deleteLast();
               byte swap = data[0];
               data[0] = data[2];
               data[2] = swap;
               int position = 0;

               while(position < length) {
                  int start = position + 1;
                  // Each part is a length byte followed by that many bytes; parsing stops at a
                  // length below 2 or at one that runs past the datagram.
                  int partLength = data[position] & 255;
                  Log.i("jdoe", "randomoutgoingg jdoe lenght " + partLength);
                  if(partLength < 2 || start + partLength > length) {
                     break;
                  }

                  AudioPacket part = this.packetQueue.enqueue();
                  System.arraycopy(data, start, part.getData(), 0, partLength);
                  position = start + partLength;
                  // Each part ends with its own two-byte sequence, high byte last, and its audio
                  // lies between rtpHeaderLength and those two bytes.
                  int partSequence = (255 & part.getData()[partLength - 1]) << 8 | part.getData()[partLength - 2] & 255;
                  part.setPayloadStart(0);
                  part.setPayloadEnd(partLength - this.rtpHeaderLength - 2);
                  part.setOffset(this.rtpHeaderLength);
                  part.setLength(partLength);
                  part.setSequence(partSequence);
               }
               continue;
            }

            int offset = this.rtpHeaderLength;
            int payloadEnd = length - this.rtpHeaderLength;
            if(this.headerEnabled) {
               // Example: with an rtpHeaderLength of 12 and a length of 34, the payload covers
               // bytes 12 to 31 and leaves out the trailing sequence bytes.
               payloadEnd -= 2;
               payloadStart = 0;
            } else if((packet.getData()[offset] & 32) > 0) {
               // RTP padding bit: the last byte holds the padding length
               payloadEnd -= packet.getData()[offset + payloadEnd - 1] & 255;
            }

            packet.setPayloadStart(payloadStart);
            packet.setPayloadEnd(payloadEnd);
            packet.setOffset(offset);
            packet.setLength(length);
            packet.setSequence(sequence);
            this.packetQueue.reorder();
            continue;
         }

         Log.i("jdoe", "got duplciate " + length);
         this.packetQueue.deleteLast();
      }

   }
}
