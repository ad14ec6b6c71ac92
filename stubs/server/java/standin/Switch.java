package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The operator's SIP switch (RFC 3261 over UDP). REGISTER is answered with a digest challenge
 * (MD5, qop=auth) and accepted only with the account's password; the binding is the datagram's
 * source address. Requests other than REGISTER are taken only from a registered address, whose
 * user they act for:
 * - MESSAGE: 100 Trying, then relayed to the registered target (same Call-ID, From, CSeq,
 *   Timestamp, X-iTelMultiPartIM, body); the target's 200 is ACKed and answered to the sender as
 *   200; an unregistered target gets 404. Retransmissions are answered, not relayed again.
 * - PUBLISH stores the user's presence ("status CRLF note") and NOTIFYs the user's watchers.
 * - SUBSCRIBE (text/plain body of entries "names"<number>; "*" refreshes; Expires 0 with one
 *   number ends it) is answered 200 with the app users among the numbers, one per line, followed
 *   by a NOTIFY with their states. NOTIFY bodies are lines "number;state;note" (1 online, 2 busy,
 *   3 away, 4 offline).
 * - INFO asks the rate of the Request-URI's number: 200 with "rate/min" LF "N min" (minutes the
 *   balance buys), 404 for a number without a rate.
 * - INVITE to another registered user is relayed; to any other number the switch answers as the
 *   far end and echoes the RTP; ACK, BYE and CANCEL go to their call (see Call). placeCall calls
 *   a registered user.
 */
final class Switch extends UdpService {
    static final String REALM = "standin";
    private final Random random = new Random();
    private final Set<String> nonces = new HashSet<String>();
    private final Map<String, SocketAddress> bindings = new HashMap<String, SocketAddress>();
    private final Map<String, Long> bindingExpiry = new HashMap<String, Long>();
    private final Map<String, String[]> presence = new HashMap<String, String[]>();
    /** Watcher → the app users whose presence it is told. */
    private final Map<String, Set<String>> watching = new HashMap<String, Set<String>>();
    /** IM transactions by Call-ID: {sender address or null, final response to the sender or null}. */
    private final Map<String, Object[]> messages = new HashMap<String, Object[]>();
    private int requestCSeq;
    /** Calls by Call-ID, oldest first. */
    private final Map<String, Call> calls = new LinkedHashMap<String, Call>();
    private final Timer timer = new Timer("standin-calls", true);
    private volatile long answerDelay = 3000;
    private volatile int dtmfPayloadType = 101;

    Switch(OperatorServer server) throws SocketException {
        super(server, 0, "switch");
    }

    @Override
    void handle(DatagramPacket packet) throws IOException {
        SipText sip = new SipText(text(packet));
        SocketAddress source = packet.getSocketAddress();
        if (sip.method == null) {
            onResponse(sip, source);
        } else if (sip.method.equals("REGISTER")) {
            onRegister(sip, source);
        } else if (sip.method.equals("ACK")) {
            onAck(sip, source);
        } else {
            String user = registeredUser(source);
            if (user == null) {
                send(sip.response(403, "Forbidden", tag(), "", "", ""), source);
            } else if (sip.method.equals("PUBLISH")) {
                onPublish(sip, source, user);
            } else if (sip.method.equals("SUBSCRIBE")) {
                onSubscribe(sip, source, user);
            } else if (sip.method.equals("MESSAGE")) {
                onMessage(sip, source);
            } else if (sip.method.equals("INFO")) {
                onInfo(sip, source, user);
            } else if (sip.method.equals("INVITE")) {
                onInvite(sip, source, user);
            } else if ((sip.method.equals("BYE") || sip.method.equals("CANCEL")) && call(sip) != null) {
                call(sip).onRequest(sip, source);
            } else if (sip.method.equals("BYE") || sip.method.equals("CANCEL")) {
                send(sip.response(481, "Call/Transaction Does Not Exist", tag(), "", "", ""), source);
            } else if (sip.method.equals("OPTIONS")) {
                send(sip.response(200, "OK", tag(), "", "", ""), source);
            } else {
                send(sip.response(501, "Not Implemented", tag(), "", "", ""), source);
            }
        }
    }

