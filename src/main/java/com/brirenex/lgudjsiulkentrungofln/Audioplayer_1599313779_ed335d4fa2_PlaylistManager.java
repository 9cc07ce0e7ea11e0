/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Load reads a file through a PlaylistLoader and,
 * unless the data is stale, hands the playlist to AudioService. Expand builds a new playlist from
 * the shared currentPlaylist plus four string-array resources. Save writes currentPlaylist through
 * a loader built from it. Every state change goes through setStatus, which also stores it in
 * SharedPreferences so the static helpers can read it from any context. A CANCEL intent is acted
 * on in onStartCommand on the main thread, so it can reach a job already running on the worker.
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
import java.util.concurrent.TimeUnit;

public class Audioplayer_1599313779_ed335d4fa2_PlaylistManager extends IntentService {
    /**
     * Set in onCreate; every broadcast goes through it, so events stay inside this app's process.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Static, so it is shared by every instance of the service and by callers of
     * getCurrentPlaylist and setCurrentPlaylist; EXPAND and SAVE both read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Kept in a field while a job runs so onStartCommand and onDestroy can cancel it from the main
     * thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the load in progress, or the save in progress once savePlaylist replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Only ever set to true here, so after one CANCEL, later LOAD intents on this instance report
     * CANCELLED_LOADING and EXPAND intents stop early.
     */
    private volatile boolean cancelled;

    /**
     * Prefix for broadcast actions only; extra keys use the shorter ".PlaylistManager.extra."
     * form.
     */
    public static String getPackagePrefix() {
        return "com.brirenex.lgudjsiulkentrungofln" + ".Audioplayer_1599313779_ed335d4fa2.PlaylistManager.";
    }

