/*
 * Receives datagrams on the SMS socket, strips the configured header and passes the raw buffer and
 * length to processPacket. The loop depends on registrationOk rather than running, so it ends once
 * registration is lost and a pending receive returns or times out.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

final class UdpReceiveThread extends Thread
{
	final SipProvider client;

	UdpReceiveThread (SipProvider provider)
	{
		client = provider;
	}

	public final void run ()
	{
		ByteArray message = new ByteArray(3200);
		DatagramPacket packet = new DatagramPacket(message.arr, 3200);
		while (client.registrationOk)
		{
			message.reset();
			try
			{
                client.smsSocket.receive(packet); // blocked here
                message.length = packet.getLength();
				if (SipProvider.stunInfo.getHeaderLength() > 0) SipProvider.stripHeader(message);
				client.processPacket(message.arr, message.length);
			}
			catch (SocketTimeoutException e) {}
			catch (Exception e) {e.printStackTrace();}
		}
	}
}