    /** Answers from the app to requests of this switch: a relayed MESSAGE's 200 is ACKed and passed on. */
    void onResponse(SipText sip, SocketAddress source) throws IOException {
        if (call(sip) != null) call(sip).onResponse(sip, source);
        if (!sip.cseqMethod().equals("MESSAGE") || sip.status < 200) return;
        String callId = sip.header("call-id");
        Object[] transaction;
        synchronized (this) {
            transaction = messages.get(callId);
        }
        if (transaction == null) return;
        // RFC 3261 sends ACK only for INVITE responses. This switch also ACKs the app's final
        // response to a relayed MESSAGE, reusing that response's CSeq number.
        send(request("ACK", SipText.user(sip.header("from")), SipText.user(sip.header("to")),
                SipText.param(sip.header("from"), "tag"), callId, sip.header("cseq").split(" ")[0], ""), source);
        synchronized (this) {
            if (transaction[0] == null || transaction[2] != null) return;
            // A proxy would forward the response as received. Here the sender gets a new response
            // that keeps only the status code, with reason "OK" for 200 and "Not Found" for any
            // other status.
            transaction[2] = ((SipText) transaction[1]).response(sip.status, sip.status == 200 ? "OK" : "Not Found", tag(), "", "", "");
        }
        send((String) transaction[2], (SocketAddress) transaction[0]);
    }

    /** ACKs of the app's IM final responses and calls end here. */
    void onAck(SipText sip, SocketAddress source) throws IOException {
        if (call(sip) != null) call(sip).onRequest(sip, source);
    }

    synchronized Call call(SipText sip) {
        return calls.get(sip.header("call-id"));
    }

    /**
     * A new INVITE of a registered user: relayed to the target when it is a registered user too,
     * else answered by the switch as the far end. One of a known call goes to that call.
     */
    private void onInvite(SipText sip, SocketAddress source, String user) throws IOException {
        if (call(sip) != null) {
            call(sip).onRequest(sip, source);
            return;
        }
        String target = SipText.user(sip.requestUri);
        SocketAddress to = binding(target);
        Call call = new Call(this, sip.header("call-id"), user, target, source, to, false);
        synchronized (this) {
            calls.put(call.getCallId(), call);
        }
        if (to != null) call.onRequest(sip, source);
        else call.answer(sip, answerDelay);
    }

    /** Calls the registered user from the number (INVITE with SDP); null when the user is not registered. */
    Call placeCall(String fromNumber, String toUser) throws IOException {
        SocketAddress to = binding(toUser);
        if (to == null) return null;
        Call call = new Call(this, Long.toHexString(random.nextLong()) + "@127.0.0.1", fromNumber, toUser, to, null, true);
        synchronized (this) {
            calls.put(call.getCallId(), call);
        }
        call.invite();
        return call;
    }

    synchronized List<Call> calls() {
        return new ArrayList<Call>(calls.values());
    }

    /** The far ends' media ports close (the server stops). */
    void endCalls() {
        timer.cancel();
        for (Call call : calls()) call.end();
    }

    void schedule(TimerTask task, long delay) {
        timer.schedule(task, delay);
    }

    void setAnswerDelay(long millis) {
        answerDelay = millis;
    }

    int getDtmfPayloadType() {
        return dtmfPayloadType;
    }

    void setDtmfPayloadType(int type) {
        dtmfPayloadType = type;
    }

    private void onMessage(SipText sip, SocketAddress source) throws IOException {
        String callId = sip.header("call-id");
        Object[] transaction;
        synchronized (this) {
            transaction = messages.get(callId);
            if (transaction == null) messages.put(callId, new Object[] {source, sip, null});
        }
        if (transaction != null) {
            send(transaction[2] != null ? (String) transaction[2] : sip.response(100, "Trying", null, "", "", ""), source);
            return;
        }
        String target = SipText.user(sip.requestUri);
        SocketAddress to = binding(target);
        if (to == null) {
            String notFound = sip.response(404, "Not Found", tag(), "", "", "");
            synchronized (this) {
                messages.get(callId)[2] = notFound;
            }
            send(notFound, source);
            return;
        }
        send(sip.response(100, "Trying", null, "", "", ""), source);
        StringBuilder extra = new StringBuilder("Timestamp: ").append(sip.header("timestamp")).append("\r\n");
        if (sip.headers.containsKey("x-itelmultipartim")) extra.append("X-iTelMultiPartIM: ").append(sip.header("x-itelmultipartim")).append("\r\n");
        send(SipText.withBody(new StringBuilder(request("MESSAGE", SipText.user(sip.header("from")), target,
                SipText.param(sip.header("from"), "tag"), callId, sip.header("cseq").split(" ")[0], extra.toString())),
                "text/plain;charset=UTF-8", sip.body), to);
    }

