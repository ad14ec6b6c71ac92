/*
 * Robolectric tests that drive the phone book tab end to end: each test seeds contacts, starts the
 * app through AppHost, opens the tab tagged "tid2", then polls the rendered views with host.await
 * until loaders and presence updates have reached them. Rows are flattened into strings by rows,
 * text and image, so a whole list is checked against one expected list. Drawables are identified
 * by the resource id they were created from. A details screen is reached by clicking a contact row
 * and taking the next ShowDetailsActivity the host starts.
 */
package com.elvalio.itelmobiledialer.phonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.customview.CustomLinearLayout;
import com.elvalio.itelmobiledialer.customview.PresenceCache;
import com.elvalio.itelmobiledialer.database.CallHistory;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.signalling.SipProvider;
import com.elvalio.mobiledialer.our_call.our_call.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.AppHost;
import standin.ContactsStandIn;
import standin.OperatorServer;

/** The phone book tab: contacts, search, side index, favourites, details and add contact. */
@RunWith(RobolectricTestRunner.class)
public class PhoneBookTest {
    /**
     * Created fresh in setUp for every test; it supplies the app, the operator server and the
     * await, idle and next helpers that all tests rely on.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // The cache keeps the first screen's loader manager for the process; each test is a new process.
        Field cache = PresenceCache.class.getDeclaredField("instance");
        cache.setAccessible(true);
        // The field is static, so it is set with a null receiver; the next screen then has to
        // build a new cache.
        cache.set(null, null);
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, including a failed one, so each host is closed before
        // the next setUp creates another.
        host.close();
    }

    private PhoneBookFragmentActivity openPhoneBook() throws Exception {
        // Starts the root screen and opens its "tid2" tab; the cast fails at once if that tab
        // holds some other activity.
        return (PhoneBookFragmentActivity) host.openTab(host.start(), "tid2");
    }

    /** Each shown row as "header|name|photo|free-call icon" (header empty when hidden). */
    private static List<String> rows(ListView list) {
        // Only children that are laid out are read, not every adapter item, so long lists show
        // just their visible part.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A section letter is kept only while its head view is visible: Alice gives
            // "A|Alice|…" but Anne, who follows her under the same letter, gives "|Anne|…".
            rows.add((row.findViewById(R.id.head).getVisibility() == View.VISIBLE ? text(row, R.id.header) : "") + "|"
                    + text(row, R.id.tvName) + "|" + image(row, R.id.contact_image) + "|" + image(row, R.id.callfree));
        }
        return rows;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int image(View row, int id) {
        ImageView view = (ImageView) row.findViewById(id);
        // Gives 0 when no drawable is set, so a missing icon differs from any resource id.
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static int background(View view) {
        // Tells two states apart by the resource the background came from, for example
        // btn_star_big_on against btn_star_big_off.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // In the details number list rows are matched by their number text, elsewhere by name,
            // so row(numbers, "0200") finds a number row.
            if (text(list.getChildAt(i), list.getId() == R.id.phoneno ? R.id.number : R.id.tvName).equals(name)) {
                return list.getChildAt(i);
            }
        }
        // Fails here with the missing name rather than with a later NullPointerException.
        throw new AssertionError(name + " not shown");
    }

    /**
     * The resource ids that row strings hold: the placeholder photo, the free-call icon, and the
     * transparent icon shown when a number is not marked.
     */
    private static final int NO_PHOTO = R.drawable.pic_phonebook_no_image;
    private static final int FREE = R.drawable.ic_phonebook_inaani;
    private static final int NOT_FREE = R.drawable.ic_phonebook_transparent;

