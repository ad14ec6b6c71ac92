package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.elvalio.itelmobiledialer.database.CallHistory;
import com.elvalio.itelmobiledialer.database.CallRecord;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.media.MediaDataSender;
import com.elvalio.itelmobiledialer.media.RtpReceiverThread;
import com.elvalio.itelmobiledialer.model.SmsReport;
import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.newMessaging.MessageProcessor;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.RandomUtil;
import com.elvalio.mobiledialer.our_call.our_call.R;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The client side of the operator's services. It provisions itself (a STUN-style request carrying
 * the operator code; the reply's type-length-value attributes fill StunInfo), then talks SIP over
 * UDP to the switch the reply names (REGISTER with MD5 digest, presence PUBLISH/SUBSCRIBE, MESSAGE,
 * INFO for the rate), asks the balance server, and owns every network thread of the engine.
 * DialerService creates it once; startSip may run again on the same object.
 */
public final class SipProvider {
	// Provisioning packets: a 20-byte STUN header (type, attribute length, magic cookie,
	// transaction id), then attributes of type(2) length(2) value padded to 4 bytes.
	static final int BINDING_REQUEST = 0x0001;
	static final int BINDING_RESPONSE = 0x0101;
	/**
	 * This is STUN's fixed cookie; a reply without it at bytes 4 to 7 is dropped in
	 * parseStunAttributes.
	 */
	static final int MAGIC_COOKIE = 0x2112A442;
	// request attributes
	static final int ATTR_USERNAME = 0x0006;
	/**
	 * Types from 0xC000 lie in STUN's comprehension-optional range; unknown types reach the
	 * default case and are skipped.
	 */
	static final int ATTR_OP_CODE = 0xC000;
	// reply attributes; an address is 0, family 1, port(2), IPv4(4), as STUN's MAPPED-ADDRESS
	static final int ATTR_SWITCH = 0xC001;
	static final int ATTR_BALANCE_SERVER = 0xC002;
	static final int ATTR_SMS_SERVER = 0xC003;
	static final int ATTR_TOPUP_SERVER = 0xC004;
	static final int ATTR_AUTOSIGNUP_SERVER = 0xC005;
	// text and byte values
	static final int ATTR_OPERATOR_NAME = 0xC010;
	static final int ATTR_OPERATOR_WEBSITE = 0xC011;
	static final int ATTR_IVR_EXTENSION = 0xC012;
	static final int ATTR_ADVERTISEMENT = 0xC013;
	static final int ATTR_HEADER = 0xC014;
	static final int ATTR_FOOTER = 0xC015;
	static final int ATTR_RTP_HEADER = 0xC016;
	// 4-byte big-endian numbers; flags are 0 or 1
	static final int ATTR_ADVERTISEMENT_DELAY = 0xC020;
	static final int ATTR_IM = 0xC021;
	static final int ATTR_CALLTHROUGH = 0xC022;
	static final int ATTR_AUTO_PROVISION = 0xC023;
	static final int ATTR_XOR_RTP = 0xC024;
	static final int ATTR_RANDOM_PACKET = 0xC025;
	static final int ATTR_DUPLICATE_PACKET = 0xC026;
	static final int ATTR_ONE_BYTE_SEQUENCE = 0xC027;
	static final int ATTR_DUMMY_BIG_FRAME = 0xC028;
	static final int ATTR_JITTER_BUFFER = 0xC029;
	static final int ATTR_FRAMES_PER_PACKET = 0xC02A;

	/**
	 * Static so that screens can read it; it changes only through setRegistered, which also tells
	 * the screens.
	 */
	public static volatile boolean registered = false;
	/**
	 * Replaced whole by loadSavedStunInfo and reset in place by prepareStun, so read one reference
	 * per use.
	 */
	public static volatile StunInfo stunInfo = new StunInfo();
	public static String balanceAmount;
	/**
	 * The provider constructed last; getRtpSession reads through it.
	 */
	private static volatile SipProvider current;

	final DialerService dialerService;
	final CallHistory callHistory;
	private final SharedPreferences prefs;
	/**
	 * Keeps start, stop, rebind and provisioning replies apart; calls and registration use other
	 * locks.
	 */
	private final Object lifecycle = new Object();

	volatile boolean running = false;
	/**
	 * True from startSip until onProvisioned. Provisioning replies count only then, and
	 * rebindSocket does not connect then.
	 */
	volatile boolean connectPending = false;
	volatile boolean registrationOk = false;
	DatagramSocket balanceSocket;
	DatagramSocket sipSocket;
	DatagramSocket smsSocket;
	public DatagramSocket rtpSocket;

	/**
	 * Start empty so the lists are never null before loadServers.
	 */
	InetSocketAddress[] stunServers = new InetSocketAddress[0];
	int stunServerCount;
	int stunServerIndex;
	InetSocketAddress[] dnsServers = new InetSocketAddress[0];
	int dnsServerIndex;
	int dnsServerCount;

	public InetSocketAddress smsServerAddress;
	public InetSocketAddress topUpServerAddress;
	private InetSocketAddress switchAddress;
	private InetSocketAddress balanceServerAddress;
	private InetSocketAddress autoSignupAddress;
	ByteArray deviceId;
	ByteArray userName;
	ByteArray password;
	ByteArray displayName;

	/**
	 * Failed REGISTERs since the last success; a 2xx, startSip, reconnect and resetRefreshTimer
	 * set it back to 0.
	 */
	int registerFailures;
	boolean presenceEnabled;

	public volatile CallState callState = CallState.IDLE;
	public volatile boolean incomingCallActive;
	public volatile boolean mediaPending;
	public SocketAddress rtpRemoteAddress;
	/**
	 * The RTP payload type for DTMF: 101 unless the other side's SDP names another, and reset for
	 * each call.
	 */
	public int dtmfPayloadType = 101;
	/**
	 * onProvisioned sets it to sendDummyBigFrame + 200 bytes.
	 */
	public ByteArray sendBuffer = new ByteArray(200);
	public RtpReceiverThread rtpSession;
	public MediaDataSender mediaSender;

	private MessageProcessor messageProcessor;
	private PresenceSubscriber presenceSubscriber;
	private SipRegistrationThread registrationThread;
	private final ArrayList<Thread> receivers = new ArrayList<Thread>();

	// SIP session values
	private String localHost = "";
	private int localPort;
	/**
	 * Fixed per provider, so REGISTER and PUBLISH keep one Call-ID each ("reg" or "pub" + session)
	 * across refreshes.
	 */
	private final String session = randomToken(10);
	/**
	 * The From tag of REGISTER, shared by PUBLISH and SUBSCRIBE.
	 */
	private final String registerTag = randomToken(10);
	private int registerCSeq;
	/**
	 * The Expires of the last REGISTER: a challenge resends with it, and a 2xx counts as
	 * registered only when it is not 0.
	 */
	private int registerExpires = 60;
	private volatile boolean registerPending;
	/**
	 * CSeq of the last REGISTER sent with credentials; a 401 or 407 to that CSeq that is not stale
	 * means they were refused.
	 */
	private int authorizedCSeq = -1;
	private String realm;
	private String nonce;
	private String qop;
	private String opaque;
	/**
	 * Set back to 0 with each new nonce, so the first authorized request sends nc=00000001.
	 */
	private int nonceCount;
	private int publishCSeq;
	/**
	 * Shared by all SUBSCRIBEs; each one takes the next number.
	 */
	private int requestCSeq;
	/**
	 * The Call-ID of the latest rate query; answers to older ones are ignored.
	 */
	private volatile String infoCallId = "";

	public SipProvider(DialerService service) {
		dialerService = service;
		callHistory = CallHistory.getInstance(service);
		prefs = service.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		// The newest provider replaces the older one for getRtpSession.
		current = this;
	}

	public static StunInfo getStunInfo() {
		return stunInfo;
	}

	/**
	 * The media receiver of the live provider (the call screen resets its playback on connect).
	 */
	public static RtpReceiverThread getRtpSession() {
		// Needs a provider that has finished provisioning; before that rtpSession is null.
		return current.rtpSession;
	}

	public Context getContext() {
		return dialerService;
	}

	public DialerService getDialerService() {
		return dialerService;
	}

	// ---------------------------------------------------------------- lifecycle

