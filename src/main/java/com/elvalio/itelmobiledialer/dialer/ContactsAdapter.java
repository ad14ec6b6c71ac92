/*
 * Cursor adapter that shows contacts as checkable rows and keeps the checked contact ids as rows
 * are reused. Each row's CheckRowHolder is stored as the view tag and carries that row's contact
 * id. The checkbox listener reads the id back through the tag and adds it to or removes it from
 * the shared selected list, which the fragment later hands to the activity.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elvalio.mobiledialer.our_call.our_call.R;

import java.util.ArrayList;
import java.util.Locale;

final class ContactsAdapter extends android.support.v4.widget.CursorAdapter {
    final InviteFriendsActivity activity;
    /**
     * Holds Long contact ids: bindView reads it to restore each row's check state, and
     * InviteCheckChangeListener edits it.
     */
    ArrayList selected = null;

    public ContactsAdapter(InviteFriendsActivity activity) {
        super(activity, null, false);
        this.activity = activity;
        this.selected = new ArrayList<>();
    }

    /**
     * Compares the first letter of this row's name with the row above, then moves the cursor back
     * to where it started. "Adam" under "Alice" gives false. The first row has no row above, so
     * the empty name makes it true. The loader drops empty names, so substring(0, 1) always has a
     * letter to take.
     */
    private static boolean isSectionStart(Cursor cursor) {
        int position = cursor.getPosition();
        String currentName = cursor.getString(cursor.getColumnIndex("display_name")),
                previousName = "";
        if (cursor.moveToPosition(position - 1)) // if succeeded
            previousName = cursor.getString(cursor.getColumnIndex("display_name"));
        cursor.moveToPosition(position);
        // a new section starts when there is no previous name or the first letters differ
        return previousName.equalsIgnoreCase("")
                || !currentName.toUpperCase(Locale.ENGLISH).substring(0, 1).equalsIgnoreCase(previousName.toUpperCase().substring(0, 1));
    }

    @Override
    public final boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public final View newView(Context context, Cursor cursor, android.view.ViewGroup parent) {
        View view = activity.getLayoutInflater().inflate(R.layout.invite_friends_row, null);
        CheckRowHolder holder = new CheckRowHolder();
        holder.titleView = (TextView) view.findViewById(R.id.tvName);
        holder.checkBox = (CheckBox) view.findViewById(R.id.invite);
        holder.rowView = view;
        holder.sectionStart = isSectionStart(cursor);
        view.setTag(holder);
        return view;
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        if (cursor != null) {
            // true if this is the start of a new section
            boolean newSection = isSectionStart(cursor);

            CheckRowHolder holder = (CheckRowHolder) view.getTag();
            holder.sectionStart = newSection;

            String displayName = cursor.getString(cursor.getColumnIndex("display_name"));
            long itemId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
            // The id is stored before setChecked because the listener from an earlier bind is
            // still attached and reads holder.itemId. The check state is set to match membership,
            // so that listener leaves the list unchanged.
            holder.itemId = itemId;

            holder.titleView.setText(displayName);

            if (selected.contains(itemId)) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }

            holder.checkBox.setOnCheckedChangeListener(new InviteCheckChangeListener(this));
        }
    }

    public final ArrayList getSelectedIds() {
        return selected;
    }
}
