/*
 * Runs playlist work one request at a time on a background worker thread: it loads a playlist file
 * after an age check, expands the current playlist with tracks from string-array resources, and
 * saves a playlist to a file. Every step goes through setStatus, which keeps the status in a field
 * for broadcast extras and also writes it to shared preferences, so readStatus and the is helpers
 * can query progress from elsewhere. Results go out as in-process local broadcasts. The loaded or
 * expanded playlist is kept in a static field that outlives this service instance. Cancel requests
 * skip the queue and are handled in onStartCommand.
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

public class Audioplayer_1599313587_65724647f4_PlaylistManager
        extends IntentService {

    /**
     * Broadcast actions all start with getActionPrefix, and every broadcast sent here adds the
     * default category, so receivers filter on these exact strings with that category.
     */
    public static final String BROADCAST_ERROR =
            "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599313587_65724647f4.PlaylistManager.broadcast.ERROR";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599313587_65724647f4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599313587_65724647f4.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599313587_65724647f4.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599313587_65724647f4.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String ACTION_LOAD =
            "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599313587_65724647f4.PlaylistManager.action.LOAD";

    public static final String ACTION_EXPAND =
            "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599313587_65724647f4.PlaylistManager.action.EXPAND";

    public static final String ACTION_CANCEL =
            "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599313587_65724647f4.PlaylistManager.action.CANCEL";

    public static final String ACTION_SAVE =
            "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599313587_65724647f4.PlaylistManager.action.SAVE";

    /**
     * Extra keys use a shorter prefix than the actions, so getActionPrefix does not match them.
     */
    public static final String EXTRA_FILENAME = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_STATUS =
            "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.STATUS";

    /**
     * This preferences file holds only the status under PREFS_STATUS; setStatus writes it and
     * readStatus reads it.
     */
    public static final String PREFS_NAME =
            "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599313587_65724647f4.PlaylistManager";

    public static final String PREFS_STATUS = "STATUS";

    public static final String EXTRA_PLAYLIST_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Holds a long value. Zero or a negative value turns off the staleness check in loadPlaylist,
     * and when the extra is absent DEFAULT_MAX_AGE is used.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID =
            "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Only ACTION_EXPAND reads this extra, and it is ignored when the file name extra is the empty
     * string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile. It
     * is never reset, so once set it affects every later intent this instance handles.
     */
    private volatile boolean cancelled;

    /**
     * One day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE = 1000L * 60 * 60 * 24;

    /**
     * Holds the last value passed to setStatus. broadcastError and broadcastPlaylistNotLoaded copy
     * its name into EXTRA_STATUS, so setStatus must run before those broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so the playlist survives between service instances. The loaded and expanded
     * broadcasts and setCurrentPlaylist set it; expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Replaced by each load and each save. onStartCommand and onDestroy may mark it cancelled from
     * the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Runs on the main thread as soon as an intent arrives, while onHandleIntent only takes queued
     * intents one by one on the worker thread. Handling cancel here lets it reach a load or expand
     * already in progress. The cancel intent is still passed to super and queued, and
     * onHandleIntent ignores it there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels any loader or expander still
                // running or pending.
                stopSelf();
            }
        }

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audioplayer_1599313587_65724647f4_PlaylistManager() {
		super("Audioplayer_1599313587_65724647f4_PlaylistManager");
	}

    /**
     * Builds a load request with max age 0, which skips the staleness check, so the file is loaded
     * however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1599313587_65724647f4_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Matches the ACTION_ and BROADCAST_ constants but not the extra keys, and not PREFS_NAME,
     * which has no trailing dot.
     */
    public static String getActionPrefix() {
        return "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599313587_65724647f4.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, and onCreate runs before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // savePlaylist also stores its loader in this field, so the SAVING check keeps a save in
        // progress from being marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Load ends in a loaded, not-loaded or error broadcast. Expand needs currentPlaylist and ends
     * in an expanded or error broadcast. Save writes currentPlaylist to the named file. Each path
     * sets the status before broadcasting, so the status extra carries it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (Audioplayer_1599313587_65724647f4_PlaylistManager.ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent
                        .getStringExtra(Audioplayer_1599313587_65724647f4_PlaylistManager.EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(
                        Audioplayer_1599313587_65724647f4_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        Audioplayer_1599313587_65724647f4_PlaylistManager.DEFAULT_MAX_AGE);

                Playlist playlist = null;

               // A null or empty name fails before any loader is made. The error broadcast
               // includes the file name extra only when the name was the empty string.
               if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // A cancel overrides any result, so a playlist loaded before the cancel is dropped
                // and not made current. An expander left from an earlier expand in this instance
                // is checked as well. When there is no cancel, a null playlist leads to the
                // not-loaded broadcast, whose status is whatever loadPlaylist set, such as STALE
                // or NOT_FOUND.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);

                } else if (playlist != null) {

                    // This also sets currentPlaylist; the status stays FRESH from loadPlaylist.
                    broadcastPlaylistLoaded(playlist, fileName);

                } else {

                    // broadcast
                    broadcastPlaylistNotLoaded(fileName);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                String playlistId = null;

                // Expansion builds on the static current playlist. With none, it fails at once
                // with ERROR_EXPANDING and sends neither a playlist id nor a file name.
                if (currentPlaylist != null) {

                    playlistId = currentPlaylist.id;

                    int filesResId = intent
                            .getIntExtra(
                                    Audioplayer_1599313587_65724647f4_PlaylistManager.EXTRA_FILES_RES_ID,
                                    0);
                    int titlesResId = intent
                            .getIntExtra(
                                    Audioplayer_1599313587_65724647f4_PlaylistManager.EXTRA_TITLES_RES_ID,
                                    0);
                    int descriptionsResId = intent
                            .getIntExtra(
                                    Audioplayer_1599313587_65724647f4_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                                    0);
                    int trackTypesResId = intent
                            .getIntExtra(
                                    Audioplayer_1599313587_65724647f4_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                                    0);

                    String fileName = intent
                            .getStringExtra(Audioplayer_1599313587_65724647f4_PlaylistManager.EXTRA_FILENAME);
                    // A null file name still passes this test; savePlaylist then reports
                    // ERROR_SAVING for it.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(
                            Audioplayer_1599313587_65724647f4_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                            false);

                    // A cancel already received skips the build before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                    if (currentPlaylist != null) {

                        Resources resources = getResources();

                        if (resources != null) {

                            // The new expander gets the current playlist's id and title, and below
                            // its author, language, description and link, plus the tracks from the
                            // four arrays.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

                            if (expander != null) {

                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);

                                expander.author = currentPlaylist.author;
                                expander.language = currentPlaylist.language;

                                expander.description = currentPlaylist.description;
                                expander.link = currentPlaylist.link;

                                playlist = expander.addTracks(files, titles,
                                        descriptions, trackTypes).build();

                            }

                        }

                    }

                 }

                    // A null expander means no expander was built. That path is then judged only
                    // by whether playlist is null.
                    if (expander == null || !expander.isCancelled()) {

                        if (playlist != null) {

                            // EXPANDED is stored before the optional save, which then moves the
                            // status on to SAVING and then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);


                            AudioService.updatePlaylist(playlist);

                            broadcastPlaylistExpanded(playlist);

                            if (saveAfterExpanding) {
                                savePlaylist(playlist, fileName);
                            }

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }

                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // Saves whatever playlist is current. If nothing has been loaded or expanded yet
                // it is null, and savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {

                // handled in onStartCommand

            }

        }

    }

    /**
     * Reads the status stored by setStatus and defaults to UNKNOWN when none is stored, so code
     * outside the worker can follow progress.
     */
    static PlaylistStatus readStatus(
            ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(Audioplayer_1599313587_65724647f4_PlaylistManager.PREFS_NAME, MODE_PRIVATE);

        if (prefs != null &&
                prefs.contains(PREFS_STATUS)) {
            ret = PlaylistStatus.valueOf(
                    prefs.getString(PREFS_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }

        return ret;
    }

    static boolean isExpanding(
            ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(
            ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving here too, as well as loading.
     */
    static boolean isSaving(
            ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Opens the file first to read its timestamp and only parses it when it is fresh enough.
     * Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age 90,000,000 is
     * more than maxAge, so the status becomes STALE and null is returned. A timestamp in the
     * future gives a negative age and also counts as stale. With maxAge 0 the age is ignored.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {

                // Taken before open, so the age is measured from the time of the request.
                long now = System.currentTimeMillis();
                loader.open(this, fileName);

                // A cancelled loader leaves the status at LOADING and returns null; the caller
                // then reports the cancel.
                if (!loader.isCancelled() && !loader.isFailed()) {

                    long age = now - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {

                        setStatus(PlaylistStatus.STALE);

                    } else {

                        playlist = loader.load(this);
                        setStatus(PlaylistStatus.FRESH);
                        // cache
                        AudioService.cachePlaylist(playlist);

                    }

                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException fnfe) {

                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;
    }

    /**
     * Writes through a new loader that wraps the playlist. A null playlist, or a null or empty
     * name, fails at once with ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        if (playlist == null || fileName == null || "".equals(fileName)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);

        } else {

            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {

                    loader.save(this, fileName);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(fileName);

                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);

                }
            }

        }

    }

    /**
     * Sends the current status name, such as ERROR_LOADING, CANCELLED_EXPANDING or ERROR_SAVING,
     * together with whichever of file name and playlist id is non-null.
     */
    private void broadcastError(String fileName, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(Audioplayer_1599313587_65724647f4_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                Audioplayer_1599313587_65724647f4_PlaylistManager.EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(
                    Audioplayer_1599313587_65724647f4_PlaylistManager.EXTRA_FILENAME,
                    fileName);
        }
        if (playlistId != null) {
            intent.putExtra(Audioplayer_1599313587_65724647f4_PlaylistManager.EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        // LocalBroadcastManager delivers only to receivers inside this app's process.
        broadcastManager.sendBroadcast(intent);

    }

    /**
     * Carries only the file name, with no status extra.
     */
    private void broadcastPlaylistSaved(String fileName) {

        Intent intent = new Intent();
        intent.setAction(Audioplayer_1599313587_65724647f4_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                Audioplayer_1599313587_65724647f4_PlaylistManager.EXTRA_FILENAME,
                fileName);
        broadcastManager.sendBroadcast(intent);

    }

    /**
     * The status extra here gives the reason the load produced no playlist, such as STALE,
     * NOT_FOUND or ERROR_LOADING.
     */
    private void broadcastPlaylistNotLoaded(String fileName) {

        Intent intent = new Intent();
        intent.setAction(Audioplayer_1599313587_65724647f4_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                Audioplayer_1599313587_65724647f4_PlaylistManager.EXTRA_STATUS, status.name());
        intent.putExtra(
                Audioplayer_1599313587_65724647f4_PlaylistManager.EXTRA_FILENAME,
                fileName);

        broadcastManager.sendBroadcast(intent);

    }

    private void broadcastPlaylistLoaded(
            Playlist playlist,
            String fileName) {

        if (playlist != null) {

            Intent intent = new Intent();
            intent.setAction(Audioplayer_1599313587_65724647f4_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Set before sending, so any receiver that calls getCurrentPlaylist sees the new
            // playlist.
            currentPlaylist = playlist;

            intent.putExtra(Audioplayer_1599313587_65724647f4_PlaylistManager.EXTRA_FILENAME,
                    fileName);

            intent.putExtra(
                    Audioplayer_1599313587_65724647f4_PlaylistManager.EXTRA_PLAYLIST_ID,
                    playlist.id);

            broadcastManager.sendBroadcast(intent);

        }

    }

    private void broadcastPlaylistExpanded(
            Playlist playlist) {

        if (playlist != null) {

            Intent intent = new Intent();
            intent.setAction(Audioplayer_1599313587_65724647f4_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // As in broadcastPlaylistLoaded, the static playlist is replaced before the broadcast
            // goes out.
            currentPlaylist = playlist;
            intent.putExtra(
                    Audioplayer_1599313587_65724647f4_PlaylistManager.EXTRA_PLAYLIST_ID,
                    playlist.id);

            broadcastManager.sendBroadcast(intent);

        }

    }

    private void saveStatus(String name, PlaylistStatus value) {

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString(name, value.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();

            }

        }

    }

    /**
     * Every status change goes through here, so the field and the stored copy stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

}
