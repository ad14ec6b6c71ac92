/*
 * Exercises push handling and the operator's advertisement rotation through AppHost, which starts
 * an OperatorServer and points the app's provisioning at it. setUp builds a fresh host for each
 * test and reads the same "MobileDialer" preferences the host writes; tearDown closes the screens,
 * the service and the server. pushed() broadcasts one push-receive intent and returns what the
 * shadow NotificationManager holds, so the push tests assert on notification counts and extras.
 * The advertisement test advances the main looper's clock by the operator's delay and checks that
 * the dial pad's website line steps through the list in a cycle.
 */
package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.our_call.our_call.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import standin.AppHost;
import standin.OperatorServer;

/** Push registration and push messages (no push service here), and the operator's advertisements. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private AppHost host;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Mode 0 is MODE_PRIVATE, and this is the file AppHost's constructor already filled with
        // provisioning_servers.
        prefs = host.app.getSharedPreferences("MobileDialer", 0);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Returns every notification posted so far, not only this push's. In otherPushTypesPostNothing
     * the second call's zero therefore also shows that the first push posted nothing.
     */
    private List<Notification> pushed(String type) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("type", type).putExtra("number", "8801700000009").putExtra("message", "Call me back");
        host.app.sendBroadcast(push);
        // idle runs the main looper, which delivers the broadcast, and hands any service the
        // receiver started to DialerService. Without it the notifications would be read before the
        // receiver ran.
        host.idle();
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void withoutARegistrationIdTheServiceRegistersAndSavesTheEmptyId() throws Exception {
        // The host is new, so a saved id can only come from the launch below.
        assertFalse(prefs.contains("gcm_registration_id"));
        host.launch();
        // Registration runs off the main thread, so await polls for up to 15 s instead of checking
        // once.
        host.await("the saved registration id", () -> prefs.contains("gcm_registration_id"));
        // GoogleCloudMessaging.register always throws IOException("SERVICE_NOT_AVAILABLE"), so the
        // value saved is the empty string and no real id.
        assertEquals("", prefs.getString("gcm_registration_id", null));
    }

    @Test
    public void pushMessageOfType1IsNotified() throws Exception {
        List<Notification> shown = pushed("1");
        assertEquals(1, shown.size());
        // The title is the number extra pushed() sets, and the text is its message extra.
        assertEquals("8801700000009", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Call me back", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void otherPushTypesPostNothing() throws Exception {
        assertEquals(0, pushed("2").size());
        // A null type still puts the key with no value, which covers a push without a usable type.
        assertEquals(0, pushed(null).size());
    }

    @Test
    public void advertisementsTakeTurnsOnTheDialPadsWebsiteLine() throws Exception {
        List<String> adverts = Arrays.asList("Calls to 880 at 0.02/min", "Top up from the More page", "Invite friends");
        // The 3000 passed here is the step the loop below advances the clock by on each turn.
        host.server.addOperator(OperatorServer.OPERATOR_CODE, "Stand-in Telecom", "www.standin.example", true, true, false, 3000,
                adverts.toArray(new String[0]));
        // From the launcher the app provisions twice: still one rotation, in the provisioning's order.
        RootActivity root = host.start();
        // "tid3" is the tab whose activity holds R.id.website; openTab opens that activity inside
        // root.
        TextView website = (TextView) host.openTab(root, "tid3").findViewById(R.id.website);
        // -1 means no advertisement has been seen yet, so the first one may be any entry.
        int shown = -1;
        // Four turns over three adverts force a wrap: starting at index 1, the expected sequence
        // is 2, 0, 1.
        for (int i = 0; i < 4; i++) {
            // The text before each step is kept so the wait ends on a change and not on the text
            // already shown.
            String before = website.getText().toString();
            // The delay this operator's provisioning gives.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
            host.await("the next advertisement", () -> !website.getText().toString().equals(before));
            int next = adverts.indexOf(website.getText().toString());
            // The current text is the failure message. An indexOf of -1, for text outside the
            // list, fails the check as well as a skipped entry does.
            assertTrue(website.getText().toString(), next >= 0 && (shown < 0 || next == (shown + 1) % adverts.size()));
            shown = next;
        }
    }
}
