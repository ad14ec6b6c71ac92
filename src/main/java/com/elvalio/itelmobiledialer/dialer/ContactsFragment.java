/*
 * List fragment that loads device contacts that have a phone number and a non-empty name, sorted
 * by name, and shows them through ContactsAdapter. onCreateView inflates the layout and
 * onActivityCreated wires it up. The first load is posted to a handler so that it starts after
 * this setup. Typing in the search box calls filterContacts, which restarts loader 0 only when the
 * query really changes. The two invite buttons copy the adapter's selection into the activity and
 * open one of four dialogs, depending on whether anything is selected.
 */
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

public final class ContactsFragment extends android.support.v4.app.ListFragment implements android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    /**
     * ContactsAdapter reads only the id and name columns.
     */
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
     * The query is read from the box each time, so whatever filterContacts stored is replaced by
     * the box's current text.
     */
    @Override
    public final android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // read the query from the search text
        if (searchText != null)
            searchQuery = searchText.getText().toString();

        // filter by the query if there is one
        Uri contentUri;
        if (searchQuery == null || searchQuery.equals(""))
            contentUri = Contacts.CONTENT_URI;
        else
            contentUri = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(searchQuery));

        // Rows need a non-null, non-empty name and a phone number, and they are sorted by name in
        // the locale's collation order.
        return new android.support.v4.content.CursorLoader(getActivity(), contentUri, projection, "((" + Contacts.DISPLAY_NAME + " NOTNULL) AND ("
                + Contacts.HAS_PHONE_NUMBER + "=1) AND ("
                + Contacts.DISPLAY_NAME + " != '' ))", null, Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        rootView = (ViewGroup) inflater.inflate(R.layout.invite_friends_layout, null);
        return rootView;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public final void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor((Cursor) cursor);
    }

    /**
     * An empty query is treated as null, and the loader restarts only on a real change. Null to
     * null does nothing. Going from "ab" to "" sets the query to null and reloads every contact.
     * The method always returns true.
     */
    public final boolean filterContacts(String query) {
        if (TextUtils.isEmpty(query))
            query = null;

        if (!(searchQuery == null && query == null)) {
            if (searchQuery == null || !searchQuery.equals(query)) {
                searchQuery = query;
                getLoaderManager().restartLoader(0, null, this);
            }
        }
        return true;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        savedState = savedInstanceState;

        handler = new Handler();

        searchText = (EditText) rootView.findViewById(R.id.searchText);
        searchText.addTextChangedListener(new SearchTextWatcher(this));

        listView = (ListView) rootView.findViewById(android.R.id.list);

        // The adapter must exist before the loader delivers, because onLoadFinished and
        // onLoaderReset use it without a null check.
        adapter = new ContactsAdapter(Objects.requireNonNull((InviteFriendsActivity) getActivity()));
        listView.setAdapter(adapter);

        rootView.findViewById(R.id.invite_by_sms).setOnClickListener(this);
        rootView.findViewById(R.id.invite_by_email).setOnClickListener(this);

        // Posting delays the first load until this callback has returned and the adapter is
        // attached.
        handler.post(new LoaderStartTask(this));
    }

    @Override
    public final void onClick(View view) {

        Log.i("Button Pressed", "Button id: " + view.getId());
        ((InviteFriendsActivity) getActivity()).selectedIds = ((ContactsAdapter) listView.getAdapter()).getSelectedIds();
        // With nothing selected, the number and address dialogs ask for a number or address;
        // otherwise the selection dialogs act on the selection.
        if (((InviteFriendsActivity) getActivity()).selectedIds.size() == 0) {
            switch (view.getId()) {
                case R.id.invite_by_sms:
                    // removeDialog discards the cached dialog, so showDialog builds it again
                    // through onCreateDialog with the current selection.
                    getActivity().removeDialog(InviteFriendsActivity.DIALOG_SMS_NUMBER);
                    getActivity().showDialog(InviteFriendsActivity.DIALOG_SMS_NUMBER);
                    break;
                case R.id.invite_by_email:
                    getActivity().removeDialog(InviteFriendsActivity.DIALOG_EMAIL_ADDRESS);
                    getActivity().showDialog(InviteFriendsActivity.DIALOG_EMAIL_ADDRESS);
                    break;
            }
        } else {

            switch (view.getId()) {
                case R.id.invite_by_sms:
                    getActivity().removeDialog(InviteFriendsActivity.DIALOG_SMS_SELECTED);
                    getActivity().showDialog(InviteFriendsActivity.DIALOG_SMS_SELECTED);
                    break;
                case R.id.invite_by_email:
                    getActivity().removeDialog(InviteFriendsActivity.DIALOG_EMAIL_SELECTED);
                    getActivity().showDialog(InviteFriendsActivity.DIALOG_EMAIL_SELECTED);
                    break;
            }
        }
    }
}
