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
 * IntentService that loads, saves and expands playlists on its single worker thread, one intent at
 * a time, and reports each outcome as a local broadcast. Its status is also written to shared
 * preferences, so the static readers below can see it without a service instance.
 */
public class Audioplayer_1599315421_675b82ede2_PlaylistManager extends IntentService {

    // Actions
    private static final String ACTION_LOAD = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599315421_675b82ede2.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599315421_675b82ede2.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599315421_675b82ede2.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599315421_675b82ede2.PlaylistManager.action.CANCEL";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599315421_675b82ede2.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599315421_675b82ede2.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599315421_675b82ede2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599315421_675b82ede2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599315421_675b82ede2.PlaylistManager.broadcast.ERROR";

    // Broadcast extras
    public static final String BROADCAST_EXTRA_STATUS = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.STATUS";
    /**
     * Same key string as EXTRA_FILENAME, so the two keys are interchangeable on an intent.
     */
    public static final String BROADCAST_EXTRA_FILENAME = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME";
    public static final String BROADCAST_EXTRA_PLAYLIST_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.PLAYLIST_ID";

    // Parameters for load, save and expand
    private static final String EXTRA_FILENAME = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME";
    /**
     * Maximum file age in milliseconds; 0 or less accepts a file of any age.
     */
    private static final String EXTRA_MAX_AGE_ms = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Parameters used for expand
    private static final String EXTRA_FILES_RES_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Flag to say, if true, the playlist should be saved after expansion.
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // The canonical instance of Playlist
    private static Playlist currentPlaylist;

    // Preferences to be stored here
    private static final String PREFS_NAME = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599315421_675b82ede2.PlaylistManager";

    /**
     * Returns the name with a trailing dot. Status is stored under PREFS_NAME without the dot, so
     * this is not the file that readStatus reads.
     */
    public static String prefsName() {
        return PREFS_NAME + ".";
    }

    /**
     * readStatus parses the stored value with valueOf, so renaming a PlaylistStatus constant makes
     * an already stored old name throw.
     */
    private static final String PREFS_STATUS = "STATUS";

    // Manager to send broadcasts
    private LocalBroadcastManager broadcastManager;

    // This PlaylistManager instance's current status, usually based on what it's doing at the moment
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The object that's loading a playlist; If this isn't null, it allows other
    // threads to cancel the loading process.
    private volatile Playlist.PlaylistLoader loader;

    // The object that's expanding a playlist; If this isn't null, it allows other
    // threads to cancel the expanding process.
    private volatile Playlist.PlaylistExpander expander;

    // Flag to indicate that the IntentService has been cancelled
    private volatile boolean cancelled;

    public Audioplayer_1599315421_675b82ede2_PlaylistManager() {
        super("Audioplayer_1599315421_675b82ede2_PlaylistManager");
    }

    /**
     * Builds an intent that makes this PlaylistManager load the given playlist file.
     * @param context the context
     * @param filename path & filename of the playlist to load
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1599315421_675b82ede2_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 accepts any file age, so loads started through this intent never end as
        // STALE.
        intent.putExtra(EXTRA_MAX_AGE_ms, 0L);
        return intent;
    }

    /**
     * Load the playlist from the given filename.
     * @param filename The full path of the file
     * @param maxAge_ms The maximum age of the file; 0 or less accepts any age
     * @return A Playlist object that represents the given playlist file. If the load fails, null.
     */
    private Playlist loadPlaylist(String filename, long maxAge_ms) {
        Playlist playlist = null;
        // Kept in a field before opening so that onStartCommand and onDestroy can cancel it from
        // another thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before opening, so the age is measured from when the load
                // started.
                long current = System.currentTimeMillis();
                loader.open(this, filename);
                // If the open was cancelled or failed, nothing is read and null is returned; a
                // failed open sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, a max age of 86,400,000 and a file written 90,000,000 ms ago
                    // gives STALE. A timestamp in the future gives a negative difference, which is
                    // also stale unless the max age is 0 or less.
                    long dateDifference = (current - loader.timestamp);
                    if ((maxAge_ms <= 0L) || ((dateDifference >= 0L) && (dateDifference <= maxAge_ms))) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // A stale file is never read, and AudioService is not told about it.
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // Only reached after a fresh read, so AudioService hears about the playlist
                    // before onHandleIntent broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch has to stay
                // first.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREFS_STATUS))) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @param playlist The Playlist that will be made the canonical instance.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so every instance and every static reader shares this one playlist.
        currentPlaylist = playlist;
    }

