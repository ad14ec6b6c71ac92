package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketException;

/**
 * The far end's media for one call: an RTP port that, once the call is answered, sends every
 * audio packet back to where it came from (so the caller hears itself); before that it only
 * counts them (early media, such as the app's ringback). It records the RFC 2833 events it gets
 * (16 bytes: event, end flag and volume, duration) in the telephone-event payload type its SDP
 * named (101 or 96; the other one is ignored) as digits, one per
 * event when its first end packet arrives (an event's packets share its timestamp; the end
 * packet is sent three times).
 */
final class RtpEcho extends UdpService {
    private static final String EVENTS = "0123456789*#ABCD";
    private volatile int received;
    private volatile int sent;
    volatile boolean echoing;
    volatile int dtmfPayloadType = 101;
    private final StringBuffer digits = new StringBuffer();
    private String lastEnd = "";

    RtpEcho(OperatorServer server) throws SocketException {
        super(server, 0, "rtp");
    }

    @Override
    void handle(DatagramPacket packet) throws IOException {
        byte[] data = packet.getData();
        int length = packet.getLength();
        if (length < 12 || (data[0] & 0xC0) != 0x80) return;
        int payloadType = data[1] & 0x7F;
        if ((payloadType == 101 || payloadType == 96) && length >= 16) {
            String event = ((data[4] & 255) << 24 | (data[5] & 255) << 16 | (data[6] & 255) << 8 | data[7] & 255) + "/" + (data[12] & 255);
            if (payloadType == dtmfPayloadType && (data[13] & 0x80) != 0 && !event.equals(lastEnd) && (data[12] & 255) < EVENTS.length()) {
                digits.append(EVENTS.charAt(data[12] & 255));
                lastEnd = event;
            }
            return;
        }
        received++;
        if (!echoing) return;
        send(data, length, packet.getSocketAddress());
        sent++;
    }

    int getReceived() {
        return received;
    }

    int getSent() {
        return sent;
    }

    String getDigits() {
        return digits.toString();
    }
}
