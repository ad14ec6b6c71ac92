package com.elvalio.itelmobiledialer.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Jitter buffer between the RTP receiver and the player. The receiver reserves a slot at the tail
 * (enqueue), receives into it and sets its sequence; a slot whose sequence is still -1 is not
 * played. Filled packets are kept in 16-bit sequence order (reorder). The player takes the head
 * (dequeue), waiting while the queue builds up jitterBufferLength packets whenever it has run dry.
 */
final class PacketQueue {
   private final ArrayList<AudioPacket> packets = new ArrayList<AudioPacket>();
   private final int capacity;
   private final int packetSize;
   private final int jitterBufferLength;
   private AudioPacket lastReserved;
   private boolean buffering = true;

   /**
    * Wrap example: 5 vs 3 gives 2; 0 vs 65535 gives (short) -65535 = 1, so 0 sorts after 65535.
    * This holds while the buffered sequences span less than half the range.
    */
   private static final Comparator<AudioPacket> ORDER = new Comparator<AudioPacket>() {
      @Override
      public int compare(AudioPacket a, AudioPacket b) {
         // Empty slots (-1) sort after every filled packet, and the stable sort keeps their order
         // among themselves.
         boolean aEmpty = a.getSequence() == -1;
         boolean bEmpty = b.getSequence() == -1;
         if (aEmpty || bEmpty) {
            return aEmpty == bEmpty ? 0 : (aEmpty ? 1 : -1);
         }
         // the difference taken as a signed 16-bit value orders 65535 before 0
         return (short) (a.getSequence() - b.getSequence());
      }
   };

   PacketQueue(int capacity, int packetSize, int jitterBufferLength) {
      this.capacity = capacity;
      this.packetSize = packetSize;
      this.jitterBufferLength = jitterBufferLength;
   }

   /**
    * Reserves a new empty slot at the tail. When the queue is full the oldest packet is dropped.
    */
   final synchronized AudioPacket enqueue() {
      // When full, index 0 goes whatever it holds, so the list never exceeds capacity.
      if (packets.size() >= capacity) {
         packets.remove(0);
      }
      lastReserved = new AudioPacket(packetSize);
      packets.add(lastReserved);
      // dequeue wakes, but an empty slot at the head keeps it waiting until a reorder or
      // addToTail.
      notifyAll();
      return lastReserved;
   }

   /**
    * Drops the slot reserved last.
    */
   final synchronized void deleteLast() {
      // If enqueue has already evicted the slot, nothing is removed.
      packets.remove(lastReserved);
   }

   final synchronized void addToTail(AudioPacket packet) {
      packets.add(packet);
      notifyAll();
   }

   final synchronized void reorder() {
      // Run once a slot's sequence is set, so the head is the lowest filled sequence.
      Collections.sort(packets, ORDER);
      notifyAll();
   }

   /**
    * Used to spot duplicates; empty slots hold -1, so only ask with real sequences.
    */
   final synchronized boolean isUniqueSequence(int sequence) {
      for (int i = 0; i < packets.size(); i++) {
         if (packets.get(i).getSequence() == sequence) {
            return false;
         }
      }
      return true;
   }

   /**
    * Called only from dequeue, under the queue's lock.
    */
   private int filledCount() {
      int count = 0;
      for (int i = 0; i < packets.size(); i++) {
         if (packets.get(i).getSequence() != -1) {
            count++;
         }
      }
      return count;
   }

   /**
    * Takes the head packet, blocking until one is there (and, after the queue ran dry, until
    * jitterBufferLength are). Never null: an interrupt (the receiver stopping) returns an empty
    * packet that follows the last played one, which plays nothing and lets the player see that
    * the receiver stopped.
    */
   final synchronized AudioPacket dequeue() {
      try {
         // With jitterBufferLength 3, playback (re)starts only once three packets are filled; the
         // head must also be filled.
         while (packets.isEmpty() || packets.get(0).getSequence() == -1
               || (buffering && filledCount() < jitterBufferLength)) {
            // Running dry turns buffering back on, so the next start waits for a full buffer
            // again.
            if (filledCount() == 0) {
               buffering = true;
            }
            wait();
         }
      } catch (InterruptedException e) {
         AudioPacket empty = new AudioPacket(0);
         // One past the last played sequence, so the player takes it as next in order.
         empty.setSequence(PlaybackThread.lastSequence + 1);
         return empty;
      }
      // Once a packet is played, buffering stays off until the queue runs dry.
      buffering = false;
      return packets.remove(0);
   }
}
