package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketException;

/**
 * The provisioning server. A STUN-style Binding request (magic cookie 0x2112A442) carrying the
 * operator code (attribute 0xC000) is answered with a Binding success whose attributes point the
 * switch, balance, SMS, top-up and signup services at this stand-in and switch header, footer,
 * XOR and dummy-frame options off. An unknown code gets a Binding error (ERROR-CODE 404). Any
 * other datagram on this port is taken as a DNS query and answered with one TXT record
 * "127.0.0.1:<this port>", so the app's DNS fallback finds this server too.
 */
final class Provisioning extends UdpService {
    static final int MAGIC_COOKIE = 0x2112A442;
    static final int ATTR_OP_CODE = 0xC000;
    static final int ATTR_SWITCH = 0xC001;
    static final int ATTR_BALANCE_SERVER = 0xC002;
    static final int ATTR_SMS_SERVER = 0xC003;
    static final int ATTR_TOPUP_SERVER = 0xC004;
    static final int ATTR_AUTOSIGNUP_SERVER = 0xC005;
    static final int ATTR_OPERATOR_NAME = 0xC010;
    static final int ATTR_OPERATOR_WEBSITE = 0xC011;
    static final int ATTR_IVR_EXTENSION = 0xC012;
    static final int ATTR_ADVERTISEMENT = 0xC013;
    static final int ATTR_HEADER = 0xC014;
    static final int ATTR_FOOTER = 0xC015;
    static final int ATTR_RTP_HEADER = 0xC016;
    static final int ATTR_ADVERTISEMENT_DELAY = 0xC020;
    static final int ATTR_IM = 0xC021;
    static final int ATTR_CALLTHROUGH = 0xC022;
    static final int ATTR_AUTO_PROVISION = 0xC023;
    static final int ATTR_XOR_RTP = 0xC024;
    static final int ATTR_RANDOM_PACKET = 0xC025;
    static final int ATTR_DUPLICATE_PACKET = 0xC026;
    static final int ATTR_ONE_BYTE_SEQUENCE = 0xC027;
    static final int ATTR_DUMMY_BIG_FRAME = 0xC028;
    static final int ATTR_JITTER_BUFFER = 0xC029;
    static final int ATTR_FRAMES_PER_PACKET = 0xC02A;
    static final int ATTR_ERROR_CODE = 0x0009;

    Provisioning(OperatorServer server, int port) throws SocketException {
        super(server, port, "provisioning");
    }

    @Override
    void handle(DatagramPacket packet) throws IOException {
        byte[] data = packet.getData();
        int length = packet.getLength();
        if (length >= 20 && readInt(data, 4) == MAGIC_COOKIE) {
            if (readShort(data, 0) == 0x0001) answerBinding(packet, data, length);
        } else if (length >= 12) {
            answerDns(packet, data, length);
        }
    }

