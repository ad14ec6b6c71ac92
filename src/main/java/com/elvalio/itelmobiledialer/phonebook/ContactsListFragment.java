/*
 * Shows the phonebook list. A CursorLoader queries contacts that have a phone number, sorted by
 * display name and optionally narrowed by the search box, and ContactsAdapter renders the rows.
 * onCreate starts the loader, onCreateView inflates the layout and sets the static appContext, and
 * onActivityCreated builds the adapter and wires the search watcher, add button, scroll listener
 * and side index. onLoadFinished swaps the cursor in and rebuilds the letter index, while
 * side-index touches store coordinates in static fields and call scrollToSection to jump the list.
 * The static needsReload flag asks ContactsReloader to rebuild the index on the next draw.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.customview.CustomLinearLayout;
import com.elvalio.itelmobiledialer.customview.PresenceCache;
import com.elvalio.itelmobiledialer.util.ScrollPauseListener;

import java.util.ArrayList;

public final class ContactsListFragment extends android.support.v4.app.ListFragment implements android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor> {

    ContactsAdapter adapter;
    /**
     * Application context shared through a static field with the adapter, reloader and row click
     * listener; it stays null until onCreateView runs.
     */
    static Context appContext;
    private ViewGroup rootView = null;
    private ListView contactsListView = null;
    TextView scrollText = null;
    CustomLinearLayout sideIndex = null;
    private RelativeLayout mainWindow = null;
    private ViewTreeObserver treeObserver = null;
    EditText searchText = null;
    private ImageButton addContactButton = null;
    View placeholderView = null;
    /**
     * ContactsReloader clears this after it rebuilds the side index on the next pre-draw. It is
     * set again on resume, on each finished load and on tab clicks in PhoneBookFragmentActivity.
     */
    public static boolean needsReload = true;
    private static boolean contactsInitialized = false;
    ScrollPauseListener fastScrollListener;
    GestureDetector sideIndexGestures;
    /**
     * Last touch point on the side index, written by SideIndexTouchListener before it calls
     * scrollToSection, which reads touchY.
     */
    static float touchX, touchY;
    /**
     * Running offset of side-index drags (ScrollGestureListener); the touch point stays the finger's.
     */
    static float scrollX, scrollY;
    static float sideIndexWidth, sideIndexHeight;
    private Handler uiHandler = null;
    /**
     * Section entries built by CustomLinearLayout.buildIndex. scrollToSection reads each one as an
     * Object array with the letter at index 0 and a list position at index 1.
     */
    private ArrayList sectionIndex = null;
    String searchQuery;
    /**
     * Latest saved-instance bundle, which ContactsAdapter.newView passes to getLayoutInflater.
     */
    Bundle savedState;
    private String[] projection;

    /**
     * Uses the search field's window token, so searchText must already be set by
     * onActivityCreated.
     */
    private void hideKeyboard() {
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
    }

    /**
     * Maps touchY onto one of the side index's equal-height bands and jumps the list to that
     * section. For example, a 520 px tall index with 26 entries gives 20 px bands, so touchY 105
     * selects entry 5. Touches above or below the strip clamp to the first or last entry, and
     * nothing happens while the index is empty.
     */
    public final void scrollToSection() {
        if (sectionIndex.size() > 0) {
            double sectionHeight = (double) sideIndex.getHeight() / sectionIndex.size();
            int itemPosition = (int) (touchY / sectionHeight);
            if (itemPosition >= sectionIndex.size()) {
                itemPosition = sectionIndex.size() - 1;
                Log.d("itemPosition converted", String.valueOf(itemPosition));
            }
            if (itemPosition < 0) {
                itemPosition = 0;
                Log.d("itemPosition converted", String.valueOf(itemPosition));
            }
            Log.d("Index Item Position", String.valueOf(itemPosition));
            Object[] item = (Object[]) sectionIndex.get(itemPosition);
            String sectionLetter = (String) item[0];
            scrollText.setVisibility(View.VISIBLE);
            // The label becomes visible at once, but its text is set later through a posted
            // ScrollTextUpdater.
            uiHandler.post(new ScrollTextUpdater(this, sectionLetter));
            // The stored position is parsed from its string form, and a negative value falls back
            // to the top of the list.
            int idx = Integer.parseInt(item[1].toString());
            getListView().setSelection(idx >= 0 ? idx : 0);
        }
    }

    @Override
    public final android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        projection = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.PHOTO_ID};
        // When the search box exists, its text replaces any searchQuery set by filter.
        if (searchText != null) searchQuery = searchText.getText().toString();
        // An absent or empty query loads every contact; otherwise the encoded query is appended to
        // the filter URI.
        Uri baseUri = (searchQuery == null || searchQuery.equals("")) ? ContactsContract.Contacts.CONTENT_URI : Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(searchQuery));
        // Only contacts with a non-null, non-empty display name and a phone number are returned,
        // sorted with localized collation. The adapter's header logic relies on this order, since
        // it compares each name with the one before it.
        return new android.support.v4.content.CursorLoader(getActivity(), baseUri, projection, "((" + ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND (" + ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1) AND (" + ContactsContract.Contacts.DISPLAY_NAME + " != '' ))", null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Static; it must be set before the adapter is constructed and before the gesture
        // detectors are created in onActivityCreated().
        appContext = inflater.getContext().getApplicationContext();
        rootView = (ViewGroup) inflater.inflate(com.elvalio.mobiledialer.our_call.our_call.R.layout.phonebook_contacts, null);
        return rootView;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
        this.getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public final void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        // Drops the old cursor so the adapter stops reading from it once the loader releases it.
        adapter.swapCursor(null);
    }

    @Override
    public final void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
        // Relies on onActivityCreated having already created adapter, sideIndex and scrollText.
        adapter.swapCursor(cursor);
        // Setting the flag makes ContactsReloader rebuild the index once more on the next draw.
        needsReload = true;
        sectionIndex = CustomLinearLayout.buildIndex(cursor, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        sideIndex.setIndex(sectionIndex);
        scrollText.setVisibility(View.GONE);
    }

    /**
     * Restarts the loader only when the query actually changes, and empty text counts as null, so
     * clearing an already empty query does nothing. For example, going from "an" to "ann" restarts
     * the loader, while "ann" to "ann" does not. The method returns true in every case.
     */
    public final boolean filter(String text) {
        String str = TextUtils.isEmpty(text) ? null : text;
        if ((this.searchQuery != null) || (str != null)) {
            if ((this.searchQuery != null) && (this.searchQuery.equals(str))) {
                return true;
            }
            this.searchQuery = str;
            this.getLoaderManager().restartLoader(0, null, this);
        }
        return true;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        savedState = savedInstanceState;
        // The adapter needs appContext, so this must run after onCreateView.
        adapter = new ContactsAdapter(this);
        setListAdapter(adapter);
        PresenceCache.getInstance(getActivity(), getLoaderManager()).adapter = adapter;
        needsReload = true;
        uiHandler = new Handler();
        mainWindow = (RelativeLayout) rootView.findViewById(com.elvalio.mobiledialer.our_call.our_call.R.id.main_window);
        searchText = (EditText) rootView.findViewById(com.elvalio.mobiledialer.our_call.our_call.R.id.searchText);
        searchText.addTextChangedListener(new SearchTextWatcher(this));
        addContactButton = (ImageButton) rootView.findViewById(com.elvalio.mobiledialer.our_call.our_call.R.id.add_contact);
        addContactButton.requestFocus();
        addContactButton.setOnClickListener(new ContactsAddClickListener(this));
        scrollText = (TextView) rootView.findViewById(com.elvalio.mobiledialer.our_call.our_call.R.id.scroll_text);
        scrollText.setVisibility(View.INVISIBLE);
        // The pre-draw listener on the main window is where pending index rebuilds run.
        treeObserver = mainWindow.getViewTreeObserver();
        treeObserver.addOnPreDrawListener(new ContactsReloader(this));
        contactsListView = (ListView) rootView.findViewById(android.R.id.list);
        // The adapter queries this listener's state to skip photo and presence loading during
        // flings.
        fastScrollListener = new ScrollPauseListener(adapter);
        contactsListView.setOnScrollListener(fastScrollListener);
        sideIndex = (CustomLinearLayout) rootView.findViewById(com.elvalio.mobiledialer.our_call.our_call.R.id.side_index);
        // This detector is fed by SideIndexTouchListener, which is attached on the next line with
        // the same fragment.
        sideIndexGestures = new GestureDetector(appContext, new ScrollGestureListener(this));
        sideIndex.setOnTouchListener(new SideIndexTouchListener(this));
        new GestureDetector(appContext, new DragGestureListener(this));
    }

    @Override
    public final void onResume() {
        super.onResume();
        needsReload = true;
        // Each time the list comes back, focus moves to the main window and the soft keyboard is
        // hidden.
        mainWindow.requestFocus();
        scrollText.setVisibility(View.INVISIBLE);
        hideKeyboard();
    }

    @Override
    public final void onPause() {
        super.onPause();
        scrollText.setVisibility(View.INVISIBLE);
        hideKeyboard();
    }
}