    /**
     * Sends a max age of 0, which turns off the staleness check in loadPlaylist because that check
     * only runs when the limit is above 0.
     */
    static Intent loadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent("com.brirenex.lgudjsiulkentrungofln" + ".Audioplayer_1599313779_ed335d4fa2.PlaylistManager.action.LOAD", null, context, Audioplayer_1599313779_ed335d4fa2_PlaylistManager.class);
        intent.putExtra("com.brirenex.lgudjsiulkentrungofln" + ".PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.brirenex.lgudjsiulkentrungofln" + ".PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public Audioplayer_1599313779_ed335d4fa2_PlaylistManager() {
        super("Audioplayer_1599313779_ed335d4fa2_PlaylistManager");
        // Held only in memory until the first setStatus call persists a value.
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, so the broadcast helpers never see it unset.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while SAVING, so a save under way is not marked cancelled when
        // the service is destroyed; a pending or running load is.
        if(!status.equals(PlaylistStatus.SAVING)
                && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        if(null != expander && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread even while onHandleIntent is busy on the worker, which is why
        // CANCEL is handled here. The intent still goes to super, so it is also queued and later
        // ignored by onHandleIntent.
        if(intent != null) {
            final String action = intent.getAction();
            if(("com.brirenex.lgudjsiulkentrungofln" + ".Audioplayer_1599313779_ed335d4fa2.PlaylistManager.action.CANCEL").equals(action)) {
                cancelled = true;
                if(null != loader) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if(null != expander) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (("com.brirenex.lgudjsiulkentrungofln" + ".Audioplayer_1599313779_ed335d4fa2.PlaylistManager.action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra("com.brirenex.lgudjsiulkentrungofln" + ".PlaylistManager.extra.FILENAME");
                // Without the extra the limit is one day (86,400,000 ms); loadIntent always sends
                // 0.
                long maxTrackInfoDurationMillis = intent.getLongExtra("com.brirenex.lgudjsiulkentrungofln" + ".PlaylistManager.extra.MAX_AGE_MILLISECS",
                        TimeUnit.DAYS.toMillis(1));
                // Null or empty filename fails at once with ERROR_LOADING, and nothing is read.
                if(null == playlistFilename || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(playlistFilename, maxTrackInfoDurationMillis);
                // Cancellation wins even when a playlist came back, and it replaces whatever
                // status loadPlaylist set.
                if(cancelled || null != loader && loader.isCancelled() || null != expander && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                } else if(playlist != null) {
                    broadcastPlaylistLoaded(playlist, playlistFilename);
                } else {
                    // A null playlist without cancellation carries the status loadPlaylist chose
                    // (STALE, NOT_FOUND or ERROR_LOADING) in the broadcast.
                    broadcastPlaylistNotLoaded(playlistFilename);
                }
            } else if (("com.brirenex.lgudjsiulkentrungofln" + ".Audioplayer_1599313779_ed335d4fa2.PlaylistManager.action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read the static once so a later change to currentPlaylist cannot swap the source
                // partway through.
                Playlist storedPlaylist = currentPlaylist;
                if (storedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String originalPlaylistId = storedPlaylist.id;
                // Each id defaults to 0 and must name a string-array resource, since
                // Resources.getStringArray throws NotFoundException for an unknown id.
                int filesresid = intent.getIntExtra("com.brirenex.lgudjsiulkentrungofln" + ".PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesresid = intent.getIntExtra("com.brirenex.lgudjsiulkentrungofln" + ".PlaylistManager.extra.TITLES_RES_ID", 0);
                int artistsresid = intent.getIntExtra("com.brirenex.lgudjsiulkentrungofln" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int albumsresid = intent.getIntExtra("com.brirenex.lgudjsiulkentrungofln" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String expandedPlaylistFilename = intent.getStringExtra("com.brirenex.lgudjsiulkentrungofln" + ".PlaylistManager.extra.FILENAME");
                // Example: filename "" means no save; "a.pls" with SAVE_AFTER_EXPANDING true
                // saves; a missing (null) filename passes this test, and savePlaylist then reports
                // ERROR_SAVING.
                boolean expanded = !"".equals(expandedPlaylistFilename)
                        && intent.getBooleanExtra("com.brirenex.lgudjsiulkentrungofln" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, storedPlaylist.id);
                    return;
                } else {
                    Resources resources;
                    // The assignments inside the condition publish the new expander in its field
                    // before expansion starts, so a CANCEL arriving meanwhile can reach it.
                    if(storedPlaylist == null
                            || (resources = getResources()) == null
                            || ((expander = new Playlist.PlaylistExpander(storedPlaylist.id, storedPlaylist.name)) == null))
                        playlist = null;
                    else {
                        String[] files = resources.getStringArray(filesresid);
                        String[] titles = resources.getStringArray(titlesresid);
                        String[] descriptions = resources.getStringArray(artistsresid);
                        String[] trackTypes = resources.getStringArray(albumsresid);
                        // Carry the stored playlist's four fields over to the expander before
                        // building.
                        expander.attributes = storedPlaylist.attributes;
                        expander.metadata = storedPlaylist.metadata;
                        expander.extras = storedPlaylist.extras;
                        expander.properties = storedPlaylist.properties;
                        playlist = expander.expand(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
                // A cancelled expander is reported as CANCELLED_EXPANDING with the pre-expansion
                // id, even if a playlist was built.
                if(null != expander && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist; the next call makes it
                    // currentPlaylist.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);
                    // Saving happens only after the expanded broadcast has gone out, so listeners
                    // hear of the expansion first.
                    if(expanded)
                        savePlaylist(playlist, expandedPlaylistFilename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            } else if (("com.brirenex.lgudjsiulkentrungofln" + ".Audioplayer_1599313779_ed335d4fa2.PlaylistManager.action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String playlistFilename = intent.getStringExtra("com.brirenex.lgudjsiulkentrungofln" + ".PlaylistManager.extra.FILENAME");
                // If currentPlaylist is null or no filename was given, savePlaylist reports
                // ERROR_SAVING instead of writing.
                savePlaylist(currentPlaylist, playlistFilename);
            } else if(("com.brirenex.lgudjsiulkentrungofln" + ".Audioplayer_1599313779_ed335d4fa2.PlaylistManager.action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only for a load that finished and is fresh; every other outcome returns
     * null. Status is set on each path except a cancelled loader, which onHandleIntent then
     * reports.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxTrackInfoDurationMillis) {
        Playlist playlist = null;
        // Stored in the field before load starts so a CANCEL can mark its state while it runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
            try {
                // The time is taken before load, so load time does not count toward the age.
                final long now = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long loadItemsDurationMillis = now - loader.timestamp;
                    // Example: limit 86,400,000 ms and a timestamp two days old give 172,800,000
                    // ms, so STALE and null. A timestamp later than now gives a negative age,
                    // which is also treated as stale.
                    if (maxTrackInfoDurationMillis > 0
                            && (loadItemsDurationMillis < 0 || loadItemsDurationMillis > maxTrackInfoDurationMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent broadcasts
                        // that it loaded.
                        AudioService.onPlaylistLoaded(playlist);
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
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the load loader; with status SAVING, onDestroy will not cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) try {
                loader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFilename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFilename, null);
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String playlistFilename) {
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is updated before sending, so receivers calling getCurrentPlaylist
            // already see the new playlist.
            currentPlaylist = playlist;
            intent.putExtra("com.brirenex.lgudjsiulkentrungofln" + ".PlaylistManager.extra.FILENAME", playlistFilename);
            intent.putExtra("com.brirenex.lgudjsiulkentrungofln" + ".PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell a stale, missing or failed load apart.
        intent.putExtra("com.brirenex.lgudjsiulkentrungofln" + ".PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.brirenex.lgudjsiulkentrungofln" + ".PlaylistManager.extra.FILENAME", playlistFilename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getPackagePrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirenex.lgudjsiulkentrungofln" + ".PlaylistManager.extra.STATUS", status.name());
        // Filename and id are optional; errors from expansion send only the id, and load errors
        // send only the filename.
        if(playlistFilename != null)
            intent.putExtra("com.brirenex.lgudjsiulkentrungofln" + ".PlaylistManager.extra.FILENAME", playlistFilename);
        if(playlistId != null)
            intent.putExtra("com.brirenex.lgudjsiulkentrungofln" + ".PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirenex.lgudjsiulkentrungofln" + ".PlaylistManager.extra.FILENAME", playlistFilename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra("com.brirenex.lgudjsiulkentrungofln" + ".PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * All status changes go through here so the field and the stored copy stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences("com.brirenex.lgudjsiulkentrungofln" + ".Audioplayer_1599313779_ed335d4fa2.PlaylistManager", MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus right after this returns the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been saved yet; valueOf throws for a stored string that
     * is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.brirenex.lgudjsiulkentrungofln" + ".Audioplayer_1599313779_ed335d4fa2.PlaylistManager", MODE_PRIVATE);
        if(preferences != null && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * True while a load or an expansion is under way, going by the stored status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a save or an expansion is under way.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the shared playlist that later EXPAND and SAVE requests use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
