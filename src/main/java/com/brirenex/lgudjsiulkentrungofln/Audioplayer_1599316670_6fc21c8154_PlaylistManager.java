/*
 * Runs playlist load, expand and save requests as an IntentService, so queued intents are handled
 * one at a time on a worker thread. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so other components can poll it through the static readStatus helpers, and
 * each outcome is reported with a LocalBroadcastManager broadcast. The static currentPlaylist
 * links the actions: a successful load or expand replaces it, and expand and save read it, so they
 * need an earlier load or setCurrentPlaylist call. Cancel requests are handled in onStartCommand
 * on the main thread, so they take effect while the worker is still busy with an earlier intent.
 */
package com.brirenex.lgudjsiulkentrungofln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service for background loading & saving playlists
 */

public class Audioplayer_1599316670_6fc21c8154_PlaylistManager extends IntentService {

    /*
    * STATIC MEMBERS
    * */
    private static final String actionPrefix =
            "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599316670_6fc21c8154.PlaylistManager.",

    /*
    * INTENT ACTIONS:
    * */
            ACTION_LOAD = actionPrefix + "action.LOAD",
            ACTION_CANCEL = actionPrefix + "action.CANCEL",
            ACTION_EXPAND = actionPrefix + "action.EXPAND",
            ACTION_SAVE = actionPrefix + "action.SAVE",

    /*
    * INTENT EXTRAS:
    * */
            EXTRA_FILENAME = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME",
            EXTRA_MAX_AGE_MILLISECS = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_FILES_RES_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING",

    /*
    * STATUS ENUM IN SHARED PREFS:
    * */
            PREF_STATUS = "STATUS",

    /*
    * BROADCAST ACTIONS:
    * */
            actionBroadcastPrefix = actionPrefix + "broadcast.",
            BROADCAST_PLAYLIST_LOADED = actionBroadcastPrefix + "PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = actionBroadcastPrefix + "PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = actionBroadcastPrefix + "PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = actionBroadcastPrefix + "PLAYLIST_SAVED",
            BROADCAST_ERROR = actionBroadcastPrefix + "ERROR",

    /*
    * BROADCAST EXTRAS:
    * */
            EXTRA_PLAYLIST_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_STATUS = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.STATUS",

    /*
    * PREFERENCE SET:
    * */
            prefsName = actionPrefix.substring(0, actionPrefix.length() - 1);

    /**
     * Static, so it outlives each service instance; written by successful loads and expands and by
     * setCurrentPlaylist, read by expand and save.
     */
    private static Playlist currentPlaylist = null;

    /*
    * INSTANCE MEMBERS
    * */

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate; every broadcast goes through it, so it must not be used before
     * onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread replaces it (load and save each create a new one) while
     * onStartCommand and onDestroy read it on the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Holds the expander of the latest expand; it is kept after expand returns so later
     * cancellation checks can still ask it isCancelled().
     */
    private volatile Playlist.PlaylistExpander builder;

    /**
     * Set only by a cancel intent and never cleared here, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;



    /*
    * CONSTRUCTORS
    * */

