/*
 * Receives local broadcasts from the dialer screens on
 * "com.elvalio.itelmobiledialer.dialerguiintent" and turns each one into one action on
 * DialerService or its SIP client. Each action is chosen by which extra key is present: signup
 * packets, calls, SMS, IM, presence, rate lookups, in-call controls, DTMF and reconnects.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elvalio.itelmobiledialer.ims.PresenceStatusFragment;
import com.elvalio.itelmobiledialer.media.RtpReceiverThread;
import com.elvalio.itelmobiledialer.signalling.SipProvider;

final class RequestReceiver extends BroadcastReceiver {
    final DialerService service;

    RequestReceiver(DialerService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Bundle extra = intent.getExtras();
        if (extra != null) {
            // Keys are tested in this order and only the first one present is acted on, so an
            // intent carrying both "startcall" and "sendsms" only starts a call.
            if (extra.containsKey("requesttype")) {
                String requestType = extra.getString("requesttype");
                if (requestType != null) {
                    if (requestType.equalsIgnoreCase("signup")) {
                        // Signup maps to packet code 100, voice call to 102 and PIN verification
                        // to 101, which also sends the PIN stored under TEMP_PIN.
                        service.sipClient.sendSmsPacket(100, null);
                    } else if (requestType.equalsIgnoreCase("voicecall")) {
                        service.sipClient.sendSmsPacket(102, null);
                    } else if (requestType.equalsIgnoreCase("pinverification")) {
                        service.sipClient.sendSmsPacket(101, service.prefs.getString("TEMP_PIN", ""));
                    }
                }
            } else if (extra.containsKey("shownumber")) {
                String number = extra.getString("shownumber");
                service.broadcastNumber(number);
            } else if (extra.containsKey("startcall")) {
                String pendingPhoneNumber = extra.getString("startcall");
                DialerService.startCall(service, pendingPhoneNumber);
            } else if (extra.containsKey("callivr")) {

                // Needs stunInfo to be set, and acts only when it carries a non-empty IVR
                // extension.
                if (service.stunInfo.IVR_EXTENSION.length != 0) {
                    String pendingPhoneNumber = service.stunInfo.IVR_EXTENSION.toString();
                    DialerService.startCall(service, pendingPhoneNumber);
                }
            } else if (extra.containsKey("acceptcall")) {
                // Passing an empty number works because startCall answers a pending call (status
                // 1) without using the number.
                DialerService.startCall(service, "");
            } else if (extra.containsKey("rejectcall")) {
                DialerService.rejectCall(service);
            } else if (extra.containsKey("sendsms")) {
                String[] to1 = extra.getStringArray("to1");
                String compose = extra.getString("compose");

                // The composed text goes to each recipient in turn; if the client is missing or
                // unregistered, or no recipients are given, nothing is sent and no feedback is
                // shown.
                if (service.sipClient != null && SipProvider.registered && to1 != null) {

                    for (int i = 0; i < to1.length; i++) {
                        service.sipClient.sendAsyncMessage(to1[i], compose);
                    }
                }
            } else if (extra.containsKey("startsms")) {
                String to = extra.getString("startsms");
                DialerService.startSms(service, to);
            } else if (extra.containsKey("startims")) {
                String number = extra.getString("startims");
                DialerService.startIms(service, number);
            } else if (extra.containsKey("outgoingmessage")) {
                String[] outgoingMessage = extra.getStringArray("outgoingmessage");
                // Element 0 is the recipient and element 1 the text; an empty recipient is
                // skipped.
                if (outgoingMessage != null && outgoingMessage[0] != null && outgoingMessage[0].length() != 0) {
                    service.sipClient.sendImMessage(outgoingMessage[0], outgoingMessage[1]);
                }
            } else if (extra.containsKey("changestatus")) {
                // Presence is sent only with an existing, registered client, using the status and
                // note held by PresenceStatusFragment.
                if (!(service.sipClient == null || !SipProvider.registered)) {
                    service.sipClient.sendPresence(PresenceStatusFragment.presenceStatus, PresenceStatusFragment.presenceNote);
                }
            }else if (extra.containsKey("get_rate_duration")) {

                String destination = extra.getString("get_rate_duration");

                if (destination != null) {
                    service.requestRateDuration(destination);
                }
            } else if (extra.containsKey("from_call")) {
                String fromCall = extra.getString("from_call");
                if ("accept".equals(fromCall)) {
                    DialerService.startCall(service, "");
                } else if ("reject".equals(fromCall)) {
                    DialerService.rejectCall(service);
                } else if ("start_bluetooth".equals(fromCall)) {
                    // These in-call controls need sipClient and its rtpSession or mediaSender to
                    // be non-null.
                    service.sipClient.rtpSession.enableBluetoothSco();
                } else if ("stop_bluetooth".equals(fromCall)) {
                    service.sipClient.rtpSession.disableBluetoothSco();
                } else if ("start_speaker".equals(fromCall)) {
                    service.sipClient.rtpSession.enableSpeaker();
                } else if ("stop_speaker".equals(fromCall)) {
                    service.sipClient.rtpSession.disableSpeaker();
                } else if ("start_mute".equals(fromCall)) {
                    service.sipClient.mediaSender.enableAltSend();
                }else if ("stop_mute".equals(fromCall)) {
                    service.sipClient.mediaSender.disableAltSend();
                } else if ("start_sound".equals(fromCall)) {
                    final RtpReceiverThread rtp = service.sipClient.rtpSession;
                } else if ("stop_sound".equals(fromCall)) {
                    final RtpReceiverThread rtp = service.sipClient.rtpSession;
                }
            } else if(extra.containsKey("send_dtmf")){
                String dtmf = extra.getString("send_dtmf");
                // Only the first character is sent as a DTMF digit; an empty string throws
                // StringIndexOutOfBoundsException.
                service.sipClient.mediaSender.sendDtmf(dtmf.charAt(0));
            }else if(extra.containsKey("restart_sip_provider")) {
                // Goes through connectSip, so without a network the splash screen is told instead,
                // unless already connected.
                service.connectSip();
            } else if (extra.containsKey("start_registration")) {
                DialerService.startRegistration(service);
            }
        }
    }
}
