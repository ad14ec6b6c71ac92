package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketException;

/**
 * Top-up service, a billing stand-in: "TOPUP <user> <password>" answers unpaid ("ERROR not paid")
 * unless a test allowed the next top-up (OperatorServer.allowTopUp); that one credits the amount
 * and answers "Balance: <amount>". A wrong account or password gets "ERROR unknown account".
 */
final class TopUpService extends UdpService {
    /** The amount the next top-up credits, 0 while none is allowed. */
    volatile double allowed;
    /** Requests answered so far. */
    volatile int answered;

    TopUpService(OperatorServer server) throws SocketException {
        super(server, 0, "topup");
    }

    @Override
    void handle(DatagramPacket packet) throws IOException {
        String[] words = text(packet).trim().split("\\s+");
        Account account = words.length == 3 && words[0].equals("TOPUP") ? server.account(words[1]) : null;
        String reply;
        if (account == null || !account.password.equals(words[2])) {
            reply = "ERROR unknown account";
        } else if (allowed <= 0) {
            reply = "ERROR not paid";
        } else {
            account.credit(allowed);
            allowed = 0;
            reply = account.balanceText();
        }
        send(reply, packet.getSocketAddress());
        answered++;
    }
}
