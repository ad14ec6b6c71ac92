package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

/**
 * A loader of one cursor, made by the subclass off the UI thread. The loader owns the cursors it
 * delivers: the previous one is closed once a new one has been handed on, and the last one on reset.
 */
public abstract class AbstractCursorLoader extends AsyncTaskLoader<Cursor> {
    /** Made here, on the UI thread: r7's observer takes a Handler of the constructing thread. */
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    private Cursor cursor;

    public AbstractCursorLoader(final Context context) {
        super(context);
    }

    @Override
    public abstract Cursor loadInBackground();

    /**
     * Makes a change notified on the Uri reload this loader. Called from loadInBackground.
     */
    protected final void registerContentObserver(final Cursor c, final Uri uri) {
        // The cursor now hears notifyChange on uri, and the observer turns that into a reload.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        c.registerContentObserver(this.observer);
    }

    @Override
    public void deliverResult(final Cursor data) {
        // After reset nobody takes the result, so it is closed here.
        if (isReset()) {
            if (data != null) {
                data.close();
            }
            return;
        }
        final Cursor old = this.cursor;
        this.cursor = data;
        // While stopped, the cursor is only kept. onStartLoading delivers it once started again.
        if (isStarted()) {
            super.deliverResult(data);
        }
        // The old cursor is closed only after the new one is handed on, so the adapter never holds
        // a closed cursor. old equals data when onStartLoading redelivers the kept cursor.
        if (old != null && old != data && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (this.cursor != null) {
            deliverResult(this.cursor);
        }
        // takeContentChanged is true when the observer fired while the loader was stopped.
        if (takeContentChanged() || this.cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(final Cursor data) {
        // A load cancelled by onStopLoading still made a cursor, and nothing else closes it.
        if (data != null && !data.isClosed()) {
            data.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (this.cursor != null && !this.cursor.isClosed()) {
            this.cursor.close();
        }
        this.cursor = null;
    }
}