    /**
     * Delivers an IM from one user to another registered user, as if the first had sent it: a text
     * over 425 characters goes as parts ("X-iTelMultiPartIM: n/m"), each with its own Call-ID and
     * all with one Timestamp. Returns false when the target is not registered.
     */
    boolean deliverMessage(String fromUser, String toUser, String text) throws IOException {
        SocketAddress to = binding(toUser);
        if (to == null) return false;
        String timestamp = "Timestamp: " + System.currentTimeMillis() + "\r\n";
        int parts = Math.max(1, (text.length() + 424) / 425);
        for (int i = 0; i < parts; i++) {
            String callId = Long.toHexString(random.nextLong()) + "@127.0.0.1";
            synchronized (this) {
                messages.put(callId, new Object[] {null, null, null});
            }
            String part = parts == 1 ? "" : "X-iTelMultiPartIM: " + (i + 1) + "/" + parts + "\r\n";
            send(SipText.withBody(new StringBuilder(request("MESSAGE", fromUser, toUser, tag(), callId, "1", timestamp + part)),
                    "text/plain;charset=UTF-8", text.substring(i * 425, Math.min(text.length(), i * 425 + 425))), to);
        }
        return true;
    }

    /** A request of this switch, without Content-Length (callers add the body). */
    private String request(String method, String fromUser, String toUser, String fromTag, String callId, String cseq, String extra) {
        return method + " sip:" + toUser + "@127.0.0.1 SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP 127.0.0.1:" + getPort() + ";branch=z9hG4bK" + Long.toHexString(random.nextLong() & 0xffffffffL) + "\r\n"
                + "Max-Forwards: 70\r\n"
                + "From: <sip:" + fromUser + "@127.0.0.1>;tag=" + fromTag + "\r\n"
                + "To: <sip:" + toUser + "@127.0.0.1>\r\n"
                + "Call-ID: " + callId + "\r\n"
                + "CSeq: " + cseq + " " + method + "\r\n" + extra
                + (method.equals("ACK") ? "Content-Length: 0\r\n\r\n" : "");
    }

    private void onRegister(SipText sip, SocketAddress source) throws IOException {
        String authorization = sip.header("authorization");
        if (authorization.length() == 0) {
            send(sip.response(401, "Unauthorized", tag(), challenge(false), "", ""), source);
            return;
        }
        String user = SipText.digestParam(authorization, "username");
        Account account = server.account(user);
        if (account == null || !user.equals(SipText.user(sip.header("to")))) {
            send(sip.response(404, "Not Found", tag(), "", "", ""), source);
            return;
        }
        String nonce = SipText.digestParam(authorization, "nonce");
        synchronized (this) {
            // RFC 2617 sets stale=true only when the digest itself was right. Here any unknown
            // nonce gets it, before the response is checked.
            if (!nonces.contains(nonce)) {
                send(sip.response(401, "Unauthorized", tag(), challenge(true), "", ""), source);
                return;
            }
        }
        if (!digestMatches(authorization, sip.method, account.password)) {
            send(sip.response(403, "Forbidden", tag(), "", "", ""), source);
            return;
        }
        int expires = expires(sip);
        synchronized (this) {
            if (expires == 0) {
                bindings.remove(user);
                bindingExpiry.remove(user);
            } else {
                // An RFC 3261 registrar binds the Contact URI. Here the Contact is only echoed in
                // the 200, and requests to the user go to this source address.
                bindings.put(user, source);
                bindingExpiry.put(user, System.currentTimeMillis() + expires * 1000L);
            }
        }
        send(sip.response(200, "OK", tag(), "Contact: " + sip.header("contact") + ";expires=" + expires + "\r\nExpires: " + expires + "\r\n", "", ""), source);
        notifyWatchers(user);
    }

    private String challenge(boolean stale) {
        String nonce = Long.toHexString(random.nextLong()) + Long.toHexString(System.nanoTime());
        synchronized (this) {
            nonces.add(nonce);
        }
        return "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\", algorithm=MD5, qop=\"auth\""
                + (stale ? ", stale=true" : "") + "\r\n";
    }

    /** RFC 2617: with qop the response covers nc and cnonce, without it only the nonce. */
    static boolean digestMatches(String authorization, String method, String password) {
        String user = SipText.digestParam(authorization, "username");
        String realm = SipText.digestParam(authorization, "realm");
        String nonce = SipText.digestParam(authorization, "nonce");
        String uri = SipText.digestParam(authorization, "uri");
        String qop = SipText.digestParam(authorization, "qop");
        String ha1 = md5(user + ":" + realm + ":" + password);
        String ha2 = md5(method + ":" + uri);
        String expected = qop.length() == 0 ? md5(ha1 + ":" + nonce + ":" + ha2)
                : md5(ha1 + ":" + nonce + ":" + SipText.digestParam(authorization, "nc") + ":"
                        + SipText.digestParam(authorization, "cnonce") + ":" + qop + ":" + ha2);
        return realm.equals(REALM) && expected.equals(SipText.digestParam(authorization, "response"));
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) hex.append(String.format("%02x", b & 255));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int expires(SipText sip) {
        String value = SipText.param(sip.header("contact"), "expires");
        if (value.length() == 0) value = sip.header("expires");
        try {
            return value.length() == 0 ? 3600 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 3600;
        }
    }