    public Audioplayer_1599316670_6fc21c8154_PlaylistManager() {
        // IntentService uses this string as the name of its worker thread.
        super("Audioplayer_1599316670_6fc21c8154_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, which only applies when maxAge
     * > 0; an intent without this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1599316670_6fc21c8154_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    public static String getActionPrefix() {
        return actionPrefix;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist aPlaylist) {
        currentPlaylist = aPlaylist;
    }

    /**
     * Reads the persisted value rather than the instance field, so it works from any component. It
     * returns UNKNOWN when the key is absent. Values are written as enum names by saveStatus,
     * which keeps valueOf able to parse them.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus rc = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = cw.getSharedPreferences(
                prefsName,
                Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(PREF_STATUS)) {
            rc = PlaylistStatus
                    .valueOf(sharedPref.getString(PREF_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return rc;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }



    /*
    * LIFECYCLE METHODS
    * */

    @Override
    public void onCreate() {
        super.onCreate();
        // Needs the service context, so it cannot be a field initializer.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING, an in-progress write is left to finish; only load or save work
        // under other statuses is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null &&
                    (loader.isLoading()
                            || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (builder != null &&
                (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }



    @Override
    protected void onHandleIntent(Intent intent) {
        String filename, playlistId;
        long maxAge;
        Playlist playlist;
        // Runs on the worker thread. Each branch sets its "in progress" status first, so pollers
        // see LOADING, EXPANDING or SAVING while the work runs.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once with ERROR_LOADING and an error
                // broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation may have come through the flag, the loader or the expander. It
                    // overrides whatever status loadPlaylist set and suppresses both the loaded
                    // and not-loaded broadcasts.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    Intent broadcast;
                    if (playlist != null) {

                        // set status fresh after loadPlaylist()
                        if (playlist != null) {
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before sending, so receivers calling
                            // getCurrentPlaylist already see the new one.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // NOT_LOADED carries the status loadPlaylist left behind (STALE, NOT_FOUND
                        // or ERROR_LOADING), so receivers can tell why nothing was loaded. For
                        // example, a file older than maxAge arrives as STALE.
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local snapshot so a concurrent setCurrentPlaylist cannot swap the source
                // playlist mid-expand.
                Playlist playlistOrigin = currentPlaylist;
                if (playlistOrigin == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = playlistOrigin.id;
                    // All four IDs default to 0, which names no resource. Callers must therefore
                    // supply each one for getStringArray to find an array.
                    int filesResID = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String[] filecodes, titles, descriptions, trackTypes;
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces the save off. A null filename leaves the flag as
                    // sent, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false));
                    playlist = null;
                    // converting the playlistOrigin
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistOrigin.id);
                        return;
                    } else if(playlistOrigin != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            builder = new Playlist.PlaylistExpander(
                                    playlistOrigin.id,
                                    playlistOrigin.name
                            );
                            if (builder != null) {
                                filecodes = resources.getStringArray(filesResID);
                                titles = resources.getStringArray(titlesResID);
                                descriptions = resources.getStringArray(descriptionsResID);
                                trackTypes = resources.getStringArray(trackTypesResID);
                                Playlist.PlaylistExpander expander = builder;
                                // The expander starts from the origin playlist's four lists, and
                                // expand then receives the four resource arrays.
                                expander.files = playlistOrigin.files;
                                expander.titles = playlistOrigin.titles;
                                expander.trackTypes = playlistOrigin.trackTypes;
                                expander.descriptions = playlistOrigin.descriptions;
                                playlist = expander
                                        .expand(filecodes, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Catches a cancel that reached the expander through onStartCommand or
                    // onDestroy while expand was running.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // set status expanded
                    if (playlist != null) {
                        // Status is set and AudioService told before the broadcast. An optional
                        // save then moves the status on to SAVING and SAVED, or to ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        Intent broadcast;
                        if (playlist != null) {
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                }
            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static playlist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }


    /**
     * Reads only the header first, so the age test can reject a stale file before the full
     * playlist is read. Example: with maxAge 86,400,000 (one day) and a timestamp two days old,
     * age is 172,800,000 > maxAge, so the result is STALE and null. A negative age, meaning the
     * timestamp lies after now, is also stale. A cancelled header read returns null without
     * changing the status, and onHandleIntent then detects the cancel.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist rc;
        long age;
        rc = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before readHeader, so time spent reading is not counted in the age.
                long now = System.currentTimeMillis();
                loader.readHeader(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                age = now - loader.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                rc = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(rc);
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return rc;
    }

    /**
     * A null playlist or a missing filename fails before any writing. Otherwise a new loader that
     * wraps the playlist replaces the field, so cancel and onDestroy act on the saving loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null ||
                filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }





    /**
     * commit() writes synchronously, so the new value is visible to readStatus callers as soon as
     * setStatus returns.
     */
    private void saveStatus(final String status, final PlaylistStatus ps) {
        SharedPreferences sharedPref = getSharedPreferences(
                prefsName,
                Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(status, ps.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field, used for EXTRA_STATUS, and the persisted copy in step.
     */
    private void setStatus(final PlaylistStatus ps) {
        status = ps;
        saveStatus(PREF_STATUS, ps);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast;
        broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * EXTRA_STATUS is taken from the current status, so setStatus must run before this, as it does
     * at every call site. Filename and playlist ID are attached only when non-null.
     */
    private void broadcastError(String origin, String playlistId) {
        Intent broadcast;
        broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (origin != null) {
            broadcast.putExtra(EXTRA_FILENAME, origin);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
