/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread,
 * around one shared playlist held in a static field that each successful load or expand replaces.
 * Every step records a status both in a field and in private shared preferences, so the static
 * readers can check progress from any context without binding to the service. Results go out as
 * local broadcasts (loaded, not loaded, expanded, saved or error) that carry the status, filename
 * or playlist id as extras. A CANCEL request is handled at once on the main thread and flags the
 * loader and expander, which the worker checks after its current step.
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

public class Audioplayer_1599314374_cf0623e04a_PlaylistManager
extends IntentService {
    /**
     * Holds the last value passed to setStatus. It is volatile because the worker thread writes it
     * and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Shared by all instances of the service. It is set by a successful load or expand and by
     * setCurrentPlaylist, and a SAVE or EXPAND request reads it.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent. Once it is true, any later EXPAND or LOAD handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Every action and broadcast name in this class starts with this prefix. Extras use a shorter
     * prefix.
     */
    public static String getActionPrefix() {
        return "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314374_cf0623e04a.PlaylistManager.";
    }

    /**
     * Reads the STATUS key from the same preferences file that storeStatus writes. It falls back
     * to UNKNOWN when the key is absent, and valueOf throws IllegalArgumentException if the stored
     * string names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314374_cf0623e04a.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Counts EXPANDING as loading as well as LOADING.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = Audioplayer_1599314374_cf0623e04a_PlaylistManager.readStatus(ctx);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = Audioplayer_1599314374_cf0623e04a_PlaylistManager.readStatus(ctx);
        if (status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * Also returns true for EXPANDING, so during an expansion both isLoading and isSaving report
     * true.
     */
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = Audioplayer_1599314374_cf0623e04a_PlaylistManager.readStatus(ctx);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * Passes a maximum age of 0, which turns off the age check in loadPlaylist because that check
     * needs a positive value. The one-day default in onHandleIntent applies only when the extra is
     * missing.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314374_cf0623e04a.PlaylistManager.action.LOAD", null, ctx, Audioplayer_1599314374_cf0623e04a_PlaylistManager.class);
        intent.putExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1599314374_cf0623e04a_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Returns the built playlist, or null. Status ends as FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING, and stays LOADING when the loader reports cancellation, which the caller then
     * turns into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            PlaylistStatus errStatus;
            try {
                // The clock is read before loading, so age is measured from the start of the load.
                // For example, with current 10000, a file timestamp of 4000 and a maximum of 5000,
                // age is 6000 and the result is STALE.
                long current = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!(this.loader.isCancelled() || this.loader.hasFailed())) {
                    long age = current - this.loader.timestamp;
                    // A positive maximum age rejects files saved too long ago or in the future
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = this.loader.buildPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told first; the caller stores currentPlaylist and broadcasts
                    // afterwards.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // Returns null when the loader was cancelled or failed. The caller decides which
                // broadcast follows.
                return playlist;
            }
            catch (FileNotFoundException fnf) {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass of it.
                errStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                errStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only through an exception, so the method returns null with NOT_FOUND or
            // ERROR_LOADING set.
            this.setStatus(errStatus);
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it writes through a loader wrapping the playlist and ends with SAVED
     * plus PLAYLIST_SAVED, or ERROR_SAVING plus an error.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets onDestroy see the saver, and onDestroy does not
            // cancel it while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(pl);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }

    /**
     * Keeps the field and the stored preference in step, so readStatus in other components sees
     * the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.storeStatus("STATUS", status);
    }

    /**
     * The STATUS extra is read from the field, so callers call setStatus before this. Filename and
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314374_cf0623e04a.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314374_cf0623e04a.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a readStatus call made right after this one returns the new
     * value.
     */
    private void storeStatus(String prefName, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314374_cf0623e04a.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, status.name());
                editor.commit();
            }
        }
    }

    public Audioplayer_1599314374_cf0623e04a_PlaylistManager() {
        // This name labels the worker thread that runs onHandleIntent.
        super("Audioplayer_1599314374_cf0623e04a_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both broadcast helpers and onHandleIntent use this manager, so it must be set before any
        // intent is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a running or pending loader by setting its state directly, except while saving,
        // so that a save in progress can finish. A running or pending expander is always
        // cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314374_cf0623e04a.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles SAVE, EXPAND and LOAD on the worker thread, one intent at a time. Each branch sets
     * its starting status first so that readers see the work in progress.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist webPlaylist;
            String action = intent.getAction();
            if ("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314374_cf0623e04a.PlaylistManager.action.SAVE".equals(action)) {
                final String filename = intent.getStringExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME");
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audioplayer_1599314374_cf0623e04a_PlaylistManager.currentPlaylist, filename);
                return;
            }
            if ("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314374_cf0623e04a.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the shared playlist so the expansion works on one object
                // even if the field changes.
                final Playlist pl = Audioplayer_1599314374_cf0623e04a_PlaylistManager.currentPlaylist;
                if (pl == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                String playlistId = pl.id;
                // Each resource id defaults to 0 when its extra is missing.
                int filesResId = intent.getIntExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME");
                boolean saveAfterwards = false;
                // A null filename passes this test, so saveAfterwards can still be true, and
                // savePlaylist then rejects the null name with ERROR_SAVING. An empty filename
                // never triggers a save.
                if (!"".equals(filename)) {
                    saveAfterwards = intent.getBooleanExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                // The cancel flag is checked before any resource work starts.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, pl.id);
                    webPlaylist = null;
                    return;
                } else if (pl == null) {
                    webPlaylist = null;
                } else {
                    Resources resources = this.getResources();
                    webPlaylist = null;
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                        webPlaylist = null;
                        if (this.expander != null) {
                            // getStringArray throws Resources.NotFoundException for an id that
                            // names no array, such as the default 0.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Copies the source playlist's metadata onto the expanded one; only
                            // the tracks come from the resource arrays.
                            this.expander.description = pl.description;
                            this.expander.artwork = pl.artwork;
                            this.expander.author = pl.author;
                            this.expander.category = pl.category;
                            webPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancelled expander wins over any playlist it built, and currentPlaylist stays
                // unchanged.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (webPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist. currentPlaylist
                    // is replaced by the expanded one only below.
                    AudioService.onPlaylistExpanded(webPlaylist);
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                if (webPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314374_cf0623e04a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before the broadcast, so receivers that call
                    // getCurrentPlaylist see the expanded version.
                    Audioplayer_1599314374_cf0623e04a_PlaylistManager.currentPlaylist = webPlaylist;
                    broadcast.putExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.PLAYLIST_ID", webPlaylist.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
                // Runs after the PLAYLIST_EXPANDED broadcast, so the final status becomes SAVED or
                // ERROR_SAVING rather than EXPANDED.
                if (webPlaylist != null && saveAfterwards) {
                    this.savePlaylist(webPlaylist, filename);
                }
                return;
            }
            if ("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314374_cf0623e04a.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME");
                // The default is one day when the extra is absent; createLoadIntent passes 0 to
                // turn the check off.
                long maxAgeMilliSecs = intent.getLongExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                webPlaylist = this.loadPlaylist(filename, maxAgeMilliSecs);
                // Cancellation outranks a loaded playlist. An expander left over from an earlier
                // EXPAND in this instance counts too, and currentPlaylist is not touched.
                if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if (webPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314374_cf0623e04a.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before broadcasting, so receivers can read the new playlist at once.
                    Audioplayer_1599314374_cf0623e04a_PlaylistManager.currentPlaylist = webPlaylist;
                    broadcast.putExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.PLAYLIST_ID", webPlaylist.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                    return;
                }
                // Reached for stale, missing or failed loads. The STATUS extra tells which one
                // happened.
                Intent broadcast = new Intent();
                broadcast.setAction("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314374_cf0623e04a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.STATUS", this.status.name());
                broadcast.putExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(broadcast);
                return;
            }
            // CANCEL was already handled in onStartCommand, so nothing is left to do here.
            if ("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314374_cf0623e04a.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }
}