    /**
     * @param context the context
     * @return whether the stored status says a playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void savePlaylist(Playlist currentPlaylist, String fileName) {
        // A null playlist, a null filename or an empty filename never reaches the write. Each
        // gives ERROR_SAVING and an error broadcast.
        if ((currentPlaylist == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // This reuses the loader field. onDestroy leaves it alone while the status is SAVING, so a
        // write in progress is not cancelled.
        loader = new Playlist.PlaylistLoader(currentPlaylist);
        if (loader != null) {
            try {
                loader.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Keeps the field and the persisted copy in step. Every status change should go through here.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus(PREFS_STATUS, status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus right after this call already sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Signals the UI that a playlist has been saved.
     */
    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Signals the UI that a playlist couldn't be loaded/saved/expanded
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries whatever status is current, so callers set the error status before
        // calling this.
        intent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(BROADCAST_EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Create a broadcast manager to send broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load is cancelled on destroy, but not while a save is running.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isOpening() || loader.isReading())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread. A cancel requested meanwhile only shows up through the checks
        // after each long step.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load a playlist in the current (PlaylistManager) service thread
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86,400,000 ms (24 hours) applies only when the extra is missing.
                // loadIntent always supplies 0.
                long maxAge_ms = intent.getLongExtra(EXTRA_MAX_AGE_ms, 24L * 60L * 60L * 1000L);
                if ((fileName == null) || ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAge_ms);
                    // Checked after the load returns, so a cancel wins even over a playlist that
                    // loaded completely.
                    if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // The playlist was loaded successfully, so
                            // signal this by sending a broadcast back to the UI.
                            broadcastLoadSuccess(fileName, playlist);
                        }
                    } else {
                        // The status here is NOT_FOUND, STALE or ERROR_LOADING, or still LOADING
                        // if the open was cancelled or failed.
                        broadcastNoLoadSuccess(fileName, status);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = getCurrentPlaylist();
                String playlistId = null;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                } else {
                    // Expanding needs a current playlist, normally one set by an earlier load.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Get parameters to expand the playlist
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename also passes this check. savePlaylist then reports ERROR_SAVING
                // instead of writing.
                boolean saveAfterExpanding = (!"".equals(fileName))
                        && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist playlist = null;
                // A cancel that arrived before the expansion started skips the work entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null) {
                            // Missing resource extras default to 0. 0 is never a valid resource
                            // id, so getStringArray throws; all four ids are required.
                            String filenames[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);
                            expander.description = currentPlaylist.description;
                            expander.copyright = currentPlaylist.copyright;
                            expander.author = currentPlaylist.author;
                            expander.created = currentPlaylist.created;
                            playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after expand, so a cancel during expansion throws away its result.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    // ... signal this by sending a broadcast back to the UI.
                    broadcastExpandSuccess(playlist);
                    // The save runs after the success broadcast, so receivers see EXPANDED before
                    // SAVING or SAVED. The expanded playlist is saved.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Signals the UI that a playlist has been loaded.
     * @param fileName  The playlist filename
     * @param playlist  The loaded playlist
     */
    private void broadcastLoadSuccess(String fileName, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The loaded playlist becomes the current one before the broadcast, so receivers that call
        // getCurrentPlaylist get it.
        currentPlaylist = playlist;
        intent.putExtra(BROADCAST_EXTRA_FILENAME, fileName);
        intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Signals the UI that a playlist couldn't be loaded.
     * @param fileName  The playlist filename
     */
    private void broadcastNoLoadSuccess(String fileName, PlaylistStatus playlistManagerStatus) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_STATUS, playlistManagerStatus.name());
        intent.putExtra(BROADCAST_EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Signals the UI that a playlist has been expanded.
     * @param expandedPlaylist The expanded playlist
     */
    private void broadcastExpandSuccess(Playlist expandedPlaylist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist replaces the current one before receivers are notified.
        currentPlaylist = expandedPlaylist;
        intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expansion that onHandleIntent is still working on.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The IntentService will be stopped after being cancelled, ...
                cancelled = true;
                // ... but extra clean-up must be done here
                // Cancel loading
                if (loader != null) {
                    // The loader sees this through isCancelled, and loadPlaylist and
                    // onHandleIntent test that.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                // Cancel expanding
                if (expander != null) {
                    expander.cancel();
                }
                // Stop this IntentService
                stopSelf();
            }
        }
        // The cancel intent is queued as well; onHandleIntent then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
// End class Audioplayer_1599315421_675b82ede2_PlaylistManager
