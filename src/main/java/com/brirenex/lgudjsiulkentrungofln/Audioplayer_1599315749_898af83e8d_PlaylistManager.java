/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread and reports each
 * outcome to in-process receivers through LocalBroadcastManager. Every state change goes through
 * setStatus, which keeps a volatile field and a SharedPreferences entry in step. Because of that,
 * the static is...() checks can read the status from any Context without a running instance. A
 * loaded or expanded playlist is kept in the static currentPlaylist, and later expand and save
 * jobs take it as their input. Cancel intents are handled on the main thread in onStartCommand and
 * reach the running job through the cancelled flag and the storage and expander objects.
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

public class Audioplayer_1599315749_898af83e8d_PlaylistManager extends IntentService {
    /**
     * Preference file that holds the persisted status under STATUS_KEY.
     */
    private static final String PREFS_NAME = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599315749_898af83e8d.PlaylistManager";
    private static final String ACTIONS_PREFIX = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599315749_898af83e8d.PlaylistManager.";
    private static final String STATUS_KEY = "STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTIONS_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTIONS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTIONS_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTIONS_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTIONS_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honored only when EXTRA_FILENAME is not the empty string; see the expand branch of
     * onHandleIntent.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Zero or less makes loadPlaylist skip the age check; when the extra is absent, ACTION_LOAD
     * uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String ACTION_CANCEL = ACTIONS_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTIONS_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTIONS_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTIONS_PREFIX + "action.SAVE";

    private LocalBroadcastManager broadcaster;
    /**
     * These fields are written on the worker thread and read by onStartCommand and onDestroy on
     * the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Set by ACTION_CANCEL and never cleared, so later load and expand jobs on this same instance
     * end as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance; load and expand write it, expand and save
     * read it.
     */
    private static Playlist currentPlaylist;

    
    public Audioplayer_1599315749_898af83e8d_PlaylistManager() {
        super("Audioplayer_1599315749_898af83e8d_PlaylistManager");
    }

    static Intent newLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1599315749_898af83e8d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 makes loadPlaylist load the file however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Reads the file's modification time first and loads the file only when it is young enough,
     * then notifies AudioService. It returns null for a stale, missing, failed or cancelled read,
     * and the stored status tells which case occurred.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        Playlist retVal = null;
        // Kept in the field so onStartCommand and onDestroy can cancel the read in progress.
        storage = new Playlist.PlaylistLoader();

        if (storage == null)
            return retVal;

        try {
            long now = System.currentTimeMillis();

            //
            // Get the last modification date
            //
            storage.readLastModified(this, playlistFilename);
            if (!storage.isCancelled() && !storage.hasFailed()) {
                long diffMillis = now - storage.lastModified;

                // && binds tighter than ||. With a one-day max age (86,400,000 ms) and a file
                // changed two hours ago, diffMillis is 7,200,000, so it loads as FRESH. A
                // timestamp later than now gives a negative diff and STALE.
                if (maxAgeMillis <= 0 || diffMillis >= 0 && diffMillis <= maxAgeMillis) {
                    retVal = storage.load(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService gets the playlist before onHandleIntent sends the LOADED
                    // broadcast.
                    AudioService.onPlaylistLoaded(retVal);
                }
                else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (storage.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return retVal;
    }
    /**
     * Returns UNKNOWN when nothing has been stored; stored text that is not a PlaylistStatus name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null && settings.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }
    public static String getActionPrefix() {
        return ACTIONS_PREFIX;
    }
    /**
     * Seeds the playlist that ACTION_EXPAND and ACTION_SAVE work on.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }
    /**
     * A null playlist, a null or empty filename, or an IOException all end at ERROR_SAVING with an
     * error broadcast carrying the filename. Only a completed save returns early with SAVED.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the field, but onDestroy leaves it alone while the status is SAVING.
            storage = new Playlist.PlaylistLoader(pl);
            if (storage == null)
                return;

            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * commit() writes synchronously, so readStatus in any component sees the new value once this
     * returns. broadcastError reads the field, so this must run before it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus(STATUS_KEY, status);
    }
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }
    private void storeStatus(String statusKey, PlaylistStatus newStatus) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(statusKey, newStatus.name());
                editor.commit();
            }
        }
    }
    /**
     * EXTRA_STATUS always carries the current status field; the filename and playlist id extras
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * These checks read the persisted status rather than an instance field, so they answer without
     * the service running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return  status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; any other running or pending read is marked
        // cancelled, which the isCancelled checks in loadPlaylist and onHandleIntent pick up.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending())) {
            storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Stored before the filename check so isLoadingOrExpanding reports true as soon as
                // the job starts.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from newLoadIntent carry 0; an intent without the extra falls back to
                // one day.
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after the read, so a cancel that arrives mid-load overrides even a
                // successful load and no LOADED broadcast is sent.
                if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // The status here is whatever loadPlaylist stored, such as STALE or NOT_FOUND,
                    // so receivers learn why nothing was loaded.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the shared current playlist; with none there is nothing to
                // expand.
                Playlist pl = currentPlaylist;
                if (pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = pl.id;
                final Playlist sourcePlaylist = pl;
                // A missing id defaults to 0, which getStringArray cannot resolve, so callers must
                // supply all four array resources.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(saveAsFilename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                //
                // Just in case it was cancelled before this call
                //
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                    pl = null;
                    return;
                }

                if (pl != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The new playlist keeps the source's id, name, description, owner,
                        // category and source; the four resource arrays are added as tracks before
                        // build.
                        expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            expander.description = pl.description;
                            expander.owner = pl.owner;
                            expander.category = pl.category;
                            expander.source = pl.source;

                            pl = expander.
                                    addTracks(files, titles, descriptions, trackTypes).
                                            build();
                        }
                        else
                            pl = null;
                    }
                    else
                        pl = null;
                }
                else
                    pl = null;

                // Checked after build, so a cancel during expansion discards the result.
                // playlistId was captured earlier because pl has been replaced by now.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (pl != null) {
                    // Order is status, then AudioService, then broadcast, then the optional save,
                    // which moves the status on to SAVING and SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, pl.
                    AudioService.onPlaylistExpanded(pl);

                    if (pl != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = pl;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // Saves the expanded playlist that was just stored as currentPlaylist.
                    if (saveAfterExpanding) {
                        savePlaylist(pl, saveAsFilename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Writes whatever currentPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued for the worker, so a cancel reaches
        // a job that is still running.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which also cancels any read or expansion that is
                // still running or pending.
                stopSelf();
            }
        }

        // The cancel intent is still queued here; onHandleIntent ignores it.
        int retVal = super.onStartCommand(intent, flags, startId);

        return retVal;
    }
}