	/**
	 * Opens the sockets and starts provisioning; the rest starts once the provisioning reply (or
	 * the saved one) is in. A running session is stopped first.
	 */
	public void startSip() {
		synchronized (lifecycle) {
			// stopSip takes the same lock again; Java monitors are reentrant, so this does not
			// block.
			if (running) stopSip();
			registerFailures = 0;
			presenceEnabled = false;
			// With no nonce, the first REGISTER goes without credentials and waits for a
			// challenge.
			nonce = null;
			loadAccount();
			try {
				sipSocket = openSocket();
				smsSocket = openSocket();
				balanceSocket = openSocket();
				// Its port goes into every SDP; rebindSocket leaves this socket alone.
				rtpSocket = openSocket();
			} catch (SocketException e) {
				e.printStackTrace();
				// On failure running stays false, so no provisioning runs and rebindSocket does
				// nothing.
				return;
			}
			// Both are set before StunSender starts, since a reply counts only while running and
			// connectPending.
			connectPending = true;
			running = true;
			ByteArray packet = new ByteArray(512);
			buildLoginPacket(packet);
			new StunSender(this, packet).start();
		}
	}

	public void stopSip() {
		synchronized (lifecycle) {
			// Expires 0 unregisters while the socket is still open; no answer is awaited.
			if (registered) refreshRegistration(0);
			running = false;
			connectPending = false;
			registrationOk = false;
			// Set before the threads stop, so every screen shows not registered even while the
			// joins take time.
			setRegistered(false);
			if (registrationThread != null) registrationThread.stopRegistration();
			if (messageProcessor != null) messageProcessor.stopProcessor();
			if (mediaSender != null) mediaSender.release();
			if (rtpSession != null) rtpSession.stopReceiver();
			// Closing makes blocked receives fail at once instead of at their 1 s timeout.
			closeSockets();
			for (int i = 0; i < receivers.size(); i++) {
				try {
					// Waits for each receive thread, so none of them touches the next session's
					// sockets.
					receivers.get(i).join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			receivers.clear();
			// last: it does not end while it still waits for the contacts to load
			if (presenceSubscriber != null) presenceSubscriber.stopSending();
			registrationThread = null;
			presenceSubscriber = null;
			messageProcessor = null;
			// A call in progress is dropped without endCall and leaves no call record.
			callState = CallState.IDLE;
		}
	}

	/**
	 * Registers again now with the saved account (after signup or a password change); starts the
	 * whole session when none is running.
	 */
	public void reconnect() {
		loadAccount();
		registerFailures = 0;
		nonce = null;
		if (registrationThread != null) {
			registrationThread.setDelay(0);
		} else if (!running) {
			// startSip opens sockets and may wait for the lifecycle lock, so it runs on a new
			// thread.
			new Thread(new Runnable() {
				public void run() {
					startSip();
				}
			}).start();
		}
	}

	/**
	 * On a network change the signalling sockets are opened anew and registration is refreshed
	 * at once.
	 */
	public void rebindSocket() throws SocketException {
		synchronized (lifecycle) {
			if (!running) return;
			DatagramSocket oldSip = sipSocket, oldSms = smsSocket, oldBalance = balanceSocket;
			sipSocket = openSocket();
			smsSocket = openSocket();
			balanceSocket = openSocket();
			// The new sockets are in the fields before the old ones close, so a send never finds a
			// closed field.
			oldSip.close();
			oldSms.close();
			oldBalance.close();
			// While provisioning is pending there are no addresses yet; onProvisioned connects the
			// new sockets then.
			if (!connectPending) {
				connectSockets();
				if (registrationThread != null) registrationThread.setDelay(0);
			}
		}
	}

	/**
	 * Restarts the refresh timing: failures are forgotten and the next REGISTER goes out now.
	 */
	public void resetRefreshTimer() {
		registerFailures = 0;
		if (registrationThread != null) registrationThread.setDelay(0);
	}

	private void loadAccount() {
		userName = new ByteArray(dialerService.getUsername());
		password = new ByteArray(dialerService.getPassword());
		displayName = new ByteArray(0);
		String androidId = Settings.Secure.getString(dialerService.getContentResolver(), Settings.Secure.ANDROID_ID);
		// String.valueOf turns a missing ANDROID_ID into the text "null" instead of failing.
		deviceId = new ByteArray(String.valueOf(androidId));
	}

	private static DatagramSocket openSocket() throws SocketException {
		DatagramSocket socket = new DatagramSocket();
		// receive loops look at running once a second
		socket.setSoTimeout(1000);
		return socket;
	}

	private void closeSockets() {
		DatagramSocket[] sockets = {sipSocket, smsSocket, balanceSocket, rtpSocket};
		for (int i = 0; i < sockets.length; i++) {
			if (sockets[i] != null) sockets[i].close();
		}
	}

	/**
	 * Connects the signalling sockets to the provisioned servers, so plain sends reach them and
	 * only their datagrams are received. A server given with port 0 is left out.
	 */
	private void connectSockets() throws SocketException {
		sipSocket.connect(switchAddress);
		// The local address and port are known only after connect; Via, Contact and SDP use them.
		localHost = sipSocket.getLocalAddress().getHostAddress();
		localPort = sipSocket.getLocalPort();
		// A balance server with port 0 leaves its socket unconnected, and requestBalance then
		// sends nothing.
		if (balanceServerAddress.getPort() != 0) balanceSocket.connect(balanceServerAddress);
		// The same goes for auto-signup; sendSmsPacket checks isConnected.
		if (autoSignupAddress != null && autoSignupAddress.getPort() != 0) smsSocket.connect(autoSignupAddress);
	}

	// ---------------------------------------------------------------- provisioning

	/**
	 * Before the probing rounds: clears the StunInfo and reads the server lists from the setting.
	 */
	static void prepareStun(SipProvider provider) {
		stunInfo.reset();
		stunInfo.advertisementTexts.clear();
		provider.loadServers();
	}

	/**
	 * Before open-ended probing the lists are read again, so a changed setting takes effect.
	 */
	void selectStunServer() {
		loadServers();
	}

	private void loadServers() {
		stunServers = parseServers(setting("provisioning_servers", R.string.provisioning_servers));
		stunServerCount = stunServers.length;
		stunServerIndex = 0;
		dnsServers = parseServers(setting("dns_servers", R.string.dns_servers));
		dnsServerCount = dnsServers.length;
		dnsServerIndex = 0;
	}

	/** The preference of that name, or the resource when it is not set. */
	private String setting(String key, int resource) {
		return prefs.getString(key, dialerService.getString(resource));
	}

	/** "host:port" entries separated by commas, semicolons or spaces. */
	private static InetSocketAddress[] parseServers(String list) {
		ArrayList<InetSocketAddress> servers = new ArrayList<InetSocketAddress>();
		String[] entries = list.split("[,;\\s]+");
		for (int i = 0; i < entries.length; i++) {
			int colon = entries[i].lastIndexOf(':');
			// lastIndexOf keeps any colons in the host; an entry with no host or no colon is
			// dropped.
			if (colon <= 0) continue;
			try {
				servers.add(new InetSocketAddress(entries[i].substring(0, colon), Integer.parseInt(entries[i].substring(colon + 1))));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		return servers.toArray(new InetSocketAddress[servers.size()]);
	}

	/**
	 * The provisioning request: a Binding request carrying the operator code and the user name.
	 */
	void buildLoginPacket(ByteArray out) {
		startStunMessage(out, BINDING_REQUEST);
		// The operator code goes first, then the user name; each value is padded to 4 bytes.
		appendAttribute(out, ATTR_OP_CODE, dialerService.getOpCode().getBytes());
		appendAttribute(out, ATTR_USERNAME, dialerService.getUsername().getBytes());
		endStunMessage(out);
	}

	private static void startStunMessage(ByteArray out, int type) {
		out.reset();
		out.appendByte(type >> 8);
		out.appendByte(type);
		// The length is a placeholder until endStunMessage writes it.
		out.appendByte(0);
		out.appendByte(0);
		appendInt(out, MAGIC_COOKIE);
		// 12 random bytes make the transaction id.
		for (int i = 0; i < 12; i++) out.appendByte(RandomUtil.nextInt());
	}

	/** Writes the attribute length into the header, so trailing padding bytes are not read. */
	private static void endStunMessage(ByteArray out) {
		// The length leaves out the 20-byte header: two 8-byte attributes make 36 bytes, so 16 is
		// written.
		out.arr[out.offset + 2] = (byte) ((out.length - 20) >> 8);
		out.arr[out.offset + 3] = (byte) (out.length - 20);
	}

	private static void appendAttribute(ByteArray out, int type, byte[] value) {
		out.appendByte(type >> 8);
		out.appendByte(type);
		out.appendByte(value.length >> 8);
		out.appendByte(value.length);
		for (int i = 0; i < value.length; i++) out.appendByte(value[i]);
		// A 5-byte value gets 3 zero bytes, and its length field stays 5.
		for (int i = value.length; i % 4 != 0; i++) out.appendByte(0);
	}

	private static void appendInt(ByteArray out, int value) {
		out.appendByte(value >> 24);
		out.appendByte(value >> 16);
		out.appendByte(value >> 8);
		out.appendByte(value);
	}

	private static int readShort(byte[] data, int position) {
		// Java bytes are signed, so each is masked with 255: 0xC0 0x01 reads as 49153, not a
		// negative number.
		return (data[position] & 255) << 8 | data[position + 1] & 255;
	}

	private static int readInt(byte[] data, int position) {
		return readShort(data, position) << 16 | readShort(data, position + 2);
	}

	/**
	 * Fills StunInfo from a provisioning reply. The switch address is set last, since StunSender
	 * stops probing as soon as it is there. A reply that is not a Binding success is ignored.
	 */
	void parseStunAttributes(byte[] data, int len) {
		synchronized (lifecycle) {
			// Replies after provisioning finished, replies to a stopped session, and anything
			// shorter than a header are dropped.
			if (!running || !connectPending || len < 20 || readShort(data, 0) != BINDING_RESPONSE || readInt(data, 4) != MAGIC_COOKIE) return;
			StunInfo info = stunInfo;
			// Reading stops at the stated length, so trailing bytes such as a FOOTER are never
			// parsed.
			int end = Math.min(len, 20 + readShort(data, 2));
			String switchIp = "";
			int position = 20;
			while (position + 4 <= end) {
				int type = readShort(data, position);
				int length = readShort(data, position + 2);
				int value = position + 4;
				// A truncated attribute ends parsing; what was read before it stays.
				if (value + length > end) break;
				String text = new String(data, value, length);
				// Each value is read in every form and the type picks the one that counts; a value
				// too short for a form gives 0.
				int number = length >= 4 ? readInt(data, value) : 0;
				// In an address the port is at +2 and the IPv4 at +4, so it needs at least 8
				// bytes.
				int port = length >= 8 ? readShort(data, value + 2) : 0;
				int ip = length >= 8 ? readInt(data, value + 4) : 0;
				switch (type) {
				case ATTR_SWITCH:
					info.switchIPInt = ip;
					info.SWITCH_PORT = port;
					switchIp = ipText(ip);
					break;
				case ATTR_BALANCE_SERVER:
					info.balanceServerIP = ip;
					info.balanceServerPort = port;
					break;
				case ATTR_SMS_SERVER:
					info.smsServerIP = ip;
					info.smsServerPort = port;
					break;
				case ATTR_TOPUP_SERVER:
					info.mobileTopUpServerIP = ip;
					info.mobileTopUpServerPort = port;
					break;
				case ATTR_AUTOSIGNUP_SERVER:
					info.AUTOSIGNUP_IP = new ByteArray(ipText(ip));
					info.AUTOSIGNUP_PORT = port;
					break;
				case ATTR_OPERATOR_NAME: info.operatorName = new ByteArray(text); break;
				case ATTR_OPERATOR_WEBSITE: info.operatorWebsite = new ByteArray(text); break;
				case ATTR_IVR_EXTENSION: info.IVR_EXTENSION = new ByteArray(text); break;
				case ATTR_ADVERTISEMENT: info.advertisementTexts.add(text); break;
				case ATTR_HEADER: info.HEADER = bytes(data, value, length); break;
				case ATTR_FOOTER: info.FOOTER = bytes(data, value, length); break;
				case ATTR_RTP_HEADER: info.RTP_HEADER = bytes(data, value, length); break;
				case ATTR_ADVERTISEMENT_DELAY: info.ADVERTISEMENT_DELAY = number; break;
				case ATTR_IM: info.IM = number != 0; break;
				case ATTR_CALLTHROUGH: info.CALLTHROUGH = number != 0; break;
				case ATTR_AUTO_PROVISION: info.AUTO_PROVISION = number != 0; break;
				case ATTR_XOR_RTP: info.useXorRTP = number; break;
				case ATTR_RANDOM_PACKET: info.randomOutgoingPacket = number != 0; break;
				case ATTR_DUPLICATE_PACKET: info.duplicateOutgoingPacket = number; break;
				case ATTR_ONE_BYTE_SEQUENCE: info.useOneByteSequence = number; break;
				case ATTR_DUMMY_BIG_FRAME: info.sendDummyBigFrame = number; break;
				case ATTR_JITTER_BUFFER: info.jitterBufferLength = number; break;
				case ATTR_FRAMES_PER_PACKET: info.OUTGOING_FRAME_PER_PACKET = number; break;
				default: break;
				}
				// The next attribute starts after the padded value: length 5 moves on 4 + 8 bytes.
				position = value + (length + 3) / 4 * 4;
			}
			// Without a switch IP and port the reply is not used and probing goes on; fields read
			// so far stay in stunInfo.
			if (switchIp.length() == 0 || info.SWITCH_PORT == 0) return;
			info.SWITCH_IP = new ByteArray(switchIp);
			saveStunInfo();
			onProvisioned();
		}
	}

	/** Empty framing bytes mean none, as after StunInfo.reset(). */
	private static ByteArray bytes(byte[] data, int position, int length) {
		if (length == 0) return null;
		ByteArray value = new ByteArray(length);
		for (int i = 0; i < length; i++) value.appendByte(data[position + i]);
		return value;
	}

	private static String ipText(int ip) {
		// >>> keeps the top byte within 0 to 255: 0xC0A80001 gives 192.168.0.1.
		return (ip >>> 24) + "." + (ip >> 16 & 255) + "." + (ip >> 8 & 255) + "." + (ip & 255);
	}

	private static InetSocketAddress address(int ip, int port) {
		try {
			byte[] bytes = {(byte) (ip >> 24), (byte) (ip >> 16), (byte) (ip >> 8), (byte) ip};
			return new InetSocketAddress(InetAddress.getByAddress(bytes), port);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The last good StunInfo is kept per operator code. */
	private String savedStunFile() {
		// Each operator code has its own file, so one operator's servers are never used for
		// another's code.
		return "stun_info_" + dialerService.getOpCode();
	}

	private void saveStunInfo() {
		try {
			ObjectOutputStream out = new ObjectOutputStream(dialerService.openFileOutput(savedStunFile(), Context.MODE_PRIVATE));
			// StunInfo must stay Serializable; a file it can no longer read makes
			// loadSavedStunInfo simply return.
			out.writeObject(stunInfo);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * When no server answered: continues with the StunInfo saved by the last good provisioning for
	 * this operator code, if there is one.
	 */
	void loadSavedStunInfo() {
		StunInfo saved;
		try {
			ObjectInputStream in = new ObjectInputStream(dialerService.openFileInput(savedStunFile()));
			saved = (StunInfo) in.readObject();
			in.close();
		} catch (Exception e) {
			return;
		}
		synchronized (lifecycle) {
			// Checked under the lock, because a live reply may have provisioned the session while
			// the file was being read.
			if (!running || !connectPending || saved.isSwitchIpInvalid()) return;
			stunInfo = saved;
			onProvisioned();
		}
	}

	/**
	 * After provisioning: server addresses, operator name and website, then the receive threads,
	 * the IM processor, the media threads and registration.
	 */
	private void onProvisioned() {
		// SWITCH_IP is text and may be resolved as a name; the other servers are raw IPv4 numbers.
		switchAddress = new InetSocketAddress(stunInfo.SWITCH_IP.toString(), stunInfo.SWITCH_PORT);
		smsServerAddress = address(stunInfo.smsServerIP, stunInfo.smsServerPort);
		topUpServerAddress = address(stunInfo.mobileTopUpServerIP, stunInfo.mobileTopUpServerPort);
		balanceServerAddress = address(stunInfo.balanceServerIP, stunInfo.balanceServerPort);
		autoSignupAddress = stunInfo.isAutoSignupIpInvalid() ? null
				: new InetSocketAddress(stunInfo.AUTOSIGNUP_IP.toString(), stunInfo.AUTOSIGNUP_PORT);
		try {
			connectSockets();
		} catch (SocketException e) {
			e.printStackTrace();
		}
		// Room for sendDummyBigFrame bytes more than the 200 used before provisioning.
		sendBuffer = new ByteArray(stunInfo.sendDummyBigFrame + 200);
		// the media sender needs some address before the first call sets the real one
		rtpRemoteAddress = switchAddress;
		// Cleared before the threads start, so from here on rebindSocket reconnects the sockets
		// itself.
		connectPending = false;
		dialerService.setOperatorName(stunInfo.operatorName.toString());
		dialerService.setOperatorWebsite(stunInfo.operatorWebsite.toString());
		dialerService.onStunProcessed();
		registrationOk = true;
		receivers.add(new SipReceiveThread(this));
		receivers.add(new UdpReceiveThread(this));
		receivers.add(new BalanceReceiveThread(this));
		// Started only once the list is full; stopSip joins this same list.
		for (int i = 0; i < receivers.size(); i++) receivers.get(i).start();
		messageProcessor = new MessageProcessor(dialerService, this);
		messageProcessor.start();
		mediaSender = new MediaDataSender(this);
		rtpSession = new RtpReceiverThread(this);
		registrationThread = new SipRegistrationThread(this);
		// Started last, since its REGISTERs need connected sockets and a domain.
		registrationThread.start();
	}

	/** The domain the DNS fallback asks for. */
	String selectDomain() {
		return setting("provisioning_domain", R.string.provisioning_domain);
	}

	/**
	 * DNS fallback request: a standard query (RFC 1035) for the TXT records of the domain, each of
	 * which names a provisioning server as "host:port".
	 */
	void buildDnsQuery(ByteArray out, String domain) {
		out.reset();
		int id = RandomUtil.nextInt();
		// A random 16-bit query id.
		out.appendByte(id >> 8);
		out.appendByte(id);
		out.appendByte(0x01); // recursion desired
		out.appendByte(0);
		out.appendByte(0);
		out.appendByte(1); // one question
		// The answer, authority and additional counts are all 0.
		for (int i = 0; i < 6; i++) out.appendByte(0);
		String[] labels = domain.split("\\.");
		for (int i = 0; i < labels.length; i++) {
			// Each label goes as a length byte plus its text: "a.b" becomes 1 a 1 b, then the
			// final 0.
			out.appendByte(labels[i].length());
			out.append(labels[i]);
		}
		out.appendByte(0);
		out.appendByte(0);
		out.appendByte(16); // TXT
		out.appendByte(0);
		out.appendByte(1); // IN
	}

	/**
	 * Reads the DNS reply (its counts say how long it is); each server named by its TXT records is
	 * asked at once and joins the provisioning servers for later attempts.
	 */
	void handleDnsReply(byte[] data) {
		int questions = readShort(data, 4);
		int answers = readShort(data, 6);
		int position = 12;
		// Each question is its name followed by 4 bytes of type and class.
		for (int i = 0; i < questions; i++) position = skipName(data, position) + 4;
		ArrayList<String> found = new ArrayList<String>();
		for (int i = 0; i < answers; i++) {
			position = skipName(data, position);
			int type = readShort(data, position);
			// After the name come type (2), class (2) and TTL (4); the data length is at +8 and
			// the data at +10.
			int length = readShort(data, position + 8);
			int value = position + 10;
			// TXT data is a run of length-prefixed strings, each one a "host:port" entry.
			for (int text = value; type == 16 && text < value + length; text += 1 + (data[text] & 255)) {
				found.add(new String(data, text + 1, data[text] & 255));
			}
			position = value + length;
		}
		InetSocketAddress[] servers = parseServers(TextUtils.join(",", found));
		ByteArray packet = new ByteArray(512);
		buildLoginPacket(packet);
		// Each server found is asked at once, each on its own thread.
		for (int i = 0; i < servers.length; i++) new DatagramExchange(this, servers[i], packet).start();
		ArrayList<InetSocketAddress> all = new ArrayList<InetSocketAddress>(Arrays.asList(stunServers));
		all.addAll(Arrays.asList(servers));
		// Appended to the list, so later probing rounds include them.
		stunServers = all.toArray(new InetSocketAddress[all.size()]);
		stunServerCount = stunServers.length;
	}

	private static int skipName(byte[] data, int position) {
		while ((data[position] & 255) != 0) {
			// A compression pointer (top bits 11) ends the name after 2 bytes.
			if ((data[position] & 0xC0) == 0xC0) return position + 2;
			position += 1 + (data[position] & 255);
		}
		// The name ends after its terminating zero byte.
		return position + 1;
	}

	// ---------------------------------------------------------------- framing and dispatch

	/**
	 * Sends one datagram on a connected socket, inside the provisioned HEADER and FOOTER when
	 * there are any. Calls from the main thread (broadcast receivers) send from a new thread, as
	 * Android allows no network use on the main thread.
	 */
	void sendPacket(final DatagramSocket socket, ByteArray data) {
		ByteArray framed = data;
		// Framing is added only when provisioning gave a HEADER or FOOTER; otherwise the data goes
		// as it is.
		if (stunInfo.getHeaderLength() > 0 || stunInfo.getFooterLength() > 0) {
			framed = new ByteArray(stunInfo.getHeaderLength() + data.length + stunInfo.getFooterLength());
			if (stunInfo.HEADER != null) framed.append(stunInfo.HEADER);
			framed.append(data);
			if (stunInfo.FOOTER != null) framed.append(stunInfo.FOOTER);
		}
		final DatagramPacket packet = new DatagramPacket(framed.arr, framed.offset, framed.length);
		// Sends from other threads happen here, in the order they were called.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			new Thread("SipSend") {
				public void run() {
					send(socket, packet);
				}
			}.start();
		} else {
			send(socket, packet);
		}
	}

	private static void send(DatagramSocket socket, DatagramPacket packet) {
		try {
			socket.send(packet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the HEADER in front and the FOOTER at the end, moving the content to the start of
	 * the array (callers read arr from 0).
	 */
	static void stripHeader(ByteArray message) {
		// The content length is the message minus HEADER and FOOTER, never below 0: 100 bytes with
		// 8 and 4 leave 88.
		int length = Math.max(0, message.length - stunInfo.getHeaderLength() - stunInfo.getFooterLength());
		// System.arraycopy copies correctly even though source and target overlap.
		System.arraycopy(message.arr, message.offset + stunInfo.getHeaderLength(), message.arr, 0, length);
		message.offset = 0;
		message.length = length;
	}

	private void sendSip(String text) {
		sendPacket(sipSocket, new ByteArray(text));
	}

	/** The SIP dispatcher: every datagram from the switch. */
	void processSip(ByteArray message) {
		SipMessage sip = new SipMessage(message.toString());
		// Responses go by their CSeq method, requests by their method. A 2xx to PUBLISH turns
		// presenceEnabled on, and any other answer turns it off.
		if (sip.method == null) {
			String method = sip.cseqMethod();
			if (method.equals("REGISTER")) onRegisterResponse(sip);
			else if (method.equals("PUBLISH")) presenceEnabled = sip.statusCode >= 200 && sip.statusCode < 300;
			else if (method.equals("SUBSCRIBE")) onSubscribeResponse(sip);
			else if (method.equals("MESSAGE")) passToProcessor(sip);
			else if (method.equals("INFO")) onInfoResponse(sip);
			else if (method.equals("INVITE")) onInviteResponse(sip);
		} else if (sip.method.equals("MESSAGE") || sip.method.equals("ACK")) {
			passToProcessor(sip);
		} else if (sip.method.equals("NOTIFY")) {
			onNotify(sip);
		} else if (sip.method.equals("OPTIONS")) {
			sendSip(response(sip, 200, "OK", ""));
		} else if (sip.method.equals("INVITE")) {
			onInvite(sip);
		} else if (sip.method.equals("BYE") || sip.method.equals("CANCEL")) {
			onCallEnded(sip);
		} else {
			// Any other request gets 501.
			sendSip(response(sip, 501, "Not Implemented", ""));
		}
	}

	/** Datagrams on the signup socket: "<code> OK" acknowledges a request; 101 also confirms the PIN. */
	void processPacket(byte[] data, int len) {
		String reply = new String(data, 0, len).trim();
		if (reply.equals("100 OK") || reply.equals("102 OK")) dialerService.sendSmsAck();
		else if (reply.equals("101 OK")) dialerService.confirmPin();
	}

	// ---------------------------------------------------------------- SIP text

	private String domain() {
		return stunInfo.SWITCH_IP.toString();
	}

	private String uri(String user) {
		return "<sip:" + user + "@" + domain() + ">";
	}

	private static String randomToken(int length) {
		StringBuilder token = new StringBuilder();
		String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
		for (int i = 0; i < length; i++) token.append(chars.charAt(RandomUtil.nextInt() % chars.length()));
		return token.toString();
	}

	public void appendRandomBranch(ByteArray out) {
		out.append(randomToken(10));
	}

	/** Request line, Via, Max-Forwards, From, To, Call-ID and CSeq. */
	private StringBuilder request(String method, String requestUri, String to, String toTag, String fromTag, String branch,
			String callId, int cseq) {
		StringBuilder b = new StringBuilder();
		b.append(method).append(' ').append(requestUri).append(" SIP/2.0\r\n");
		// rport asks the switch to answer to the source port it sees.
		b.append("Via: SIP/2.0/UDP ").append(localHost).append(':').append(localPort).append(";rport;branch=").append(branch).append("\r\n");
		b.append("Max-Forwards: 70\r\n");
		b.append("From: ").append(uri(getLocalUser())).append(";tag=").append(fromTag).append("\r\n");
		// The tag is added only when known; an initial request has none.
		b.append("To: ").append(to).append(toTag.length() == 0 ? "" : ";tag=" + toTag).append("\r\n");
		b.append("Call-ID: ").append(callId).append("\r\n");
		b.append("CSeq: ").append(cseq).append(' ').append(method).append("\r\n");
		return b;
	}

	private static String withBody(StringBuilder b, String contentType, String body) {
		byte[] bytes = body.getBytes();
		// Content-Type only when there is a body. Content-Length always counts bytes, not chars:
		// "é" counts 2 in UTF-8.
		if (bytes.length > 0) b.append("Content-Type: ").append(contentType).append("\r\n");
		b.append("Content-Length: ").append(bytes.length).append("\r\n\r\n").append(body);
		return b.toString();
	}

	/** A response echoing the request's Via, From, To (with a tag), Call-ID and CSeq. */
	private static String response(SipMessage request, int code, String reason, String toTag) {
		return response(request, code, reason, toTag, "", "", "");
	}

	/** The same with extra header lines and a body. */
	private static String response(SipMessage request, int code, String reason, String toTag, String extra, String contentType,
			String body) {
		StringBuilder b = new StringBuilder("SIP/2.0 ").append(code).append(' ').append(reason).append("\r\n");
		for (int i = 0; i < request.vias.size(); i++) b.append("Via: ").append(request.vias.get(i)).append("\r\n");
		b.append("From: ").append(request.header("from")).append("\r\n");
		String to = request.header("to");
		// A To that already has a tag keeps it, so repeated answers stay in the same dialog.
		b.append("To: ").append(to).append(toTag.length() == 0 || to.contains(";tag=") ? "" : ";tag=" + toTag).append("\r\n");
		b.append("Call-ID: ").append(request.header("call-id")).append("\r\n");
		b.append("CSeq: ").append(request.header("cseq")).append("\r\n");
		b.append(extra);
		return withBody(b, contentType, body);
	}

	private static String branch() {
		// The z9hG4bK prefix marks an RFC 3261 branch.
		return "z9hG4bK" + randomToken(12);
	}

	private String newCallId() {
		return randomToken(16) + "@" + localHost;
	}

	// ---------------------------------------------------------------- registration

	/**
	 * Sends REGISTER with this Expires. A REGISTER left without an answer since the last refresh
	 * counts as a failure.
	 */
	void refreshRegistration(int expires) {
		// A REGISTER still unanswered from last time counts as failed, and registration shows as
		// lost.
		if (registerPending) {
			registerFailures++;
			setRegistered(false);
		}
		registerPending = true;
		sendRegister(expires);
	}

	private synchronized void sendRegister(int expires) {
		registerExpires = expires;
		String requestUri = "sip:" + domain();
		// Every REGISTER, first or challenged, takes the next CSeq on the same Call-ID.
		StringBuilder b = request("REGISTER", requestUri, uri(getLocalUser()), "", registerTag, branch(),
				"reg" + session + "@" + localHost, ++registerCSeq);
		b.append("Contact: <sip:").append(getLocalUser()).append('@').append(localHost).append(':').append(localPort).append(">\r\n");
		b.append("Expires: ").append(expires).append("\r\n");
		if (nonce != null) {
			b.append("Authorization: ").append(authorization("REGISTER", requestUri)).append("\r\n");
			// Kept so that a 401 or 407 to this CSeq reads as a refusal.
			authorizedCSeq = registerCSeq;
		}
		sendSip(withBody(b, "", ""));
	}

	/** RFC 2617 digest (MD5), with qop=auth when the challenge offers it. */
	private String authorization(String method, String requestUri) {
		String user = getLocalUser();
		// HA1 = MD5(user:realm:password) and HA2 = MD5(method:uri), as RFC 2617 defines them.
		String ha1 = md5(user + ":" + realm + ":" + password.toString());
		String ha2 = md5(method + ":" + requestUri);
		StringBuilder h = new StringBuilder("Digest username=\"").append(user).append("\", realm=\"").append(realm)
				.append("\", nonce=\"").append(nonce).append("\", uri=\"").append(requestUri).append("\", algorithm=MD5");
		if (qop != null) {
			// nc is 8 hex digits: the third request on one nonce sends 00000003.
			String nc = String.format("%08x", ++nonceCount);
			String cnonce = randomToken(8);
			h.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append("\", response=\"")
					.append(md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2)).append('"');
		} else {
			h.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + ha2)).append('"');
		}
		if (opaque != null) h.append(", opaque=\"").append(opaque).append('"');
		return h.toString();
	}

	static String md5(String text) {
		try {
			// Lower-case hex, as RFC 2617 requires.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (int i = 0; i < digest.length; i++) hex.append(String.format("%02x", digest[i] & 255));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 401/407 to a REGISTER without credentials (or with a stale nonce) is answered at once with
	 * them; a refusal of credentials, or any other error, counts as a failure and waits for the
	 * registration thread's next attempt.
	 */
	private synchronized void onRegisterResponse(SipMessage sip) {
		// Any answer ends the pending state; a challenge sets it again for the resend.
		registerPending = false;
		if (sip.statusCode == 401 || sip.statusCode == 407) {
			String challenge = sip.header(sip.statusCode == 401 ? "www-authenticate" : "proxy-authenticate");
			boolean stale = SipMessage.quoted(challenge, "stale").equalsIgnoreCase("true");
			// A stale nonce is no refusal: the credentials were right and only the nonce had
			// expired.
			boolean refused = sip.cseqNumber() == authorizedCSeq && !stale;
			realm = SipMessage.quoted(challenge, "realm");
			nonce = SipMessage.quoted(challenge, "nonce");
			qop = SipMessage.quoted(challenge, "qop").contains("auth") ? "auth" : null;
			// opaque is sent back only when the challenge carried one.
			opaque = challenge.contains("opaque=") ? SipMessage.quoted(challenge, "opaque") : null;
			nonceCount = 0;
			if (refused) {
				registerFailures++;
				setRegistered(false);
			} else {
				registerPending = true;
				sendRegister(registerExpires);
			}
		} else if (sip.statusCode >= 200 && sip.statusCode < 300) {
			registerFailures = 0;
			// A 2xx to an Expires 0 REGISTER means unregistered.
			setRegistered(registerExpires != 0);
		} else if (sip.statusCode >= 300) {
			// 3xx and above, other than 401 and 407, counts as a failure; 1xx changes nothing.
			registerFailures++;
			setRegistered(false);
		}
	}

	/**
	 * Each change is shown on every screen's registration icon. Once registered, presence
	 * subscriptions start (with IM) and the balance is asked for.
	 */
	private void setRegistered(boolean value) {
		// Repeats change nothing, so screens and the balance request come once per change.
		if (registered == value) return;
		registered = value;
		dialerService.sendRegistrationImage(value);
		dialerService.broadcastDisplayStatus(dialerService.getString(value ? R.string.dialer_registered : R.string.dialer_not_registered));
		if (value) {
			// Only one subscriber runs at a time; a live one from before is kept.
			if (stunInfo.IM && (presenceSubscriber == null || !presenceSubscriber.isAlive())) {
				presenceSubscriber = new PresenceSubscriber(this);
				presenceSubscriber.start();
			}
			requestBalance();
		} else {
			presenceEnabled = false;
		}
	}

	// ---------------------------------------------------------------- presence

	/**
	 * PUBLISH of the own status, body "status CRLF note" (text/plain). Sent only while registered;
	 * the 200 sets presenceEnabled.
	 */
	public void sendPresence(String status, String note) {
		if (!registered) return;
		StringBuilder b = request("PUBLISH", "sip:" + getLocalUser() + "@" + domain(), uri(getLocalUser()), "", registerTag, branch(),
				"pub" + session + "@" + localHost, ++publishCSeq);
		b.append("Event: presence\r\nExpires: 3600\r\n");
		sendSip(withBody(b, "text/plain", status + "\r\n" + note));
	}

	/**
	 * SUBSCRIBE for presence of the numbers in content (type 0), or its end (type 1, Expires 0).
	 * The key travels in the Call-ID ("sub<key>-…"), so the answer can clear the entry.
	 */
	void sendSubscribe(String content, int type, int key) {
		StringBuilder b = request("SUBSCRIBE", "sip:" + getLocalUser() + "@" + domain(), uri(getLocalUser()), "", registerTag, branch(),
				"sub" + key + "-" + session + "@" + localHost, ++requestCSeq);
		b.append("Event: presence\r\nExpires: ").append(type == 1 ? 0 : 3600).append("\r\n");
		sendSip(withBody(b, "text/plain", content));
	}

	private void onSubscribeResponse(SipMessage sip) {
		String callId = sip.header("call-id");
		if (sip.statusCode < 200 || sip.statusCode >= 300 || !callId.startsWith("sub") || presenceSubscriber == null) return;
		try {
			// The key sits between "sub" and the first '-': "sub17-abc@h" gives 17.
			presenceSubscriber.removeSubscription(Integer.parseInt(callId.substring(3, callId.indexOf('-'))));
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/** A phone-book change: type 0 subscribes a new number, type 1 ends a removed one's. */
	public void notifyPresence(String number, int type) {
		// A new number goes as "<number>;", a removed one bare.
		if (presenceSubscriber != null) presenceSubscriber.addSubscription(type, type == 0 ? "<" + number + ">;" : number);
	}

	/**
	 * NOTIFY body: one line "number;state;note" per friend (state 1 online, 2 busy, 3 away,
	 * 4 offline). The store is updated; the open chat hears of its peer's state.
	 */
	private void onNotify(SipMessage sip) {
		String[] lines = sip.body.split("\r?\n");
		for (int i = 0; i < lines.length; i++) {
			// Splitting with limit 3 keeps semicolons in the note: "123;1;out; back soon" gives
			// the note "out; back soon".
			String[] fields = lines[i].split(";", 3);
			if (fields.length < 2) continue;
			try {
				int state = Integer.parseInt(fields[1].trim());
				callHistory.updatePresence(fields[0].trim(), state, fields.length > 2 ? fields[2] : "");
				// Only the peer of the chat in front is told; the others are only stored.
				if (fields[0].trim().equals(SendMessageActivity.activeNumber)) {
					Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
					intent.putExtra("status_changed", state);
					LocalBroadcastManager.getInstance(dialerService).sendBroadcast(intent);
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		// Answered once for the whole body, even when some lines could not be read.
		sendSip(response(sip, 200, "OK", randomToken(8)));
	}

	// ---------------------------------------------------------------- balance, rate, top-up

	/** "BALANCE <user>" to the balance server; its "Balance: <amount>" reaches BalanceReceiveThread. */
	void requestBalance() {
		// Nothing is sent while the balance socket is unconnected, as it stays for a server with
		// port 0.
		if (balanceSocket.isConnected()) sendPacket(balanceSocket, new ByteArray("BALANCE " + getLocalUser()));
	}

	void showStatus(ByteArray message) {
		// The argument is not read; balanceAmount must be set before this is called.
		dialerService.broadcastBalance(balanceAmount);
	}

	/**
	 * INFO to the switch for the destination (the Request-URI user). The 200's text body,
	 * "<rate>;<duration>", goes to the dial pad, another final answer clears it; only the answer to the
	 * latest query counts.
	 */
	public void sendInfo(String destination) {
		if (!registered) return;
		// A new Call-ID per query, so onInfoResponse ignores answers to older ones.
		infoCallId = newCallId();
		// CSeq 1 and a fresh From tag each time make every query its own transaction.
		StringBuilder b = request("INFO", "sip:" + destination + "@" + domain(), uri(destination), "", randomToken(8), branch(), infoCallId, 1);
		sendSip(withBody(b, "", ""));
	}

	private void onInfoResponse(SipMessage sip) {
		// Provisional answers are ignored, and a later final answer still counts.
		if (!sip.header("call-id").equals(infoCallId) || sip.statusCode < 200) return;
		dialerService.broadcastRateDuration(sip.statusCode == 200 ? sip.body.trim() : "");
	}

	// ---------------------------------------------------------------- instant messages

	public void sendImMessage(String user, String text) {
		if (messageProcessor != null) messageProcessor.sendMessage(user, text);
	}

	public String getLocalUser() {
		return userName.toString();
	}

	/** New IMs start outside a dialog, so their To carries no tag. */
	public String getRemoteTag() {
		return "";
	}

	/**
	 * IM_SEND → MESSAGE (text/plain, Timestamp, X-iTelMultiPartIM for parts); IM_ACK_SEND → ACK
	 * after the 200/404; IM_RECEIVE → 200 OK to the received MESSAGE.
	 */
	public void sendMessage(Message message) {
		StringBuilder b;
		switch (message.getMsgType()) {
		case IM_SEND:
			b = request("MESSAGE", "sip:" + message.getUser() + "@" + domain(), uri(message.getUser()), message.getToTag(),
					message.getFromTag(), message.getBranch(), message.getCallID(), message.getSequenceNumber());
			b.append("Timestamp: ").append(message.getTimeStamp()).append("\r\n");
			if (message.isMultiPart()) b.append("X-iTelMultiPartIM: ").append(message.getMultiPartNumber()).append("\r\n");
			sendSip(withBody(b, "text/plain;charset=UTF-8", message.getMsgContent()));
			break;
		case IM_ACK_SEND:
			b = request("ACK", "sip:" + message.getUser() + "@" + domain(), uri(message.getUser()), message.getToTag(),
					message.getFromTag(), message.getBranch(), message.getCallID(), message.getSequenceNumber());
			sendSip(withBody(b, "", ""));
			break;
		case IM_RECEIVE:
			b = new StringBuilder("SIP/2.0 200 OK\r\n");
			b.append("Via: SIP/2.0/UDP ").append(domain()).append(':').append(stunInfo.SWITCH_PORT)
					.append(";branch=").append(message.getBranch()).append("\r\n");
			b.append("From: ").append(uri(message.getUser())).append(";tag=").append(message.getFromTag()).append("\r\n");
			b.append("To: ").append(uri(getLocalUser())).append(";tag=").append(message.getToTag()).append("\r\n");
			b.append("Call-ID: ").append(message.getCallID()).append("\r\n");
			b.append("CSeq: ").append(message.getSequenceNumber()).append(" MESSAGE\r\n");
			sendSip(withBody(b, "", ""));
			break;
		default:
			break;
		}
	}

	/**
	 * MESSAGE/ACK requests and the answers to own MESSAGEs go to the processor: the raw text first,
	 * the CSeq line second. The other party is passed as the message's user.
	 */
	private void passToProcessor(SipMessage sip) {
		if (messageProcessor == null) return;
		boolean request = sip.method != null;
		// For requests the peer is the sender (From); for answers to own MESSAGEs it is the
		// receiver (To).
		String peer = SipMessage.user(sip.header(request ? "from" : "to"));
		String fromTag = SipMessage.param(sip.header("from"), "tag");
		// A received MESSAGE gets a fresh To tag for its 200; for anything else the To tag comes
		// from the header.
		String toTag = request && sip.method.equals("MESSAGE") ? randomToken(8) : SipMessage.param(sip.header("to"), "tag");
		String branch = sip.vias.isEmpty() ? "" : SipMessage.param(sip.vias.get(0), "branch");
		long timeStamp;
		try {
			// The Timestamp header is used when it is numeric; otherwise the arrival time in ms
			// is.
			timeStamp = Long.parseLong(sip.header("timestamp").trim());
		} catch (NumberFormatException e) {
			timeStamp = System.currentTimeMillis();
		}
		messageProcessor.handleIncoming(sip.raw, "CSeq: " + sip.header("cseq"), sip.statusCode, SipMessage.user(sip.header("from")), peer,
				fromTag, toTag, branch, sip.header("call-id"), sip.body, timeStamp, sip.cseqNumber());
	}

	public void onStatusChanged(String callID, short code) {
		dialerService.updateMessageStatus(callID, code, "im");
	}

	public void forwardMessage(String callID, Message message) {
		dialerService.saveReceivedMessage(callID, message);
	}

	public void onMessageReceived(Message message) {
		dialerService.saveSentMessage(message);
	}

	// ---------------------------------------------------------------- SMS and signup

	public void sendAsyncMessage(String number, String text) {
		new SmsRequestSender(this, number, text).start();
	}

	/** The gateway's reply is text: "OK" when the SMS was taken, anything else a failure. */
	void handleResponse(ByteArray response, SmsReport smsReport) {
		boolean sent = response.toString().trim().startsWith("OK");
		smsReport.status = sent ? 0 : 1;
		callHistory.record(smsReport);
		dialerService.showToast(sent ? "SMS sent to " + smsReport.number : "SMS could not be sent to " + smsReport.number);
	}

	/**
	 * To the auto-signup server: "<code> <number>" (the number just saved as user name) plus
	 * " <pin>" for 101 (100 signup, 101 PIN check, 102 voice-call request). Its "<code> OK"
	 * comes back through processPacket.
	 */
	public void sendSmsPacket(int code, String pin) {
		if (!smsSocket.isConnected()) return;
		sendPacket(smsSocket, new ByteArray(code + " " + dialerService.getUsername() + (pin == null ? "" : " " + pin)));
	}

	// ---------------------------------------------------------------- calls

	/**
	 * The call in progress (one at a time): its dialog (Call-ID, tags, the other side's URI), the
	 * INVITE's branch, the last answer to a received INVITE (sent again to a retransmission) and
	 * what the call record needs.
	 */
	private final Object callLock = new Object();
	private String callId = "";
	private String callNumber = "";
	private String localTag = "";
	private String remoteTag = "";
	private String remoteTarget = "";
	private String inviteBranch = "";
	private int callCSeq;
	private SipMessage incomingInvite;
	private String lastInviteResponse = "";
	private boolean ringbackStarted;
	private boolean senderStarted;
	private String localSdp = "";
	private long callStart;
	private long connectTime;
	private int callType;

	/** 0 idle, 1 an incoming call is ringing, 2 any other call state. */
	public int hasPendingCall() {
		if (callState == CallState.IDLE) return 0;
		return callState == CallState.INCOMING ? 1 : 2;
	}

	/** INVITE to the number at the switch with the SDP offer; the answers go to onInviteResponse. */
	public void makeCall(ByteArray number) {
		synchronized (callLock) {
			// Type 2 is outgoing and 1 incoming, as in the call record.
			newCall(number.toString(), 2);
			callId = newCallId();
			remoteTarget = "sip:" + callNumber + "@" + domain();
			inviteBranch = branch();
			callCSeq = 1;
			callState = CallState.CALLING;
			StringBuilder b = request("INVITE", remoteTarget, uri(callNumber), "", localTag, inviteBranch, callId, callCSeq);
			b.append(contact());
			sendSip(withBody(b, "application/sdp", localSdp = sdp()));
		}
	}

	private void newCall(String number, int type) {
		callNumber = number;
		callType = type;
		callStart = System.currentTimeMillis();
		connectTime = 0;
		localTag = randomToken(10);
		remoteTag = "";
		lastInviteResponse = "";
		ringbackStarted = false;
		senderStarted = false;
		dtmfPayloadType = 101;
	}

	/**
	 * 18x: the far end rings, the local ringback plays (mediaPending) until the final answer.
	 * 2xx: ACK, the SDP answer gives the media address, the call is connected. An error answer is
	 * ACKed and ends the call with its reason phrase as the status. A 200 to an INVITE that was
	 * cancelled meanwhile is ACKed and ended with BYE.
	 */
	private void onInviteResponse(SipMessage sip) {
		synchronized (callLock) {
			if (!sip.header("call-id").equals(callId)) return;
			int code = sip.statusCode;
			if (code < 200) {
				// 100 Trying changes nothing; 180 or 183 starts the ringback once, and only from
				// CALLING.
				if (code > 100 && callState == CallState.CALLING) {
					callState = CallState.RINGING;
					mediaPending = true;
					ringbackStarted = true;
					// The receiver must already be waiting when woken, or the wake is lost.
					waitUntilWaiting(rtpSession);
					rtpSession.wakeReceiver();
				}
				return;
			}
			// The final answer's To tag completes the dialog; ACK and BYE carry it.
			remoteTag = SipMessage.param(sip.header("to"), "tag");
			if (code >= 300) {
				// The ACK for a non-2xx answer reuses the INVITE's branch, since it is part of the
				// same transaction.
				sendAck(inviteBranch);
				// Only a call still being set up is ended here; after hangUp the state is IDLE and
				// only the ACK goes out.
				if (callState == CallState.CALLING || callState == CallState.RINGING) {
					showCallStatus(sip.reason);
					endCall(true, 11);
				}
				return;
			}
			if (sip.header("contact").length() > 0) remoteTarget = SipMessage.target(sip.header("contact"));
			// The ACK for a 2xx is a new transaction, with a new branch, sent to the Contact's
			// target.
			sendAck(branch());
			// If the call was hung up while the 200 was on its way, it is ACKed and then ended
			// with BYE.
			if (callState == CallState.IDLE) {
				sendBye();
			} else if (callState != CallState._200_OK) {
				// A 200 repeated after connecting is ACKed again but does not connect twice.
				readSdp(sip.body);
				connect();
			}
		}
	}

	/**
	 * An INVITE rings here when no call is on: the ringtone, the incoming call screen, and 183
	 * with the SDP answer, after which the sender plays the ringback to the caller (early media,
	 * while incomingCallActive). A retransmission gets the last answer again; another call while
	 * one is on gets 486.
	 */
	private void onInvite(SipMessage sip) {
		synchronized (callLock) {
			// A repeated INVITE (same Call-ID, already answered) gets the stored answer and
			// nothing else.
			if (sip.header("call-id").equals(callId) && lastInviteResponse.length() > 0) {
				sendSip(lastInviteResponse);
				return;
			}
			if (callState != CallState.IDLE) {
				sendSip(response(sip, 486, "Busy Here", randomToken(10)));
				return;
			}
			newCall(SipMessage.user(sip.header("from")), 1);
			callId = sip.header("call-id");
			incomingInvite = sip;
			remoteTag = SipMessage.param(sip.header("from"), "tag");
			remoteTarget = sip.header("contact").length() > 0 ? SipMessage.target(sip.header("contact")) : "sip:" + callNumber + "@" + domain();
			// 0 here, so the first own request in this dialog (BYE) goes with CSeq 1.
			callCSeq = 0;
			readSdp(sip.body);
			callState = CallState.INCOMING;
			incomingCallActive = true;
			// Built after readSdp, so its telephone-event type matches the caller's.
			localSdp = sdp();
			dialerService.startAudio();
			dialerService.showCallScreen("incoming", callNumber);
			answerInvite(183, "Session Progress", true);
			waitUntilWaiting(mediaSender);
			mediaSender.wakeSender();
			senderStarted = true;
		}
	}

	private void answerInvite(int code, String reason, boolean withSdp) {
		// Contact only on non-error answers, and SDP only when asked for, so 603 and 487 carry
		// none.
		lastInviteResponse = response(incomingInvite, code, reason, localTag, code < 300 ? contact() : "",
				"application/sdp", withSdp ? localSdp : "");
		sendSip(lastInviteResponse);
	}

	/** 200 OK with the SDP answer to the ringing call; the ringtone stops and the media start. */
	public void answerCall() {
		synchronized (callLock) {
			// Only a ringing incoming call can be answered; a second tap does nothing.
			if (callState != CallState.INCOMING) return;
			answerInvite(200, "OK", true);
			dialerService.stopAudio();
			connect();
		}
	}

	/**
	 * Ends the call as its state asks: BYE when connected, CANCEL while ringing out, 603 Decline
	 * while ringing here. Without a call it only closes the call screen.
	 */
	public void hangUp() {
		synchronized (callLock) {
			// Decided before endCall sets the state to IDLE.
			boolean declined = callState == CallState.INCOMING;
			if (callState == CallState._200_OK) {
				sendBye();
			} else if (callState == CallState.CALLING || callState == CallState.RINGING) {
				// CANCEL repeats the INVITE's branch, Call-ID and tags, with CSeq 1 as the INVITE
				// had.
				StringBuilder b = request("CANCEL", remoteTarget, uri(callNumber), "", localTag, inviteBranch, callId, 1);
				sendSip(withBody(b, "", ""));
			} else if (declined) {
				answerInvite(603, "Decline", false);
			}
			// A declined call that never connected is recorded as missed (4); an outgoing call
			// given up is recorded as outgoing. what 10 closes the incoming dialogue, 11 the call
			// screen.
			endCall(declined, declined ? 10 : 11);
		}
	}

	/**
	 * BYE or CANCEL from the other side: 200 (and 487 to the cancelled INVITE), and the call ends.
	 * A CANCEL that crossed the answer changes nothing; requests of no known call get 481.
	 */
	private void onCallEnded(SipMessage sip) {
		synchronized (callLock) {
			// 481 also answers a BYE or CANCEL that comes after the call has already ended here.
			if (!sip.header("call-id").equals(callId) || callState == CallState.IDLE) {
				sendSip(response(sip, 481, "Call/Transaction Does Not Exist", ""));
				return;
			}
			sendSip(response(sip, 200, "OK", localTag));
			if (sip.method.equals("BYE")) {
				endCall(true, 11);
			} else if (callState == CallState.INCOMING) {
				// The cancelled INVITE is closed with 487 after the CANCEL's 200. A CANCEL for an
				// outgoing or connected call only gets its 200.
				answerInvite(487, "Request Terminated", false);
				endCall(true, 10);
			}
		}
	}

	private void sendBye() {
		// Each request inside the dialog takes the next CSeq: 2 after an own INVITE with 1, 1 on
		// an incoming call.
		StringBuilder b = request("BYE", remoteTarget, uri(callNumber), remoteTag, localTag, branch(), callId, ++callCSeq);
		sendSip(withBody(b, "", ""));
	}

	/** ACK to the answer of the own INVITE: the INVITE's branch after an error, a new one after 2xx. */
	private void sendAck(String branch) {
		StringBuilder b = request("ACK", remoteTarget, uri(callNumber), remoteTag, localTag, branch, callId, 1);
		sendSip(withBody(b, "", ""));
	}

	private String contact() {
		return "Contact: <sip:" + getLocalUser() + "@" + localHost + ":" + localPort + ">\r\n";
	}

	/** The SDP offer or answer (RFC 4566): G.729 (PT 18) and telephone-event on the RTP socket. */
	private String sdp() {
		// Seconds since the epoch serve as both session id and version.
		String version = String.valueOf(System.currentTimeMillis() / 1000);
		return "v=0\r\n"
				+ "o=" + getLocalUser() + " " + version + " " + version + " IN IP4 " + localHost + "\r\n"
				+ "s=-\r\n"
				+ "c=IN IP4 " + localHost + "\r\n"
				+ "t=0 0\r\n"
				+ "m=audio " + rtpSocket.getLocalPort() + " RTP/AVP 18 " + dtmfPayloadType + "\r\n"
				+ "a=rtpmap:18 G729/8000\r\n"
				+ "a=rtpmap:" + dtmfPayloadType + " telephone-event/8000\r\n"
				+ "a=fmtp:" + dtmfPayloadType + " 0-15\r\n"
				+ "a=sendrecv\r\n";
	}

	/** The other side's SDP: c= and m=audio give rtpRemoteAddress, its telephone-event rtpmap the DTMF type. */
	private void readSdp(String sdp) {
		String host = null;
		int port = 0;
		String[] lines = sdp.split("\r?\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.startsWith("c=IN IP4 ")) {
				host = line.substring(9).split("/")[0].trim();
			} else if (line.startsWith("m=audio ")) {
				// "m=audio 4000 RTP/AVP 18" gives 4000.
				port = Integer.parseInt(line.split(" ")[1].split("/")[0]);
			} else if (line.startsWith("a=rtpmap:") && line.contains(" telephone-event/")) {
				// "a=rtpmap:96 telephone-event/8000" gives 96.
				dtmfPayloadType = Integer.parseInt(line.substring(9, line.indexOf(' ')));
			}
		}
		// Without both a host and a port, the previous address stays in use.
		if (host != null && port != 0) rtpRemoteAddress = new InetSocketAddress(host, port);
	}

	/**
	 * Connected: the call timer starts, the sender (unless the early media started it) sends to
	 * the SDP's address and the receiver (if the ringback did not already start it) plays what
	 * comes back; the call screen is told.
	 */
	private void connect() {
		callState = CallState._200_OK;
		connectTime = System.currentTimeMillis();
		incomingCallActive = false;
		mediaPending = false;
		mediaSender.startTimer();
		// Early media from the 183 has already woken the sender.
		if (!senderStarted) {
			waitUntilWaiting(mediaSender);
			mediaSender.wakeSender();
		}
		// A receiver the ringback woke is woken again without waiting first.
		if (!ringbackStarted) waitUntilWaiting(rtpSession);
		rtpSession.wakeReceiver();
		showCallStatus(dialerService.getString(R.string.connected));
	}

	/**
	 * The receiver is woken by a bare notify, lost unless the thread already waits (the sender
	 * keeps an early wake). A thread paused by the last call's end waits within its 1 s receive
	 * timeout; this waits for that.
	 */
	private static void waitUntilWaiting(Thread media) {
		// Waits at most 200 × 10 ms = 2 s, then goes on anyway.
		for (int i = 0; i < 200 && media.getState() != Thread.State.WAITING; i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * The end of every call: the media threads pause, the ringtone stops, the call is recorded
	 * (1 incoming, 2 outgoing, 4 missed or failed: one that was never connected and failed, was
	 * declined or given up by the caller) and the call screen is told (what 11 call end, 10 the
	 * incoming call's dialogue stops).
	 */
	private void endCall(boolean failed, int what) {
		// Only a call in progress is recorded, but the screen is told even without one.
		if (callState != CallState.IDLE) {
			CallRecord record = new CallRecord();
			record.number = callNumber;
			record.startTime = callStart;
			// Seconds from connect, not from start: 65 000 ms connected gives 65.
			record.duration = connectTime == 0 ? 0 : (System.currentTimeMillis() - connectTime) / 1000;
			// A call that was never connected and failed is recorded as missed (4).
			record.callType = connectTime == 0 && failed ? 4 : callType;
			callHistory.addCallRecord(record);
		}
		callState = CallState.IDLE;
		mediaPending = false;
		incomingCallActive = false;
		// The media threads pause for the next call instead of ending.
		mediaSender.requestRestart();
		mediaSender.resetTimer();
		rtpSession.requestResync();
		dialerService.stopAudio();
		android.os.Message end = dialerService.obtainMessage();
		end.what = what;
		dialerService.sendMessage(end);
	}

	/** what 3: the call screen's status line. */
	private void showCallStatus(String text) {
		android.os.Message status = dialerService.obtainMessage();
		status.what = 3;
		status.obj = text;
		dialerService.sendMessage(status);
	}
}
