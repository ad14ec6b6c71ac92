/*
 * Background loader for the presence cache: it asks the cache's CallHistory for a presence cursor,
 * forces the query on the loader's thread, and passes the cursor with CallHistory.CONTENT_URI to
 * registerContentObserver.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.elvalio.itelmobiledialer.database.CallHistory;

final class PresenceCursorLoader extends AbstractCursorLoader {
    final PresenceLoaderCallbacks owner;

    PresenceCursorLoader(final PresenceLoaderCallbacks owner, final Context context) {
        super(context);
        this.owner = owner;
    }

    @Override
    public final Cursor loadInBackground() {
        Cursor cursor = null;
        try {
            // The database is reached through the owning callbacks' cache; an SQLException is
            // printed and leaves the cursor null, so null is returned.
            cursor = this.owner.cache.presenceDatabase.getPresenceCursor();
        } catch (final SQLException e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            // makes the cursor run its query here
            cursor.getCount();
            registerContentObserver(cursor, CallHistory.CONTENT_URI);
        }
        return cursor;
    }
}
