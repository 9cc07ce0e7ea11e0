/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast carrying the filename, playlist ID or status name.
 * A load reads a file through a Playlist.PlaylistLoader, rejects it when it is older than the
 * requested age, and stores the result in the static currentPlaylist. An expand rebuilds that
 * stored playlist from four string-array resources and can save it afterwards, while a save writes
 * currentPlaylist back to a file. Every status change goes both to a volatile field and to
 * SharedPreferences, so the static helpers can read progress from any context. Cancel requests are
 * handled in onStartCommand on the main thread, where they flag the running loader or expander.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 *
 */
public class Audioplayer_1599315640_60466b3e28_PlaylistManager extends IntentService {

    /**
     * Shared prefix for the request actions and the broadcast actions, also exposed through
     * getActionPrefix.
     */
    private static final String ACTION_PREFIX =
        "com.example.audioplayer.Audioplayer_1599315640_60466b3e28.PlaylistManager.";

    /** Intent action to load a playlist. */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /** Intent action to expand a playlist. */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /** Intent action to save a playlist */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /** Intent action to cancel playlist loading/saving. */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /** Intent action to notify observers that a playlist has been loaded. */
    public  static final String ACTION_PLAYLIST_LOADED
        = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /** Intent action to notify observers that a playlist has not been loaded. */
    public  static final String ACTION_PLAYLIST_NOT_LOADED
        = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /** Intent action to notify observers that a playlist has been expanded. */
    public  static final String ACTION_PLAYLIST_EXPANDED
        = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /** Intent action to notify observers that a playlist has been saved. */
    public  static final String ACTION_PLAYLIST_SAVED
        = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /** Intent action to notify observers of an error. */
    public  static final String ACTION_ERROR
        = ACTION_PREFIX + "broadcast.ERROR";

    /** Name of the playlist file. */
    private static final String EXTRA_FILENAME =
        "com.example.audioplayer.PlaylistManager.extra.FILENAME";

    /** Max milliseconds before considering playlist info stale. */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Name of the ID of the Playlist which has been loaded. */
    private static final String EXTRA_PLAYLIST_ID =
        "com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID";

    /** Status sent with error and not-loaded broadcasts. */
    private static final String EXTRA_STATUS =
        "com.example.audioplayer.PlaylistManager.extra.STATUS";

    /** Boolean indicating whether to save the playlist after expansion. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Resource ID of the array of track files. */
    private static final String EXTRA_FILES_RES_ID =
        "com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID";

    /** Resource ID of the array of track titles. */
    private static final String EXTRA_TITLES_RES_ID =
        "com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID";

    /** Resource ID of the array of track descriptions. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Resource ID of the array of track types. */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Key of the status in the SharedPreferences of this service. */
    private static final String STATE_STATUS = "STATUS";


    /** Current playlist instance. */
    private static Playlist currentPlaylist;

    /** I/O status variables. */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * These references are written on the worker thread and read by onStartCommand and onDestroy
     * on the main thread, so they are volatile and always point at the most recently created
     * loader or expander.
     */
    private volatile Playlist.PlaylistExpander expander;

    /** If this is set the I/O is aborted and data are not saved. */
    private volatile boolean cancelled;

    /** Sends events to observers. */
    private LocalBroadcastManager broadcaster;

    /** Playlist Manager status. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Constructor.
     */
    public Audioplayer_1599315640_60466b3e28_PlaylistManager() {
        // The string names the worker thread that IntentService creates for onHandleIntent.
        super("Audioplayer_1599315640_60466b3e28_PlaylistManager");
    }

