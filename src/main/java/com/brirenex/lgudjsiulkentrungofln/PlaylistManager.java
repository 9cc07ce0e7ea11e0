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
 * IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread.
 * CANCEL is acted on in onStartCommand instead, so it can reach a request that is already running.
 * Every step records a PlaylistStatus both in memory and in the preferences file, so other
 * components can query it through readStatus.
 */
public class PlaylistManager extends IntentService
{

    //region CONSTANTS
    /**
     * Prefixes used for Intent actions, broadcasts and extras.
     */
    private static final String PREFIX = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314229_e62950cc9b.PlaylistManager.";
    /**
     * Extra keys are built from this shorter prefix, not PREFIX, so they differ from the action
     * and broadcast names; senders and receivers must use these same constants.
     */
    private static final String PKG_PREFIX = "com.brirenex.lgudjsiulkentrungofln.";

    /**
     * Name of the preferences file holding the status.
     */
    private static final String PREFS_NAME = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314229_e62950cc9b.PlaylistManager";
    //endregion

    //region ACTIONS
    /**
     * Actions used to prompt this class to perform specific actions.
     */
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    //endregion

    //region EXTRAS
    /**
     * Extras used to pass data to Intents used to prompt this class to perform specific actions.
     */
    private static final String EXTRA_FILENAME = PKG_PREFIX + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = PKG_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = PKG_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PKG_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PKG_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PKG_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PKG_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = PKG_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = PKG_PREFIX + "PlaylistManager.extra.STATUS";
    //endregion

    //region BROADCASTS
    /**
     * Broadcasts sent by this class.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    //endregion

    /**
     * Keys for preferences
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Reference to the currently loaded playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Local broadcast manager used to send this service's broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Playlist loader (reads a playlist from a file)
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Playlist expander (builds a playlist)
     */
    private volatile Playlist.PlaylistExpander builder;

    /**
     * Current status
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Operation already cancelled?
     */
    private volatile boolean cancelled;

    /**
     * The system creates the service through this no-argument constructor; the name passed up
     * names the worker thread.
     */
    public PlaylistManager()
    {
        super("Audioplayer_1599314229_e62950cc9b_PlaylistManager");
    }

