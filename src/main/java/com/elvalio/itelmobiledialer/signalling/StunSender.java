/*
 * Sends STUN requests on a daemon thread until the provider's switch IP becomes valid or the
 * provider stops or is no longer connecting. A first round tries each STUN server once,
 * round-robin from stunServerIndex, then a DNS server. If the IP is still invalid, saved STUN info
 * is loaded. Failing that, login packets go to random STUN servers every second, with a periodic
 * DNS request.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.net.InetSocketAddress;

final class StunSender extends Thread {
	final SipProvider owner;
	private int payloadLength;
	private ByteArray payload;

	StunSender(SipProvider sipProvider, ByteArray packet) {
		super("StunSend");
		owner = sipProvider;
		payloadLength = packet.length;
		// The 200 spare bytes leave room for the random padding appended on each pass.
		payload = new ByteArray(payloadLength + 200);
		payload.copy(packet);
		setDaemon(true);
	}

	@Override
	public final void run() {
		int serverIndex;
		InetSocketAddress address;
		int j;
		int paddingLength;
		int k;
		serverIndex = owner.stunServerIndex;
		SipProvider.prepareStun(owner);
		j = 0;
		while(j <= owner.stunServerCount && (owner.running && owner.connectPending)) {
			if(!SipProvider.stunInfo.isSwitchIpInvalid()) {
				return;
			}
			// pad the request with a random number of random bytes
			payload.length = payloadLength;
			paddingLength = RandomUtil.nextInt() % 50;
			k = 0;
			while(k < paddingLength) {
				payload.appendByte(RandomUtil.nextInt());
				k++;
			}
			// The last pass, with j equal to stunServerCount, goes to the DNS server; e.g. with 3
			// servers and start index 2, passes go to servers 2, 0, 1, then DNS.
			if(j == owner.stunServerCount) {
				address = owner.dnsServers[owner.dnsServerIndex];
				new UdpRequestThread(owner, address).start();
			} else {
				address = owner.stunServers[serverIndex];
				new DatagramExchange(owner, address, payload).start();
				serverIndex = (serverIndex + 1) % owner.stunServerCount;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			j++;
		}
		if(SipProvider.stunInfo.isSwitchIpInvalid() && (owner.running && owner.connectPending)) {
			owner.loadSavedStunInfo();
			if(SipProvider.stunInfo.isSwitchIpInvalid() && (owner.running && owner.connectPending)) {
				owner.selectStunServer();
				int attempts = 0;
				while(SipProvider.stunInfo.isSwitchIpInvalid() && (owner.running && owner.connectPending)) {
					attempts++;
					// attempts is raised first, so with 3 servers two attempts go to random STUN
					// servers and the third to the DNS server.
					if(attempts >= owner.stunServerCount) {
						address = owner.dnsServers[owner.dnsServerIndex];
						new UdpRequestThread(owner, address).start();
						attempts = 0;
					} else {
						owner.buildLoginPacket(payload);
						address = owner.stunServers[RandomUtil.nextInt() % owner.stunServerCount];
						DatagramExchange exchange = new DatagramExchange(owner, address, payload);
						exchange.start();
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
