/*
 * Drives signup by SMS PIN under Robolectric. bootAndSubmit sends a boot-completed broadcast,
 * waits for the root screen and then the signup screen, types a formatted number and waits for the
 * server's acknowledgement. Each test then ends signup its own way: a PIN SMS built as a raw PDU
 * by deliverSms and septets, the PIN dialog after the timer runs out, or a refused PIN followed by
 * a resent one. Results are read from the "MobileDialer" preferences and from host.server. setUp
 * seeds op_code before anything boots, and tearDown closes the host.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.signalling.SipProvider;
import com.elvalio.mobiledialer.our_call.our_call.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import standin.AppHost;
import standin.OperatorServer;

/** Signup by SMS PIN on a fresh install started at boot, against the stand-in's signup service. */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {
    /**
     * The digits-only form of the "+880 1912-345678" that bootAndSubmit types, so the app must
     * drop the plus, spaces and hyphen before saving it as username.
     */
    static final String NUMBER = "8801912345678";
    private AppHost host;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Mode 0 is Context.MODE_PRIVATE; this is the same preferences file the assertions below
        // read.
        prefs = host.app.getSharedPreferences("MobileDialer", 0);
        // commit writes synchronously, so the code is stored before the boot broadcast starts any
        // app code.
        prefs.edit().putString("op_code", OperatorServer.SIGNUP_OPERATOR_CODE).commit();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Boot → AutoStart → RootActivity → service → provisioning opens the signup screen; the number is submitted. */
    private SignupActivity bootAndSubmit() {
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.await("the root screen", () -> host.next(RootActivity.class) != null);
        // A one-element array lets the lambda record the activity it finds, since a lambda can
        // only capture effectively final locals.
        SignupActivity[] signup = new SignupActivity[1];
        host.await("the signup screen", () -> (signup[0] = host.next(SignupActivity.class)) != null);
        ((EditText) signup[0].findViewById(R.id.signup_number)).setText("+880 1912-345678");
        signup[0].findViewById(R.id.signup_submit).performClick();
        // Waiting on responseReceived keeps the username check from racing the server's reply.
        host.await("the server's acknowledgement", () -> signup[0].responseReceived);
        assertEquals(NUMBER, prefs.getString("username", ""));
        return signup[0];
    }

    /** The SMS as the phone's radio hands it over: a GSM SMS-DELIVER PDU with 7-bit text. */
    private void deliverSms(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0); // no SMSC address
        pdu.write(4); // SMS-DELIVER
        // The count is the number of 4-bit units the packed 7-bit address fills, rounded up: 7
        // characters are 49 bits, so (49 + 3) / 4 = 13.
        pdu.write((from.length() * 7 + 3) / 4); // address length in semi-octets
        pdu.write(0xD0); // alphanumeric sender
        pdu.writeBytes(septets(from));
        pdu.write(0); // protocol id
        pdu.write(0); // GSM 7-bit data coding
        pdu.writeBytes(new byte[] {0x42, 0x10, 0x10, 0, 0, 0, 0}); // 2024-01-01 00:00:00
        // For 7-bit data the user data length counts characters, not packed bytes.
        pdu.write(body.length());
        pdu.writeBytes(septets(body));
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // SMS_RECEIVED carries its PDUs as an Object[] of byte[] under the "pdus" extra.
        sms.putExtra("pdus", new Object[] {pdu.toByteArray()});
        host.app.sendBroadcast(sms);
        // Idling runs the app's SMS receiver before the caller makes its assertions.
        host.idle();
    }

    /**
     * Packs 7-bit characters low bit first, so character i takes stream bits i*7 to i*7+6. Eight
     * characters are 56 bits, so (56 + 7) / 8 = 7 bytes; seven characters need (49 + 7) / 8 = 7
     * bytes as well.
     */
    private static byte[] septets(String text) {
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            int bit = i * 7 % 8, at = i * 7 / 8;
            // The compound |= narrows to a byte and drops the bits past bit 7. For i = 1, bit = 7
            // and at = 0, so only the character's lowest bit lands in byte 0.
            packed[at] |= text.charAt(i) << bit;
            // With bit 0 or 1 all seven bits fit in the current byte, since bit + 7 ≤ 8. Otherwise
            // the upper 8 - bit... bits go here: for i = 1 the remaining six bits, shifted right
            // by one, fill byte 1.
            if (bit > 1) packed[at + 1] |= text.charAt(i) >> (8 - bit);
        }
        return packed;
    }

    @Test
    public void pinSmsCompletesSignupAndRegistersTheNewAccount() throws Exception {
        SignupActivity signup = bootAndSubmit();
        String pin = host.server.getSignupSms(NUMBER);
        // An SMS from another sender is no PIN.
        deliverSms("5550100", pin);
        // TEMP_PIN stays empty because "5550100" is not the sender the app accepts for PIN
        // messages.
        assertEquals("", prefs.getString("TEMP_PIN", ""));

        // The app's own signup_sms_token string is used as the sender, so this message is taken as
        // the PIN.
        deliverSms(host.app.getString(R.string.signup_sms_token), pin);
        host.await("the password", () -> pin.equals(prefs.getString("password", "")));
        host.await("the end of signup", () -> signup.isFinishing());
        assertEquals(host.app.getString(R.string.signup_success), ShadowToast.getTextOfLatestToast());
        // Both sides must agree: the app's static registered flag and the server's record for the
        // new number.
        host.await("registration", () -> SipProvider.registered && host.server.isRegistered(NUMBER));
    }

    /** The SMS never comes: once the signup timer runs out, Retry asks for the PIN by hand. */
    @Test
    public void withoutTheSmsRetryOpensThePinDialog() throws Exception {
        SignupActivity signup = bootAndSubmit();
        String pin = host.server.getSignupSms(NUMBER);
        // 20 s pass; acknowledged, the number is not sent again (a new request would change the PIN).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(failed.isShowing());
        // The positive button of the failure dialog is the Retry from the method's comment, and it
        // opens a second dialog for the PIN.
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        AlertDialog pinDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(pinDialog.isShowing() && pinDialog != failed);
        // pinInput is the activity's field for the PIN typed in that dialog.
        signup.pinInput.setText(pin);
        pinDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.await("the password", () -> pin.equals(prefs.getString("password", "")));
        host.await("registration", () -> SipProvider.registered && host.server.isRegistered(NUMBER));
    }

    /** A wrong PIN is refused: the PIN timer runs out, the failure shows, nothing is saved; a resent PIN then works. */
    @Test
    public void wrongPinIsRefusedAndNothingSaved() throws Exception {
        SignupActivity signup = bootAndSubmit();
        // The count sits in an array so the anonymous receiver can change it.
        int[] acks = {0};
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only local broadcasts whose requesttype is "sms_ack" are counted. Each request
                // below waits for its acknowledgement through this count.
                acks[0] += "sms_ack".equals(intent.getStringExtra("requesttype")) ? 1 : 0;
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));
        String token = host.app.getString(R.string.signup_sms_token);
        // The wrong PIN is always one that differs from the server's: "1111" when the real PIN is
        // "0000", else "0000".
        String wrong = host.server.getSignupSms(NUMBER).equals("0000") ? "1111" : "0000";
        deliverSms(token, wrong);
        // 9 s of looper time lets the PIN timer run out after the wrong PIN.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(host.app.getString(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(failed.isShowing());
        // PIN by voice call: its acknowledgement also tells that every earlier request was answered.
        failed.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.await("the voice call acknowledgement", () -> acks[0] == 1);
        // Nothing is stored: the password is still empty, and the server's balance for the number
        // is still -1 (delta 0 makes the match exact).
        assertEquals("", prefs.getString("password", ""));
        assertEquals(-1, host.server.getBalance(NUMBER), 0);
        assertFalse(signup.isFinishing());

        // A second wrong PIN brings back the same failure dialog instance, which is checked with
        // isShowing.
        deliverSms(token, wrong);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(failed.isShowing());
        // The neutral button asks for a new PIN; the test waits for the second acknowledgement
        // before reading it.
        failed.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        host.await("the new PIN's acknowledgement", () -> acks[0] == 2);
        // Read only now, because the new request changes the PIN on the server.
        String pin = host.server.getSignupSms(NUMBER);
        deliverSms(token, pin);
        host.await("the password", () -> pin.equals(prefs.getString("password", "")));
    }
}
