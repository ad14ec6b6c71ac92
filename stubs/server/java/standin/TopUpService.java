package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketException;

/**
 * Top-up service: "TOPUP <user> <password>" credits the account with OperatorServer.TOP_UP_AMOUNT
 * and answers "Balance: <amount>"; a wrong account or password gets "ERROR unknown account".
 */
final class TopUpService extends UdpService {
    TopUpService(OperatorServer server) throws SocketException {
        super(server, 0, "topup");
    }

    @Override
    void handle(DatagramPacket packet) throws IOException {
        String[] words = text(packet).trim().split("\\s+");
        Account account = words.length == 3 && words[0].equals("TOPUP") ? server.account(words[1]) : null;
        if (account == null || !account.password.equals(words[2])) {
            send("ERROR unknown account", packet.getSocketAddress());
            return;
        }
        account.credit(OperatorServer.TOP_UP_AMOUNT);
        send(account.balanceText(), packet.getSocketAddress());
    }
}
