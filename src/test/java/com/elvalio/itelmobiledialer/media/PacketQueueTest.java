package com.elvalio.itelmobiledialer.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The receiver's jitter buffer: packets come out in 16-bit sequence order, duplicates are seen. */
public class PacketQueueTest {

    private static void receive(PacketQueue queue, int sequence) {
        // as RtpReceiverThread: a slot is reserved, then the datagram's sequence kept unless a duplicate
        AudioPacket slot = queue.enqueue();
        if (queue.isUniqueSequence(sequence)) {
            slot.setSequence(sequence);
            queue.reorder();
        } else {
            queue.deleteLast();
        }
    }

    @Test
    public void packetsLeaveInSequenceOrderAcrossTheWrap() {
        PacketQueue queue = new PacketQueue(20, 800, 3);
        // 65535 wraps to 0, and 0 arrives twice.
        int[] arriving = {65535, 65533, 0, 65534, 0, 1};
        for (int sequence : arriving) {
            receive(queue, sequence);
        }
        // The second 0 was seen as a duplicate and dropped.
        assertFalse(queue.isUniqueSequence(0));
        // Five packets: after the wrap 0 and 1 follow 65535 though numerically smaller.
        int[] played = {65533, 65534, 65535, 0, 1};
        for (int sequence : played) {
            assertEquals(sequence, queue.dequeue().getSequence());
        }
    }
}
