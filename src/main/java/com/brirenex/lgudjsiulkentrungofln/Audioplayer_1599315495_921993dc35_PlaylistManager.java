/*
 * Handles playlist load, expand and save requests one at a time on a worker thread and keeps the
 * shared current playlist in a static field. Each step's status is stored both in a volatile field
 * and in shared preferences, so other components can poll it through the static isLoading,
 * isExpanding and isSaving checks. A load reads the named file, checks its age, hands a fresh
 * playlist to AudioService and broadcasts it locally. An expand builds a new playlist from four
 * string-array resources plus the current playlist's metadata, and can save it afterwards. Cancel
 * requests skip the queue: onStartCommand flags the service and the running loader or expander
 * directly.
 */
package com.brirenex.lgudjsiulkentrungofln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that manages loading, expanding and saving playlists
 * Since it is implemented as an IntentService, loading and saving tasks will be
 * executed sequentially (no parallel threads)
 * Cancel actions, however, can be executed at any time
 * Results of the tasks (PlaylistLoaded, PlaylistExpanded) and Errors are notified
 * using intents to interested parties (registered receivers)
 */
public class Audioplayer_1599315495_921993dc35_PlaylistManager extends IntentService {
    /**
     * Status set by this instance; the static accessors read the persisted copy instead, so
     * setStatus always updates both together.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives the service instance; only a successful load or expand replaces it,
     * and a save request reads it.
     */
    private static  Playlist currentPlaylist = null;

//------------------------------

    private volatile boolean            cancelled = false;
    /**
     * Shared with onStartCommand and onDestroy, which mark it cancelled from the main thread while
     * onHandleIntent runs on the worker thread; saving reuses this same field.
     */
    private volatile Playlist.PlaylistLoader     loader = null;
    private volatile Playlist.PlaylistExpander   expander = null;
    private LocalBroadcastManager broadcastManager;

//------------------------------
    public static String getPrefix() {
        // Action and broadcast names are built from this prefix, while the extra keys use a
        // separate fixed prefix.
        return "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599315495_921993dc35.PlaylistManager.";
    }
    public static final String ACTION_CANCEL              = getPrefix() + "action.CANCEL",
                               ACTION_LOAD                = getPrefix() + "action.LOAD",
                               ACTION_SAVE                = getPrefix() + "action.SAVE",
                               ACTION_EXPAND              = getPrefix() + "action.EXPAND";

    public static final String EXTRA_FILENAME             = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME",
                               EXTRA_FILES_RES_ID         = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILES_RES_ID",
                               EXTRA_TITLES_RES_ID        = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.TITLES_RES_ID",
                               EXTRA_DESCRIPTIONS_RES_ID  = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                               EXTRA_TRACK_TYPES_RES_ID   = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                               EXTRA_MAX_AGE_MILLISECS    = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.MAX_AGE_MILLISECS",
                               EXTRA_STATUS               = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.STATUS",
                               EXTRA_PLAYLIST_ID          = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.PLAYLIST_ID",
                               EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PLAYLIST_LOADED  = getPrefix() + "broadcast.PLAYLIST_LOADED",
                               BROADCAST_PLAYLIST_EXPANDED= getPrefix() + "broadcast.PLAYLIST_EXPANDED",
                               BROADCAST_PLAYLIST_SAVED   = getPrefix() + "broadcast.PLAYLIST_SAVED",
                               BROADCAST_PLAYLIST_NOT_LOADED   = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
                               BROADCAST_ERROR            = getPrefix() + "broadcast.ERROR";

//------------------------------
    static Intent createLoadIntent(Context ctx, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so any file that reads
        // successfully is accepted; without this extra the default would be one day.
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1599315495_921993dc35_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static final String PREFERENCES = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599315495_921993dc35.PlaylistManager",
                                PREF_STATUS = "STATUS";

//===== Helper functions

    static PlaylistStatus loadStatus(ContextWrapper ctx) {
        // Defaults to UNKNOWN when no status was ever saved; a stored name that matches no
        // constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * The only caller is setStatus, always with PREF_STATUS.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the matching broadcast is sent.
                editor.commit();
            }
        }
    }

// Broadcast functions

    private void broadcastError(String filename, String playlistId) {
        // Every failure uses this one action; receivers tell ERROR_LOADING, CANCELLED_EXPANDING
        // and the rest apart by the EXTRA_STATUS value.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        // Filename and playlist id are optional; callers pass null for whichever does not apply.
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcast);

    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);

    }

//===== Class

    public Audioplayer_1599315495_921993dc35_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1599315495_921993dc35_PlaylistManager");
    }

//===== State accessors

    private void setStatus(PlaylistStatus s) {
        status = s;
        saveStatus(PREF_STATUS, s);
    }

