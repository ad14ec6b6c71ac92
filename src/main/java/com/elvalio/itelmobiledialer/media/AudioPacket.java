/*
 * Holds one received audio datagram in a fixed byte buffer together with the positions needed to
 * decode it. The receiver fills the buffer and sets the offset, payload bounds, length and
 * sequence. The player then decodes the bytes from offset+payloadStart up to offset+payloadEnd.
 */
package com.elvalio.itelmobiledialer.media;

public final class AudioPacket {
   private int sequence;
   private int length;
   private int payloadEnd;
   private int payloadStart;
   private byte[] data;
   private int offset;

   public AudioPacket(int length) {
      this.payloadEnd = 0;
      this.payloadStart = 0;
      this.offset = 0;
      // A sequence of -1 marks a packet whose sequence has not been set yet.
      this.sequence = -1;
      this.length = length;
      this.data = new byte[length];
   }

   public final int getSequence() {
      return this.sequence;
   }

   public final void setSequence(int sequence) {
      this.sequence = sequence;
   }

   public final int getLength() {
      return this.length;
   }

   /**
    * Only the recorded length changes; the buffer allocated in the constructor keeps its size.
    */
   public final void setLength(int length) {
      this.length = length;
   }

   public final void setPayloadEnd(int payloadEnd) {
      this.payloadEnd = payloadEnd;
   }

   public final byte[] getData() {
      return this.data;
   }

   public final int getPayloadEnd() {
      return this.payloadEnd;
   }

   public final void setPayloadStart(int payloadStart) {
      this.payloadStart = payloadStart;
   }

   public final int getPayloadStart() {
      return this.payloadStart;
   }

   public final void setOffset(int offset) {
      this.offset = offset;
   }

   public final int getOffset() {
      return this.offset;
   }
}
