package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SMS gateway. The request is what the app's SmsRequestSender writes: [1][1][len(2)], then fields
 * [1][tag][len(2)][bytes] with tags 4 device id, 5 user, 7 password, 6 display name,
 * 2 destination, 3 text. A known account (with its password when the gateway requires one) gets
 * the message kept and "OK <id>"; anything else "ERROR <reason>". Every request is kept as
 * received; a silent gateway takes requests and never answers.
 */
final class SmsGateway extends UdpService {
    final List<byte[]> requests = Collections.synchronizedList(new ArrayList<byte[]>());
    volatile boolean silent;

    SmsGateway(OperatorServer server) throws SocketException {
        super(server, 0, "sms");
    }

    @Override
    void handle(DatagramPacket packet) throws IOException {
        byte[] data = packet.getData();
        int length = packet.getLength();
        requests.add(Arrays.copyOf(data, length));
        if (silent) return;
        Map<Integer, String> fields = new HashMap<Integer, String>();
        if (length < 4 || data[0] != 1 || data[1] != 1) {
            send("ERROR bad request", packet.getSocketAddress());
            return;
        }
        int end = Math.min(length, 4 + Provisioning.readShort(data, 2));
        for (int position = 4; position + 4 <= end; ) {
            int size = Provisioning.readShort(data, position + 2);
            if (position + 4 + size > end) break;
            fields.put(data[position + 1] & 255, new String(data, position + 4, size, "UTF-8"));
            position += 4 + size;
        }
        Account account = server.account(fields.get(5));
        String reply;
        if (account == null) {
            reply = "ERROR unknown account";
        } else if (!account.password.equals(fields.get(7))) {
            reply = "ERROR wrong password";
        } else if (fields.get(2) == null || fields.get(3) == null) {
            reply = "ERROR no destination or text";
        } else {
            reply = "OK " + server.keepSms(account.user, fields.get(2), fields.get(3));
        }
        send(reply, packet.getSocketAddress());
    }
}
