package standin;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

/**
 * One call through the switch, as a test sees it. Three kinds:
 * - answered: the app calls a number no app is registered for; the switch answers as the far end
 *   (100, 180, then after the answer delay, or on answerNow, 200 with SDP naming its own RTP
 *   port, which echoes the app's RTP). Numbers starting with 000 are unknown (404 Not Found),
 *   with 486 busy (486 Busy Here), both given the same way.
 * - relayed: the app calls another registered user; requests and answers pass between the two
 *   unchanged but for the Via (the SDP too, so RTP flows between the two directly).
 * - placed: OperatorServer.placeCall; the switch calls a registered user as the far end (INVITE
 *   with SDP), ACKs the answer and echoes the RTP once answered (the app's early media before
 *   that, its ringback after 183, is counted only).
 * As far end the switch honours ACK, BYE and CANCEL (200, and 487 to the INVITE), hangs up when
 * told (hangUp) and records the RFC 2833 events it gets (getDtmfDigits).
 */
public final class Call {
    private final Switch sipSwitch;
    private final String callId;
    private final String from;
    private final String to;
    private final boolean relayed;
    private final boolean placed;
    /** The app: the caller, or the called user of a placed call. */
    private final SocketAddress app;
    /** The called user of a relayed call. */
    private final SocketAddress peer;
    private final String localTag;
    private final String inviteBranch;
    private String remoteTag = "";
    private String remoteTarget;
    private int cseq;
    private SipText invite;
    private RtpEcho media;
    /** The answer the far end gives when it answers: 200, 404 or 486 (0: it does not answer). */
    private int answerCode;
    /** Relayed requests by CSeq and direction: {origin address, origin Vias}. */
    private final Map<String, Object[]> relaying = new HashMap<String, Object[]>();
    private volatile int status;
    private volatile boolean answered;
    private volatile boolean ended;

    Call(Switch sipSwitch, String callId, String from, String to, SocketAddress app, SocketAddress peer, boolean placed) {
        this.sipSwitch = sipSwitch;
        this.callId = callId;
        this.from = from;
        this.to = to;
        this.app = app;
        this.peer = peer;
        this.relayed = peer != null;
        this.placed = placed;
        localTag = sipSwitch.tag();
        inviteBranch = "z9hG4bK" + sipSwitch.tag();
        remoteTarget = "sip:" + to + "@127.0.0.1";
        cseq = placed ? 1 : 0;
    }

    public String getCallId() {
        return callId;
    }

    /** The called number or user. */
    public String getTo() {
        return to;
    }

    /** The INVITE's last answer: 0 none yet, 180 or 183 ringing, 200 answered, 404, 486, 487, 603, ... */
    public int getStatus() {
        return status;
    }

    public boolean isAnswered() {
        return answered;
    }

    /** Ended by BYE, CANCEL, an error answer or a decline. */
    public boolean isEnded() {
        return ended;
    }

    /** The far end's RTP port (the one its SDP names), 0 when it has none. */
    public int getRtpPort() {
        return media == null ? 0 : media.getPort();
    }

    /** Audio packets the far end got from the app. */
    public int getRtpReceived() {
        return media == null ? 0 : media.getReceived();
    }

    /** Audio packets the far end echoed back to the app. */
    public int getRtpSent() {
        return media == null ? 0 : media.getSent();
    }

    /** The RFC 2833 events the far end got, as "0"-"9", "*", "#". */
    public String getDtmfDigits() {
        return media == null ? "" : media.getDigits();
    }

    /** The far end of a call it is answering gives its answer now (200, or 404/486), if it has not yet. */
    public synchronized void answerNow() throws IOException {
        if (answerCode == 0 || answered || ended) return;
        finalAnswer(answerCode, answerCode == 404 ? "Not Found" : answerCode == 486 ? "Busy Here" : "OK");
    }

    /**
     * The far end hangs up: BYE once answered; before that CANCEL (a call it placed) or 603
     * Decline (a call it was answering).
     */
    public synchronized void hangUp() throws IOException {
        if (ended || relayed) return;
        if (answered) {
            sipSwitch.send(request("BYE", "z9hG4bK" + sipSwitch.tag(), ++cseq, "", "", ""), app);
            end();
        } else if (placed) {
            sipSwitch.send(request("CANCEL", inviteBranch, 1, "", "", ""), app);
        } else {
            finalAnswer(603, "Decline");
        }
    }

