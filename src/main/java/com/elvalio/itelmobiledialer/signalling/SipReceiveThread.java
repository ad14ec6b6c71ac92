package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

final class MediaReceiveThread extends Thread
{
	final SipProvider client;

	MediaReceiveThread(final SipProvider paramSipProvider)
	{
		client = paramSipProvider;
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
				long time1 = System.currentTimeMillis();
				// Resets the length, which an earlier receive shrank to the last packet's size;
				// without it longer packets would be cut.
				packet.setLength(3200);
				client.sipSocket.receive(packet); // blocked here
                message.length = packet.getLength();
				if (client.stunInfo.getHeaderLength() > 0) client.stripHeader(message);
				client.processMedia(message);
			}
			catch (SocketTimeoutException e) { }
			catch (Exception e) { e.printStackTrace(); }
		}
	}
}