    /*
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because a Context is needed; every broadcast below stays inside the app
        // process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /*
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // A save in progress is left running, while a pending or running load is marked cancelled;
        // the expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null && (loader.isPending() || loader.isRunning()))) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * The max age is set to 0, which loadPlaylist treats as accepting a playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1599315640_60466b3e28_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /*
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the limit is 24*3600*1000 = 86,400,000 ms, which is
                // one day and fits in an int.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*3600*1000);
                // A null or empty filename skips the load entirely and is reported as
                // ERROR_LOADING.
                if (filename != null && !("".equals(filename))) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns, so a cancel that arrived
                    // during readFile turns the outcome into CANCELLED_LOADING even if a playlist
                    // was built.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                // Save current loaded playlist and send broadcast
                                currentPlaylist = loadedPlaylist;
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                        } else {
                            // Send a broadcast but no playlist has been loaded, to be handled by caller.
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist set, for example STALE,
                            // NOT_FOUND or ERROR_LOADING, so observers can tell these cases apart.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist stored by a previous load or by
                // setCurrentPlaylist; without one, ERROR_EXPANDING is reported with no playlist
                // ID.
                final Playlist playlistToExpand = currentPlaylist;
                String playlistId = null;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                    // Each of the four IDs must name a string array, because they are passed
                    // directly to getStringArray below.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving, but a null filename still lets saveAfter
                    // be true, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfter = ! "".equals(filename) && 
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Load resources
                    Resources res = null;
                    Playlist updatedPlaylist = null;
                    // A cancel that arrived before expansion started ends the request here, and
                    // nothing further is broadcast for it.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null
                            && (res = getResources()) != null) {
                        // The new expander is stored in the field before expand runs, so a cancel
                        // from onStartCommand or onDestroy reaches this expansion.
                        expander = new Playlist.PlaylistExpander(
                                playlistToExpand.id, playlistToExpand.name);
                        if (expander != null) {
                            String[] files        = res.getStringArray(filesResId);
                            String[] titles       = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes   = res.getStringArray(trackTypesResId);

                            expander.author = playlistToExpand.author;
                            expander.language = playlistToExpand.language;
                            expander.source = playlistToExpand.source;
                            expander.genre = playlistToExpand.genre;
                            // The metadata copied above carries the author, language, source and
                            // genre over to the rebuilt playlist.
                            updatedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                .build();
                        }
                    }
                    // Cancellation is checked first, so a cancelled expansion is never stored or
                    // broadcast, even if it produced a result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (updatedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist; currentPlaylist is replaced
                        // only below.
                        AudioService.onPlaylistExpanded(updatedPlaylist);
                        if (updatedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist before the broadcast
                            // is sent, so observers that call getCurrentPlaylist receive the new
                            // one.
                            currentPlaylist = updatedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, updatedPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        if (saveAfter)
                            // Save playlist
                            savePlaylist(updatedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The save uses whatever currentPlaylist holds at this moment; savePlaylist
                // reports an error when it is null.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlistToSave = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing: handled in onStartCommand
            }
        }
    }

    /**
     * Load playlist data given a filename.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // A new loader is created for every load, so cancel requests always target the current
        // read.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            PlaylistStatus resultStatus;
            try {
                // The time is taken before the read, so the age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();

                loader.readFile(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms
                    // before now, age exceeds the limit and the result is STALE. A timestamp later
                    // than now gives a negative age, which is also rejected.
                    long age = now - loader.timestamp;
                    // A non-positive max age accepts any playlist
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        // A stale playlist returns null, and onHandleIntent then sends
                        // PLAYLIST_NOT_LOADED with status STALE.
                        return playlist;
                    }
                    playlist = loader.buildPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent stores the playlist and
                    // sends its broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // If the loader was cancelled or failed, this returns null; a failed one has set
                // ERROR_LOADING.
                return playlist;
            } catch (FileNotFoundException e) {
                resultStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                resultStatus = PlaylistStatus.ERROR_LOADING;
            }
            // This point is reached only through an exception, so the method returns null with
            // NOT_FOUND or ERROR_LOADING as the status.
            setStatus(resultStatus);
        }
        return playlist;
    }

    /** Save current playlist data in local repository. */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        // Missing input is reported as an error, and nothing is written.
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The writer is also stored in the loader field, and onDestroy leaves it alone because
            // the status is SAVING.
            Playlist.PlaylistLoader loader = this.loader
                    = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null) try {
                loader.writeFile(this, filename);
                // SAVED is set only after writeFile returns without throwing.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Broadcasts errors to observers.
     * @param filename
     * @param playlistId
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Observers read this extra to learn which failure or cancel status caused the error
        // broadcast.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Broadcasts to observers that the playlist has been saved.
     * @param filename    with the filename param used to call ACTION_SAVE
     */
    private void broadcastSaved(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * @return the currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        // The playlist is static, so it is shared by all service instances in the process and
        // remains after the service is destroyed.
        return Audioplayer_1599315640_60466b3e28_PlaylistManager.currentPlaylist;
    }

    /** Sets the new currentPlaylist. */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1599315640_60466b3e28_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * This runs on the main thread as soon as the intent arrives. Intents queued for
     * onHandleIntent would wait behind the running request, so a cancel handled there would come
     * too late.
     */
    @Override
    public  int onStartCommand (Intent intent, int flags, int startId) {
        // Cancel is handled here rather than in onHandleIntent.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // The flag is checked by onHandleIntent before expanding and after loading.
                this.cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The intent is still passed to super below, so the CANCEL intent reaches
                // onHandleIntent, where it does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // Utility methods for external instrumentation.
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    /**
     * This returns true for both LOADING and EXPANDING.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING counts as saving too, because an expansion can end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // This preferences name must match the one used in putStatus, or the status written there
        // would not be found here.
        SharedPreferences statePreferences = context.getSharedPreferences(
                "com.example.audioplayer.Audioplayer_1599315640_60466b3e28.PlaylistManager",
                Context.MODE_PRIVATE);
        // Only enum names written by putStatus are stored, so valueOf gets a valid constant;
        // without a stored value, the result is UNKNOWN.
        if (statePreferences != null && statePreferences.contains(STATE_STATUS))
            playlistStatus = PlaylistStatus.valueOf(
                    statePreferences.getString(STATE_STATUS, PlaylistStatus.UNKNOWN.name()));
        return playlistStatus;
    }
    private void putStatus(String key, PlaylistStatus status) {
        // Saves current status
        SharedPreferences statePreferences = getSharedPreferences(
                "com.example.audioplayer.Audioplayer_1599315640_60466b3e28.PlaylistManager",
                Context.MODE_PRIVATE);
        if (statePreferences != null) {
            SharedPreferences.Editor stateEditor = statePreferences.edit();
            if (stateEditor != null) {
                stateEditor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new status as soon as
                // setStatus returns.
                stateEditor.commit();
            }
        }
    }
    /**
     * The field keeps the status for broadcasts in this instance, and the stored copy keeps it for
     * the static readers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATE_STATUS, this.status);
    }

}
