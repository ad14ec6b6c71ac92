/*
 * Tests instant messaging end to end: the IM tab's three pages, sending single and multi-part IMs,
 * receiving them in the open chat or as a notification, friends and presence, own status, chat
 * options, and the MessageProcessor's rules for repeated requests and parts. A second phone is a
 * UDP DatagramSocket that registers as PEER_USER with digest auth and exchanges raw SIP text with
 * host.server. peerRequest numbers each request through peerCSeq, and peerAwait polls the socket
 * inside host.await so the app keeps running. Screens are read through adapter rows and shadow
 * drawable resource ids; receive rules call the processor's handleIncoming directly, reached by
 * reflection.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.OperatorServer.PEER_USER;
import static standin.OperatorServer.USER;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.CallHistory;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.newMessaging.MessageProcessor;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SipProvider;
import com.elvalio.mobiledialer.our_call.our_call.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import standin.AppHost;
import standin.ContactsStandIn;

/** The IM jobs against the stand-in switch; the peer's phone is a socket registered as PEER_USER. */
@RunWith(RobolectricTestRunner.class)
public class ImsTest {
    /**
     * A number with no contact; friendsAreThePhoneBooksAppUsers... later gives it an account.
     */
    private static final String STRANGER = "8801000000002";
    private AppHost host;
    /**
     * Null until registerPeer opens it, which is why tearDown checks before closing.
     */
    private DatagramSocket peer;
    /**
     * Counts the peer's requests and gives each its CSeq, branch and Call-ID suffix. registerPeer
     * waits for "CSeq: 2 REGISTER", so it must be the first peer request in a test.
     */
    private int peerCSeq;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        if (peer != null) peer.close();
        host.close();
    }

    @Test
    public void imTabHeadersSwitchPages() throws Exception {
        IMSFragmentActivity ims = imsTab(host.start());
        // Page 0 shows without any click; the pager keeps its pages as fragments under tags built
        // by page.
        assertTrue(page(ims, 0) instanceof HistoryFragment);
        ims.findViewById(R.id.ims_tab_friends).performClick();
        assertEquals(1, ims.pager.getCurrentItem());
        assertTrue(page(ims, 1) instanceof FriendsFragment);
        assertEquals(View.VISIBLE, ims.findViewById(R.id.ims_friends_indicator).getVisibility());
        ims.findViewById(R.id.ims_tab_status).performClick();
        assertEquals(2, ims.pager.getCurrentItem());
        assertTrue(page(ims, 2) instanceof PresenceStatusFragment);
    }

    /** Also the rules: one final status per IM, a 100 after it is ignored. */
    @Test
    public void sentImIsDeliveredToThePeerOrFailsForAnUnknownUser() throws Exception {
        registerPeer();
        host.start();
        SendMessageActivity chat = openChat(PEER_USER);
        // Whitespace-only text is sent first; the one-row count below shows it added no row.
        send(chat, "  ");
        send(chat, "Hello :)");
        // peerAwait passes over any datagram before the first MESSAGE.
        String message = peerAwait("^MESSAGE ");
        assertEquals("Hello :)", body(message));
        // The row shows pending until the peer answers, then success once the 200 arrives.
        host.await("pending", () -> icon(chat) == R.drawable.ims_sending_pending);
        peerAnswer(message, 200);
        host.await("delivered", () -> icon(chat) == R.drawable.ims_sending_success);
        assertEquals(1, count(list(chat)));
        Spanned shown = (Spanned) ((TextView) row(list(chat), 0).findViewById(R.id.message_me)).getText();
        // The ":)" in the text appears as exactly one ImageSpan.
        assertEquals(1, shown.getSpans(0, shown.length(), ImageSpan.class).length);
        // After the 200, a 404 and then a 100 for the same Call-ID are fed to the processor; the
        // stored delivery status stays 200 each time.
        for (int code : new int[] {404, 100}) {
            processor().handleIncoming("SIP/2.0 " + code + " X", "CSeq: 1 MESSAGE", code, USER, PEER_USER, "t", "p", "b",
                    header(message, "Call-ID"), "", 0, 1);
            Cursor rows = CallHistory.getInstance(host.app).getMessages(PEER_USER, 1);
            rows.moveToFirst();
            assertEquals(200, rows.getInt(rows.getColumnIndex("deliverystatus")));
        }

        // This number has no account on the server, so the IM ends with the failed icon.
        SendMessageActivity other = openChat("8801999999999");
        send(other, "anyone?");
        host.await("failed", () -> icon(other) == R.drawable.ims_sending_failed);
    }

    @Test
    public void longImGoesInNumberedPartsAndArrivesWhole() throws Exception {
        registerPeer();
        host.start();
        SendMessageActivity chat = openChat(PEER_USER);
        StringBuilder text = new StringBuilder();
        while (text.length() < 900) text.append("part of a long message ").append(text.length()).append(' ');
        send(chat, text.toString());
        // Each part is stored by its own number, so the text is rebuilt in order whatever order
        // the parts arrive in.
        String[] parts = new String[3];
        HashSet<String> callIds = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            String message = peerAwait("^MESSAGE ");
            // The header is "n/m": n is the 1-based part number and m must be 3.
            String[] part = header(message, "X-iTelMultiPartIM").split("/");
            assertEquals("3", part[1]);
            parts[Integer.parseInt(part[0]) - 1] = body(message);
            callIds.add(header(message, "Call-ID"));
            peerAnswer(message, 200);
        }
        // Every part is its own MESSAGE with its own Call-ID.
        assertEquals(3, callIds.size());
        assertEquals(text.toString(), String.join("", parts));
        host.await("delivered", () -> icon(chat) == R.drawable.ims_sending_success);

        // reverse changes the builder in place; the reversed long text is the peer's reply.
        String reply = text.reverse().toString();
        assertTrue(host.server.deliverMessage(PEER_USER, USER, reply));
        // However long, the reply must show as one row, the second in the chat.
        host.await("the whole reply once", () -> count(list(chat)) == 2 && reply.equals(text(row(list(chat), 1), R.id.message_he)));
    }

    @Test
    public void receivedImShowsInTheOpenChatOrCountsUnreadAndNotifies() throws Exception {
        RootActivity root = host.start();
        SendMessageActivity chat = openChat(PEER_USER);
        assertTrue(host.server.deliverMessage(PEER_USER, USER, "Are you there?"));
        host.await("the message in the chat", () -> count(list(chat)) == 1);
        assertTrue(host.server.deliverMessage(STRANGER, USER, "Hello from a stranger"));
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The stranger's IM is not for the open chat, so it raises a notification and the chat
        // still has one row.
        host.await("the notification", () -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(STRANGER, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello from a stranger", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, count(list(chat)));

        IMSFragmentActivity ims = imsTab(root);
        ListView history = (ListView) ims.findViewById(R.id.ims_history);
        host.await("both conversations", () -> count(history) == 2);
        // History lists the stranger first with an unread count of 1; the peer's conversation,
        // read in the open chat, shows no badge.
        assertEquals(STRANGER, text(row(history, 0), R.id.pcl_name));
        assertEquals("1", text(row(history, 0), R.id.notification));
        assertEquals(View.GONE, row(history, 1).findViewById(R.id.notification).getVisibility());
        ((EditText) ims.findViewById(R.id.searchText)).setText("there");
        host.await("the search", () -> count(history) == 1);
        assertEquals(PEER_USER, text(row(history, 0), R.id.pcl_name));
    }

    /** Also the rule: the four states show their icons on the Friends page and in the open chat. */
    @Test
    public void friendsAreThePhoneBooksAppUsersWithPresenceAndFollowContacts() throws Exception {
        ContactsStandIn.addContact("Peer Friend", PEER_USER);
        ContactsStandIn.addContact("Plain Contact", "8801555000000");
        // A contact with no number yet; one is added near the end, and only then does it become a
        // friend.
        long added = ContactsStandIn.addContact("New Friend");
        registerPeer();
        // The PUBLISH body is the state on the first line and the note after it.
        peerRequest("PUBLISH", "available\r\nAt work :)", "Event: presence\r\n");
        // a friend of an earlier run whose contact is gone: unsubscribed at the start
        CallHistory.getInstance(host.app).updatePresence("8801000000009", 1, "");
        IMSFragmentActivity ims = imsTab(host.start());
        ims.findViewById(R.id.ims_tab_friends).performClick();
        ListView friends = (ListView) ims.findViewById(R.id.friend_list);
        // Only the contact whose number is an app user is listed; "Plain Contact" is not.
        host.await("the peer", () -> count(friends) == 1 && text(row(friends, 0), R.id.name).equals("Peer Friend"));
        assertEquals("At work :)", text(row(friends, 0), R.id.status));
        row(friends, 0).performClick();
        SendMessageActivity[] chat = new SendMessageActivity[1];
        host.await("the chat", () -> (chat[0] = host.next(SendMessageActivity.class)) != null);
        String[] states = {"available", "away", "busy", "closed"};
        // Parallel to states: each state must show the platform presence icon at the same index.
        int[] icons = {android.R.drawable.presence_online, android.R.drawable.presence_away, android.R.drawable.presence_busy,
                android.R.drawable.presence_offline};
        for (int i = 0; i < states.length; i++) {
            // Copied to a local so the lambda captures an effectively final value.
            int icon = icons[i];
            // The first state was published before start, so only the later states are sent here.
            if (i > 0) peerRequest("PUBLISH", states[i] + "\r\n", "Event: presence\r\n");
            host.await(states[i], () -> background(row(friends, 0).findViewById(R.id.state)) == icon
                    && shadowOf(chat[0].presenceImage.getDrawable()).getCreatedFromResId() == icon);
        }

        host.server.addAccount(STRANGER, "secret", 1.0);
        // Giving STRANGER an account and then putting its number on "New Friend" must add that
        // contact to the friends list while the page is open.
        ContactsStandIn.addNumber(added, STRANGER, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null);
        host.await("the added friend", () -> count(friends) == 2 && text(row(friends, 0), R.id.name).equals("New Friend"));
    }

    @Test
    public void ownStatusIsPublishedAndNotifiedToWatchers() throws Exception {
        registerPeer();
        // The peer subscribes to USER's presence before the app starts, so the app's later status
        // changes are sent to it.
        peerRequest("SUBSCRIBE", "\"Me\"<" + USER + ">;", "Event: presence\r\nExpires: 3600\r\n");
        IMSFragmentActivity ims = imsTab(host.start());
        ims.findViewById(R.id.ims_tab_status).performClick();
        host.await("registration", () -> SipProvider.registered);
        ims.findViewById(R.id.ims_status_busy_chek).performClick();
        // The NOTIFY must carry USER, then 2, then an empty note, matching the server's busy state
        // with no note.
        peerAwait("^NOTIFY .*" + USER + ";2;\r\n");
        assertArrayEquals(new String[] {"busy", ""}, host.server.getPresence(USER));

        ims.findViewById(R.id.ims_status_layout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Lunch :)");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The parenthesis is escaped because peerAwait compiles the text as a regex.
        peerAwait("^NOTIFY .*" + USER + ";2;Lunch :\\)");
        assertArrayEquals(new String[] {"busy", "Lunch :)"}, host.server.getPresence(USER));
    }

    @Test
    public void chatOptionsCallSmsOrAddTheContact() throws Exception {
        host.start();
        host.await("registration", () -> SipProvider.registered);
        SendMessageActivity chat = openChat("8801777000000");
        List<Intent> commands = new ArrayList<>();
        // Collects the commands the chat sends on the dialer GUI local broadcast.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                commands.add(intent);
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        chat.findViewById(R.id.options_button).performClick();
        assertEquals(View.VISIBLE, chat.optionsOverlay.getVisibility());
        chat.findViewById(R.id.add_contact_button).performClick();
        // Add contact starts the contacts editor with ACTION_INSERT and the chat's number as its
        // phone.
        Intent editor = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, editor.getAction());
        assertEquals("8801777000000", editor.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        chat.findViewById(R.id.call_button).performClick();
        chat.findViewById(R.id.sms_button).performClick();
        // Idling delivers the local broadcasts from the call and SMS buttons, in click order.
        host.idle();
        assertEquals("8801777000000", commands.get(0).getStringExtra("startcall"));
        assertEquals("8801777000000", commands.get(1).getStringExtra("startsms"));
    }

    /** Rules of receiving: a MESSAGE is stored once and answered until its ACK; parts join once, in order. */
    @Test
    public void receivedImIsStoredOnceAndPartsJoinInOrder() throws Exception {
        host.start();
        host.await("registration", () -> SipProvider.registered);
        // The same Call-ID sent twice must be stored once; the IM counts as successful only after
        // its ACK.
        Message received = incoming("MESSAGE", "twice", "", "again");
        assertFalse(received.isSuccessful());
        incoming("MESSAGE", "twice", "", "again");
        incoming("ACK", "twice", "", "");
        assertTrue(received.isSuccessful());
        // An ACK for a Call-ID the processor does not know yields no message.
        assertNull(incoming("ACK", "unknown", "", ""));

        // Part 2 arrives first and twice, and its repeat must not be joined twice.
        incoming("MESSAGE", "part-b", "2/3", "world, ");
        incoming("MESSAGE", "part-a", "1/3", "Hello ");
        incoming("MESSAGE", "part-b", "2/3", "world, ");
        incoming("MESSAGE", "part-c", "3/3", "again");
        Cursor rows = CallHistory.getInstance(host.app).getMessages(PEER_USER, 10);
        // Two rows: the earlier "again" IM and the joined parts.
        assertEquals(2, rows.getCount());
        rows.moveToLast();
        assertEquals("Hello world, again", rows.getString(rows.getColumnIndex("messagecontent")));
    }

    /** A processor that nothing else started starts with its first IM; an empty text sends nothing. */
    @Test
    public void processorStartsWithItsFirstImAndAnEmptyTextSendsNothing() throws Exception {
        registerPeer();
        host.start();
        host.await("registration", () -> SipProvider.registered);
        Field client = DialerService.class.getDeclaredField("sipClient");
        client.setAccessible(true);
        // A processor that nothing has started, built from the running service and its
        // SipProvider.
        MessageProcessor unstarted = new MessageProcessor(host.service(), (SipProvider) client.get(host.service()));
        // The empty text must send nothing, so the first MESSAGE the peer sees is "Started?".
        unstarted.sendMessage(PEER_USER, "");
        unstarted.sendMessage(PEER_USER, "Started?");
        assertEquals("Started?", body(peerAwait("^MESSAGE ")));
        // Stopped here because nothing else owns this processor.
        unstarted.stopProcessor();
    }

    // ---------------------------------------------------------------- screens and store

    private IMSFragmentActivity imsTab(RootActivity root) throws Exception {
        return (IMSFragmentActivity) host.openTab(root, "tid4");
    }

    private static Object page(IMSFragmentActivity ims, int position) {
        // FragmentPagerAdapter tags each page "android:switcher:" + pager id + ":" + position.
        return ims.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.ims_pager + ":" + position);
    }

    /**
     * Opens a chat the way the dialer does, with the number in the "startims" extra of a local
     * broadcast.
     */
    private SendMessageActivity openChat(String number) {
        LocalBroadcastManager.getInstance(host.app)
                .sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("startims", number));
        SendMessageActivity[] chat = new SendMessageActivity[1];
        host.await("the chat", () -> (chat[0] = host.next(SendMessageActivity.class)) != null);
        return chat[0];
    }

    private static void send(SendMessageActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.message_input)).setText(text);
        chat.findViewById(R.id.send_button).performClick();
    }

    private static ListView list(SendMessageActivity chat) {
        return (ListView) chat.findViewById(R.id.message_list);
    }

    /** The delivery icon of the chat's last row, 0 without rows. */
    private static int icon(SendMessageActivity chat) {
        // With no rows there is no icon to read, so 0 is given.
        if (count(list(chat)) == 0) return 0;
        ImageView icon = (ImageView) row(list(chat), count(list(chat)) - 1).findViewById(R.id.delivery_status);
        return icon.getDrawable() == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static int count(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    private static View row(ListView list, int position) {
        // With a null convertView the adapter builds a fresh row from its data as it is now, not
        // the view shown on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int background(View view) {
        return view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private MessageProcessor processor() throws Exception {
        Field client = DialerService.class.getDeclaredField("sipClient");
        Field processor = SipProvider.class.getDeclaredField("messageProcessor");
        client.setAccessible(true);
        processor.setAccessible(true);
        // Follows the same chain as the other reflection: service to sipClient to its
        // messageProcessor.
        return (MessageProcessor) processor.get(client.get(host.service()));
    }

    /** A MESSAGE or ACK from the peer as the dispatcher hands it on (part "n/m", or "" for a whole IM). */
    private Message incoming(String method, String callId, String part, String text) throws Exception {
        // The request line is addressed to USER; the multi-part header is added only when a part
        // is given.
        String raw = method + " sip:" + USER + "@127.0.0.1 SIP/2.0\r\n" + (part.isEmpty() ? "" : "X-iTelMultiPartIM: " + part + "\r\n");
        return processor().handleIncoming(raw, "CSeq: 1 " + method, 0, PEER_USER, PEER_USER, "t", "p", "b", callId, text, 7, 1);
    }

    // ---------------------------------------------------------------- the peer's phone

    /** REGISTER with the peer's account (RFC 2617 digest without qop). */
    private void registerPeer() throws Exception {
        peer = new DatagramSocket();
        // A 20 ms timeout lets each receive in peerAwait return quickly, so the app can run
        // between polls.
        peer.setSoTimeout(20);
        // Connected, the socket sends without an address and only takes datagrams from the
        // server's SIP port.
        peer.connect(new InetSocketAddress("127.0.0.1", host.server.getSipPort()));
        peerRequest("REGISTER", "", "Expires: 600\r\n");
        // The nonce is cut out of the 401's WWW-Authenticate header.
        String nonce = header(peerAwait("^SIP/2.0 401"), "WWW-Authenticate").replaceAll(".*nonce=\"([^\"]*)\".*", "$1");
        // HA1 is MD5 of user, realm and password; the realm is the fixed "standin".
        String ha1 = md5(PEER_USER + ":standin:" + standin.OperatorServer.PEER_PASSWORD);
        peerRequest("REGISTER", "", "Expires: 600\r\nAuthorization: Digest username=\"" + PEER_USER + "\", realm=\"standin\", nonce=\""
                + nonce + "\", uri=\"sip:127.0.0.1\", response=\"" + md5(ha1 + ":" + nonce + ":" + md5("REGISTER:sip:127.0.0.1")) + "\"\r\n");
        // The authorized REGISTER is the second peer request, hence CSeq 2.
        peerAwait("^SIP/2.0 200 .*CSeq: 2 REGISTER");
    }

    private void peerRequest(String method, String body, String headers) throws Exception {
        peerCSeq++;
        // The branch starts with z9hG4bK as RFC 3261 requires; the fixed From tag and the counter
        // keep each request's ids distinct.
        peerSend(method + " sip:" + PEER_USER + "@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + peer.getLocalPort() + ";branch=z9hG4bKp"
                + peerCSeq + "\r\nFrom: <sip:" + PEER_USER + "@127.0.0.1>;tag=peer\r\nTo: <sip:" + PEER_USER + "@127.0.0.1>\r\nCall-ID: peer"
                + peerCSeq + "\r\nCSeq: " + peerCSeq + " " + method + "\r\n" + headers + "Content-Length: " + body.length() + "\r\n\r\n" + body);
    }

    /** Answers a request, echoing its Via, From, To, Call-ID and CSeq. */
    private void peerAnswer(String request, int code) throws Exception {
        StringBuilder answer = new StringBuilder("SIP/2.0 " + code + " Answer\r\n");
        // Only the header section before the first blank line is scanned.
        for (String line : request.substring(0, request.indexOf("\r\n\r\n")).split("\r\n")) {
            // Header names match case-insensitively; the reply carries no body.
            if (line.matches("(?i)(Via|From|To|Call-ID|CSeq):.*")) answer.append(line).append("\r\n");
        }
        peerSend(answer + "Content-Length: 0\r\n\r\n");
    }

    private void peerSend(String text) throws Exception {
        peer.send(new DatagramPacket(text.getBytes("UTF-8"), text.getBytes("UTF-8").length));
    }

    /** The next datagram to the peer that matches (those before it are passed over), the app running meanwhile. */
    private String peerAwait(String regex) {
        Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
        // Datagrams longer than the 4000-byte buffer are cut short.
        DatagramPacket packet = new DatagramPacket(new byte[4000], 4000);
        String[] found = new String[1];
        host.await(regex, () -> {
            try {
                peer.receive(packet);
            } catch (SocketTimeoutException e) {
                // A timeout returns false so host.await keeps polling while the app runs.
                return false;
            }
            found[0] = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
            // DOTALL lets the pattern span lines; a datagram that does not match is dropped and
            // the next one is tried.
            return pattern.matcher(found[0]).find();
        });
        return found[0];
    }

    private static String header(String message, String name) {
        // The lazy match finds the first header with that name; without one, replaceFirst gives
        // back the whole message.
        return message.replaceFirst("(?is).*?\r\n" + name + ": ([^\r]*).*", "$1");
    }

    private static String body(String message) {
        // The body starts after the first blank line, four characters past the CRLF CRLF.
        return message.substring(message.indexOf("\r\n\r\n") + 4);
    }

    private static String md5(String text) throws Exception {
        // Sign 1 makes the digest a positive number, and %032x keeps leading zeros so the hex is
        // always 32 digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
    }
}