    /** The user registered at this address, or null. */
    synchronized String registeredUser(SocketAddress source) {
        for (Map.Entry<String, SocketAddress> binding : bindings.entrySet()) {
            if (binding.getValue().equals(source) && bindingExpiry.get(binding.getKey()) > System.currentTimeMillis()) return binding.getKey();
        }
        return null;
    }

    /** Where the user is registered now, or null. */
    synchronized SocketAddress binding(String user) {
        Long expiry = bindingExpiry.get(user);
        return expiry != null && expiry > System.currentTimeMillis() ? bindings.get(user) : null;
    }

    private void onPublish(SipText sip, SocketAddress source, String user) throws IOException {
        String[] lines = sip.body.split("\r\n", 2);
        synchronized (this) {
            presence.put(user, new String[] {lines[0], lines.length > 1 ? lines[1] : ""});
        }
        send(sip.response(200, "OK", tag(), "SIP-ETag: " + user + "\r\nExpires: " + sip.header("expires") + "\r\n", "", ""), source);
        notifyWatchers(user);
    }

    private void onSubscribe(SipText sip, SocketAddress source, String user) throws IOException {
        StringBuilder appUsers = new StringBuilder();
        ArrayList<String> found = new ArrayList<String>();
        synchronized (this) {
            Set<String> watched = watching.get(user);
            if (watched == null) watching.put(user, watched = new HashSet<String>());
            if (sip.header("expires").trim().equals("0")) {
                watched.remove(sip.body.trim());
            } else {
                Matcher number = Pattern.compile("<([^>]*)>").matcher(sip.body);
                while (number.find()) {
                    if (server.account(number.group(1)) != null && watched.add(number.group(1))) found.add(number.group(1));
                }
                if (sip.body.trim().equals("*")) found.addAll(watched);
            }
        }
        for (String number : found) appUsers.append(number).append("\r\n");
        send(sip.response(200, "OK", tag(), "Expires: " + sip.header("expires") + "\r\n", "text/plain", appUsers.toString()), source);
        if (!found.isEmpty()) notify(user, found);
    }

    /** The state line "number;state;note" of a user: offline unless registered. */
    private String stateLine(String user) {
        String[] published = presence(user);
        int state = 4;
        if (binding(user) != null) {
            String status = published == null ? "" : published[0];
            state = status.equals("busy") ? 2 : status.equals("away") ? 3 : status.equals("closed") ? 4 : 1;
        }
        return user + ";" + state + ";" + (published == null ? "" : published[1]);
    }

    /** NOTIFY the watcher (if registered) of the users' states. */
    private void notify(String watcher, List<String> users) throws IOException {
        SocketAddress to = binding(watcher);
        if (to == null) return;
        StringBuilder body = new StringBuilder();
        for (String user : users) body.append(stateLine(user)).append("\r\n");
        int cseq;
        synchronized (this) {
            cseq = ++requestCSeq;
        }
        send(SipText.withBody(new StringBuilder(request("NOTIFY", "presence", watcher, tag(), "notify" + cseq + "@127.0.0.1", String.valueOf(cseq),
                "Event: presence\r\nSubscription-State: active\r\n")), "text/plain", body.toString()), to);
    }

    private void notifyWatchers(String user) throws IOException {
        ArrayList<String> watchers = new ArrayList<String>();
        synchronized (this) {
            for (Map.Entry<String, Set<String>> watcher : watching.entrySet()) {
                if (watcher.getValue().contains(user)) watchers.add(watcher.getKey());
            }
        }
        for (String watcher : watchers) notify(watcher, java.util.Collections.singletonList(user));
    }

    /** The last published status and note of the user, or null. */
    synchronized String[] presence(String user) {
        return presence.get(user);
    }

    private void onInfo(SipText sip, SocketAddress source, String user) throws IOException {
        String destination = SipText.user(sip.requestUri);
        Double rate = server.rate(destination);
        if (rate == null) {
            send(sip.response(404, "Not Found", tag(), "", "", ""), source);
            return;
        }
        long minutes = (long) Math.floor(server.account(user).getBalance() / rate);
        String text = new DecimalFormat("0.00##", DecimalFormatSymbols.getInstance(Locale.US)).format(rate) + "/min\n" + minutes + " min";
        send(sip.response(200, "OK", tag(), "", "text/plain", text), source);
    }

    String tag() {
        return Long.toHexString(random.nextLong() & 0xffffffffL);
    }
}
