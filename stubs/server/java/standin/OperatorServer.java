package standin;

import java.io.File;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the operator's servers that the dialer talks to, which cannot be had here: the
 * provisioning server (STUN-style request with the operator code, answered with the addresses of
 * the other services and the capability and framing settings), the SIP switch (registrar with
 * digest-checked accounts, IM relay, presence, rate queries by SIP INFO, calls it relays between
 * registered users or answers as the far end, echoing the RTP), the balance server, the
 * top-up service (a billing stand-in: unpaid unless a test allows a top-up), the SMS gateway and
 * the auto-signup service. It keeps real state: accounts with passwords and balances,
 * registrations, relayed messages, presence, sent SMS, signup PINs and a rate table. Everything is
 * UDP on 127.0.0.1 only: the provisioning port is the one given (0 = a free port); the other
 * services take free ports that the provisioning reply names.
 *
 * In-process: new OperatorServer(0), start(), getPort(), stop(). As a program:
 * java standin.OperatorServer [port] (default 3478, the app's default provisioning setting).
 */
public final class OperatorServer {
    /** The account the app's splash screen writes, and a second one for peer tests. */
    public static final String USER = "8801000000000";
    public static final String PASSWORD = "YOUR_PASSWORD";
    public static final String PEER_USER = "8801000000001";
    public static final String PEER_PASSWORD = "PEER_PASSWORD";
    public static final String OPERATOR_CODE = "81725";
    /** An operator code whose provisioning turns auto-provisioning (signup) and adverts on. */
    public static final String SIGNUP_OPERATOR_CODE = "81726";
    static final String IVR_EXTENSION = "1234";

    /** What provisioning tells the app for one operator code. */
    static final class Operator {
        final String name;
        final String website;
        final boolean im;
        final boolean callThrough;
        final boolean autoProvision;
        final int advertisementDelay;
        final List<String> advertisements;

        Operator(String name, String website, boolean im, boolean callThrough, boolean autoProvision, int advertisementDelay,
                String... advertisements) {
            this.name = name;
            this.website = website;
            this.im = im;
            this.callThrough = callThrough;
            this.autoProvision = autoProvision;
            this.advertisementDelay = advertisementDelay;
            this.advertisements = Arrays.asList(advertisements);
        }
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
    private final Map<String, Operator> operators = new ConcurrentHashMap<String, Operator>();
    private final Map<String, Double> rates = new ConcurrentHashMap<String, Double>();
    private final List<String[]> smsMessages = Collections.synchronizedList(new ArrayList<String[]>());

    private final Provisioning provisioning;
    private final Switch sipSwitch;
    private final BalanceService balance;
    private final TopUpService topUp;
    private final SmsGateway sms;
    private final SignupService signup;

    public OperatorServer(int port) throws SocketException {
        provisioning = new Provisioning(this, port);
        sipSwitch = new Switch(this);
        balance = new BalanceService(this);
        topUp = new TopUpService(this);
        sms = new SmsGateway(this);
        signup = new SignupService(this);
        addAccount(USER, PASSWORD, 12.50);
        addAccount(PEER_USER, PEER_PASSWORD, 5.00);
        addOperator(OPERATOR_CODE, "Stand-in Telecom", "www.standin.example", true, true, false, 0);
        String primary = primaryOpcode();
        if (primary != null && !operators.containsKey(primary)) addOperator(primary, "Stand-in Telecom", "www.standin.example", true, true, false, 0);
        addOperator(SIGNUP_OPERATOR_CODE, "Stand-in Signup", "www.standin.example", true, true, true, 3000,
                "Calls to 880 at 0.02/min", "Top up from the More page");
        setRate("880", 0.02);
        setRate("1", 0.01);
        setRate("44", 0.015);
        setRate("91", 0.03);
    }

    /** The app's R.string.primary_opcode, read from its resources when run from the project. */
    private static String primaryOpcode() {
        File strings = new File("src/main/res/values/strings.xml");
        try {
            Matcher m = Pattern.compile("<string name=\"primary_opcode\"[^>]*>([^<]*)</string>")
                    .matcher(new String(Files.readAllBytes(strings.toPath()), StandardCharsets.UTF_8));
            return m.find() ? m.group(1).trim() : null;
        } catch (Exception e) {
            return null;
        }
    }

    public void start() {
        provisioning.start();
        sipSwitch.start();
        balance.start();
        topUp.start();
        sms.start();
        signup.start();
    }

    public void stop() {
        provisioning.stop();
        sipSwitch.stop();
        sipSwitch.endCalls();
        balance.stop();
        topUp.stop();
        sms.stop();
        signup.stop();
    }

    /** The provisioning port, the one the app's provisioning_servers setting names. */
    public int getPort() {
        return provisioning.getPort();
    }

    public int getSipPort() {
        return sipSwitch.getPort();
    }

    public int getBalancePort() {
        return balance.getPort();
    }

    public int getSmsPort() {
        return sms.getPort();
    }

    public int getTopUpPort() {
        return topUp.getPort();
    }

    public int getSignupPort() {
        return signup.getPort();
    }

    public void addAccount(String user, String password, double amount) {
        accounts.put(user, new Account(user, password, amount));
    }

    Account account(String user) {
        return user == null ? null : accounts.get(user);
    }

    /** The balance of the account, or -1 when there is none. */
    public double getBalance(String user) {
        Account account = account(user);
        return account == null ? -1 : account.getBalance();
    }

    /** What provisioning answers for the code: IM and call-through on or off, signup, adverts. */
    public void addOperator(String code, String name, String website, boolean im, boolean callThrough, boolean autoProvision,
            int advertisementDelay, String... advertisements) {
        operators.put(code, new Operator(name, website, im, callThrough, autoProvision, advertisementDelay, advertisements));
    }

    Operator operator(String code) {
        return operators.get(code);
    }

    /** Price per minute for numbers starting with the prefix (the longest prefix wins). */
    public void setRate(String prefix, double perMinute) {
        rates.put(prefix, perMinute);
    }

    Double rate(String number) {
        Double best = null;
        int bestLength = -1;
        for (Map.Entry<String, Double> rate : rates.entrySet()) {
            if (number.startsWith(rate.getKey()) && rate.getKey().length() > bestLength) {
                best = rate.getValue();
                bestLength = rate.getKey().length();
            }
        }
        return best;
    }

    public boolean isRegistered(String user) {
        return sipSwitch.binding(user) != null;
    }

    /** The user's last published {status, note}, or null. */
    public String[] getPresence(String user) {
        return sipSwitch.presence(user);
    }

    /**
     * Sends an IM from one user to another, registered user, as the switch relays them. Returns
     * false when the target is not registered.
     */
    public boolean deliverMessage(String fromUser, String toUser, String text) throws java.io.IOException {
        return sipSwitch.deliverMessage(fromUser, toUser, text);
    }

    int keepSms(String user, String destination, String text) {
        smsMessages.add(new String[] {user, destination, text});
        return smsMessages.size();
    }

    /** Every SMS the gateway took, as {user, destination, text}. */
    public List<String[]> getSmsMessages() {
        synchronized (smsMessages) {
            return new ArrayList<String[]>(smsMessages);
        }
    }

    /** Every datagram the SMS gateway got, as received. */
    public List<byte[]> getSmsRequests() {
        synchronized (sms.requests) {
            return new ArrayList<byte[]>(sms.requests);
        }
    }

    /** Lets the next top-up be paid: it credits this amount (top-ups answer unpaid otherwise). */
    public void allowTopUp(double amount) {
        topUp.allowed = amount;
    }

    /** How many top-up requests the service has answered, paid or not. */
    public int getTopUpRequests() {
        return topUp.answered;
    }

    /** A silent SMS gateway keeps the requests and never answers. */
    public void setSmsGatewaySilent(boolean silent) {
        sms.silent = silent;
    }

    /**
     * Calls the registered user from fromNumber, as the far end: INVITE with SDP; once answered it
     * echoes the RTP. The Call shows the answer (getStatus 200, or 486/603 declined) and hangs up
     * (hangUp). Null when the user is not registered.
     */
    public Call placeCall(String fromNumber, String toUser) throws java.io.IOException {
        return sipSwitch.placeCall(fromNumber, toUser);
    }

    /** Every call through the switch, oldest first. */
    public List<Call> getCalls() {
        return sipSwitch.calls();
    }

    /** The newest call through the switch, or null. */
    public Call getLastCall() {
        List<Call> calls = getCalls();
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    /**
     * How long the far end rings before it answers (200, or 404/486 for 000.../486... numbers);
     * default 3000 ms, as a phone rings a few seconds. Negative: it answers when the test calls Call.answerNow().
     */
    public void setAnswerDelay(long millis) {
        sipSwitch.setAnswerDelay(millis);
    }

    /** The telephone-event payload type the far end's SDP names: 101 (default) or 96. */
    public void setDtmfPayloadType(int type) {
        sipSwitch.setDtmfPayloadType(type);
    }

    /** The text of the PIN SMS the phone of this number would get now, or null. */
    public String getSignupSms(String number) {
        return signup.pin(number);
    }

    public static void main(String[] args) throws Exception {
        final OperatorServer server = new OperatorServer(args.length > 0 ? Integer.parseInt(args[0]) : 3478);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                server.stop();
            }
        });
        System.out.println("Stand-in operator server on 127.0.0.1: provisioning " + server.getPort() + ", switch " + server.getSipPort()
                + ", balance " + server.getBalancePort() + ", SMS " + server.getSmsPort() + ", top-up " + server.getTopUpPort()
                + ", signup " + server.getSignupPort());
        Thread.currentThread().join();
    }
}
