/*
 * Drives the app end to end under Robolectric against an in-process operator server that handles
 * SIP and RTP. Each test starts the app through AppHost, waits until both the app's SIP client and
 * the server see the user registered, and opens the dial pad tab. The helpers clear the number
 * field, tap digits, press call and choose a button in the call-mode dialog. They then wait for
 * the call screen and for the INVITE to that number on the server, whose Call object the tests use
 * to answer, hang up, count RTP packets and read DTMF digits. Results are read back from views,
 * the AudioManager, intents the app starts, static flags of the app's classes and the call history
 * cursor.
 */
package com.elvalio.itelmobiledialer.dialer;

import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elvalio.itelmobiledialer.calllog.CallLogActivity;
import com.elvalio.itelmobiledialer.database.CallHistory;
import com.elvalio.itelmobiledialer.dialogues.IncomingCallDialogue;
import com.elvalio.itelmobiledialer.dialogues.OutgoingCallDialogue;
import com.elvalio.itelmobiledialer.media.MediaDataSender;
import com.elvalio.itelmobiledialer.media.PlaybackThread;
import com.elvalio.itelmobiledialer.media.RingAlerter;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SipProvider;
import com.elvalio.mobiledialer.our_call.our_call.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;

import standin.AppHost;
import standin.Call;
import standin.ContactsStandInCallLog;
import standin.OperatorServer;

