package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import com.elvalio.itelmobiledialer.database.CallHistory;
import com.elvalio.itelmobiledialer.data.PresenceRecord;

import java.util.HashMap;

/**
 * Cache for presence states
 */
public final class PresenceCache {

    /**
     * Single instance of this class that is returned by {@link #getInstance(Context, LoaderManager)}
     */
    private static PresenceCache instance = null;
    Context context;
    private LoaderManager loaderManager;
    private PresenceLoaderCallbacks loaderCallbacks;
    CallHistory presenceDatabase;
    /**
     * Keys are long ids boxed as Long; an Integer key would never match.
     */
    HashMap entriesById = null;
    HashMap entriesByNumber = null;
    /**
     * Read as 0 by getPresence before any entry is returned, so lookups give null while loading.
     */
    int loadState = -1; // -1 = not loaded, 0 = loaded, 1 = loading
    /**
     * The list whose rows show presence: bound again each time presence is loaded.
     */
    public android.widget.BaseAdapter adapter;


    /**
     * Private constructor : Use {@link #getInstance} to create new instance
     */
    private PresenceCache(final Context context, final LoaderManager loaderManager) {
        this.context = context;
        this.loaderManager = loaderManager;
        this.presenceDatabase = CallHistory.getInstance(this.context);
        this.entriesById = new HashMap();
        this.entriesByNumber = new HashMap();
        this.loaderCallbacks = new PresenceLoaderCallbacks(this);
        // 6276 is the id of the presence loader
        this.loaderManager.initLoader(6276, null, this.loaderCallbacks);
    }

    /**
     * Returns the single instance of this class, creating it on first use.
     * If the existing instance is not loaded, its loader is started again.
     */
    public static PresenceCache getInstance(Context context, final LoaderManager loaderManager) {
        if (PresenceCache.instance == null) {
            PresenceCache.instance = new PresenceCache(context, loaderManager);
        } else if (PresenceCache.instance.loadState == -1) {
            PresenceCache.instance.loaderManager.restartLoader(6276, null, PresenceCache.instance.loaderCallbacks);
        }
        return PresenceCache.instance;
    }

    public final PresenceRecord getPresence(final long id) {
        // Boxes id to Long, matching the keys stored by the loader callbacks.
        return this.loadState == 0 ? (PresenceRecord) this.entriesById.get(id) : null;
    }
}
