/*
 * Tests the More tab and the screens its grid opens, start at boot, native-dial integration and
 * the call route chosen from saved settings, all against an in-process operator server through
 * AppHost. Each test seeds the "MobileDialer" preferences or server accounts, calls start to
 * launch the app (waiting for registration if asked) and open the More tab, then taps grid items
 * by their label. Results are read from the next activity the app started, from AlertDialogs
 * answered through answer, from the preferences and from the server's records of SMS, top-ups and
 * registrations. The boot, native-dial and startcall helpers each send a broadcast and return the
 * activity it started, or null, so a null shows the settings stopped it.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialogues.OutgoingCallDialogue;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SipProvider;
import com.elvalio.itelmobiledialer.sms.NewSMSActivity;
import com.elvalio.itelmobiledialer.sms.SMSHistoryFragmentActivity;
import com.elvalio.mobiledialer.our_call.our_call.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.AppHost;
import standin.ContactsStandIn;
import standin.ContactsStandInCallLog;
import standin.OperatorServer;

/** The More tab, the screens its grid opens, start at boot, and the rules that follow the saved settings. */
@RunWith(RobolectricTestRunner.class)
public class MorePageTest {
    private AppHost host;
    private RootActivity root;
    private MorePageActivity more;
    /**
     * The same preferences file the app reads, so tests can seed settings before start and check
     * what screens saved.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Taken before the app starts, so a test can write settings the app reads at startup.
        prefs = host.app.getSharedPreferences("MobileDialer", 0);
        // A call-through an earlier test in this JVM left open keeps the app's dialer busy.
        DialerService.dialerIdle = true;
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Starts the app, waits for registration if asked, and opens the More tab. */
    private void start(boolean registered) throws Exception {
        // start(false) skips the wait, for a test whose account cannot register until its password
        // is changed.
        root = host.start();
        host.await("registration", () -> !registered || SipProvider.registered);
        // "tid5" is the More tab's tag.
        more = (MorePageActivity) host.openTab(root, "tid5");
    }