    /**
     * Create a service Intent to load a given playlist file for playback.
     *
     * @param context  context
     * @param filename a filename of the playlist to load
     * @return service Intent carrying the filename and a maximum age of 0
     */
    static Intent createLoadIntent(Context context,
                                   String filename)
    {
        Intent i = new Intent(ACTION_LOAD,
                              null,
                              context,
                              PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME,
                   filename);
        // Passing 0 turns off the age check in loadPlaylist; the one-day default in onHandleIntent
        // applies only when this extra is absent.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS,
                   0L);
        return i;
    }

    /**
     * Load a playlist from a file.
     *
     * @param filename        name of the playlist file
     * @param maxAgeMillisecs maximum age of the file; an older file is reported as STALE
     *                        and not loaded; <= 0 disables the check
     * @return loaded playlist, or null on failure, cancellation or a stale file
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillisecs)
    {
        PlaylistStatus finalStatus;
        Playlist loadedPl = null;

        // finalStatus stays null when the loader reports cancelled without throwing, and the
        // caller then sets CANCELLED_LOADING.
        finalStatus = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The clock is read before opening, so the time spent opening does not count
                // toward the file's age.
                long timenow = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    long age = timenow - loader.timestamp;
                    // With the check on, a negative age (a timestamp later than the current clock)
                    // counts as stale. Example with the one-day limit of 86,400,000 ms: a file
                    // written 2 h earlier has age 7,200,000 and loads; one written 25 h earlier
                    // has 90,000,000 and is STALE.
                    if ((maxAgeMillisecs <= 0) || (age >= 0 && age <= (maxAgeMillisecs)))
                    {
                        loadedPl = loader.read(this);
                        finalStatus = PlaylistStatus.FRESH;
                        AudioService.notifyPlaylistLoaded(loadedPl);
                    }
                    else
                    {
                        // A stale file is not read, so null is returned and the caller broadcasts
                        // PLAYLIST_NOT_LOADED carrying the STALE status.
                        finalStatus = PlaylistStatus.STALE;
                    }
                }
                else if (loader.isFailed())
                {
                    finalStatus = PlaylistStatus.ERROR_LOADING;
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file is an expected outcome and is not logged. This catch must stay
                // before the IOException one because FileNotFoundException is a subclass of it.
                finalStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                finalStatus = PlaylistStatus.ERROR_LOADING;
            }

            if (finalStatus != null)
            {
                setStatus(finalStatus);
            }
        }

        return loadedPl;
    }

    /**
     * Read the last status saved in the preferences.
     *
     * @param context context
     * @return PlaylistStatus value
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus retval;
        SharedPreferences prefs;

        retval = PlaylistStatus.UNKNOWN;

        prefs = context.getSharedPreferences(PREFS_NAME,
                                             Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(PREF_STATUS))
            {
                // A stored name that matches no PlaylistStatus constant makes valueOf throw
                // IllegalArgumentException, so renaming constants affects values already saved.
                retval = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                                                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return retval;
    }

    /**
     * Get the common prefix of this service's Intent actions and local broadcasts.
     *
     * @return common prefix
     */
    public static String getPrefix()
    {
        return PREFIX;
    }

    /**
     * Save a reference to the currently-loaded playlist.
     * The reference set here is used when expanding or saving a playlist.
     *
     * @param pl playlist to save a reference to
     */
    static void setCurrentPlaylist(Playlist pl)
    {
        // The field is static, so this reference outlives a single service instance; EXPAND and
        // SAVE read it.
        currentPlaylist = pl;
    }

    /**
     * Save a playlist to a file.
     *
     * @param pl       playlist to save
     * @param filename destination for saving the playlist
     */
    private void savePlaylist(Playlist pl,
                              String filename)
    {
        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
        // broadcast. An IOException from write ends the same way; the return after success keeps
        // those lines from running.
        if (pl != null && filename != null && !"".equals(filename))
        {
            // SAVING is set here as well as by the SAVE action, because EXPAND reaches this method
            // without passing through that action.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.write(this,
                             filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException ioex)
            {
                ioex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,
                       null);
    }

    /**
     * Set the status of the operation currently being performed by this service.
     *
     * @param status Current status
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        saveStatus(PREF_STATUS, status);
    }

    /**
     * Send a broadcast message indicating that the playlist was saved.
     *
     * @param pathstr the destination for saving the playlist
     */
    private void broadcastPlaylistSaved(String pathstr)
    {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME,
                   pathstr);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Save a PlaylistStatus to the preferences.
     *
     * @param key   preference key
     * @param value PlaylistStatus value to save
     */
    private void saveStatus(String key,
                            PlaylistStatus value)
    {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        prefs = getSharedPreferences(PREFS_NAME,
                                     Context.MODE_PRIVATE);
        if (prefs != null)
        {
            editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key,
                                 value.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Send a broadcast message indicating a problem with the playlist.
     *
     * @param pathstr    filename associated with the playlist
     * @param playlistID unique ID of the playlist
     */
    private void broadcastError(String pathstr,
                                String playlistID)
    {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries the in-memory status, so setStatus must run before broadcastError for the
        // receiver to see the reason.
        i.putExtra(EXTRA_STATUS,
                   status.name());
        if (pathstr != null)
        {
            i.putExtra(EXTRA_FILENAME,
                       pathstr);
        }
        if (playlistID != null)
        {
            i.putExtra(EXTRA_PLAYLIST_ID,
                       playlistID);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Returns null until LOAD, EXPAND or setCurrentPlaylist has stored a playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return PlaylistManager.currentPlaylist;
    }

    /**
     * Is this service currently expanding a playlist?
     *
     * @param context context to call {@link #readStatus(ContextWrapper) readStatus} from
     * @return true if the service is currently expanding a playlist
     */
    static boolean isExpanding(ContextWrapper context)
    {
        // The status comes from preferences, so it is the last value written; it persists if the
        // process ends in the middle of an operation.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // This is the only place broadcastManager is set, so every broadcast relies on onCreate
        // having run first, which the service lifecycle ensures.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Is this service loading a playlist?
     *
     * The PlaylistStatus.EXPANDING status is also counted as loading.
     *
     * @param context context to call {@link #readStatus(ContextWrapper) readStatus} from
     * @return true if the service is currently loading a playlist
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status;

        status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Is this service saving a playlist?
     *
     * The PlaylistStatus.EXPANDING status is also counted as saving.
     *
     * @param context context to call {@link #readStatus(ContextWrapper) readStatus} from
     * @return true if the service is currently saving a playlist
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status;

        status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    //region LIFECYCLE
    @Override
    public void onDestroy()
    {
        // While SAVING, the loader is left alone so a write in progress is not marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null)
        {
            if (loader.isRunning() || loader.isPending())
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (builder != null)
        {
            if (builder.isRunning() || builder.isPending())
            {
                builder.cancel();
            }
        }

        super.onDestroy();
    }
    //endregion

    /**
     * Handles the LOAD, EXPAND and SAVE actions on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String action;
        String filename;

        if (intent != null)
        {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                // one day by default
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                  DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename gives ERROR_LOADING and an error broadcast without
                // any load attempt.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,
                                   null);
                    return;
                }

                Playlist loadedPl = loadPlaylist(filename,
                                                  maxAge);

                // cancelled is only ever set to true, so once set it stays set for this instance.
                // A cancelled load reports CANCELLED_LOADING even if a playlist was read, although
                // loadPlaylist has already notified AudioService by then.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled()))
                {
                    if (loadedPl != null)
                    {
                        if (loadedPl != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = loadedPl;
                            broadcast.putExtra(EXTRA_FILENAME,
                                               filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                               loadedPl.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS,
                                           status.name());
                        broadcast.putExtra(EXTRA_FILENAME,
                                           filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename,
                                   null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // The static reference is read once, so the rest of the expansion works on one
                // playlist even if it is replaced in the meantime.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null)
                {
                    String desiredPlaylistID = sourcePlaylist.id;
                    Playlist builtplaylist;
                    int resid_files;
                    int resid_titles;
                    int resid_descriptions;
                    int resid_types;
                    String[] files;
                    String[] titles;
                    String[] descriptions;
                    String[] types;
                    Resources resources;

                    // Each missing id extra defaults to 0, for which getStringArray throws
                    // Resources.NotFoundException; nothing here catches it.
                    resid_files = intent.getIntExtra(EXTRA_FILES_RES_ID,
                                                     0);
                    resid_titles = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                                                      0);
                    resid_descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                                            0);
                    resid_types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                                     0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename other than "". A null filename
                    // still passes this test and then fails in savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) ?
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false) : false);

                    builtplaylist = null;
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                       sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null &&
                            (resources = getResources()) != null)
                    {
                        builder = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                                                sourcePlaylist.name);
                        if (builder != null)
                        {
                            files = resources.getStringArray(resid_files);
                            titles = resources.getStringArray(resid_titles);
                            descriptions = resources.getStringArray(resid_descriptions);
                            types = resources.getStringArray(resid_types);
                            Playlist.PlaylistExpander expander = builder;
                            // Copies the playback state from the source so it survives the
                            // rebuild.
                            expander.currentIndex = sourcePlaylist.currentIndex;
                            expander.shuffle = sourcePlaylist.shuffle;
                            expander.position = sourcePlaylist.position;
                            expander.repeat = sourcePlaylist.repeat;
                            builtplaylist = expander.addTracks(files,
                                                               titles,
                                                               descriptions,
                                                               types)
                                    .build();
                        }
                    }
                    // CANCEL can cancel the builder from onStartCommand while tracks are added.
                    // That case is reported as CANCELLED_EXPANDING even if a playlist was built,
                    // and currentPlaylist keeps the source.
                    if (builder != null && builder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                       desiredPlaylistID);
                        return;
                    }
                    if (builtplaylist != null)
                    {
                        // EXPANDED is recorded before the optional save, which then replaces it
                        // with SAVING, then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.notifyPlaylistExpanded(builtplaylist);

                        if (builtplaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = builtplaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                               builtplaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding)
                        {
                            savePlaylist(builtplaylist,
                                    filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,
                                       desiredPlaylistID);
                    }
                }
                else
                {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,
                                   null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                String pathstr;

                // Saves whatever currentPlaylist holds; null ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                pathstr = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist,
                             pathstr);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId)
    {
        String action;

        if (intent != null)
        {
            action = intent.getAction();
            // Handled here rather than in onHandleIntent, which processes requests one at a time
            // and would only see CANCEL after the current request ends.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (builder != null)
                {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // The intent is still passed on and queued; onHandleIntent does nothing for CANCEL.
        return super.onStartCommand(intent,
                                    flags,
                                    startId);
    }

}
