/*
 * Sends one datagram to a given address on its own thread and hands the first reply to the
 * provider's STUN attribute parser. The constructor connects the socket and sets a 10-second
 * receive timeout, so run relies on it.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

final class DatagramExchange extends Thread {
	final SipProvider owner;
	DatagramSocket socket;
	ByteArray request;

	public DatagramExchange(SipProvider sipProvider, InetSocketAddress address, ByteArray packet) {
		owner = sipProvider;
		try {
			socket = new DatagramSocket();
			socket.connect(address);
			socket.setSoTimeout(10000);
		} catch (SocketException e) {
			e.printStackTrace();
		}
		request = new ByteArray(packet);
	}

	@Override
	public final void run() {
		DatagramPacket outgoing = new DatagramPacket(request.arr, request.offset, request.length);
		byte[] dst = new byte[3200];
		DatagramPacket incoming = new DatagramPacket(dst, dst.length);
		try {
			socket.send(outgoing);
			socket.receive(incoming);
			// Only the received length is passed on, so the unused tail of the 3200-byte buffer is
			// ignored; a timeout or send error skips this and just closes the socket.
			owner.parseStunAttributes(incoming.getData(), incoming.getLength());
		} catch(Exception e) {
		} finally {
			if (socket != null) socket.close();
		}
	}
}
