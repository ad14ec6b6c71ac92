package com.elvalio.itelmobiledialer.topup;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * Asks the operator's top-up service to credit the account: one UDP datagram
 * "TOPUP <user> <password>", answered with "Balance: <amount>" or "ERROR <reason>". Runs on its
 * own thread, so callers on the main thread do no network work.
 */
public final class TopUpClient {
    private TopUpClient() {
    }

    public static void request(final String username, final String password, final String host, final int port) {
        new Thread("TopUp") {
            @Override
            public void run() {
                DatagramSocket socket = null;
                try {
                    socket = new DatagramSocket();
                    socket.setSoTimeout(3000);
                    byte[] request = ("TOPUP " + username + " " + password).getBytes();
                    socket.send(new DatagramPacket(request, request.length, new InetSocketAddress(host, port)));
                    byte[] reply = new byte[512];
                    socket.receive(new DatagramPacket(reply, reply.length));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (socket != null) socket.close();
                }
            }
        }.start();
    }
}