//===== Static public accessors

    static boolean isLoading(ContextWrapper ctx) {
        // EXPANDING counts as loading here and as saving in isSaving, so during an expand all
        // three checks return true.
        PlaylistStatus s = loadStatus(ctx);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus s = loadStatus(ctx);
        return s == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus s = loadStatus(ctx);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    /**
     * Null until a load or expand succeeds or setCurrentPlaylist stores a value.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist newPlaylist) { currentPlaylist = newPlaylist; }

//===== Actions

    private void savePlaylist(Playlist pl, String filename) {
        // Fails with ERROR_SAVING and an error broadcast when the playlist is null, the filename
        // is null or empty, or the write throws IOException; otherwise it ends with SAVED and a
        // saved broadcast.
        boolean error = false;

        if (pl != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // The loader is built around the playlist only to write it, and is kept in the shared
            // field; onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(pl);

            try {
                if (loader != null) {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }

            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }
        } else {
            error = true;
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * Returns the playlist only when the read succeeds, the loader was not cancelled and the file
     * is fresh. Every other outcome returns null, with the status giving the reason; a cancel
     * without an error leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {

        Playlist loadedPlaylist = null;

        loader = new Playlist.PlaylistLoader();

        try {

            if (loader != null) {
                // The time is taken before the read, so the age is measured from the moment
                // loading started.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasError()) {
                    // Cancelled or failed: nothing is returned
                    if (loader.hasError()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }

                } else {
                    // With a max age of 3600000 ms, a file stamped two hours earlier has an age of
                    // 7200000 and is STALE. A timestamp in the future gives a negative age and is
                    // also STALE. A max age of 0 or less accepts any timestamp.
                    long age = now - loader.timestamp;
                    if ((max_age_millisecs > 0) && (age < 0 || age > max_age_millisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // We found a fresh playlist
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService learns of the fresh playlist here, before onHandleIntent
                        // checks for cancellation or sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            }

        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND rather than as a loading error.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return loadedPlaylist;
    }

//===== Service overrides

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any intent is handled, since every broadcast uses this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a running or pending load is cancelled by setting
        // the loader state directly.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        long    max_age_millisecs;

        if (intent == null) return;

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day (86400000 ms) when the extra is absent; createLoadIntent always
            // sets 0.
            max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600L * 1000L);

            // The status was already set to LOADING, so an empty or null filename moves it
            // straight to ERROR_LOADING.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist loadedPlaylist = loadPlaylist(filename, max_age_millisecs);

            // Any of the three cancel markers turns the outcome into CANCELLED_LOADING, overriding
            // whatever status loadPlaylist set. An expander cancelled during an earlier request on
            // this instance also counts.
            if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced only on a load that succeeded and was
                        // not cancelled.
                        currentPlaylist = loadedPlaylist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A null result without a cancel carries the status loadPlaylist left, which
                    // is NOT_FOUND, STALE or ERROR_LOADING, so receivers can tell the cases apart.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist expandedPlaylist = null;

            // Expansion works on the current playlist; with none, the status becomes
            // ERROR_EXPANDING and the error carries neither a filename nor an id.
            if (currentPlaylist != null) {
                int     filesResourceId = 0,
                        titlesResourceId = 0,
                        descriptionsResourceId = 0,
                        trackTypesResourceId = 0;

                // The id is captured before expansion so that error broadcasts name the playlist
                // being expanded.
                String  pl_id = currentPlaylist.id;

                // Each id defaults to 0 when absent, and all four are read with getStringArray,
                // which throws Resources.NotFoundException for an id that does not exist.
                filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving afterwards needs the flag. An empty filename turns it off, but a null
                // filename passes this check and savePlaylist later rejects it with ERROR_SAVING.
                boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before expansion began ends the request here with
                // CANCELLED_EXPANDING.
                if (cancelled) {
                    expandedPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Each request replaces the field with a new expander, so onStartCommand
                        // and onDestroy cancel the one currently in use.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null) {
                            String[]    files = res.getStringArray(filesResourceId),
                                        titles = res.getStringArray(titlesResourceId),
                                        descriptions = res.getStringArray(descriptionsResourceId),
                                        trackTypes = res.getStringArray(trackTypesResourceId);

                            // Metadata not passed to the constructor is copied from the current
                            // playlist so that the expanded playlist keeps it.
                            expander.description = currentPlaylist.description;
                            expander.artwork = currentPlaylist.artwork;
                            expander.author = currentPlaylist.author;
                            expander.category = currentPlaylist.category;

                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during expansion wins over a built playlist, which is then dropped
                // without being broadcast or stored.
                if (expander != null && expander.isCancelled() != false) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl_id);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // The service is given the expanded playlist
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced only after AudioService got the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // The save moves the status on from EXPANDED through SAVING to SAVED or
                    // ERROR_SAVING, and its broadcast follows the expanded one.
                    if (save_after_expanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, pl_id);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves currentPlaylist as it stands; if none is loaded, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // Handled here on the main thread rather than queued, because a queued cancel would
            // run only after the work it is meant to stop.
            if ( ACTION_CANCEL.equals(action) ) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf requests a stop; onDestroy then cancels again any loader or expander
                // still running or pending, except a loader while saving.
                stopSelf();
            }
        }

        // The cancel intent still goes to IntentService, which queues it; onHandleIntent then does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
