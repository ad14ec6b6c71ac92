/*
 * Starts the app through AppHost and checks startup against host.server: the root screen's tabs,
 * registration and its status icon, operator details and status on the dial pad, balance, rate and
 * call time, a wrong password, a missing network and a missing operator code. App state is read
 * from static fields such as SipProvider.registered and ITelMobileDialerGUI.statusText, and from
 * views on the activities. Private fields of DialerService and SipProvider are reached by
 * reflection. setUp and tearDown give each test a new host.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SipProvider;
import com.elvalio.itelmobiledialer.signalling.SipRegistrationThread;
import com.elvalio.mobiledialer.our_call.our_call.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import standin.AppHost;
import standin.OperatorServer;

/** Start, registration, balance and rate, each from the launcher against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Gives the drawable resource the view's background was inflated from, or 0 with no
     * background, so it can be compared with R.drawable ids.
     */
    static int background(View view) {
        return view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void startRegistersAndShowsOperatorOnTheDialPad() throws Exception {
        // statusText is static and outlives a test, so it is cleared before the status line is
        // checked.
        ITelMobileDialerGUI.statusText = "";
        RootActivity root = host.start();
        // Tab tags as the app names them; all five must exist on the tab host.
        for (String tag : new String[] {"tide1", "tid2", "tid3", "tid4", "tid5"}) {
            assertTrue(tag, shadowOf(root.tabHost).getSpecByTag(tag) != null);
        }
        host.await("registration", () -> SipProvider.registered && host.server.isRegistered(OperatorServer.USER));
        // The registration icon turns to the active drawable only after the app hears of
        // registration.
        host.await("the active icon", () -> background(root.registrationStatus) == R.drawable.active);

        ITelMobileDialerGUI pad = (ITelMobileDialerGUI) host.openTab(root, "tid3");
        assertEquals("Stand-in Telecom", pad.operatorView.getText().toString());
        assertEquals("www.standin.example", pad.websiteView.getText().toString());
        // Opened after registration was reported, the dial pad shows the status the root screen kept.
        String status = pad.getString(R.string.dialer_registered);
        host.await("the status line", () -> status.equals(pad.statusView.getText().toString()));
    }

    @Test
    public void registrationPausedAndStoppedEndsAtOnce() throws Exception {
        host.start();
        host.await("registration", () -> SipProvider.registered);
        // The service keeps its SipProvider in the private field sipClient, and the provider keeps
        // its registration thread in registrationThread.
        Field client = DialerService.class.getDeclaredField("sipClient");
        client.setAccessible(true);
        Field field = SipProvider.class.getDeclaredField("registrationThread");
        field.setAccessible(true);
        SipRegistrationThread thread = (SipRegistrationThread) field.get(client.get(host.service()));
        thread.pause();
        thread.setDelay(0);
        // Paused with no delay, the thread is parked in WAITING before the stop, so the stop has
        // to wake a blocked thread.
        host.await("the pause", () -> thread.getState() == Thread.State.WAITING);
        long start = System.currentTimeMillis();
        thread.stopRegistration();
        // Measured in wall clock time, the stop must return in under a second even though the
        // thread was waiting.
        assertTrue(System.currentTimeMillis() - start < 1000);
    }

    @Test
    public void wrongPasswordStaysUnregistered() throws Exception {
        // The server holds USER with a password the app does not use, so every attempt to register
        // is refused.
        host.server.addAccount(OperatorServer.USER, "another password", 12.50);
        RootActivity root = host.start();
        // Registration runs off the main thread, so real time must pass; idle then runs any UI
        // updates it posted.
        Thread.sleep(5000);
        host.idle();
        assertFalse(SipProvider.registered);
        assertFalse(host.server.isRegistered(OperatorServer.USER));
        // The status icon shows the inactive drawable, not the active one.
        assertEquals(R.drawable.inactive, background(root.registrationStatus));
    }

    @Test
    public void balanceReachesTheInfoLine() throws Exception {
        RootActivity root = host.start();
        // The balance text comes from the server's account for USER and is also kept in the static
        // balanceText.
        host.await("the balance", () -> "12.50".equals(root.infoText.getText().toString()));
        assertEquals("12.50", ITelMobileDialerGUI.balanceText);
    }

    @Test
    public void typedDestinationShowsRateAndDuration() throws Exception {
        RootActivity root = host.start();
        host.await("registration", () -> SipProvider.registered);
        ITelMobileDialerGUI pad = (ITelMobileDialerGUI) host.openTab(root, "tid3");
        pad.numberView.setText("447700");
        // The prefix 447700 must match a rate of 0.015 a minute on the server.
        host.await("the rate", () -> pad.rateView.getText().toString().contains("0.015/min"));
        // 12.50 at 0.015 a minute buys 833 minutes.
        assertTrue(pad.durationView.getText().toString().contains("833 min"));
        // Back to 4, a destination without a rate: the line is cleared.
        pad.numberView.setText("4");
        // With no rate the views go back to their plain labels, the rate and duration strings.
        host.await("the rate cleared", () -> pad.rateView.getText().toString().equals(pad.getString(R.string.rate)));
        assertEquals(pad.getString(R.string.duration), pad.durationView.getText().toString());
    }

    @Test
    public void withoutNetworkTheRootScreenOffersToContinue() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the device looks offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        host.launch();
        RootActivity[] root = new RootActivity[1];
        // The array lets the lambda keep the root activity it finds.
        host.await("the root screen", () -> (root[0] = host.next(RootActivity.class)) != null);
        host.await("the network dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Nothing registers while the network dialog is up.
        assertFalse(SipProvider.registered);

        // The neutral button continues without a network; tabs and registration then follow.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        host.await("the tabs", () -> root[0].tabHost != null);
        host.await("registration", () -> SipProvider.registered);
    }

    @Test
    public void missingOperatorCodeIsAskedAndSaved() throws Exception {
        // Credentials are stored but op_code is not, so the root screen has to ask for it.
        host.app.getSharedPreferences("MobileDialer", 0).edit().putString("username", OperatorServer.USER)
                .putString("password", OperatorServer.PASSWORD).commit();
        // Started at boot the app opens its root screen without the splash, which writes the code.
        RootActivity root = host.open(RootActivity.class, new android.content.Intent(host.app, RootActivity.class), null);
        host.await("the operator code dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's input may be wrapped in frames, so it is found by walking first children.
        EditText input = findEditText(dialog.findViewById(android.R.id.custom));
        input.setText(OperatorServer.OPERATOR_CODE);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        host.await("the tabs", () -> root.tabHost != null);
        assertEquals(OperatorServer.OPERATOR_CODE, host.app.getSharedPreferences("MobileDialer", 0).getString("op_code", ""));
        host.await("registration", () -> SipProvider.registered);
    }

    /**
     * Goes down through first children until it meets an EditText; any view that is neither an
     * EditText nor a FrameLayout fails the cast.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        FrameLayout frame = (FrameLayout) view;
        return findEditText(frame.getChildAt(0));
    }
}
