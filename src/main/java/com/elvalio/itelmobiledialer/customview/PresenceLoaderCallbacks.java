/*
 * Loader callbacks that keep PresenceCache's state in step with its loader: creating the loader
 * marks the cache loading (1), a finished load refills both maps from the cursor and marks it
 * loaded (0), and a reset empties the maps and marks it not loaded (-1). Finished loads and resets
 * change the cache only for loader id 6276. A finished load also notifies the cache's adapter so
 * its rows are redrawn with the new presence.
 */
package com.elvalio.itelmobiledialer.customview;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.elvalio.itelmobiledialer.data.PresenceRecord;

final class PresenceLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
    final PresenceCache cache;

    PresenceLoaderCallbacks(final PresenceCache cache) {
        this.cache = cache;
    }

    @Override
    public final Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // Set before the loader exists, so getPresence returns null and getInstance skips
        // restarting until onLoadFinished sets 0.
        this.cache.loadState = 1;
        return new PresenceCursorLoader(this, this.cache.context);
    }

    @Override
    public final void onLoaderReset(final Loader<Cursor> loader) {
        if (6276 == loader.getId()) {
            this.cache.loadState = -1;
            this.cache.entriesById.clear();
            this.cache.entriesByNumber.clear();
        }
    }

    @Override
    public final void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        if (6276 == loader.getId()) {
            // Each cursor holds every record, so the entries of the last one are dropped first.
            this.cache.entriesById.clear();
            this.cache.entriesByNumber.clear();
            if (data != null) {
                if (data.moveToFirst()) {
                    do {
                        final PresenceRecord entry = new PresenceRecord();
                        // Columns are looked up by name on every row; _id is read as an int and
                        // widened to long when stored.
                        entry.id = data.getInt(data.getColumnIndex("_id"));
                        entry.number = data.getString(data.getColumnIndex("number"));
                        entry.presenceState = data.getInt(data.getColumnIndex("presencestate"));
                        entry.presenceNote = data.getString(data.getColumnIndex("presencenote"));
                        synchronized (this.cache.entriesById) {
                            // The key is boxed as a Long because getPresence looks up with a long;
                            // an Integer key of the same value would never match.
                            this.cache.entriesById.put((long) entry.id, entry);
                        }
                        synchronized (this.cache.entriesByNumber) {
                            // Two rows with the same number leave only the later one here, while
                            // both stay in entriesById.
                            this.cache.entriesByNumber.put(entry.number, entry);
                        }
                    } while (data.moveToNext());
                }
            }
            // Marked loaded only after both maps are filled, so getPresence never reads a
            // half-built map through this flag.
            this.cache.loadState = 0;
            this.cache.adapter.notifyDataSetChanged();
        }
    }
}
