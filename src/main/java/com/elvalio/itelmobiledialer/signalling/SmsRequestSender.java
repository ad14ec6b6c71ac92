/*
 * Sends one SMS to an SMS server over UDP on its own thread and records the outcome. run builds a
 * request from the provider's device id, user name, optional password and display name, plus the
 * destination and the text. It sends this up to three times with a 3-second receive timeout and
 * passes the first reply to the provider's handleResponse with a report stamped with the send
 * time. If no reply arrives, the user sees a toast and the report is recorded with status 1.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.text.Html;

import com.elvalio.itelmobiledialer.model.SmsReport;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

final class SmsRequestSender extends Thread {
	final SipProvider owner;
	private String destination;
	private String message;

	public SmsRequestSender(SipProvider sipProvider, String number, String text) {
		owner = sipProvider;
		destination = number;
		message = text;
	}

	@Override
	public final void run() {
		SmsReport smsReport = new SmsReport();
		smsReport.number = destination;
		smsReport.time = System.currentTimeMillis();
		smsReport.text = message;
		DatagramSocket socket = null;
		ByteArray request = null;
		ByteArray response = null;
		DatagramPacket packet = null;
		int success = 0;
		String display = null;
		try {
			socket = new DatagramSocket();
			socket.connect(owner.smsServerAddress);
			socket.setSoTimeout(3000);
			request = new ByteArray(3200);
			response = new ByteArray(3200);
			packet = new DatagramPacket(response.arr, 3200);
			// A 4-byte header whose bytes 2 and 3 are patched once the body length is known; each
			// field after it is two tag bytes, a two-byte big-endian length, then the bytes.
			request.appendByte(1);
			request.appendByte(1);
			request.appendByte(0);
			request.appendByte(0);
			request.appendByte(1);
			request.appendByte(4);
			// Length goes out as high byte then low byte, e.g. 300 gives 1 and 44.
			request.appendByte(owner.deviceId.length >> 8 & 255);
			request.appendByte(owner.deviceId.length & 255);
			request.append(owner.deviceId);
			request.appendByte(1);
			request.appendByte(5);
			request.appendByte(owner.userName.length >> 8 & 255);
			request.appendByte(owner.userName.length & 255);
			request.append(owner.userName);
			if(owner.dialerService.isSmsAuthEnabled()) {
				request.appendByte(1);
				request.appendByte(7);
				request.appendByte(owner.password.length >> 8 & 255);
				request.appendByte(owner.password.length & 255);
				request.append(owner.password);
			}
			// With no display name set, the user name fills the same field.
			if(owner.displayName.length == 0) {
				request.appendByte(1);
				request.appendByte(6);
				request.appendByte(owner.userName.length >> 8 & 255);
				request.appendByte(owner.userName.length & 255);
				request.append(owner.userName);
			} else {
				request.appendByte(1);
				request.appendByte(6);
				request.appendByte(owner.displayName.length >> 8 & 255);
				request.appendByte(owner.displayName.length & 255);
				request.append(owner.displayName);
			}
			request.appendByte(1);
			request.appendByte(2);
			ByteArray tempDest = new ByteArray(destination);
			request.appendByte(tempDest.length >> 8 & 255);
			request.appendByte(tempDest.length & 255);
			request.append(tempDest);
			request.appendByte(1);
			request.appendByte(3);
			ByteArray tempMsg = new ByteArray(message);
			request.appendByte(tempMsg.length >> 8 & 255);
			request.appendByte(tempMsg.length & 255);
			request.append(tempMsg);
			// bytes 2 and 3 carry the length of everything after the 4-byte header
			request.arr[2] = (byte)(request.length - 4 >> 8 & 255);
			request.arr[3] = (byte)(request.length - 4 & 255);
			for(int i = 0; i < 3;  i++) {
				ByteArray outgoing = new ByteArray(3200);
				// sendPacket gets a copy, so the request stays unchanged for the next attempt.
				outgoing.copy(request);
				owner.sendPacket(socket, outgoing);
				try {
					socket.receive(packet);
					response.length = packet.getLength();
					// When the STUN info reports a header length, that header is stripped before
					// the reply is parsed.
					if(SipProvider.stunInfo.getHeaderLength() > 0) {
						SipProvider.stripHeader(response);
					}
					owner.handleResponse(response, smsReport);
					success = 1;
					break;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(success == 0) {
				display = Html.fromHtml("<p>SMS could not be sent to" + destination + "</p><p>No response from Server!!</p>").toString();
				owner.dialerService.showToast(display);
				smsReport.status = 1;
				owner.callHistory.record(smsReport);
			}
		} catch (SocketException e) {
			e.printStackTrace();
		} finally {
			if (socket != null) socket.close();
		}
	}
}
