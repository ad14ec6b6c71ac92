package com.elvalio.itelmobiledialer.topup;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * Asks the operator's top-up service to credit the account: one UDP datagram
 * "TOPUP <user> <password>", answered with "Balance: <amount>" or "ERROR <reason>". The calling
 * thread waits for the answer (at most 3 s), so it must not be the main thread.
 */
public final class TopUpClient {
    private TopUpClient() {
    }

    /** The new balance as the balance thread shows it ("Balance: 22.50" gives "22.50"), or null. */
    public static String request(String username, String password, String host, int port) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            // Without a reply, receive throws after 3 s, and the catch turns that into null.
            socket.setSoTimeout(3000);
            byte[] request = ("TOPUP " + username + " " + password).getBytes();
            socket.send(new DatagramPacket(request, request.length, new InetSocketAddress(host, port)));
            // A reply longer than 512 bytes is cut to 512.
            DatagramPacket reply = new DatagramPacket(new byte[512], 512);
            socket.receive(reply);
            String text = new String(reply.getData(), 0, reply.getLength());
            // Every "Balance" and ":" is removed, not only the prefix. "ERROR ..." or any other
            // reply gives null.
            return text.startsWith("Balance") ? text.replaceAll("Balance", "").replaceAll(":", "").trim() : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including a failed send.
            if (socket != null) socket.close();
        }
    }
}
