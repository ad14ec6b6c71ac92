/*
 * Sends one DNS query for the client's selected domain to a single server and hands the reply to
 * the client. Each instance serves one request and closes its socket afterwards.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

final class UdpRequestThread extends Thread
{
	DatagramSocket socket;
	final SipProvider client;

	public UdpRequestThread(final SipProvider provider, final InetSocketAddress address)
	{
		client = provider;
		try
		{
			socket = new DatagramSocket();
			// A connected datagram socket only exchanges packets with that address, so replies
			// from other sources are not received.
			socket.connect(address);
			// The receive waits at most 10 s for the DNS reply.
			socket.setSoTimeout(10000);
		}
		catch (SocketException e)
		{
			e.printStackTrace();
		}
	}

	public final void run()
	{
		ByteArray query = new ByteArray();
		client.buildDnsQuery(query, client.selectDomain());
		// Moves on to the next DNS server for the following request before this one is sent,
		// whatever its outcome: with three servers, index 2 becomes 0.
		client.dnsServerIndex = ((client.dnsServerIndex + 1) % client.dnsServerCount);
        DatagramPacket requestPacket = new DatagramPacket(query.arr, query.offset, query.length);
		DatagramPacket responsePacket = new DatagramPacket(new byte[3200], 3200);
		try
		{
			socket.send(requestPacket);
			socket.receive(responsePacket);
			// getData returns the whole 3200-byte buffer, not only the received length.
			client.handleDnsReply(responsePacket.getData());
		}
		catch (Exception e)
		{
		}
		finally
		{
			// Closing in finally releases the socket whether the exchange worked, timed out or
			// failed; errors are otherwise dropped without a retry.
			if (socket != null) socket.close();
		}
	}
}
