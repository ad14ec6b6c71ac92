package com.elvalio.itelmobiledialer.dialer;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.elvalio.mobiledialer.our_call.our_call.R;

import java.util.Objects;

/**
 * Lists contacts with phone numbers, filtered by the search box, for inviting.
 */
public final class ContactsFragment extends android.support.v4.app.u implements android.support.v4.app.y, View.OnClickListener {

    private String[] projection = new String[]{
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME};
    ContactsAdapter adapter;
    String searchQuery; // current search query
    private ListView listView = null;
    EditText searchText = null;
    private Handler handler = null;
    private ViewGroup rootView = null;
    private Bundle savedState;

    /**
     * Builds the contact loader; a blank query loads all contacts.
     */
    @Override
    public final android.support.v4.content.f a() {
        // read the query from the search text
        if (searchText != null)
            searchQuery = searchText.getText().toString();

        // filter by the query if there is one
        Uri contentUri;
        if (searchQuery == null || searchQuery.equals(""))
            contentUri = Contacts.CONTENT_URI;
        else
            contentUri = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(searchQuery));

        // Excludes null or empty names and contacts without numbers, and sorts by name in the
        // locale's collation.
        return new android.support.v4.content.c(c(), contentUri, projection, "((" + Contacts.DISPLAY_NAME + " NOTNULL) AND ("
                + Contacts.HAS_PHONE_NUMBER + "=1) AND ("
                + Contacts.DISPLAY_NAME + " != '' ))", Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
    }

    @Override
    public final View a(LayoutInflater arg2, Bundle state) {
        rootView = (ViewGroup) arg2.inflate(R.layout.invite_friends_layout, null);
        return rootView;
    }

    @Override
    public final void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
    }

    @Override
    public final void a(android.support.v4.content.f loader) {
        // Drops the cursor on reset so the adapter keeps no stale data.
        adapter.c(null);
    }

    @Override
    public final void a(android.support.v4.content.f loader, Object cursor) {
        adapter.c((Cursor) cursor);
    }

    /**
     * Empty text counts as no filter; the loader restarts only when the query actually changes.
     */
    public final boolean filterContacts(String query) {
        if (TextUtils.isEmpty(query))
            query = null;

        // Both null means no change, so the loader is not restarted.
        if (!(searchQuery == null && query == null)) {
            if (searchQuery == null || !searchQuery.equals(query)) {
                searchQuery = query;
                g().b(0, this);
            }
        }
        return true;
    }

    @Override
    public final void b(Bundle savedInstanceState) {

        super.b(savedInstanceState);
        savedState = savedInstanceState;

        handler = new Handler();

        searchText = (EditText) rootView.findViewById(R.id.searchText);
        searchText.addTextChangedListener(new SearchTextWatcher(this, (byte) 0));

        listView = (ListView) rootView.findViewById(android.R.id.list);

        // Throws if the host is not attached, rather than failing later.
        adapter = new ContactsAdapter(Objects.requireNonNull((InviteFriendsActivity) c()));
        listView.setAdapter(adapter);

        rootView.findViewById(R.id.invite_by_sms).setOnClickListener(this);
        rootView.findViewById(R.id.invite_by_email).setOnClickListener(this);

        // Loading is posted so it starts after view setup completes.
        handler.post(new LoaderStartTask(this));
    }

    @Override
    public final void onClick(View arg6) {

        Log.i("Button Pressed", "Button id: " + arg6.getId());
        ((InviteFriendsActivity) c()).selectedIds = ((ContactsAdapter) listView.getAdapter()).getSelectedIds();
        // With nothing selected, dialogs 103 and 104 ask for a number or address; otherwise
        // dialogs 101 and 102 act on the selection.
        if (((InviteFriendsActivity) c()).selectedIds.size() == 0) {
            switch (arg6.getId()) {
                case R.id.invite_by_sms:
                    ((InviteFriendsActivity) c()).removeDialog(103);
                    ((InviteFriendsActivity) c()).showDialog(103);
                    break;
                case R.id.invite_by_email:
                    ((InviteFriendsActivity) c()).removeDialog(104);
                    ((InviteFriendsActivity) c()).showDialog(104);
                    break;
            }
        } else {

            switch (arg6.getId()) {
                case R.id.invite_by_sms:
                    ((InviteFriendsActivity) c()).removeDialog(101);
                    ((InviteFriendsActivity) c()).showDialog(101);
                    break;
                case R.id.invite_by_email:
                    ((InviteFriendsActivity) c()).removeDialog(102);
                    ((InviteFriendsActivity) c()).showDialog(102);
                    break;
            }
        }
    }
}
