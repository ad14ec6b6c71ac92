/*
 * Drives SMS end to end: screens are opened through AppHost, messages go to OperatorServer's SMS
 * gateway, and results are read back from CallHistory's SMS table and the server's recorded
 * requests. startRegistered launches to the root screen and waits for registration before a test
 * sends. compose opens NewSMSActivity directly, send fills the number and the body and taps send,
 * and records flattens the stored history to strings. The tests cover recipient chips, the
 * number-choice dialog restored after rotation, an empty recipient, the history list and details,
 * retries on a silent gateway, and the byte layout of a request.
 */
package com.elvalio.itelmobiledialer.sms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.CallHistory;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.phonebook.ShowDetailsActivity;
import com.elvalio.itelmobiledialer.signalling.SipProvider;
import com.elvalio.itelmobiledialer.util.RandomUtil;
import com.elvalio.mobiledialer.our_call.our_call.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.AppHost;
import standin.ContactsStandIn;
import standin.OperatorServer;

/** SMS through the operator's gateway: compose and send, history, details, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private RootActivity startRegistered() {
        RootActivity root = host.start();
        host.await("registration", () -> SipProvider.registered);
        return root;
    }

    private NewSMSActivity compose() {
        // Opened without a parent, as a standalone screen and not through the splash.
        return host.open(NewSMSActivity.class, new Intent(host.app, NewSMSActivity.class), null);
    }

    private static void send(NewSMSActivity screen, String text, String number) {
        ((EditText) screen.findViewById(R.id.recipient_number)).setText(number);
        ((EditText) screen.findViewById(R.id.message_body)).setText(text);
        screen.findViewById(R.id.send_sms).performClick();
    }

    /** The stored SMS, newest first, as "number status text". */
    private List<String> records() {
        List<String> rows = new ArrayList<>();
        // The rows come at most 50 at a time in cursor order. The tests expect type 0 after a
        // successful send and 1 after a failed one.
        Cursor c = CallHistory.getInstance(host.app).getSmsHistory(50);
        while (c.moveToNext()) {
            rows.add(c.getString(c.getColumnIndex("number")) + " " + c.getInt(c.getColumnIndex("type")) + " "
                    + c.getString(c.getColumnIndex("content")));
        }
        // The cursor is closed each time because await calls records() repeatedly while polling.
        c.close();
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void composeFromAContactAndThePickerSendsToEachRecipient() throws Exception {
        // Alice's number is stored with '+' and spaces, yet the recipient field is expected to
        // hold the plain digits.
        long alice = ContactsStandIn.addContact("Alice", "+880 1711 000001");
        // Bob has two numbers; the dialog's item 1 is the second, 8801711000003.
        long bob = ContactsStandIn.addContact("Bob", "8801711000002", "8801711000003");
        startRegistered();
        Intent details = new Intent(host.app, ShowDetailsActivity.class).putExtra("name", "Alice").putExtra("_id", alice);
        Activity contact = host.open(ShowDetailsActivity.class, details, null);
        ListView numbers = (ListView) contact.findViewById(R.id.phoneno);
        // Clicking the first number row selects it, so sms_button carries that number.
        numbers.getAdapter().getView(0, null, numbers).performClick();
        contact.findViewById(R.id.sms_button).performClick();
        NewSMSActivity[] opened = new NewSMSActivity[1];
        // A one-element array lets the lambda hand out the opened screen. next returns null until
        // the started activity is a NewSMSActivity.
        host.await("the SMS screen", () -> (opened[0] = host.next(NewSMSActivity.class)) != null);
        NewSMSActivity screen = opened[0];
        EditText to = (EditText) screen.findViewById(R.id.recipient_number);
        assertEquals("8801711000001", to.getText().toString());

        // The number from the contact becomes a chip with her name; a typed one is added and removed.
        screen.findViewById(R.id.add_contact).performClick();
        to.setText("5550123");
        screen.findViewById(R.id.add_contact).performClick();
        // Child 1 is the typed number's chip, which shows the digits because no contact matches
        // them.
        assertEquals("5550123", text(screen.numbersContainer.getChildAt(1), R.id.number));
        // Removing it leaves only Alice's chip, so Bob's chip later becomes child 1.
        screen.numbersContainer.getChildAt(1).findViewById(R.id.remove_button).performClick();

        // Bob, picked from the contacts, has two numbers: the second is chosen.
        screen.findViewById(R.id.add_contact).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The picker's result is Bob's contact URI, built from the id addContact returned.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(Contacts.CONTENT_URI, bob)));
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bob", shadowOf(choice).getTitle().toString());
        shadowOf(choice).clickOnItem(1);
        assertEquals(2, screen.numbersContainer.getChildCount());
        assertEquals("Alice", text(screen.numbersContainer.getChildAt(0), R.id.number));
        assertEquals("Bob", text(screen.numbersContainer.getChildAt(1), R.id.number));

        ((EditText) screen.findViewById(R.id.message_body)).setText("Hello both");
        screen.findViewById(R.id.send_sms).performClick();
        // The screen finishes as soon as send is tapped, while the records appear asynchronously
        // afterwards.
        assertTrue(screen.isFinishing());
        host.await("two records", () -> records().size() == 2);
        List<String> rows = records();
        // Both sends land close together, so the rows are sorted instead of relying on
        // newest-first order.
        rows.sort(null);
        assertEquals(Arrays.asList("8801711000001 0 Hello both", "8801711000003 0 Hello both"), rows);
        // The gateway gets one message per recipient.
        assertEquals(2, host.server.getSmsMessages().size());
        // The prefix matches both numbers, because either toast may be the latest.
        host.await("the toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("SMS sent to 880171100000"));
    }

    @Test
    public void numberChoiceRecreatedAfterRotationKeepsTheNameAndEveryNumber() {
        long bob = ContactsStandIn.addContact("Bob", "8801711000002", "8801711000003");
        // setup runs create, start and resume without AppHost. Nothing is sent in this test, so no
        // registration is needed.
        ActivityController<NewSMSActivity> controller = Robolectric.buildActivity(NewSMSActivity.class).setup();
        controller.get().findViewById(R.id.add_contact).performClick();
        shadowOf(controller.get()).receiveResult(shadowOf(controller.get()).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(Contacts.CONTENT_URI, bob)));
        // rotated: the screen is made again from the saved state and reopens the dialog that was open
        Bundle state = new Bundle();
        // The state is saved before the activity is torn down, as a configuration change does.
        controller.saveInstanceState(state).pause().stop().destroy();
        NewSMSActivity screen = Robolectric.buildActivity(NewSMSActivity.class).setup(state).get();
        // Reopening the dialog by R.id.add_contact only works if the restored state supplies Bob's
        // name and both numbers.
        screen.showDialog(R.id.add_contact);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bob", shadowOf(choice).getTitle().toString());
        assertEquals(2, choice.getListView().getCount());
        shadowOf(choice).clickOnItem(1);
        // Index 0, because no number was selected before this choice.
        assertEquals("8801711000003", ((ContactNumber) screen.selectedNumbers.get(0)).number);
    }

    @Test
    public void sendWithoutRecipientSendsNothing() throws Exception {
        startRegistered();
        NewSMSActivity screen = compose();
        // An empty recipient number should stop the send before anything reaches the gateway.
        send(screen, "Nobody to send to", "");
        assertEquals(host.app.getString(R.string.no_number_found), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // Nothing is expected to happen, so a fixed wait replaces await before checking that the
        // server and the history are both empty.
        Thread.sleep(1000);
        host.idle();
        assertTrue(host.server.getSmsRequests().isEmpty());
        assertTrue(records().isEmpty());
    }

    @Test
    public void historyFromTheMorePageListsNewestFirstAndRefreshes() throws Exception {
        // This account's balance is what the history screen should show, as "7.25".
        host.server.addAccount(OperatorServer.USER, OperatorServer.PASSWORD, 7.25);
        RootActivity root = startRegistered();
        // "tid5" is the More tab. The grid is scanned by label so the test does not depend on the
        // item's position.
        Activity more = host.openTab(root, "tid5");
        GridView grid = (GridView) more.findViewById(R.id.more_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            if (text(item, R.id.menu_icon_text).equals(host.app.getString(R.string.more_sms_history))) {
                item.findViewById(R.id.menu_icon).performClick();
            }
        }
        SMSHistoryFragmentActivity[] opened = new SMSHistoryFragmentActivity[1];
        host.await("the history", () -> (opened[0] = host.next(SMSHistoryFragmentActivity.class)) != null);
        SMSHistoryFragmentActivity history = opened[0];
        host.await("the balance", () -> "7.25".equals(text(history.getWindow().getDecorView(), R.id.info)));
        View icon = history.findViewById(R.id.registration_status);
        // The active drawable shows that the screen sees the registration made above.
        assertEquals(R.drawable.active, shadowOf(icon.getBackground()).getCreatedFromResId());
        assertEquals(0, history.historyAdapter.getCount());

        for (String number : new String[] {"8801711000011", "8801711000012"}) {
            history.findViewById(R.id.new_sms).performClick();
            // This assumes new_sms has already started NewSMSActivity; next returns null
            // otherwise.
            NewSMSActivity screen = host.next(NewSMSActivity.class);
            // The count is captured first so the await waits for exactly one more row.
            int before = history.historyAdapter.getCount();
            send(screen, "To " + number, number);
            host.await("the new row", () -> history.historyAdapter.getCount() == before + 1);
        }
        // The row views are built after both sends, and row 0 is the newest.
        View top = history.historyAdapter.getView(0, null, history.historyList);
        View second = history.historyAdapter.getView(1, null, history.historyList);
        host.idle();
        assertEquals("8801711000012", text(top, R.id.pcl_name));
        // In SMS rows, pcl_duration holds the message text.
        assertEquals("To 8801711000012", text(top, R.id.pcl_duration));
        assertEquals(R.drawable.sms_successful, shadowOf(top.findViewById(R.id.pcl_type).getBackground()).getCreatedFromResId());
        assertEquals("8801711000011", text(second, R.id.pcl_name));
    }

    @Test
    public void tappingAHistoryRowShowsTheDetails() throws Exception {
        // The contact gives the details screen a name for the number.
        ContactsStandIn.addContact("Carol", "8801711000021");
        startRegistered();
        send(compose(), "See you at noon", "8801711000021");
        host.await("the record", () -> records().size() == 1);
        SMSHistoryFragmentActivity history = host.open(SMSHistoryFragmentActivity.class,
                new Intent(host.app, SMSHistoryFragmentActivity.class), null);
        host.await("the row", () -> history.historyAdapter.getCount() == 1);
        Cursor row = (Cursor) history.historyAdapter.getItem(0);
        // The date comes from the stored row, so the expected time uses the same value and the
        // same formatter as the screen.
        long date = row.getLong(row.getColumnIndex("date"));
        history.historyAdapter.getView(0, null, history.historyList).performClick();
        ShowSMSDetailsActivity details = host.next(ShowSMSDetailsActivity.class);
        View shown = details.getWindow().getDecorView();
        assertEquals("Carol", text(shown, R.id.contact_name));
        assertEquals("8801711000021", text(shown, R.id.contact_number));
        assertEquals(RandomUtil.formatDateTime(details, date), text(shown, R.id.sms_sent_time));
        assertEquals(host.app.getString(R.string.successful), text(shown, R.id.sms_sent_status));
        assertEquals("See you at noon", text(shown, R.id.sms_text));
    }

    @Test
    public void unansweredRequestIsSentThreeTimesThenRecordedAsFailed() throws Exception {
        // The gateway now receives requests but never answers them.
        host.server.setSmsGatewaySilent(true);
        startRegistered();
        send(compose(), "Anyone there?", "8801711000031");
        host.await("the failure record", () -> records().size() == 1);
        assertEquals("8801711000031 1 Anyone there?", records().get(0));
        // Three requests: the first send and two repeats, all unanswered.
        assertEquals(3, host.server.getSmsRequests().size());
        host.await("the toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("No response from Server"));
    }

    /**
     * Writes one field: the byte 1, the tag, a two-byte big-endian length and then the bytes, in
     * the platform's default charset. The two-byte length holds up to 65535.
     */
    private static void field(ByteArrayOutputStream out, int tag, String value) {
        byte[] bytes = value.getBytes();
        out.write(1);
        out.write(tag);
        // For the 13-character destination "8801711000041", the length bytes are 0 and 13.
        out.write(bytes.length >> 8);
        out.write(bytes.length & 255);
        out.write(bytes, 0, bytes.length);
    }

    @Test
    public void requestIsTheTlvFieldsAndTheReplyDecidesTheStatus() throws Exception {
        startRegistered();
        StringBuilder text = new StringBuilder();
        // Thirty copies of ten digits give exactly 300 characters.
        while (text.length() < 300) {
            text.append("0123456789");
        }
        send(compose(), text.toString(), "8801711000041");
        host.await("the record", () -> records().size() == 1);

        // [1][1][length of the rest], then [1][tag][length][bytes]: device, user, password, display name
        // (the user name when empty), destination, text; a length of 300 is 1, 44.
        ByteArrayOutputStream fields = new ByteArrayOutputStream();
        // String.valueOf turns a null ANDROID_ID into the text "null", so the expected bytes still
        // build.
        field(fields, 4, String.valueOf(Settings.Secure.getString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID)));
        field(fields, 5, OperatorServer.USER);
        field(fields, 7, OperatorServer.PASSWORD);
        field(fields, 6, OperatorServer.USER);
        field(fields, 2, "8801711000041");
        field(fields, 3, text.toString());
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // The header is 1, 1 and then the size of all fields as a high and a low byte. The byte
        // cast keeps only the low eight bits.
        expected.write(new byte[] {1, 1, (byte) (fields.size() >> 8), (byte) fields.size()});
        fields.writeTo(expected);
        // The first request the server recorded in this test must match the expected bytes
        // exactly.
        assertArrayEquals(expected.toByteArray(), host.server.getSmsRequests().get(0));
        assertEquals("8801711000041 0 " + text, records().get(0));

        // With a wrong password the gateway answers ERROR: recorded as failed.
        host.server.addAccount(OperatorServer.USER, "changed", 12.50);
        send(compose(), "Again", "8801711000042");
        host.await("the second record", () -> records().size() == 2);
        // The newest row comes first, so the failed send is at index 0.
        assertEquals("8801711000042 1 Again", records().get(0));
        // The toast must match exactly and name the failed number.
        host.await("the toast", () -> "SMS could not be sent to 8801711000042".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }
}
