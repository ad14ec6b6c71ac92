/*
 * Runs as a sticky background service that owns the SIP client, the call-history store, a
 * background handler thread and the ring alerter, and sits between the UI screens and the
 * signalling layer. onCreate wires everything up: it publishes the static instance, starts the
 * handler thread, registers telephony, broadcast, contacts and call-log listeners and starts
 * connecting through connectSip. onDestroy undoes those registrations and starts cleanup. Screens
 * send requests as local broadcasts that RequestReceiver turns into calls on this class, and
 * results go back out as local broadcasts under several actions. Settings and credentials live in
 * the "MobileDialer" shared preferences.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.database.CallHistory;
import com.elvalio.itelmobiledialer.database.CallRecord;
import com.elvalio.itelmobiledialer.database.ImMessage;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.SignupActivity;
import com.elvalio.itelmobiledialer.dialogues.IncomingCallDialogue;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.media.RingAlerter;
import com.elvalio.itelmobiledialer.signalling.SipProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.sms.NewSMSActivity;
import com.elvalio.itelmobiledialer.util.ActivityHelper;
import com.elvalio.itelmobiledialer.util.MessageNotifier;
import com.elvalio.itelmobiledialer.util.KeyedListStore;
import com.elvalio.itelmobiledialer.util.RandomUtil;
import com.elvalio.mobiledialer.our_call.our_call.R;

import java.util.ArrayList;

public class DialerService extends Service {
    /**
     * ServiceHandler on the background HandlerThread made in onCreate; toasts, contact syncs, rate
     * requests and advert rotation are posted to it, so it must exist before anything posts.
     */
    ServiceHandler handler;
    private RingAlerter ringAlerter;
    /**
     * May be null; startCall, startSms, startRegistration and the SMS path of RequestReceiver
     * check it, while many other paths dereference it directly.
     */
    SipProvider sipClient;
    CallHistory messageStore;
    public static volatile boolean connected = false;
    /**
     * Read by ContactSyncRunnable as the stored number list that the phone's contacts are compared
     * against.
     */
    public static volatile KeyedListStore contactProvider;
    /**
     * Replaced with a fresh list of the phone's contact numbers at the end of each
     * ContactSyncRunnable run.
     */
    public static volatile ArrayList<String> contactNumbers;
    private MessageNotifier messageNotifier;
    public static String appVersion;

    SharedPreferences prefs;
    /**
     * Set in onCreate and cleared in onDestroy; ContactSyncRunnable uses it as the Context for
     * reading contacts.
     */
    static DialerService instance = null;
    public static volatile boolean serviceEnabled = true;
    public static volatile boolean busy = false;
    public static Object lock = new Object();
    private String operatorName;
    private String operatorWebsite;
    public static boolean signupShown = false;

    public static boolean nativeCallActive = false;
    public static boolean callThroughActive = false;

    public static Object sessionLock = new Object();
    public static boolean dialerIdle = true;
    /**
     * Null until onStunProcessed runs. ContactsObserver and startIms treat null as IM allowed,
     * while startCallThrough treats null as call-through off.
     */
    StunInfo stunInfo;
    /**
     * Index into stunInfo.advertisementTexts that onStunProcessed uses to pick the operator
     * website text.
     */
    int advertIndex;
    /**
     * Set true by onStunProcessed when advert texts exist and false in onDestroy.
     */
    volatile boolean advertising;
    private final IBinder binder = new DialerBinder(this);
    private CallStateListener phoneListener = new CallStateListener(this);
    private SignallingStarter connectRunnable = new SignallingStarter(this);
    private ArrayList<String> pendingNumbers = null;
    private BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);
    private BroadcastReceiver dialerReceiver = new RequestReceiver(this);

    private ContentResolver resolver;
    private com.elvalio.itelmobiledialer.calllog.CallLogObserver callLogObserver;
    /**
     * Shared with CallLogObserver; startCallThrough fills in the number, start time and call type
     * before placing the native call.
     */
    private CallRecord callInfo = new CallRecord();
    /**
     * Throttle timestamps in milliseconds, written by ContactsObserver.
     */
    long lastChangeTime = 0, lastSyncTime = 0;
    /**
     * Minimum gap in milliseconds between two contact syncs that ContactsObserver will start.
     */
    long syncIntervalMs = 2000;
    private final ContentObserver contactsObserver = new ContactsObserver(this);
    private BroadcastReceiver outgoingCallReceiver = new OutgoingCallReceiver(this);
    private BroadcastReceiver shutdownReceiver =
            new ShutdownReceiver(this);


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        ringAlerter = new RingAlerter(this);
        signupShown = false;
        messageNotifier = MessageNotifier.getInstance(this);
        messageNotifier.start();
        // Published early so that code reading DialerService.instance, such as
        // ContactSyncRunnable, sees this service.
        instance = this;
        try {
            appVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        messageStore = CallHistory.getInstance(this);
        // Background-priority looper thread; the handler built on it must exist before the
        // contacts observer is registered, because its onChange posts to the handler.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        handler = new ServiceHandler(thread.getLooper());
        prefs = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        new ContactLoadTask(this).execute();
        TelephonyManager telef = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        telef.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        LocalBroadcastManager.getInstance(this).registerReceiver(
                dialerReceiver, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        registerReceiver(outgoingCallReceiver, new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL));
        registerReceiver(shutdownReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));
        this.getApplicationContext().getContentResolver().registerContentObserver(
                ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);
        // Either asks the splash screen for an operator code or starts SignallingStarter on a new
        // thread; see connectSip.
        connectSip();
        resolver = getContentResolver();
        // new Handler() binds to the looper of the thread running onCreate, which for a Service is
        // the main thread, so call-log changes are handled there.
        callLogObserver = new com.elvalio.itelmobiledialer.calllog.CallLogObserver(new android.os.Handler(), this, callInfo);
        resolver.registerContentObserver(CallLog.Calls.CONTENT_URI, true, callLogObserver);

        // Register if not already done
        if (getGcmRegistrationId().equals("")) {
            // Register for GCM
            GcmRegistrar gcmTask = new GcmRegistrar(this);
            gcmTask.register();
        }

		/* Listen to network connectivity changes */
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.registerReceiver(connectivityReceiver, filter);
    }

    //this method is called when android terminates us
    @Override
    public void onDestroy() {
        // Flags are reset first so that code checking advertising or connected sees the service as
        // stopped before the teardown below.
        advertising = false;
        connected = false;
        messageNotifier.stop();
        resolver.unregisterContentObserver(callLogObserver);
        DialerService.instance = null;
        TelephonyManager telef = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        telef.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                dialerReceiver);
        unregisterReceiver(outgoingCallReceiver);
        unregisterReceiver(shutdownReceiver);
        unregisterReceiver(connectivityReceiver);
        this.getApplicationContext().getContentResolver().unregisterContentObserver(
                contactsObserver);
        // quitSafely lets messages already due run, then stops the looper; later posts to the
        // handler are not delivered.
        handler.getLooper().quitSafely();
        // Starts CleanupThread; it runs on its own thread after this method returns.
        startCleanup();
        super.onDestroy();
    }

    /*
     * Returns START_STICKY so that the system restarts the service if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    public final String getPassword() {
        // An unset password comes back as an empty string, which onStunProcessed treats as missing
        // credentials.
        return prefs.getString("password", "");
    }

    private void sendDialpadBroadcast(String key, String value) {
        Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendDialerBroadcast(String key, String value) {
        Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public final String getPhone() {
        return prefs.getString("phone", "");
    }

    public final byte[] getIvr() {
        // Encodes with the platform default charset; an unset value gives an empty array.
        return prefs.getString("ivr", "").getBytes();
    }

    private void sendSignupBroadcast(String key, String value) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.signupintent");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    private void sendSplashBroadcast(String key, String value) {
        Intent intent = new Intent("splash_intent");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public final String getSwitchIp() {
        return prefs.getString("switch_ip", "0.0.0.0");
    }

    public final int getSwitchPort() {
        // Stored as a string; a non-numeric value makes parseInt throw NumberFormatException, and
        // an unset value gives 0.
        return Integer.parseInt(prefs.getString("switch_port", "0"));
    }

    public final String getOpCode() {
        // An empty code makes connectSip ask the splash screen for an operator instead of
        // connecting.
        return prefs.getString("op_code", "");
    }

    // Places a call over VoIP or call-through depending on registration and network settings
    static void startCall(DialerService service, String pendingPhoneNumber) {
        // With no SIP client the status is taken as 0, so the call is placed as a new outgoing
        // call rather than answering one.
        int status = (service.sipClient != null) ? service.sipClient.hasPendingCall() : 0;

        switch (status) {
            case 0:
                // A client that exists but is not registered always falls through to call-through
                // below.
                if (service.sipClient == null || SipProvider.registered) {
                    if (!RandomUtil.isNetworkAvailable(service)) {
                        service.startCallThrough(pendingPhoneNumber);
                    } else {
                        // On Wi-Fi the "wifion" setting picks VoIP or call-through, and on mobile
                        // data the "gon" setting does; both default to VoIP. For example, on Wi-Fi
                        // with wifion set to wifi_on_call_through, startCallThrough runs. If no
                        // branch matches, such as a connection that is neither Wi-Fi nor mobile,
                        // no call is placed.
                        if (RandomUtil.isWifiConnected(service) && service.prefs.getInt("wifion", R.id.wifi_on_voip) == R.id.wifi_on_voip) {
                            service.startOutgoingCall(pendingPhoneNumber);
                        } else if (RandomUtil.isWifiConnected(service) && service.prefs.getInt("wifion", R.id.wifi_on_voip) == R.id.wifi_on_call_through) {
                            service.startCallThrough(pendingPhoneNumber);
                        } else if (RandomUtil.isMobileConnected(service) && service.prefs.getInt("gon", R.id.g_on_voip) == R.id.g_on_voip) {
                            service.startOutgoingCall(pendingPhoneNumber);
                        } else if (RandomUtil.isMobileConnected(service) && service.prefs.getInt("gon", R.id.g_on_voip) == R.id.g_on_call_through) {
                            service.startCallThrough(pendingPhoneNumber);
                        }

                    }
                } else {
                    service.startCallThrough(pendingPhoneNumber);
                }
                break;

            // Status 1 answers the pending call on AnswerCallThread and ignores the number, which
            // is why accept requests pass an empty string; any other status does nothing.
            case 1:
                new AnswerCallThread(service).start();
                break;

            default:
                break;
        }
    }

    static void startSms(DialerService service, String to) {
        // NewSMSActivity opens only when registered, with a client that has a known SMS server
        // address whose port is non-zero. Port 0 shows a prompt, and a null address shows nothing.
        if (!SipProvider.registered) {
            Toast.makeText(service, R.string.dialer_not_registered, Toast.LENGTH_LONG).show();
        } else if (service.sipClient != null) {

            if (service.sipClient.smsServerAddress != null) {
                int port = service.sipClient.smsServerAddress.getPort();
                if (port == 0) {
                    Toast.makeText(service, service.getText(R.string.sms_missing_prompt), Toast.LENGTH_LONG).show();
                } else {
                    Intent newSMSIntent = new Intent(service, NewSMSActivity.class);
                    newSMSIntent.putExtra("to1", to);
                    newSMSIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    service.startActivity(newSMSIntent);
                }
            }
        }
    }

    static void startIms(DialerService service, String number) {
        // The message screen opens only when registered and IM is not switched off.
        if (service.stunInfo != null && !service.stunInfo.IM) {
            Toast.makeText(service, R.string.im_not_available, Toast.LENGTH_LONG).show();
        } else if (!SipProvider.registered) {
            Toast.makeText(service, R.string.dialer_not_registered, Toast.LENGTH_LONG).show();
        } else {
            Intent myIntent = new Intent(service, SendMessageActivity.class);
            myIntent.putExtra("number", number);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(myIntent);
        }
    }

    /**
     * Rejecting runs HangUpThread on its own thread rather than on the caller's.
     */
    static void rejectCall(DialerService service) {
        new HangUpThread(service).start();
    }

    static void startRegistration(DialerService service) {
        // Does nothing when no SIP client exists.
        if (service.sipClient != null) {
            service.sipClient.reconnect();
        }
    }

    final void startOutgoingCall(String toUser) {
        Log.i("MobileDialer", toUser);
        // The call screen is shown right away, without waiting for MakeCallThread to finish
        // placing the call.
        new MakeCallThread(this, toUser).start();
        showCallScreen("outgoing", toUser);

    }

    final void startCallThrough(String toUser) {
        // When CALLTHROUGH is off, or stunInfo is not yet set by onStunProcessed, nothing happens
        // and no feedback is shown.
        if (stunInfo != null && stunInfo.CALLTHROUGH) {
            callInfo.number = toUser;
            callInfo.startTime = System.currentTimeMillis();
            // Call type 3 is set only here, marking a call-through record for the shared
            // CallLogObserver.
            callInfo.callType = 3;
            // These static flags stay set after the native call starts; this class never clears
            // them.
            DialerService.callThroughActive = true;
            dialerIdle = false;
            Intent intent = new Intent(Intent.ACTION_CALL);
            // ACTION_CALL dials straight away rather than opening the dialer; the number is first
            // reformatted by DialNumberFormatter using the stored settings.
            intent.setData(Uri.parse("tel:" + com.elvalio.itelmobiledialer.util.DialNumberFormatter.format(toUser, prefs)));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    public final void startAudio() {
        ringAlerter.startAlert();

    }

    public final void stopAudio() {
        ringAlerter.stopAlert();
    }

    public final void confirmPin() {
        String tempPin = prefs.getString("TEMP_PIN", "");
        // commit writes synchronously, so any screen reacting to the success broadcast already
        // reads the new password from getPassword.
        prefs.edit().putString("password", tempPin).commit();
        sendSignupBroadcast("requesttype", "success");
    }

    public final void saveSentMessage(com.elvalio.itelmobiledialer.newMessaging.Message message) {
        ImMessage imMessage = new ImMessage();
        imMessage.content = message.getMsgContent();
        imMessage.user = message.getUser();
        imMessage.timestamp = message.getTimeStamp();
        // Direction 0 marks an outgoing message; saveReceivedMessage uses 1 for incoming.
        imMessage.direction = 0;
        imMessage.readStatus = 1;
        // Sent messages start as read with no delivery status; -1 is used only here.
        imMessage.deliveryStatus = -1;
        imMessage.callId = message.getCallID();
        messageStore.addMessage(imMessage);
    }

    public final void showToast(String msg) {
        // Posted to the background handler rather than shown directly, so callers on any thread
        // can use it.
        handler.post(new ToastRunnable(this, msg));
    }

    public final void updateMessageStatus(String callID, int status, String type) {
        messageStore.updateMessageStatus(callID, status, type);
        // The changestatus broadcast lets open message screens refresh after the stored status
        // changes.
        Intent messageIntent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        messageIntent.putExtra("changestatus", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);
    }

    public final void broadcastBalance(String balance) {
        sendDialpadBroadcast("com.elvalio.itelmobiledialer.message.update_balance", balance);
    }

    public final void saveReceivedMessage(String callID, com.elvalio.itelmobiledialer.newMessaging.Message message) {
        SendMessageActivity.messageReceived = true;
        ImMessage imMessage = new ImMessage();
        imMessage.content = message.getMsgContent();
        imMessage.user = message.getUser();
        imMessage.deliveryStatus = 200;
        imMessage.timestamp = message.getTimeStamp();
        imMessage.direction = 1;
        // A message counts as read only if SendMessageActivity is open on this sender, compared
        // case-insensitively. The notification below fires in exactly the other case, so an open
        // chat with "+100" gets a read message and no notification.
        if (SendMessageActivity.isActive && imMessage.user.equalsIgnoreCase(SendMessageActivity.activeNumber)) {
            imMessage.readStatus = 1;
        } else {
            imMessage.readStatus = 0;
        }
        imMessage.callId = callID;
        messageStore.addMessage(imMessage);
        if (!SendMessageActivity.isActive || !imMessage.user.equalsIgnoreCase(SendMessageActivity.activeNumber)) {
            messageNotifier = MessageNotifier.getInstance(this);
            messageNotifier.showNotification(imMessage.user, imMessage.content);
        }
    }

    public final void showCallScreen(String value, String number) {
        if ("incoming".equals(value)) {
            // An incoming call while the app is in the background shows the compact dialogue;
            // otherwise the full call screen opens, and only that path resets homekeyexit.
            if (!ActivityHelper.isInForeground()) {
                Intent intent = new Intent(this, IncomingCallDialogue.class);
                intent.putExtra("phonenumber", number);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, CallFrameGUIActivity.class);
                intent.putExtra("from_dialer", value);
                intent.putExtra("number", number);
                intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                prefs.edit().putBoolean("homekeyexit", false).commit();
                startActivity(intent);
            }
        } else {
            Intent intent = new Intent(this, CallFrameGUIActivity.class);
            intent.putExtra("from_dialer", value);
            intent.putExtra("number", number);
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            prefs.edit().putBoolean("homekeyexit", false).commit();
            startActivity(intent);
        }
    }

    public final void stopDialogue() {
        sendDialerBroadcast("stop_dialogue", "");
    }

    public final void notifyCallEnd() {
        sendDialerBroadcast("call_finish", "Call End");
    }

    public final void onStunProcessed() {
        String uname = getUsername();
        String pwd = getPassword();
        int signup = 0;
        if (!DialerService.signupShown) {
            signup = 1;
        }
        // signup is 1 only until the signup screen has been shown once in this process, and result
        // is 1 when the username or password is empty. For example, a first launch with no
        // username gives 1 & 1 = 1, so the signup path runs.
        int result = (uname == null || uname.length() == 0 || pwd == null || pwd.length() == 0) ? 1 : 0;
        stunInfo = SipProvider.getStunInfo();
        int showSignup = signup & result;

        if (showSignup != 0) {
            // The signup screen opens only if the server allows auto-provisioning, but signupShown
            // is set either way, so it is never offered again in this process.
            if (stunInfo.AUTO_PROVISION) {
                Intent intent = new Intent(this, SignupActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            DialerService.signupShown = true;
            showSignup = 1;
        } else {
            showSignup = 0;
        }

        if (showSignup != 0) {
            // resetRefreshTimer runs only on the signup path, and it needs a non-null sipClient.
            sipClient.resetRefreshTimer();
        }

        // The splash broadcast carries the operator website as it was before the advert text below
        // replaces it.
        Intent intent = new Intent("splash_intent");
        intent.putExtra("operator_name", operatorName);
        intent.putExtra("operator_website", operatorWebsite);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // Needs the stunInfo just read from SipProvider to be non-null.
        if (stunInfo.advertisementTexts.size() != 0) {
            advertising = true;
            // Removing any queued rotator before posting keeps a repeated onStunProcessed from
            // running two rotations at once.
            handler.removeCallbacks(advertRunnable);
            handler.post(advertRunnable);
            operatorWebsite = (String) stunInfo.advertisementTexts.get(advertIndex);
        }
        sendDialerBroadcast("broadcast_message_stun_processed", "");
    }
    /**
     * One shared instance, so removeCallbacks in onStunProcessed can find the copy already queued.
     */
    AdvertisementRotator advertRunnable = new AdvertisementRotator(this);
    final void startCleanup() {
        new CleanupThread(this).start();
    }

    public final void setOperatorWebsite(String value) {
        operatorWebsite = value;
    }

    public final void setOperatorName(String value) {
        operatorName = value;
    }

    public final void sendSmsAck() {
        sendSignupBroadcast("requesttype", "sms_ack");
    }

    final synchronized void connectSip() {
        // It is synchronized, so calls from onCreate and from restart requests do not interleave.
        // Without a network it only tells the splash screen, unless already connected, in which
        // case it goes ahead anyway.
        if (!connected && !RandomUtil.isNetworkAvailable(this)) {
            sendSplashBroadcast("newtork_unavialble", "");
        } else {
            String opCode = getOpCode();
            int length = opCode.length();
            if (length == 0) {
                requestOperator();
            } else {
                // Each call starts a new thread running the same SignallingStarter instance.
                Thread thread = new Thread(connectRunnable);
                thread.start();
            }
        }
    }

    public final void broadcastNumber(String number) {
        sendDialpadBroadcast("com.elvalio.itelmobiledialer.message.update_number", number);
    }

    public final void clearNumber() {
        sendDialpadBroadcast("com.elvalio.itelmobiledialer.message.update_number", "");
    }

    public final void broadcastDisplayStatus(String status) {
        sendDialpadBroadcast("com.elvalio.itelmobiledialer.message.update_display_status", status);
    }

    public final void broadcastInfo(String message) {
        sendDialpadBroadcast("com.elvalio.itelmobiledialer.message.update_info", message);
    }

    public final void storeMessage(String message) {
        // Empty messages are skipped; a null message would throw NullPointerException.
        if (message.length() > 0) {
            messageStore.storeMessage(message);
        }
    }

    public final void resetText() {
        sendDialpadBroadcast("com.elvalio.itelmobiledialer.message.reset_text", "");
    }

    public final void broadcastStatus(String number) {
        sendDialerBroadcast("display_status", number);
    }

    public final String getPrimaryOpcode() {
        return getString(R.string.primary_opcode);
    }

    public final String getUsername() {
        return prefs.getString("username", "");
    }

    public final Message obtainMessage() {
        // Messages obtained here target ServiceHandler, and sendMessage below ignores null.
        return handler.obtainMessage();
    }

    public final void broadcastDisplayDuration(String time) {
        sendDialerBroadcast("display_duration", time);
    }

    public final void sendMessage(Message msg) {
        if (msg != null) {
            handler.sendMessage(msg);
        }
    }

    public final void requestRateDuration(String destination) {
        // Posted so the SIP info request runs on the background looper instead of the caller's
        // thread.
        handler.post(new RateRequestRunnable(this, destination));
    }

    public final void broadcastRateDuration(String time) {
        sendDialpadBroadcast("rate_duration", time);
    }

    public final String getGcmRegistrationId() {
        // An empty value means GCM registration has not happened, which makes onCreate start
        // GcmRegistrar.
        return prefs.getString("gcm_registration_id", "");
    }

    public final String getAccountUsername() {
        // Reads the same "username" key as getUsername.
        return prefs.getString("username", "");
    }

    public final void requestOperator() {
        sendSplashBroadcast("get_operator", "");
    }

    public final boolean isSmsAuthEnabled() {
        // The string resource counts as enabled only if it reads "true", in any letter case.
        String status = this.getString(R.string.sms_auth);
        if (status.equalsIgnoreCase("true")) {
            return true;
        } else {
            return false;
        }
    }


    public final void sendRegistrationImage(boolean value) {
        Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        intent.putExtra("com.elvalio.itelmobiledialer.message.update_registration_image", value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public final void sendTopUp() {
        // Needs sipClient, its topUpServerAddress and stunInfo to be set. It uses the top-up
        // server's host with the port from stunInfo, sends the stored credentials, and broadcasts
        // a balance only when the request returns one.
        String balance = com.elvalio.itelmobiledialer.topup.TopUpClient.request(getUsername(), getPassword(), sipClient.topUpServerAddress.getAddress().getHostAddress(), stunInfo.mobileTopUpServerPort);
        if (balance != null) broadcastBalance(balance);
    }
}
