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
 * An {@link IntentService} subclass for handling asynchronous task
 * {@link Intent}'s in a service on a separate handler thread.
 */
public class Audioplayer_1599314456_c9c1db3974_PlaylistManager extends IntentService {
    /** The actions handled by this service */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /** Status update broadcast actions */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /** The extras used with the service's actions */
    private static final String EXTRA_FILENAME = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** The extras used with the service's status update broadcasts */
    private static final String EXTRA_STATUS = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.PLAYLIST_ID";
    /** The preferences file holding the service's status */
    private static final String PREF_FILE_NAME = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314456_c9c1db3974.PlaylistManager";

    /**
     * Read on the main thread by onStartCommand and onDestroy while onHandleIntent writes them on
     * the worker thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the loaded playlist outlives this service instance and is shared with
     * setCurrentPlaylist and getCurrentPlaylist. Expand and save act on whatever is held here.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;

    /**
     * The name given to super names the worker thread. All intents are handled one at a time on
     * it, in arrival order.
     */
    public Audioplayer_1599314456_c9c1db3974_PlaylistManager() {
        super("Audioplayer_1599314456_c9c1db3974_PlaylistManager");
    }

    /**
     * Creates an intent that asks this service to perform {@link #ACTION_LOAD} with no
     * maximum age. If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     * @param filename the name of the file that should be loaded
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1599314456_c9c1db3974_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check in loadPlaylist, which only applies a limit greater than 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L /* NO_MAX_AGE */);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a running load unless a save is in progress, and any running expansion
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Redefined to analyze requests to cancel a load or expand operation run by the service
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // Handled here, on the main thread, because onHandleIntent would only see the cancel
            // after the running task finished. The flag stays set for this instance, so later
            // loads and expansions queued behind it report as cancelled.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit defaults to 86400000 ms, that is 24 × 60 × 60 ×
                // 1000, one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // For a null or empty filename nothing is loaded: status becomes ERROR_LOADING and
                // an ERROR broadcast is sent.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Abort the loading task and broadcast an error if this task, the loader
                    // or the expander has been cancelled
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // Cancellation takes precedence over a playlist that did load. That
                        // playlist is dropped and currentPlaylist keeps its old value.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Broadcast a PLAYLIST_LOADED message notifying a successful load of the playlist
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before broadcasting so a receiver calling getCurrentPlaylist gets
                        // the new playlist.
                        currentPlaylist = playlist;

                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    } else {
                        // Broadcast a PLAYLIST_NOT_LOADED message notifying failure to load the playlist
                        Intent playlistNotLoadedIntent = new Intent();                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left, such as NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once so a setCurrentPlaylist call during expansion does not change the base
                // being expanded.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    String basePlaylistId = basePlaylist.id;
                    // All four array IDs must be supplied. The default 0 is not a valid resource
                    // ID, and getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String expansionFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename. savePlaylist turns a null name
                    // into ERROR_SAVING.
                    boolean doSave = !"".equals(expansionFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // If a save operation with the expanded playlist has been requested but no file name
                    // has been supplied, the operation will not continue

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it.
                            // It is created with the base playlist's ID and title and given its
                            // description, creator and timestamps.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = basePlaylist.description;
                                expander.created = basePlaylist.created;
                                expander.creator = basePlaylist.creator;
                                expander.modified = basePlaylist.modified;
                                expandedPlaylist = (expander.addTracks(files, titles, descriptions, trackTypes)).build();
                            }
                        }
                    }

                    // Abort the expanding task and broadcast an error if the expander has been cancelled
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.playlistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // Broadcast a PLAYLIST_EXPANDED message notifying a successful
                            // expansion with the playlist
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before broadcasting so receivers see the expanded playlist.
                            currentPlaylist = expandedPlaylist;

                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        // Runs on the same worker thread after the EXPANDED broadcast, so status
                        // goes EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                        if (doSave) {
                            // A filename has been supplied and the playlist will be saved
                            savePlaylist(expandedPlaylist, expansionFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = currentPlaylist;
                // A null current playlist or an empty filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand
            }
        }
    }

    /**
     * Saves <code>playlist</code> to a file named <code>filename</code>. Runs on a thread in
     * <code>PlaylistManager</code>.
     * @param playlist the playlist to save
     * @param filename the name of the file for the saved playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Every path ends in exactly one broadcast: PLAYLIST_SAVED on success, ERROR otherwise.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onDestroy sees it. While status is SAVING, onDestroy does not
            // cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                // Falls through to the error status and broadcast below.
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Loads the playlist file <code>filename</code> and returns the generated
     * {@link Playlist} object. Runs on a thread in <code>PlaylistManager</code>.
     *
     * @param filename the file being loaded
     * @param maxAgeMillis the maximum age of the playlist, or 0 for no limit
     * @return the generated {@link Playlist} object, or <code>null</code> if none was loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist loadedPlaylist = null;
        // Replaces any previous loader so cancel requests reach the current load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Find the age of the playlist and compare to maxAgeMillis
                long rightNow = System.currentTimeMillis();
                // rightNow is taken before loading, so time spent reading the file does not count
                // toward the playlist's age.
                loader.load(this, filename);
                // A cancelled or failed load returns null; a failed one sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Find the difference between the current time and the creation time of the playlist
                    long difftime = rightNow - loader.created;

                    // A creation time in the future also counts as stale. Example: with a limit of
                    // 86400000 and a playlist created 90000000 ms ago, difftime exceeds the limit
                    // and the result is STALE.
                    if (maxAgeMillis > 0 && (difftime < 0 || difftime > maxAgeMillis)) {
                        // If a maximum age (maxAgeMillis) has been set for loading the playlist
                        // and the age of the playlist exceeds it, the playlist  will not be loaded
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // If the playlist is not too old (or there is no age limit) load it
                        loadedPlaylist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.playlistLoaded(loadedPlaylist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, distinct from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Returns the status of the service, or <code>UNKNOWN</code> if one is not recorded in
     * <code>preferences</code>
     * @param state a object that has access to the application's preferences
     * @return the status of the service prior to the call
     */
    static PlaylistStatus loadStatus(ContextWrapper state) {
        // Reads the stored status, so it works from any component and after the service has
        // stopped.
        PlaylistStatus rc = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = state.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored text is not a
                // PlaylistStatus name.
                rc = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return rc;
    }

    public static String getActionPrefix() {
        // Every action and broadcast name starts with this prefix, so senders and receivers must
        // build names the same way, e.g. getActionPrefix() + "broadcast.ERROR".
        return "com.brirenex.lgudjsiulkentrungofln" + ".Audioplayer_" + "1599314456" + "_" + "c9c1db3974" + ".PlaylistManager.";
    }

    /** Sets the current playlist for expanding and saving. */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1599314456_c9c1db3974_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Keeps the field and the stored copy in step; the static queries only see the stored copy.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String tag, PlaylistStatus status) {
        SharedPreferences settings = this.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(tag, status.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows. Blocking is acceptable because the callers run on the worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        // Broadcast a PLAYLIST_SAVED message
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    /**
     * Broadcasts a status update message about a playlist load, expand or save failure
     * @param filename the filename to attach to the message, or <code>null</code>
     * @param playlistId the playlist ID to attach to the message, or <code>null</code>
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast an ERROR message
        Intent playlistNotLoadedIntent = new Intent();
        playlistNotLoadedIntent.setAction(BROADCAST_ERROR);
        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before, such as ERROR_LOADING or CANCELLED_EXPANDING, so
        // receivers can tell failures apart.
        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            playlistNotLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
    }

    /** Returns the currently loaded {@link Playlist} object */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if the service is busy expanding the current playlist
     * @param context a context for retrieving preferences
     * @return true if the service is busy expanding the current playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = loadStatus(context);
        return currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the service is busy loading or expanding the current list
     * @param context a context for retrieving preferences
     * @return true if the service is busy loading or expanding the current list
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus currentStatus = loadStatus(context);
        // EXPANDING also counts as loading.
        return currentStatus == PlaylistStatus.LOADING ||
                currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the service is busy saving or expanding the current list
     * @param context a context for retrieving preferences
     * @return true if the service is busy saving or expanding the current list
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus currentStatus = loadStatus(context);
        // EXPANDING counts here too, so during expansion both isLoading and isSaving return true.
        return currentStatus == PlaylistStatus.SAVING ||
                currentStatus == PlaylistStatus.EXPANDING;
    }
}
