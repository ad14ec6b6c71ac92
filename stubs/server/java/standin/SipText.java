package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A received SIP message: first line, headers (lower-case names, first value; every Via kept in
 * order) and body.
 */
final class SipText {
    final String raw;
    final String firstLine;
    final String method;
    final int status;
    final String requestUri;
    final String body;
    final ArrayList<String> vias = new ArrayList<String>();
    final Map<String, String> headers = new LinkedHashMap<String, String>();

    SipText(String text) {
        raw = text;
        int split = text.indexOf("\r\n\r\n");
        String head = split < 0 ? text : text.substring(0, split);
        body = split < 0 ? "" : text.substring(split + 4);
        String[] lines = head.split("\r\n");
        firstLine = lines[0];
        String[] parts = firstLine.split(" ");
        if (firstLine.startsWith("SIP/2.0")) {
            method = null;
            requestUri = null;
            status = Integer.parseInt(parts[1]);
        } else {
            method = parts[0];
            requestUri = parts.length > 1 ? parts[1] : "";
            status = 0;
        }
        for (int i = 1; i < lines.length; i++) {
            // Folded header lines (those starting with a space or tab) are not joined to the line
            // above, as a SIP parser joins them, so such a line is read as a header of its own
            // when it holds a colon and is dropped when it does not.
            int colon = lines[i].indexOf(':');
            if (colon <= 0) continue;
            String name = lines[i].substring(0, colon).trim().toLowerCase(Locale.US);
            String value = lines[i].substring(colon + 1).trim();
            // Only "v" is taken as a compact header name; "f", "t", "i" and the other short forms
            // that SIP allows are stored under their letter, so header("from") does not find them.
            if (name.equals("via") || name.equals("v")) vias.add(value);
            if (!headers.containsKey(name)) headers.put(name, value);
        }
    }

    String header(String name) {
        String value = headers.get(name);
        return value == null ? "" : value;
    }

    String cseqMethod() {
        String[] parts = header("cseq").split(" ");
        return parts[parts.length - 1];
    }

    /** User part of the first sip: URI in a value ("<sip:123@host>;tag=x" gives "123"). */
    static String user(String value) {
        int start = value.indexOf("sip:");
        if (start < 0) return "";
        start += 4;
        int end = start;
        while (end < value.length() && "@>;: ".indexOf(value.charAt(end)) < 0) end++;
        return value.substring(start, end);
    }

    static String param(String value, String name) {
        for (String part : value.split(";")) {
            part = part.trim();
            if (part.startsWith(name + "=")) return part.substring(name.length() + 1);
        }
        return "";
    }

    /** A Digest parameter, quoted or not. */
    static String digestParam(String value, String name) {
        for (String part : value.replaceFirst("^\\s*Digest\\s+", "").split(",")) {
            part = part.trim();
            if (part.startsWith(name + "=")) {
                String v = part.substring(name.length() + 1).trim();
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
                return v;
            }
        }
        return "";
    }

    /** A response to this request echoing Via, From, To (given a tag), Call-ID and CSeq. */
    String response(int code, String reason, String toTag, String extraHeaders, String contentType, String content) {
        StringBuilder b = new StringBuilder("SIP/2.0 ").append(code).append(' ').append(reason).append("\r\n");
        for (String via : vias) b.append("Via: ").append(via).append("\r\n");
        b.append("From: ").append(header("from")).append("\r\n");
        String to = header("to");
        b.append("To: ").append(to).append(to.contains(";tag=") || toTag == null ? "" : ";tag=" + toTag).append("\r\n");
        b.append("Call-ID: ").append(header("call-id")).append("\r\n");
        b.append("CSeq: ").append(header("cseq")).append("\r\n");
        b.append(extraHeaders);
        return withBody(b, contentType, content);
    }

    /** This message with its Via headers replaced by the given ones, the rest unchanged. */
    String withVias(List<String> newVias) {
        String[] lines = raw.substring(0, raw.length() - body.length()).split("\r\n");
        StringBuilder b = new StringBuilder(firstLine).append("\r\n");
        for (String via : newVias) b.append("Via: ").append(via).append("\r\n");
        for (int i = 1; i < lines.length; i++) {
            String name = lines[i].indexOf(':') > 0 ? lines[i].substring(0, lines[i].indexOf(':')).trim().toLowerCase(Locale.US) : "";
            if (!name.equals("via") && !name.equals("v") && lines[i].length() > 0) b.append(lines[i]).append("\r\n");
        }
        return b.append("\r\n").append(body).toString();
    }

    /** The URI of a Contact value ("<sip:1@host:5060>;expires=60" gives "sip:1@host:5060"). */
    static String target(String value) {
        int start = value.indexOf('<');
        return start >= 0 ? value.substring(start + 1, value.indexOf('>', start)) : value.split(";")[0].trim();
    }

    static String withBody(StringBuilder b, String contentType, String content) {
        int length;
        try {
            length = content.getBytes("UTF-8").length;
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        if (length > 0) b.append("Content-Type: ").append(contentType).append("\r\n");
        b.append("Content-Length: ").append(length).append("\r\n\r\n").append(content);
        return b.toString();
    }
}