    private void answerBinding(DatagramPacket packet, byte[] data, int length) throws IOException {
        // the header's length field ends the attributes; the app pads its request with junk
        int end = Math.min(length, 20 + readShort(data, 2));
        String code = null;
        for (int position = 20; position + 4 <= end; ) {
            int type = readShort(data, position);
            int size = readShort(data, position + 2);
            if (position + 4 + size > end) break;
            if (type == ATTR_OP_CODE) code = new String(data, position + 4, size, "UTF-8");
            position += 4 + (size + 3) / 4 * 4;
        }
        OperatorServer.Operator operator = code == null ? null : server.operator(code);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        if (operator == null) {
            header(reply, 0x0111, data);
            byte[] reason = "Unknown operator".getBytes("UTF-8");
            byte[] value = new byte[4 + reason.length];
            value[2] = 4;
            value[3] = 4;
            System.arraycopy(reason, 0, value, 4, reason.length);
            attribute(reply, ATTR_ERROR_CODE, value);
        } else {
            header(reply, 0x0101, data);
            attribute(reply, ATTR_SWITCH, address(server.getSipPort()));
            attribute(reply, ATTR_BALANCE_SERVER, address(server.getBalancePort()));
            attribute(reply, ATTR_SMS_SERVER, address(server.getSmsPort()));
            attribute(reply, ATTR_TOPUP_SERVER, address(server.getTopUpPort()));
            attribute(reply, ATTR_AUTOSIGNUP_SERVER, address(server.getSignupPort()));
            attribute(reply, ATTR_OPERATOR_NAME, operator.name.getBytes("UTF-8"));
            attribute(reply, ATTR_OPERATOR_WEBSITE, operator.website.getBytes("UTF-8"));
            attribute(reply, ATTR_IVR_EXTENSION, OperatorServer.IVR_EXTENSION.getBytes("UTF-8"));
            for (String text : operator.advertisements) attribute(reply, ATTR_ADVERTISEMENT, text.getBytes("UTF-8"));
            number(reply, ATTR_ADVERTISEMENT_DELAY, operator.advertisementDelay);
            number(reply, ATTR_IM, operator.im ? 1 : 0);
            number(reply, ATTR_CALLTHROUGH, operator.callThrough ? 1 : 0);
            number(reply, ATTR_AUTO_PROVISION, operator.autoProvision ? 1 : 0);
            // plain SIP and standard RTP: no framing, no XOR, no packet tricks
            attribute(reply, ATTR_HEADER, new byte[0]);
            attribute(reply, ATTR_FOOTER, new byte[0]);
            attribute(reply, ATTR_RTP_HEADER, new byte[0]);
            number(reply, ATTR_XOR_RTP, 0);
            number(reply, ATTR_RANDOM_PACKET, 0);
            number(reply, ATTR_DUPLICATE_PACKET, 0);
            number(reply, ATTR_ONE_BYTE_SEQUENCE, 0);
            number(reply, ATTR_DUMMY_BIG_FRAME, 0);
            number(reply, ATTR_JITTER_BUFFER, 5);
            number(reply, ATTR_FRAMES_PER_PACKET, 4);
        }
        byte[] bytes = reply.toByteArray();
        bytes[2] = (byte) ((bytes.length - 20) >> 8);
        bytes[3] = (byte) (bytes.length - 20);
        send(bytes, bytes.length, packet.getSocketAddress());
    }

    private static void header(ByteArrayOutputStream out, int type, byte[] request) {
        out.write(type >> 8);
        out.write(type);
        out.write(0);
        out.write(0);
        out.write(request, 4, 16); // cookie and transaction id
    }

    private static void attribute(ByteArrayOutputStream out, int type, byte[] value) {
        out.write(type >> 8);
        out.write(type);
        out.write(value.length >> 8);
        out.write(value.length);
        out.write(value, 0, value.length);
        for (int i = value.length; i % 4 != 0; i++) out.write(0);
    }

    private static void number(ByteArrayOutputStream out, int type, int value) {
        attribute(out, type, new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
    }

    /** 0, family 1 (IPv4), port, 127.0.0.1. */
    private static byte[] address(int port) {
        return new byte[] {0, 1, (byte) (port >> 8), (byte) port, 127, 0, 0, 1};
    }

    /** Any question gets one TXT answer naming this provisioning server. */
    private void answerDns(DatagramPacket packet, byte[] data, int length) throws IOException {
        // Only a query with exactly one question is answered, and whatever type it asks for gets a
        // TXT record back, unlike a DNS server, which answers the type that was asked.
        if (readShort(data, 4) != 1) return;
        int position = 12;
        while (position < length && data[position] != 0) position += 1 + (data[position] & 255);
        // Labels are walked by their length bytes, and a compression pointer is not followed as a
        // DNS resolver would follow it, so a question name that uses one is misread; the five
        // bytes past the root label are the query type and class.
        int questionEnd = position + 5;
        if (questionEnd > length) return;
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(data, 0, 2); // id
        reply.write(0x81);
        reply.write(0x80);
        reply.write(new byte[] {0, 1, 0, 1, 0, 0, 0, 0}, 0, 8);
        reply.write(data, 12, questionEnd - 12);
        byte[] text = ("127.0.0.1:" + getPort()).getBytes("UTF-8");
        reply.write(new byte[] {(byte) 0xC0, 12, 0, 16, 0, 1, 0, 0, 0, 60, 0, (byte) (text.length + 1), (byte) text.length}, 0, 13);
        reply.write(text, 0, text.length);
        byte[] bytes = reply.toByteArray();
        send(bytes, bytes.length, packet.getSocketAddress());
    }

    static int readShort(byte[] data, int position) {
        return (data[position] & 255) << 8 | data[position + 1] & 255;
    }

    static int readInt(byte[] data, int position) {
        return readShort(data, position) << 16 | readShort(data, position + 2);
    }
}