/** Calls from the dial pad and to the app, in-call controls, call-through and the call log. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * Indexed by digit value: dial maps a char c to KEYS[c - '0'], so '7' taps key_7. Any char
     * other than '0' to '9' gives an index outside the array.
     */
    private static final int[] KEYS = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4,
            R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9};
    private AppHost host;
    private RootActivity root;
    private ITelMobileDialerGUI pad;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // With -1 the tests answer through answerNow themselves; the call log test switches to 0
        // and waits for its calls to end without answering them.
        host.server.setAnswerDelay(-1);
        root = host.start();
        // Both the client's static flag and the server's registry must show the user, so every
        // test begins registered on both sides.
        host.await("registration", () -> SipProvider.registered && host.server.isRegistered(OperatorServer.USER));
        // "tid3" is the dial pad's tab tag; openTab returns that tab's activity.
        pad = (ITelMobileDialerGUI) host.openTab(root, "tid3");
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void dial(String number, int mode) {
        // A long press on delete empties the number field first, so digits left from an earlier
        // dial in the same test are not kept; unknownAndBusy dials twice in one test.
        pad.findViewById(R.id.delete).performLongClick();
        for (char c : number.toCharArray()) {
            pad.findViewById(KEYS[c - '0']).performClick();
        }
        pad.findViewById(R.id.call).performClick();
        // mode is the dialog button pressed: in these tests BUTTON_POSITIVE leads to the call
        // screen and BUTTON_NEUTRAL to a call-through through the system dialer.
        ShadowAlertDialog.getLatestAlertDialog().getButton(mode).performClick();
        // Runs pending main-looper work so the call screen or the system intent is already started
        // when the helper returns.
        host.idle();
    }

    private CallFrameGUIActivity callScreen() {
        // A one-element array lets the lambda store what it found, since a lambda can capture only
        // effectively final locals.
        CallFrameGUIActivity[] screen = new CallFrameGUIActivity[1];
        host.await("the call screen", () -> (screen[0] = host.next(CallFrameGUIActivity.class)) != null);
        return screen[0];
    }

    private Call serverCall(String to) {
        // Matching on the To number keeps a call left from an earlier dial in the same test from
        // being taken for this one.
        host.await("INVITE " + to, () -> host.server.getLastCall() != null && host.server.getLastCall().getTo().equals(to));
        return host.server.getLastCall();
    }

    private CallFrameGUIActivity connect(String number) throws Exception {
        dial(number, BUTTON_POSITIVE);
        CallFrameGUIActivity screen = callScreen();
        Call call = serverCall(number);
        // 180 is SIP Ringing; the call is answered only after the server has sent it.
        host.await("ringing", () -> call.getStatus() == 180);
        call.answerNow();
        // "Connected" is a literal here, while the calling status is read from a string resource.
        host.await("connected", () -> text(screen, R.id.statustview).equals("Connected"));
        return screen;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Looking up through the decor view finds ids anywhere in the activity's window.
     */
    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private SipProvider sip() throws Exception {
        // sipClient is a private field of DialerService; reflection reads the running service's
        // SipProvider so tests can check mediaPending, dtmfPayloadType, rtpRemoteAddress and
        // mediaSender.
        Field field = DialerService.class.getDeclaredField("sipClient");
        field.setAccessible(true);
        return (SipProvider) field.get(host.service());
    }

    private String newestCall() {
        // Reads the first row, which the tests take as the newest, as "number type duration" from
        // columns 1, 4 and 3; for example "8801711000555 3 42" for the call-through logged with
        // 42.
        Cursor c = CallHistory.getInstance(host.app).getCallRecords();
        c.moveToFirst();
        String row = c.getString(1) + " " + c.getInt(4) + " " + c.getLong(3);
        c.close();
        return row;
    }

    private String systemDial() {
        Intent[] call = new Intent[1];
        // Waits for an activity started with ACTION_CALL and returns its data URI, such as
        // "tel:8801711000555".
        host.await("the system dialer", () -> (call[0] = shadowOf(host.app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CALL, call[0].getAction());
        return call[0].getData().toString();
    }

    @Test
    public void dialPadCallConnectsWithMediaBothWaysAndEndsWithBye() throws Exception {
        dial("8801711000222", BUTTON_POSITIVE);
        CallFrameGUIActivity screen = callScreen();
        assertEquals("8801711000222", text(screen, R.id.numtview));
        assertEquals(screen.getString(R.string.calling), text(screen, R.id.statustview));
        Call call = serverCall("8801711000222");
        // The server has sent 180 and the client has media pending, the state in which the app
        // plays its own ringback.
        host.await("the local ringback", () -> call.getStatus() == 180 && sip().mediaPending);

        call.answerNow();
        host.await("connected", () -> text(screen, R.id.statustview).equals("Connected"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.quality_bar).getVisibility());
        // More than five packets each way and a played sequence number above zero show audio was
        // sent, received and played.
        host.await("RTP both ways", () -> call.getRtpReceived() > 5 && call.getRtpSent() > 5 && PlaybackThread.lastSequence > 0);
        // The pattern accepts 00:01 to 00:59: the timer has started and the call is still under a
        // minute.
        host.await("the timer", () -> text(screen, R.id.timertview).matches("00:(0[1-9]|[1-5]\\d)"));

        screen.findViewById(R.id.endcall_button).performClick();
        host.await("BYE, screen closed", () -> call.isEnded() && call.getStatus() == 200 && screen.isFinishing());
        // Type 2 and a duration with no leading zero, so at least 1.
        assertTrue(newestCall().matches("8801711000222 2 [1-9]\\d*"));
    }

    @Test
    public void callWithoutDigitsPlacesNoCall() {
        // With the field emptied, a call press has no number to call.
        pad.findViewById(R.id.delete).performLongClick();
        pad.findViewById(R.id.call).performClick();
        host.idle();
        // neither the call screen nor the system dialer
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void unknownAndBusyNumbersEndTheCallScreenWithTheirStatus() throws Exception {
        // Each number with the status the server answers it with; the call screen must show that
        // reason phrase and then finish.
        String[][] cases = {{"0001234", "Not Found"}, {"4861234", "Busy Here"}};
        for (String[] c : cases) {
            dial(c[0], BUTTON_POSITIVE);
            CallFrameGUIActivity screen = callScreen();
            // answerNow makes the server send its final response for this number, here a failure
            // rather than 200.
            serverCall(c[0]).answerNow();
            host.await(c[1], () -> screen.isFinishing());
            assertEquals(c[1], text(screen, R.id.statustview));
        }
    }

    @Test
    public void endWhileRingingCancelsAndClosesTheScreen() {
        dial("8801711000333", BUTTON_POSITIVE);
        CallFrameGUIActivity screen = callScreen();
        Call call = serverCall("8801711000333");
        host.await("ringing", () -> call.getStatus() == 180);
        screen.findViewById(R.id.endcall_button).performClick();
        // 487 is SIP's status for a request ended by CANCEL, so it shows the end button sent
        // CANCEL while ringing.
        host.await("CANCEL, screen closed", () -> call.getStatus() == 487 && screen.isFinishing());
    }

    @Test
    public void incomingCallsAreAcceptedFromTheDialogueAndDeclinedOnTheCallScreen() throws Exception {
        // Puts the root in the background, so the incoming call shows the dialogue instead of the
        // call screen.
        root.onUserLeaveHint();
        Call first = host.server.placeCall("8801777000999", OperatorServer.USER);
        IncomingCallDialogue[] dialogue = new IncomingCallDialogue[1];
        host.await("the dialogue", () -> (dialogue[0] = host.next(IncomingCallDialogue.class)) != null);
        assertEquals("8801777000999", text(dialogue[0], R.id.incoming_caller));
        // RingAlerter.alerting is true while the dialogue rings and must turn false once the call
        // is accepted.
        assertTrue(RingAlerter.alerting);
        dialogue[0].findViewById(R.id.incoming_accept).performClick();
        CallFrameGUIActivity screen = callScreen();
        host.await("answered", () -> first.isAnswered() && text(screen, R.id.statustview).equals("Connected"));
        assertFalse(RingAlerter.alerting);
        host.await("RTP both ways", () -> first.getRtpReceived() > 5 && first.getRtpSent() > 5);
        first.hangUp();
        host.await("screen closed", () -> screen.isFinishing());

        // in front now: the call screen itself rings
        Call second = host.server.placeCall("8801777000888", OperatorServer.USER);
        CallFrameGUIActivity ringing = callScreen();
        assertEquals(ringing.getString(R.string.incoming_call), text(ringing, R.id.statustview));
        // 183 is SIP Session Progress, sent while the screen rings; 603, awaited after decline, is
        // SIP Decline.
        host.await("ringing", () -> second.getStatus() == 183);
        ringing.findViewById(R.id.decline_button).performClick();
        host.await("declined", () -> second.getStatus() == 603 && second.isEnded() && ringing.isFinishing());
    }

    @Test
    public void inCallControlsMuteSwitchAudioAndSendDtmf() throws Exception {
        CallFrameGUIActivity screen = connect("8801711000444");
        Call call = host.server.getLastCall();
        AudioManager audio = host.app.getSystemService(AudioManager.class);
        screen.findViewById(R.id.mute_button).performClick();
        // Passes only if no packet reached the server during 300 ms; await retries when a packet
        // still in flight arrives during the first sample.
        host.await("muted", () -> {
            int before = call.getRtpReceived();
            Thread.sleep(300);
            return call.getRtpReceived() == before;
        });
        screen.findViewById(R.id.mute_button).performClick();
        // Baseline at unmute; more than five new packets show sending resumed.
        int muted = call.getRtpReceived();
        host.await("sending again", () -> call.getRtpReceived() > muted + 5);

        screen.findViewById(R.id.speaker_button).performClick();
        host.await("speaker on", () -> audio.isSpeakerphoneOn());
        screen.findViewById(R.id.speaker_button).performClick();
        host.await("speaker off", () -> !audio.isSpeakerphoneOn());
        // The same speaker switch driven by the app's local broadcast: start_speaker turns it on,
        // stop_speaker off.
        for (String command : new String[] {"start_speaker", "stop_speaker"}) {
            // the command as a new string, as a broadcast's extra arrives once unparcelled
            LocalBroadcastManager.getInstance(host.app)
                    .sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("from_call", new String(command)));
            host.await(command, () -> audio.isSpeakerphoneOn() == command.startsWith("start"));
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A shadow headset with one connected device, set as the adapter's HEADSET proxy, gives
        // the bluetooth toggle a headset to route audio to.
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        screen.findViewById(R.id.bluetooth_button).performClick();
        host.await("bluetooth audio", () -> audio.isBluetoothScoOn());

        // a tap on the handle opens the DTMF pad
        ImageView handle = (ImageView) screen.findViewById(R.id.handle);
        // Centre of the handle in its parent's coordinates; a down and an up there form a tap
        // dispatched to the drawer.
        float x = handle.getLeft() + handle.getWidth() / 2f, y = handle.getTop() + handle.getHeight() / 2f;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            screen.findViewById(R.id.dialpad_drawer).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
        // Lets the drawer's opening run to its end, after which the handle shows the down arrow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.drawable.ic_dial_call_scr_arrow_down, shadowOf(handle.getDrawable()).getCreatedFromResId());
        screen.findViewById(R.id.cp_five).performClick();
        host.await("5 at the far end", () -> call.getDtmfDigits().equals("5"));
        screen.findViewById(R.id.cp_hash).performClick();
        host.await("# at the far end", () -> call.getDtmfDigits().equals("5#"));
        assertEquals("5#", text(screen, R.id.enternumber));
        // Local tones recorded by the shadow: '5' plays TONE_DTMF_5 and '#' plays TONE_DTMF_P,
        // ToneGenerator's pound tone.
        assertEquals(ToneGenerator.TONE_DTMF_5, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertEquals(ToneGenerator.TONE_DTMF_P, ShadowToneGenerator.getPlayedTones().get(1).type());
    }

    @Test
    public void bluetoothToggleOnADeviceWithoutBluetoothGoesBackOff() throws Exception {
        // The device reports no Bluetooth; the toggle must fall back to unchecked while the call
        // stays connected.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        CallFrameGUIActivity screen = connect("8801711000448");
        ToggleButton bluetooth = (ToggleButton) screen.findViewById(R.id.bluetooth_button);
        bluetooth.performClick();
        host.idle();
        assertFalse(bluetooth.isChecked());
        assertEquals("Connected", text(screen, R.id.statustview));
    }

    @Test
    public void callThroughDialsTelUriAndIsRecordedFromTheSystemCallLog() throws Exception {
        // The neutral button sends the number to the system dialer, and the app's dialer stays
        // busy until the phone's call log shows that call.
        dial("8801711000555", BUTTON_NEUTRAL);
        assertEquals("tel:8801711000555", systemDial());
        assertFalse(DialerService.dialerIdle);
        // The logged call with duration 42 is copied into the call history as type 3 with 42 and
        // frees the dialer.
        ContactsStandInCallLog.addCall("8801711000555", System.currentTimeMillis(), 42);
        host.await("recorded", () -> DialerService.dialerIdle && !DialerService.callThroughActive);
        assertEquals("8801711000555 3 42", newestCall());

        // VoIP chosen, but the route set for the mobile network, or no network, makes it a call-through
        host.app.getSharedPreferences("MobileDialer", 0).edit().putInt("gon", R.id.g_on_call_through).commit();
        dial("8801711000556", BUTTON_POSITIVE);
        assertEquals("tel:8801711000556", systemDial());
        host.app.getSharedPreferences("MobileDialer", 0).edit().putInt("gon", R.id.g_on_voip).commit();
        // A null active network makes the app see no network, so VoIP turns into a call-through.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        dial("8801711000557", BUTTON_POSITIVE);
        assertEquals("tel:8801711000557", systemDial());
        // Neither of the last two calls sent an INVITE.
        assertTrue(host.server.getCalls().isEmpty());
        ContactsStandInCallLog.addCall("8801711000557", System.currentTimeMillis(), 5);
        // Logging the last call-through frees the dialer again for later tests.
        host.await("recorded", () -> DialerService.dialerIdle);
    }

    @Test
    public void dialingOfflineBeforeAnyProvisioningDialsNothing() throws Exception {
        // Replaces the registered host with a fresh one whose network is off before the app
        // launches; no registration is awaited.
        host.close();
        host = new AppHost();
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        host.launch();
        // The startcall broadcast is the dial pad's call request; offline and unprovisioned, no
        // ACTION_CALL may follow.
        LocalBroadcastManager.getInstance(host.app)
                .sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("startcall", "8801711000558"));
        host.idle();
        // Drains every started activity, as other screens may be started, and rejects any
        // ACTION_CALL among them.
        for (Intent started; (started = shadowOf(host.app).getNextStartedActivity()) != null;) {
            assertFalse(Intent.ACTION_CALL.equals(started.getAction()));
        }
    }

    @Test
    public void nativeOutgoingCallIsOfferedThroughTheApp() {
        // The ordered broadcast the phone's dialer sends for an outgoing call; the app offers the
        // number in its outgoing dialogue.
        Intent nativeCall = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "8801711000666");
        host.app.sendOrderedBroadcast(nativeCall, null);
        OutgoingCallDialogue[] dialogue = new OutgoingCallDialogue[1];
        host.await("the dialogue", () -> (dialogue[0] = host.next(OutgoingCallDialogue.class)) != null);
        assertEquals("8801711000666", text(dialogue[0], R.id.outgoing_number));
        dialogue[0].findViewById(R.id.outgoing_yes).performClick();
        assertEquals("8801711000666", text(callScreen(), R.id.numtview));
        serverCall("8801711000666");

        // Once integration is set to no, the same broadcast must open no dialogue.
        host.app.getSharedPreferences("MobileDialer", 0).edit().putInt("integratewithdialer", R.id.integrate_native_no).commit();
        host.app.sendOrderedBroadcast(nativeCall, null);
        assertNull(host.next(OutgoingCallDialogue.class));
    }

    @Test
    public void callLogTabListsRecordedCallsNewestFirst() throws Exception {
        // The server answers at once, so both calls end without answerNow.
        host.server.setAnswerDelay(0);
        for (String number : new String[] {"4865550001", "0005550002"}) {
            dial(number, BUTTON_POSITIVE);
            callScreen();
            // No pending call in the client and the server's call ended: the next dial starts from
            // a clean state.
            host.await("the answer", () -> sip().hasPendingCall() == 0 && serverCall(number).isEnded());
        }
        CallLogActivity log = (CallLogActivity) host.openTab(root, "tide1");
        ListView list = (ListView) log.findViewById(R.id.calllog_list);
        // Rows are children of the list, so at least two must be laid out before they are read.
        host.await("the rows", () -> list.getChildCount() >= 2);
        assertEquals("0005550002", text(list.getChildAt(0), R.id.calllog_number));
        assertEquals("4865550001", text(list.getChildAt(1), R.id.calllog_number));
        // The top row, the latest call, is labelled missed.
        assertEquals(log.getString(R.string.calllog_missed), text(list.getChildAt(0), R.id.calllog_type));
    }

    @Test
    public void sdpAnswerGivesMediaAddressAndDtmfPayloadType() throws Exception {
        // The server offers payload type 96 for telephone events in its SDP answer.
        host.server.setDtmfPayloadType(96);
        CallFrameGUIActivity screen = connect("8801711000777");
        Call call = host.server.getLastCall();
        assertEquals(96, sip().dtmfPayloadType);
        // The client takes the RTP address from the answer: loopback and the port of the server's
        // call.
        assertEquals(new InetSocketAddress("127.0.0.1", call.getRtpPort()), sip().rtpRemoteAddress);
        screen.findViewById(R.id.cp_one).performClick();
        host.await("an event of type 96", () -> call.getDtmfDigits().equals("1"));
    }

    @Test
    public void unknownDtmfKeySendsNoEventAndAudioGoesOn() throws Exception {
        connect("8801711000888");
        Call call = host.server.getLastCall();
        // 'A' is a key the sender sends no event for; the audio stream must go on and the server
        // must record no digit.
        sip().mediaSender.sendDtmf('A');
        int before = call.getRtpReceived();
        host.await("audio after the key", () -> call.getRtpReceived() > before + 5);
        assertEquals("", call.getDtmfDigits());
    }

    @Test
    public void incomingCallRingsWithoutAUsableDefaultRingtone() throws Exception {
        // The default ringtone fails to load with an IOException, yet ringing must still start.
        ShadowMediaPlayer.addException(DataSource.toDataSource(host.app, Settings.System.DEFAULT_RINGTONE_URI),
                new IOException("no ringtone"));
        root.onUserLeaveHint();
        host.server.placeCall("8801777000777", OperatorServer.USER);
        host.await("the dialogue", () -> host.next(IncomingCallDialogue.class) != null);
        assertTrue(RingAlerter.alerting);
    }

    /** Packets of a sender woken at once after it is made, as a call's media may be. */
    private byte[][] senderPackets(int count) throws Exception {
        // Loopback socket on a free port; the 3 s timeout makes receive throw instead of hanging
        // when the sender sends nothing.
        try (DatagramSocket far = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            far.setSoTimeout(3000);
            // Points the client's remote RTP address here, so the sender built on the same
            // SipProvider sends to this socket.
            sip().rtpRemoteAddress = far.getLocalSocketAddress();
            MediaDataSender sender = new MediaDataSender(sip());
            sender.wakeSender();
            byte[][] packets = new byte[count][];
            try {
                for (int i = 0; i < count; i++) {
                    // A 212-byte buffer; copyOf keeps only the bytes received, so checks see the
                    // real packet length.
                    DatagramPacket packet = new DatagramPacket(new byte[212], 212);
                    far.receive(packet);
                    packets[i] = Arrays.copyOf(packet.getData(), packet.getLength());
                }
            } finally {
                // Released in finally so the sender stops even when receive times out.
                sender.release();
            }
            return packets;
        }
    }

    @Test
    public void senderWokenAtOnceSendsAndKeepsItsHeaderUnderXorAndRandomFraming() throws Exception {
        assertEquals(1, senderPackets(1).length);
        try {
            // With XOR on, every byte after the first is a header byte XORed with byte 0, so the
            // same values come back from each of three packets whatever the key.
            SipProvider.getStunInfo().useXorRTP = 1;
            for (byte[] p : senderPackets(3)) {
                // byte 0 is the key of the others
                assertEquals(0x12, (p[1] ^ p[0]) & 255);
                assertEquals(0x4D, (p[11] ^ p[0]) & 255);
            }
            SipProvider.getStunInfo().useXorRTP = 0;
            SipProvider.getStunInfo().randomOutgoingPacket = true;
            for (byte[] p : senderPackets(3)) {
                // shifted one byte right, byte 0 a copy of the header's byte 1
                assertEquals(0x12, p[0]);
                // After the shift the header's first byte sits at index 1 and its byte 11 at index
                // 12.
                assertEquals(0x80, p[1] & 255);
                assertEquals(0x4D, p[12]);
            }
        } finally {
            // The StunInfo flags are static, so they are reset even if an assertion fails, leaving
            // later senders plain.
            SipProvider.getStunInfo().useXorRTP = 0;
            SipProvider.getStunInfo().randomOutgoingPacket = false;
        }
    }
}
