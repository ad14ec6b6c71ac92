/*
 * Serializable holder for server addresses, ports, transport options, packet framing, access
 * number, language and advertisement lists, and capability flags used by the signalling code. The
 * constructor calls reset, so HEADER, FOOTER and RTP_HEADER start null and the length getters
 * report 0. That makes the receive threads skip header stripping until a header is set. The
 * validity checks treat an empty address or a zero port as unset.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.Serializable;
import java.util.ArrayList;

public class StunInfo implements Serializable
{
	/**
	 * Fixed version id for the serialized form of this class.
	 */
	private static final long serialVersionUID = 1L;
	public ByteArray AUTOSIGNUP_IP;
	public int AUTOSIGNUP_PORT;
	public ByteArray SWITCH_IP;
	public int SWITCH_PORT;
	public ByteArray IVR_EXTENSION;
	
	// settings
	public ByteArray operatorName;
	public ByteArray operatorWebsite;
	public int audioSetting;
	public int ADVERTISEMENT_DELAY;
	public boolean allowIncomingCall;
	public boolean allowIMEISend;
	public ByteArray imeiNumber;
	public int outboundServerIP;
	public int outboundServerPort;
	public int balanceServerIP;
	public int balanceServerPort;
	public int mobileTopUpServerIP;
	public int mobileTopUpServerPort;
	public int smsServerIP;
	public int smsServerPort;
	public boolean useXorEncoding;
	public int byteSaver;
	
	public ByteArray HEADER;
	public ByteArray FOOTER;
	
	public int DID_AUTHENTICATION_TYPE;
	public int DID_DTMF_DELAY;
	public int jitterBufferLength;
	public boolean DID_HAS_HASH_AFTER_LANGUAGE;
	public boolean DID_HAS_HASH_AFTER_DIALED;
	public boolean DID_HAS_HASH_AFTER_PIN;
    public boolean DID_HAS_HASH_AFTER_PASS;
	/**
	 * volatile so that a change made on one thread is seen by other threads reading the flag.
	 */
	public volatile boolean randomOutgoingPacket;
	public int duplicateOutgoingPacket;
	public int OUTGOING_FRAME_PER_PACKET;
	/**
	 * The lists are created once with the object and reset does not clear them, so their entries
	 * survive a reset; advertisementTexts is the list the advertisement rotation walks.
	 */
	public ArrayList accessNumbers = new ArrayList();
	public ArrayList country = new ArrayList();
	public ArrayList languageId = new ArrayList();
	public ArrayList language = new ArrayList();
    public ArrayList advertisementTexts = new ArrayList();

    public ByteArray autoUpdateUrl;
    public ByteArray defaultAccessNumber;
    public ByteArray defaultLanguage;
	
	public ByteArray RTP_HEADER;
	
	public int switchIPInt;

	// capability info
	public boolean VOIP = false;
	public boolean SMS = false;
	public boolean TOPUP = false;
	public boolean IM = false;
	public boolean CALLTHROUGH = false;
    public boolean AUTO_PROVISION = false;
	public boolean CALLBACK = false;
	public boolean LOCATION = false;
	public boolean ADVERTISEMENT = false;
	public boolean VAS = false;
    public boolean FAX = false;
    public boolean VIDEO = false;
    public boolean IVR = false;

    public ByteArray keys;
    public boolean useTCPforSignaling;
    public boolean useTCPforRTP;				
    
	public int useOneByteSequence;
	public int useXorRTP;
	public int sendDummyBigFrame;
	public int signupInt;
	
	public StunInfo () {
		reset();
	}
	
	public int getFooterLength()
	{
		// A missing footer counts as length 0 instead of failing; the header and RTP header
		// getters below follow the same rule.
		return (FOOTER == null) ? 0 : FOOTER.length;
	}
	
	public int getHeaderLength()
	{
		return (HEADER == null) ? 0 : HEADER.length;
	}
	
	public int getRtpHeaderLength()
	{
		return (RTP_HEADER == null) ? 0 : RTP_HEADER.length;
	}
	
	public boolean invalidSwitchIpAndPort()
	{
		// True only when the switch address is empty and the switch port is 0 together; an address
		// with port 0, or a port with an empty address, gives false.
		return isSwitchIpInvalid() && isSwitchPortInvalid();
	}
	
	public boolean isAutoSignupIpInvalid()
	{
		// Relies on AUTOSIGNUP_IP being non-null, which reset ensures from construction on.
		return AUTOSIGNUP_IP.length == 0;
	}
	
	public boolean isSwitchIpIntAndPortInvalid()
	{
		// Tests the same pair as invalidSwitchIpAndPort; switchIPInt is not looked at here.
		return isSwitchIpInvalid() && isSwitchPortInvalid();
	}
	
	public boolean isSwitchIpIntInvalid()
	{
		// Unlike the byte address checks, this tests the numeric form, where 0 means unset.
		return switchIPInt == 0;
	}
	
	public boolean isSwitchIpInvalid()
	{
		return SWITCH_IP.length == 0;
	}
	
	public boolean isSwitchPortInvalid()
	{
		return SWITCH_PORT == 0;
	}
	
	/**
	 * Restores defaults. The address and text buffers are replaced by new ByteArray objects of the
	 * sizes shown, transport falls back to UDP, incoming calls are allowed, IMEI sending is off,
	 * and the listed ports and mode options are zeroed. Every capability flag is cleared. Fields
	 * it does not touch, such as AUTOSIGNUP_PORT, ADVERTISEMENT_DELAY, switchIPInt, the server IPs
	 * and the lists, keep their values.
	 */
	public void reset ()
	{
		/*============== Initialization of object variables ===============*/
		AUTOSIGNUP_IP = new ByteArray(50);
		SWITCH_IP = new ByteArray(50);
		IVR_EXTENSION = new ByteArray(16);
		operatorName = new ByteArray(50);
		operatorWebsite = new ByteArray(50);
		HEADER = null;
		FOOTER = null;
		RTP_HEADER = null;
		
		imeiNumber = new ByteArray(20);
		autoUpdateUrl = new ByteArray(100);
		defaultAccessNumber = new ByteArray(20);
		defaultLanguage = new ByteArray(20);
		// setting default keys
        keys = new ByteArray(7);
        keys.arr[0] = 0x00;  keys.arr[1] = 0x00;  keys.arr[2] = 0x00;  keys.arr[3] = 0x00;
        keys.arr[4] = 0x00;  keys.arr[5] = 0x00;  keys.arr[6] = 0x00;
        // keys is marked as holding all seven bytes just written.
        keys.length = 7;
		useTCPforRTP = false;				// false = use UDP
		useTCPforSignaling = false;			// false = use UDP
		// Defaults: a jitter buffer length of 5, no random or duplicated outgoing packets, and
		// four frames per outgoing packet.
		jitterBufferLength = 5;
		randomOutgoingPacket = false;
		duplicateOutgoingPacket = 0;
		OUTGOING_FRAME_PER_PACKET = 4;

		/*============== Initialization of network script observers ===============*/
		SWITCH_PORT = 0;
		SWITCH_IP.reset();
		audioSetting = 0;
		allowIncomingCall = true;
		allowIMEISend = false;
		IVR_EXTENSION.reset();
		mobileTopUpServerPort = 0;
		outboundServerPort = 0;
		balanceServerPort = 0;
		smsServerPort = 0;
		useXorEncoding = false;
		byteSaver = 0;
		useOneByteSequence = 0;
		useXorRTP = 0;
		sendDummyBigFrame = 0;
		
		/*============== Initialization of capability info ========================*/
		VOIP = false;
		SMS = false;
		TOPUP = false;
		IM = false;
		CALLTHROUGH = false;
		AUTO_PROVISION = false;
		CALLBACK = false;
		LOCATION = false;
		ADVERTISEMENT = false;
		VAS = false;
		FAX = false;
		VIDEO = false;
		IVR = false;
	}
}
