package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Auto-signup service. "100 <number>" makes a 4-digit PIN for the number, kept as the SMS the
 * phone would get (OperatorServer.getSignupSms), and answers "100 OK"; "102 <number>" (PIN by
 * voice call) answers "102 OK" for a number with a PIN; "101 <number> <pin>" with the right PIN
 * creates the account with the PIN as its password and answers "101 OK", else "101 ERROR".
 */
final class SignupService extends UdpService {
    private final Random random = new Random();
    private final Map<String, String> pins = new HashMap<String, String>();

    SignupService(OperatorServer server) throws SocketException {
        super(server, 0, "signup");
    }

    @Override
    void handle(DatagramPacket packet) throws IOException {
        String[] words = text(packet).trim().split("\\s+");
        if (words.length < 2 || words[1].length() == 0) return;
        String number = words[1];
        String reply;
        synchronized (this) {
            if (words[0].equals("100")) {
                pins.put(number, String.format("%04d", random.nextInt(10000)));
                reply = "100 OK";
            } else if (words[0].equals("102")) {
                reply = pins.containsKey(number) ? "102 OK" : "102 ERROR";
            } else if (words[0].equals("101") && words.length == 3 && words[2].equals(pins.get(number))) {
                server.addAccount(number, words[2], 0);
                pins.remove(number);
                reply = "101 OK";
            } else {
                reply = words[0] + " ERROR";
            }
        }
        send(reply, packet.getSocketAddress());
    }

    synchronized String pin(String number) {
        return pins.get(number);
    }
}