    @Test
    public void contactsPageListsContactsWithNumbersAndTabsSwitch() throws Exception {
        // The names are added out of order and one is lower case; the expected Alice, Anne, bob,
        // Carol order shows a case-insensitive sort, and Zed, who has no number, is left out.
        ContactsStandIn.addContact("bob", "+880 1711-000001");
        ContactsStandIn.addContact("Carol", OperatorServer.PEER_USER);
        ContactsStandIn.addContact("Alice", "01711000002");
        ContactsStandIn.addContact("Anne", "01711000003");
        ContactsStandIn.addContact("Zed");
        PhoneBookFragmentActivity book = openPhoneBook();
        ListView list = (ListView) book.findViewById(android.R.id.list);
        // Carol's number is an app user's: the switch reports it to the app's presence subscription.
        host.await("Carol's free-call icon", () -> rows(list).equals(Arrays.asList("A|Alice|" + NO_PHOTO + "|" + NOT_FREE,
                "|Anne|" + NO_PHOTO + "|" + NOT_FREE, "B|bob|" + NO_PHOTO + "|" + NOT_FREE, "C|Carol|" + NO_PHOTO + "|" + FREE)));

        ViewPager pager = (ViewPager) book.findViewById(R.id.viewPager);
        View contactsTab = book.findViewById(R.id.contacts_indicator), favouritesTab = book.findViewById(R.id.favourites_indicator);
        // The indicators follow the pager itself: a click on the label moves it to page 1, and
        // setting page 0 directly swaps the indicators back.
        book.findViewById(R.id.favourites).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.INVISIBLE, contactsTab.getVisibility());
        assertEquals(View.VISIBLE, favouritesTab.getVisibility());
        pager.setCurrentItem(0);
        assertEquals(View.VISIBLE, contactsTab.getVisibility());
        assertEquals(View.INVISIBLE, favouritesTab.getVisibility());
    }

    @Test
    public void searchFiltersAndClearingShowsAll() throws Exception {
        ContactsStandIn.addContact("Carol King", "0171");
        ContactsStandIn.addContact("Alice", "0172");
        ContactsStandIn.addContact("Bob Carter", "0173");
        PhoneBookFragmentActivity book = openPhoneBook();
        ListView list = (ListView) book.findViewById(android.R.id.list);
        EditText search = (EditText) book.findViewById(R.id.searchText);
        // "car" matches inside both "Carol King" and "Bob Carter", ignoring case, and the matches
        // stay sorted.
        search.setText("car");
        host.await("the matches", () -> names(list).equals(Arrays.asList("Bob Carter", "Carol King")));
        search.setText("");
        host.await("all contacts again", () -> names(list).equals(Arrays.asList("Alice", "Bob Carter", "Carol King")));
        search.setText("xyz");
        // Both counts are checked so that an adapter which still has rows but has not yet laid
        // them out cannot pass.
        host.await("no match", () -> list.getChildCount() == 0 && list.getAdapter().getCount() == 0);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (String row : rows(list)) {
            // "\\|" escapes the regex bar; field 1 of "header|name|photo|icon" is the name.
            names.add(row.split("\\|")[1]);
        }
        return names;
    }

    @Test
    public void sideIndexTouchAndDragScrollToTheLetter() throws Exception {
        for (char c = 'A'; c <= 'L'; c++) {
            // Letters A to L give 24 contacts, two per letter, with numbers built from the char
            // code: 'A' is 65, giving "065" and "165".
            ContactsStandIn.addContact(c + "lpha", "0" + (int) c);
            ContactsStandIn.addContact(c + "mega", "1" + (int) c);
        }
        PhoneBookFragmentActivity book = openPhoneBook();
        ListView list = (ListView) book.findViewById(android.R.id.list);
        CustomLinearLayout side = (CustomLinearLayout) book.findViewById(R.id.side_index);
        TextView letter = (TextView) book.findViewById(R.id.scroll_text);
        host.await("the contacts", () -> list.getAdapter().getCount() == 24 && list.getChildCount() > 0);
        Canvas canvas = new Canvas(Bitmap.createBitmap(side.getWidth(), side.getHeight(), Bitmap.Config.ARGB_8888));
        side.draw(canvas);
        StringBuilder drawn = new StringBuilder();
        // The canvas records each text draw, so joining them checks that the index draws exactly
        // the twelve initials, in order.
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            drawn.append(shadowOf(canvas).getDrawnTextEvent(i).text);
        }
        assertEquals("ABCDEFGHIJKL", drawn.toString());
        // With twelve equal slots, y = slot × 3.5 is the middle of the fourth slot (D) and slot ×
        // 6.5 is the middle of the seventh (G).
        float slot = side.getHeight() / 12f;

        touch(side, MotionEvent.ACTION_DOWN, slot * 3.5f);
        host.idle();
        // A touch moves the list so the letter's first contact is on top and shows the letter in
        // the overlay.
        assertEquals("Dlpha", names(list).get(0));
        assertEquals("D", letter.getText().toString());
        assertEquals(View.VISIBLE, letter.getVisibility());
        touch(side, MotionEvent.ACTION_MOVE, slot * 6.5f);
        host.idle();
        assertEquals("Glpha", names(list).get(0));
        // Lifting the finger keeps the scroll position and hides the overlay.
        touch(side, MotionEvent.ACTION_UP, slot * 6.5f);
        host.idle();
        assertEquals("Glpha", names(list).get(0));
        assertEquals(View.INVISIBLE, letter.getVisibility());
    }

    private static void touch(View view, int action, float y) {
        // obtain(downTime, eventTime, action, x, y, metaState): x stays at 5 so only y chooses the
        // letter, and later events come 100 ms after the down.
        MotionEvent event = MotionEvent.obtain(0, action == MotionEvent.ACTION_DOWN ? 0 : 100, action, 5, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private ShowDetailsActivity openDetails(PhoneBookFragmentActivity book, String name) {
        ListView list = (ListView) book.findViewById(android.R.id.list);
        host.await(name, () -> names(list).contains(name));
        // The click goes to the row's content view, not to the row itself.
        row(list, name).findViewById(R.id.content).performClick();
        // A one-element array lets the lambda store the activity, since captured locals must be
        // effectively final.
        ShowDetailsActivity[] details = new ShowDetailsActivity[1];
        host.await("the details of " + name, () -> (details[0] = host.next(ShowDetailsActivity.class)) != null);
        return details[0];
    }

    @Test
    public void starredContactsShowOnTheFavouritesPage() throws Exception {
        // addContact returns the contact id, which star takes; Dora starts as a favourite and Eve
        // does not.
        ContactsStandIn.star(ContactsStandIn.addContact("Dora", "0171"));
        ContactsStandIn.addContact("Eve", "0172");
        PhoneBookFragmentActivity book = openPhoneBook();
        ListView favourites = (ListView) book.findViewById(R.id.favorite);
        host.await("Dora", () -> names(favourites).equals(Arrays.asList("Dora")));

        ShowDetailsActivity details = openDetails(book, "Eve");
        View star = details.findViewById(R.id.fav);
        // Each click toggles the star: its background changes at once, and the favourites list
        // follows asynchronously.
        star.performClick();
        assertEquals(android.R.drawable.btn_star_big_on, background(star));
        host.await("Eve among the favourites", () -> names(favourites).equals(Arrays.asList("Dora", "Eve")));
        star.performClick();
        assertEquals(android.R.drawable.btn_star_big_off, background(star));
        host.await("Eve no longer a favourite", () -> names(favourites).equals(Arrays.asList("Dora")));
    }

    @Test
    public void detailsShowNumbersOptionsAndHeader() throws Exception {
        // The wrong password "not yet" keeps registration failing at first, so the status starts
        // inactive.
        host.server.addAccount(OperatorServer.USER, "not yet", 12.50);
        long carol = ContactsStandIn.addContact("Carol", OperatorServer.PEER_USER);
        // Carol ends with three numbers: the mobile from addContact, a work number and a custom
        // type whose own label "Boat" is shown.
        ContactsStandIn.addNumber(carol, "+1 (555) 0100", Phone.TYPE_WORK, null);
        ContactsStandIn.addNumber(carol, "0200", Phone.TYPE_CUSTOM, "Boat");
        List<String> sent = new ArrayList<>();
        // Records, in arrival order, every startcall, startsms or startims extra broadcast locally
        // on the dialer action.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                for (String key : new String[] {"startcall", "startsms", "startims"}) {
                    if (intent.hasExtra(key)) sent.add(key + " " + intent.getStringExtra(key));
                }
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        PhoneBookFragmentActivity book = openPhoneBook();
        ShowDetailsActivity details = openDetails(book, "Carol");

        assertEquals("Carol", text(details.getWindow().getDecorView(), R.id.display_name));
        View status = details.findViewById(R.id.registration_status);
        assertEquals(R.drawable.inactive, background(status));
        ListView numbers = (ListView) details.findViewById(R.id.phoneno);
        assertEquals(3, numbers.getChildCount());
        assertEquals("Mobile", text(row(numbers, OperatorServer.PEER_USER), R.id.type));
        assertEquals("Work", text(row(numbers, "+1 (555) 0100"), R.id.type));
        assertEquals("Boat", text(row(numbers, "0200"), R.id.type));

        // The account becomes good: registration and balance reach the header.
        host.server.addAccount(OperatorServer.USER, OperatorServer.PASSWORD, 12.50);
        host.await("the balance", () -> "12.50".equals(text(details.getWindow().getDecorView(), R.id.info)));
        assertEquals(R.drawable.active, background(status));
        // Once the client registers, Carol's number is stored as a free-call number in
        // CallHistory.
        host.await("Carol's presence", () -> CallHistory.getInstance(host.app).isCallFreeNumber(OperatorServer.PEER_USER));

        // For a number that is not an app user's, the options show but the IMS button stays
        // hidden; for Carol's user number it shows, and using it finishes the screen.
        row(numbers, "+1 (555) 0100").performClick();
        assertEquals(View.VISIBLE, details.findViewById(R.id.show_options_layout).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.ims_button).getVisibility());
        row(numbers, OperatorServer.PEER_USER).performClick();
        assertEquals(View.VISIBLE, details.findViewById(R.id.ims_button).getVisibility());
        details.findViewById(R.id.ims_button).performClick();
        assertTrue(details.isFinishing());

        // Each pass opens a new details screen, because using a button finishes the one before it.
        for (int button : new int[] {R.id.call_button, R.id.sms_button}) {
            ShowDetailsActivity again = openDetails(book, "Carol");
            row((ListView) again.findViewById(R.id.phoneno), "+1 (555) 0100").performClick();
            again.findViewById(button).performClick();
        }
        host.idle();
        // The numbers are sent as digits only: "+1 (555) 0100" becomes "15550100".
        assertEquals(Arrays.asList("startims " + OperatorServer.PEER_USER, "startcall 15550100", "startsms 15550100"), sent);
    }

    @Test
    public void addButtonOpensTheNewContactScreen() throws Exception {
        PhoneBookFragmentActivity book = openPhoneBook();
        book.findViewById(R.id.add_contact).performClick();
        // The insert intent is read from the application shadow's queue of started activities.
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, intent.getData());
    }

    @Test
    public void freeCallIconsFollowThePresenceRows() throws Exception {
        // Bob's formatted mobile "+880 1711-000001" matches the digits-only row "8801711000001";
        // his second number, "0200", has no row.
        long bob = ContactsStandIn.addContact("Bob", "+880 1711-000001");
        ContactsStandIn.addNumber(bob, "0200", Phone.TYPE_HOME, null);
        ContactsStandIn.star(bob);
        ContactsStandIn.addContact("Dan", "0300");
        RootActivity root = host.start();
        // The rows are written after registration and before the tab opens, so the first load
        // already sees them.
        host.await("registration", () -> SipProvider.registered);
        CallHistory store = CallHistory.getInstance(host.app);
        // Rows as the engine writes them, digits only; a number in no contact marks nobody.
        store.updatePresence("8801711000001", 1, "");
        store.updatePresence("8801999999999", 3, "");
        PhoneBookFragmentActivity book = (PhoneBookFragmentActivity) host.openTab(root, "tid2");
        ListView list = (ListView) book.findViewById(android.R.id.list);
        ListView favourites = (ListView) book.findViewById(R.id.favorite);
        host.await("Bob's icon", () -> rows(list).equals(Arrays.asList("B|Bob|" + NO_PHOTO + "|" + FREE,
                "D|Dan|" + NO_PHOTO + "|" + NOT_FREE)));
        // The favourites list shows no section header, so its field 0 is empty.
        host.await("Bob's favourite icon", () -> rows(favourites).equals(Arrays.asList("|Bob|" + NO_PHOTO + "|" + FREE)));
        // A row written while the list shows marks it too.
        store.updatePresence("0300", 1, "");
        // Dan is row 1; his icon changes while the tab is already showing.
        host.await("Dan's icon", () -> rows(list).get(1).endsWith("|" + FREE));

        ListView numbers = (ListView) openDetails(book, "Bob").findViewById(R.id.phoneno);
        // Each number in the details shows its own icon: only Bob's mobile, which has a presence
        // row, shows FREE.
        assertEquals(FREE, image(row(numbers, "+880 1711-000001"), R.id.callfree));
        assertEquals(NOT_FREE, image(row(numbers, "0200"), R.id.callfree));
    }
}
