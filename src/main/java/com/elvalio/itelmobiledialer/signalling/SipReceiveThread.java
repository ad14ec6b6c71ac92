/*
 * Receives signalling datagrams while the client runs, strips the configured header and hands each
 * message to processSip. One buffer is reused for every packet, so processSip sees data that the
 * next receive overwrites.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

final class SipReceiveThread extends Thread
{
	final SipProvider client;

	SipReceiveThread(final SipProvider provider)
	{
		client = provider;
	}

	public final void run()
	{
		ByteArray message = new ByteArray(3200);
		DatagramPacket packet = new DatagramPacket(message.arr, 3200);
		while (client.running)
		{
			message.reset();
			try
			{
				// receive shrinks the packet length to the size of the last datagram, so it is
				// reset to the full 3200 bytes before each read.
				packet.setLength(3200);
				client.sipSocket.receive(packet); // blocked here
                message.length = packet.getLength();
				if (SipProvider.stunInfo.getHeaderLength() > 0) SipProvider.stripHeader(message);
				client.processSip(message);
			}
			catch (SocketTimeoutException e) { }
			catch (Exception e) { e.printStackTrace(); }
		}
	}
}