    /** Taps the grid item with this label and opens the page it starts, if of this type. */
    private <T extends Activity> T open(String label, Class<T> type) {
        GridView grid = (GridView) more.findViewById(R.id.more_grid);
        // Idles first so the grid has laid out its cells before they are searched.
        host.idle();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            // Matches the cell's label text, then clicks its icon, which is the view with the
            // click handler.
            if (label.equals(((TextView) cell.findViewById(R.id.menu_icon_text)).getText().toString())) {
                cell.findViewById(R.id.menu_icon).performClick();
                // With a null type the helper returns null without looking for a started page.
                return type == null ? null : host.next(type);
            }
        }
        throw new AssertionError("no grid item " + label);
    }

    /** The next activity the app started, or null. */
    private Intent started() {
        // Runs posted work first so an activity started from it is already recorded;
        // getNextStartedActivity also removes it from the queue.
        host.idle();
        return shadowOf(host.app).getNextStartedActivity();
    }

    /**
     * Follows first children down until an EditText; a view on that path that is neither would
     * fail the cast.
     */
    private static EditText edit(View view) {
        while (!(view instanceof EditText)) view = ((ViewGroup) view).getChildAt(0);
        return (EditText) view;
    }

    private void answer(int button, String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A null text leaves the field untouched, for dialogs where nothing is typed.
        if (text != null) edit(dialog.findViewById(android.R.id.custom)).setText(text);
        dialog.getButton(button).performClick();
        host.idle();
    }

    @Test
    public void moreGridOpensItsPages() throws Exception {
        start(true);
        // IM took tab 4, so Settings is on the grid.
        assertEquals(6, ((GridView) more.findViewById(R.id.more_grid)).getAdapter().getCount());
        Class<?>[] pages = {AboutActivity.class, RateActivity.class, InviteFriendsActivity.class,
                SMSHistoryFragmentActivity.class, Options.class};
        String[] labels = {"About", "Rates", "Invite friends", "SMS history", "Settings"};
        for (int i = 0; i < pages.length; i++) {
            open(labels[i], null);
            // Each tap starts one activity, and started() consumes it, so the next pass sees only
            // its own.
            assertEquals(pages[i].getName(), started().getComponent().getClassName());
        }
    }

    @Test
    public void aboutShowsVersionLinksAndContactUs() throws Exception {
        start(true);
        // The dial pad keeps the status line registration reports; a restart (as after Settings) reports it again.
        host.openTab(root, "tid3");
        // Cleared so the await sees a report made after continueStartup rather than an old one.
        ITelMobileDialerGUI.statusText = "";
        root.continueStartup();
        String status = root.getString(R.string.dialer_registered);
        host.await("the status line", () -> status.equals(ITelMobileDialerGUI.statusText));
        AboutActivity about = open("About", AboutActivity.class);
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.aboutAppVersion)).getText().toString());
        TextView info = (TextView) about.findViewById(R.id.info);
        // A later broadcast (a balance) keeps the line and refreshes the icon.
        host.service().broadcastBalance("12.50");
        host.idle();
        assertEquals(status, info.getText().toString());
        // StartupTest.background returns the resource id the view's background was made from.
        assertEquals(R.drawable.active, StartupTest.background(about.findViewById(R.id.registration_status)));

        // Share goes through a chooser wrapping the intent whose text is checked.
        about.findViewById(R.id.share_button).performClick();
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(about.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));
        about.findViewById(R.id.facebookpagelink_button).performClick();
        assertEquals(about.getString(R.string.facebook_page_link), started().getDataString());
        about.findViewById(R.id.twitterpagelink_button).performClick();
        assertEquals(about.getString(R.string.twitter_page_link), started().getDataString());

        // Four buttons but three expected classes: the e-mail button's intent is checked only
        // after the loop, through the intent left by its last pass.
        int[] buttons = {R.id.contact_us_call_button, R.id.contact_us_sms_button, R.id.contact_us_ims_button,
                R.id.contact_us_email_button};
        Class<?>[] opens = {CallFrameGUIActivity.class, NewSMSActivity.class, SendMessageActivity.class};
        Intent intent = null;
        for (int i = 0; i < buttons.length; i++) {
            about.findViewById(R.id.contactus_button).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            dialog.findViewById(buttons[i]).performClick();
            // Each choice closes the dialog, so the loop reopens it every pass.
            assertFalse(dialog.isShowing());
            intent = started();
            if (i < opens.length) assertEquals(opens[i].getName(), intent.getComponent().getClassName());
            // The call button passes the contact number as the "number" extra of the call screen.
            if (i == 0) assertEquals(about.getString(R.string.contact_number), intent.getStringExtra("number"));
        }
        assertArrayEquals(new String[] {about.getString(R.string.contact_email)}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void rateShowsTheStandInRateAndEmptyShowsNothing() throws Exception {
        start(true);
        RateActivity rate = open("Rates", RateActivity.class);
        EditText destination = (EditText) rate.findViewById(R.id.rate_destination);
        destination.setText("8801711000000");
        // A two-line text of rate and minutes; 625 equals the 12.50 balance divided by 0.02.
        host.await("the rate", () -> rate.rateDurationText.getText().toString().equals("0.02/min\n625 min"));
        destination.setText("");
        // A fixed wait instead of await, because an empty text may hold before any pending update
        // lands; the check comes after it.
        Thread.sleep(500);
        host.idle();
        assertEquals("", rate.rateDurationText.getText().toString());
    }

    @Test
    public void inviteFriendsBySmsAndEmail() throws Exception {
        // Alice's number is stored with +, spaces and a dash, while her SMS later goes to
        // "8801711000001".
        ContactsStandIn.addEmail(ContactsStandIn.addContact("Alice Smith", "+880 1711-000001"), "alice@example.com");
        ContactsStandIn.addContact("Bob Jones", "01711000002");
        start(true);
        InviteFriendsActivity invite = open("Invite friends", InviteFriendsActivity.class);
        ListView list = (ListView) invite.findViewById(android.R.id.list);
        host.await("the contacts", () -> list.getChildCount() == 2);
        EditText search = (EditText) invite.findViewById(R.id.searchText);
        // "bo" occurs in "Bob Jones" only as "Bo", so the filter must ignore case to find one row.
        search.setText("bo");
        host.await("the search", () -> list.getChildCount() == 1
                && "Bob Jones".equals(((TextView) list.getChildAt(0).findViewById(R.id.tvName)).getText().toString()));
        search.setText("");
        host.await("all contacts", () -> list.getChildCount() == 2);

        // Nothing ticked: dialogs 103/104 ask; an empty entry sends nothing.
        String text = invite.getString(R.string.sms_content);
        // First an empty entry, then a number: only one SMS may reach the server.
        for (String typed : new String[] {"", "8801711000009"}) {
            invite.findViewById(R.id.invite_by_sms).performClick();
            answer(AlertDialog.BUTTON_POSITIVE, typed);
        }
        host.await("the typed number's SMS", () -> host.server.getSmsMessages().size() == 1);
        // Each server record is sender, recipient and text.
        assertArrayEquals(new String[] {OperatorServer.USER, "8801711000009", text}, host.server.getSmsMessages().get(0));
        for (String typed : new String[] {"", "carol@example.com"}) {
            invite.findViewById(R.id.invite_by_email).performClick();
            answer(AlertDialog.BUTTON_POSITIVE, typed);
        }
        assertArrayEquals(new String[] {"carol@example.com"}, started().getStringArrayExtra(Intent.EXTRA_EMAIL));
        // Only the typed address started an e-mail; the empty entry started nothing.
        assertNull(started());

        // Alice ticked: e-mail to her address, SMS in the app to her number.
        list.getChildAt(0).findViewById(R.id.invite).performClick();
        invite.findViewById(R.id.invite_by_email).performClick();
        answer(AlertDialog.BUTTON_POSITIVE, null);
        Intent mail = started();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"alice@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        invite.findViewById(R.id.invite_by_sms).performClick();
        answer(AlertDialog.BUTTON_POSITIVE, null);
        host.await("Alice's SMS", () -> host.server.getSmsMessages().size() == 2);
        assertArrayEquals(new String[] {OperatorServer.USER, "8801711000001", text}, host.server.getSmsMessages().get(1));
    }

    @Test
    public void onlyAPaidTopUpCreditsTheAccountAndShowsTheBalance() throws Exception {
        start(true);
        // The server reports a 12.50 balance, shown in the root's info line.
        host.await("the balance", () -> "12.50".equals(root.infoText.getText().toString()));
        // Not paid: the service refuses and the balance stays.
        assertNull(open("Top-up", null));
        // The server counted one top-up request and refused it, so neither balance moves.
        host.await("the refusal", () -> host.server.getTopUpRequests() == 1);
        host.idle();
        assertEquals("12.50", root.infoText.getText().toString());
        assertEquals(12.50, host.server.getBalance(OperatorServer.USER), 0.001);
        // Permits a top-up of 10.0, taking 12.50 to 22.50.
        host.server.allowTopUp(10.0);
        assertNull(open("Top-up", null));
        host.await("the new balance", () -> "22.50".equals(root.infoText.getText().toString()));
        assertEquals(22.50, host.server.getBalance(OperatorServer.USER), 0.001);
        // Neither top-up tap started an activity.
        assertNull(started());
    }

    private Intent boot() {
        // The boot broadcast starts RootActivity only while auto start is on.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        return started();
    }

    private Intent dialNatively() {
        // The ordered broadcast the phone's dialer sends for an outgoing call.
        host.app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
                .putExtra(Intent.EXTRA_PHONE_NUMBER, "8801711000000"), null);
        return started();
    }

    /** A call as the dial pad asks for one (mode 13). */
    private Intent call(String number) {
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
                new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("startcall", number));
        return started();
    }

    /** The phone logs the call-through call when it ends, which frees the app's dialer. */
    private void endCallThrough(String number) {
        // A logged call of 5 seconds to the number.
        ContactsStandInCallLog.addCall(number, System.currentTimeMillis(), 5);
        host.idle();
    }

    @Test
    public void settingsAreSavedAndFollowedAtBootCallsAndNativeDialling() throws Exception {
        start(true);
        Options options = open("Settings", Options.class);
        // Not opened for a result: no operator code field.
        assertEquals(View.GONE, options.findViewById(R.id.op_code_layout).getVisibility());
        // Defaults: boot starts the app and native dialling shows the outgoing dialogue.
        assertEquals(RootActivity.class.getName(), boot().getComponent().getClassName());
        assertEquals(OutgoingCallDialogue.class.getName(), dialNatively().getComponent().getClassName());

        // Each radio stores its own view id under its key, checked right after the click.
        int[] radios = {R.id.wifi_on_call_through, R.id.g_on_call_through, R.id.auto_start_no, R.id.integrate_native_no};
        String[] keys = {"wifion", "gon", "autostart", "integratewithdialer"};
        for (int i = 0; i < radios.length; i++) {
            options.findViewById(radios[i]).performClick();
            assertEquals(radios[i], prefs.getInt(keys[i], 0));
        }
        // Auto start no: boot starts nothing; integration no: native dialling shows no dialogue.
        assertNull(boot());
        assertNull(dialNatively());
        // With both routes set to call-through the dial pad's request goes to the system dialer.
        assertEquals(Intent.ACTION_CALL, call("8801711000000").getAction());
        // Frees the dialer before the last boot check.
        endCallThrough("8801711000000");
        options.findViewById(R.id.auto_start_yes).performClick();
        // Switching auto start back on makes boot start the app again.
        assertEquals(RootActivity.class.getName(), boot().getComponent().getClassName());
    }

    @Test
    public void operatorWithoutImOrCallThroughKeepsSettingsOnTheFourthTabAndAsksNoCallMode() throws Exception {
        // The operator added here leaves Settings on the fourth tab and the grid with five items.
        host.server.addOperator(OperatorServer.OPERATOR_CODE, "Stand-in Telecom", "www.standin.example", false, false, false, 0);
        start(true);
        // Reads the intent behind the fourth tab's spec.
        Intent fourth = shadowOf(shadowOf(AppHost.tabs(root)).getSpecByTag("tid4")).getContentAsIntent();
        assertEquals(Options.class.getName(), fourth.getComponent().getClassName());
        assertEquals(5, ((GridView) more.findViewById(R.id.more_grid)).getAdapter().getCount());
        // On mobile data the g setting asks for call-through, which this operator does not allow: nothing is dialled.
        prefs.edit().putInt("gon", R.id.g_on_call_through).commit();
        assertNull(call("8801711000001"));
        // The dial pad asks for no call mode: the number goes to the saved route, here VoIP.
        prefs.edit().remove("gon").commit();
        ITelMobileDialerGUI pad = (ITelMobileDialerGUI) host.openTab(root, "tid3");
        // The number is set straight into the field, then call is pressed.
        pad.numberView.setText("8801711000002");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        pad.findViewById(R.id.call).performClick();
        // The latest dialog is the same object, so pressing call showed no call-mode dialog.
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(CallFrameGUIActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void savedRouteChoosesVoipOrCallThrough() throws Exception {
        start(true);
        // On Wi-Fi the wifi setting chooses.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        prefs.edit().putInt("wifion", R.id.wifi_on_call_through).putInt("gon", R.id.g_on_voip).commit();
        // Wi-Fi set to call-through wins over gon set to VoIP.
        assertEquals(Intent.ACTION_CALL, call("8801711000002").getAction());
        endCallThrough("8801711000002");
        prefs.edit().putInt("wifion", R.id.wifi_on_voip).putInt("gon", R.id.g_on_call_through).commit();
        // Wi-Fi set to VoIP opens the call screen with the number as extra.
        Intent voip = call("8801711000003");
        assertEquals(CallFrameGUIActivity.class.getName(), voip.getComponent().getClassName());
        assertEquals("8801711000003", voip.getStringExtra("number"));
    }

    @Test
    public void changedPasswordIsUsedToRegister() throws Exception {
        // The server accepts USER only with NEW_SECRET, so the app's start registration fails.
        host.server.addAccount(OperatorServer.USER, "NEW_SECRET", 12.50);
        start(false);
        open("Settings", Options.class).findViewById(R.id.change_password).performClick();
        SettingsChangeActivity screen = host.next(SettingsChangeActivity.class);
        assertFalse(SipProvider.registered);
        // The typed password is saved under "password", closes the screen and is used for the next
        // registration.
        answer(AlertDialog.BUTTON_POSITIVE, "NEW_SECRET");
        assertEquals("NEW_SECRET", prefs.getString("password", ""));
        assertTrue(screen.isFinishing());
        host.await("registration with the new password", () -> SipProvider.registered
                && host.server.isRegistered(OperatorServer.USER));
    }

    @Test
    public void operatorCodeIsSavedFromSettingsForResult() throws Exception {
        // Credentials but no operator code.
        prefs.edit().putString("username", OperatorServer.USER).putString("password", OperatorServer.PASSWORD).commit();
        // Started at boot the app has no operator code: its dialog offers the settings.
        root = host.open(RootActivity.class, new Intent(host.app, RootActivity.class), null);
        host.await("the operator code dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The neutral button opens Settings for a result.
        answer(AlertDialog.BUTTON_NEUTRAL, null);
        Intent intent = shadowOf(root).getNextStartedActivityForResult().intent;
        // Options is built by hand from that intent with the root as calling activity, which makes
        // it show the operator code field.
        ActivityController<Options> controller = Robolectric.buildActivity(Options.class, intent);
        shadowOf(controller.get()).setCallingActivity(root.getComponentName());
        Options options = controller.setup().get();
        assertEquals(View.VISIBLE, options.findViewById(R.id.op_code_layout).getVisibility());
        ((EditText) options.findViewById(R.id.op_code_input)).setText(OperatorServer.OPERATOR_CODE);
        options.findViewById(R.id.op_code_save).performClick();
        assertEquals(OperatorServer.OPERATOR_CODE, prefs.getString("op_code", ""));
        assertTrue(options.isFinishing());
        // Hands Options' result back to the root as onActivityResult would.
        shadowOf(root).receiveResult(intent, shadowOf(options).getResultCode(), null);
        // The tabs exist once startup goes on after the result.
        host.await("the tabs", () -> root.tabHost != null);
        host.await("registration", () -> SipProvider.registered);
        // Options was built outside the host, so the test takes it through pause, stop and destroy
        // itself.
        controller.pause().stop().destroy();
    }
}
