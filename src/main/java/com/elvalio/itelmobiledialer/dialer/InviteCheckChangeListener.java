/*
 * Keeps the adapter's selected id list in step with a row checkbox. Checking adds the row's id,
 * unchecking removes it, and the contains checks stop an id from being added twice.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.view.View;
import android.widget.CompoundButton;

final class InviteCheckChangeListener implements CompoundButton.OnCheckedChangeListener {

    final ContactsAdapter adapter;

    InviteCheckChangeListener(ContactsAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Assumes the row root holding the CheckRowHolder tag is the checkbox's grandparent in the
        // row layout.
        View v = (View) buttonView.getParent().getParent();
        CheckRowHolder holder = (CheckRowHolder) v.getTag();

        if (adapter.selected.contains(holder.itemId) && !isChecked) {

            // Long.valueOf makes remove match by object instead of treating the id as an index.
            adapter.selected.remove(Long.valueOf(holder.itemId));

        } else if (!adapter.selected.contains(holder.itemId) && isChecked) {

            adapter.selected.add(Long.valueOf(holder.itemId));
        }

    }
}
