package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketException;

/** Balance server: "BALANCE <user>" is answered "Balance: <amount>"; unknown users get no answer. */
final class BalanceService extends UdpService {
    BalanceService(OperatorServer server) throws SocketException {
        super(server, 0, "balance");
    }

    @Override
    void handle(DatagramPacket packet) throws IOException {
        String[] words = text(packet).trim().split("\\s+");
        Account account = words.length == 2 && words[0].equals("BALANCE") ? server.account(words[1]) : null;
        if (account != null) send(account.balanceText(), packet.getSocketAddress());
    }
}