    /**
     * The app's INVITE to a number no app is registered for: 100, 180 (not for 000.../486...
     * numbers), the final answer after the delay (a negative one: when answerNow is called).
     */
    synchronized void answer(SipText sip, long delay) throws IOException {
        invite = sip;
        if (sip.header("contact").length() > 0) remoteTarget = SipText.target(sip.header("contact"));
        remoteTag = SipText.param(sip.header("from"), "tag");
        sipSwitch.send(sip.response(100, "Trying", null, "", "", ""), app);
        answerCode = to.startsWith("000") ? 404 : to.startsWith("486") ? 486 : 200;
        if (answerCode == 200) {
            sipSwitch.send(sip.response(180, "Ringing", localTag, contact(), "", ""), app);
            status = 180;
        }
        if (delay < 0) return;
        sipSwitch.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    answerNow();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, delay);
    }

    private synchronized void finalAnswer(int code, String reason) throws IOException {
        if (ended) return;
        if (code == 200) {
            media = new RtpEcho(sipSwitch.server);
            media.echoing = true;
            media.start();
            answered = true;
            sipSwitch.send(invite.response(200, "OK", localTag, contact(), "application/sdp", sdp()), app);
        } else {
            sipSwitch.send(invite.response(code, reason, localTag, "", "", ""), app);
            end();
        }
        status = code;
    }

    /** placeCall: INVITE with SDP to the registered user; its RTP port is open from now. */
    synchronized void invite() throws IOException {
        media = new RtpEcho(sipSwitch.server);
        media.start();
        sipSwitch.send(request("INVITE", inviteBranch, 1, contact(), "application/sdp", sdp()), app);
    }

    /** Requests of this call (INVITE retransmissions, ACK, BYE, CANCEL) from either side. */
    synchronized void onRequest(SipText sip, SocketAddress source) throws IOException {
        if (relayed) {
            relay(sip, source);
        } else if (sip.method.equals("BYE")) {
            sipSwitch.send(sip.response(200, "OK", null, "", "", ""), source);
            end();
        } else if (sip.method.equals("CANCEL")) {
            sipSwitch.send(sip.response(200, "OK", null, "", "", ""), source);
            if (placed || answered || ended) return;
            finalAnswer(487, "Request Terminated");
        }
    }

    /** Answers of the app: to a placed call's INVITE (ACKed), or to be relayed. */
    synchronized void onResponse(SipText sip, SocketAddress source) throws IOException {
        if (relayed) {
            relayResponse(sip, source);
            return;
        }
        if (!placed || !sip.cseqMethod().equals("INVITE")) return;
        if (sip.status < 200) {
            if (sip.status > 100 && !ended) status = sip.status;
            return;
        }
        remoteTag = SipText.param(sip.header("to"), "tag");
        if (sip.status >= 300) {
            sipSwitch.send(request("ACK", inviteBranch, 1, "", "", ""), app);
            status = sip.status;
            end();
            return;
        }
        if (sip.header("contact").length() > 0) remoteTarget = SipText.target(sip.header("contact"));
        sipSwitch.send(request("ACK", "z9hG4bK" + sipSwitch.tag(), 1, "", "", ""), app);
        if (ended) {
            sipSwitch.send(request("BYE", "z9hG4bK" + sipSwitch.tag(), ++cseq, "", "", ""), app);
            return;
        }
        media.echoing = true;
        answered = true;
        status = sip.status;
    }

    /** To the other side, with the switch's Via; the branch follows the CSeq, so a CANCEL matches its INVITE. */
    private void relay(SipText sip, SocketAddress source) throws IOException {
        boolean fromCaller = source.equals(app);
        String key = sip.header("cseq") + (fromCaller ? "<" : ">");
        if (!sip.method.equals("ACK")) relaying.put(key, new Object[] {source, sip.vias});
        String branch = "z9hG4bK" + Integer.toHexString((callId + sip.header("cseq").split(" ")[0] + fromCaller).hashCode());
        // Unlike an RFC 3261 proxy, which puts its own Via above the ones it got, this sends its
        // Via alone and puts the stored Vias back on the answer.
        sipSwitch.send(sip.withVias(Collections.singletonList("SIP/2.0/UDP 127.0.0.1:" + sipSwitch.getPort() + ";branch=" + branch)),
                fromCaller ? peer : app);
        if (sip.method.equals("BYE")) end();
    }

    @SuppressWarnings("unchecked")
    private void relayResponse(SipText sip, SocketAddress source) throws IOException {
        Object[] origin = relaying.get(sip.header("cseq") + (source.equals(app) ? ">" : "<"));
        if (origin == null) return;
        if (sip.cseqMethod().equals("INVITE") && sip.status > 100) {
            status = sip.status;
            if (sip.status >= 300) end();
            else if (sip.status >= 200) answered = true;
        }
        sipSwitch.send(sip.withVias((List<String>) origin[1]), (SocketAddress) origin[0]);
    }

    /** The media port closes; the counters stay. */
    synchronized void end() {
        ended = true;
        if (media != null) media.stop();
    }

    /** A request of the far end in this call's dialog (placed: the caller's side; answered: the called side's). */
    private String request(String method, String branch, int number, String extra, String contentType, String body) {
        String local = "<sip:" + (placed ? from : to) + "@127.0.0.1>";
        String remote = "<sip:" + (placed ? to : from) + "@127.0.0.1>";
        StringBuilder b = new StringBuilder(method).append(' ').append(remoteTarget).append(" SIP/2.0\r\n")
                .append("Via: SIP/2.0/UDP 127.0.0.1:").append(sipSwitch.getPort()).append(";branch=").append(branch).append("\r\n")
                .append("Max-Forwards: 70\r\n")
                .append("From: ").append(local).append(";tag=").append(localTag).append("\r\n")
                .append("To: ").append(remote).append(remoteTag.length() > 0 ? ";tag=" + remoteTag : "").append("\r\n")
                .append("Call-ID: ").append(callId).append("\r\n")
                .append("CSeq: ").append(number).append(' ').append(method).append("\r\n")
                .append(extra);
        return SipText.withBody(b, contentType, body);
    }

    private String contact() {
        return "Contact: <sip:" + (placed ? from : to) + "@127.0.0.1:" + sipSwitch.getPort() + ">\r\n";
    }

    /** The far end's SDP: G.729 and telephone-event on its echo port. */
    private String sdp() {
        int dtmf = media.dtmfPayloadType = sipSwitch.getDtmfPayloadType();
        return "v=0\r\n"
                + "o=standin " + (callId.hashCode() & 0x7fffffff) + " 1 IN IP4 127.0.0.1\r\n"
                + "s=-\r\n"
                + "c=IN IP4 127.0.0.1\r\n"
                + "t=0 0\r\n"
                + "m=audio " + media.getPort() + " RTP/AVP 18 " + dtmf + "\r\n"
                + "a=rtpmap:18 G729/8000\r\n"
                + "a=rtpmap:" + dtmf + " telephone-event/8000\r\n"
                + "a=fmtp:" + dtmf + " 0-15\r\n"
                + "a=sendrecv\r\n";
    }
}
