/*
 * Listens on the balance socket while the client runs. It strips the configured header from each
 * datagram, stores the balance text in the shared balanceAmount and shows the message as status.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

final class BalanceReceiveThread extends Thread {
    final SipProvider client;

    BalanceReceiveThread (SipProvider provider) {
        client = provider;
    }

    public final void run () {
        ByteArray message = new ByteArray(3200);
        DatagramPacket packet = new DatagramPacket(message.arr, 3200);
        while (client.running) {
            message.reset();
            try {
                // A receive timeout, if the socket has one, only starts the next round, where
                // running is read again.
                client.balanceSocket.receive(packet); // blocked here
                message.length = packet.getLength();

                if (SipProvider.stunInfo.getHeaderLength() > 0) SipProvider.stripHeader(message);
                // Removes the word and any colons, then trims: "Balance: 12.50" gives "12.50".
                SipProvider.balanceAmount = message.toString().replaceAll("Balance", "").replaceAll(":", "").trim();
                client.showStatus(message);
            } catch (SocketTimeoutException e) {
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
