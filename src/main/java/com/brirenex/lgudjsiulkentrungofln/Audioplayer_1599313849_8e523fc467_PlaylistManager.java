/*
 * Runs playlist load, save and expand requests one at a time on a background worker thread, and
 * reports each outcome to in-app receivers through local broadcasts. Each status change is written
 * both to a volatile field and to private shared preferences, so other components can check
 * progress through the static readStatus helpers without binding to the service. A loaded or
 * expanded playlist is kept in a static field shared with callers, and it is handed to
 * AudioService before receivers are told. Cancel requests do not wait in the queue: onStartCommand
 * flags the running loader or expander at once, and onHandleIntent checks those flags after the
 * work returns.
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

public class Audioplayer_1599313849_8e523fc467_PlaylistManager extends IntentService {
    /**
     * Returns PREFS followed by a dot.
     */
    public static String getPrefix(){
        return "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599313849_8e523fc467.PlaylistManager.";
    }

    /**
     * Names the shared preferences file that holds the persisted status, and is also the base for
     * the action and broadcast strings.
     */
    private static final String PREFS =
        "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599313849_8e523fc467.PlaylistManager";

    private static final String ACTION_LOAD = PREFS + ".action.LOAD";
    private static final String ACTION_SAVE = PREFS + ".action.SAVE";
    private static final String ACTION_CANCEL = PREFS + ".action.CANCEL";
    private static final String ACTION_EXPAND = PREFS + ".action.EXPAND";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFS + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFS + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFS + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PREFS + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = PREFS + ".broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Mirrors the last status written to preferences; the broadcast helpers read it so that their
     * STATUS extra matches the stored value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
     * hence volatile; nothing clears it, so once set it stays for the life of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on every load and every save, so onDestroy and a cancel request act on whichever
     * loader was created last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so it outlives the service instance, which an IntentService stops once its queue is
     * empty; the broadcast helpers set it before sending so that receivers can fetch it with
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    public Audioplayer_1599313849_8e523fc467_PlaylistManager() {
        super("Audioplayer_1599313849_8e523fc467_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses the broadcaster, so it must exist before any intent is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Builds a load request with a max age of zero, which loadPlaylist treats as accepting a saved
     * list of any age; an intent without this extra falls back to one day instead.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1599313849_8e523fc467_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename );
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled only while it is reading or writing and no save is in
        // progress, so an ongoing save is not flagged as cancelled when the service is destroyed.
        if(status!=PlaylistStatus.SAVING
                &&(loader!=null &&(loader.isReading() || loader.isWriting()))){
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if(expander!=null &&(expander.isRunning() || expander.isPending())){
            expander.cancel();
        }
        super.onDestroy();
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been written yet; otherwise the stored enum name is
     * turned back into a PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper){
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if(prefs!=null && prefs.contains(STATUS_KEY)){
            String value = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            retVal = PlaylistStatus.valueOf(value);
        }
        return retVal;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, since an expansion can end
     * in a save.
     */
    static boolean isLoading(ContextWrapper wrapper){
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper){
        return readStatus(wrapper)==PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper){
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        if (intent == null) return;
        action = intent.getAction();
        // A load sets LOADING first, and loadPlaylist then replaces it with FRESH, STALE,
        // NOT_FOUND or ERROR_LOADING; a cancel overwrites any of these with CANCELLED_LOADING.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day when the extra is absent.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DateUtils.DAY_IN_MILLIS);
            if(filename !=null && !"".equals(filename)){
                Playlist playlist = loadPlaylist(filename,maxAge);
                // Cancellation is checked after loading, so a cancel that arrives mid-read turns
                // the result into CANCELLED_LOADING and an error broadcast, even if a playlist was
                // read.
                if(cancelled
                        || (loader!=null && loader.isCancelled())
                        || (expander!=null && expander.isCancelled())){
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename,null);
                    return;
                }
                // A null playlist without a cancel covers stale, missing and failed reads; the
                // not-loaded broadcast carries the status set by loadPlaylist, so receivers can
                // tell these cases apart.
                if(playlist!=null){
                    broadcastPlaylistLoaded(filename, playlist);
                }else{
                    broadcastPlaylistNotLoaded(filename);
                }
            }else{
                // Null and empty filenames are both rejected before any file is accessed.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename,null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves the shared current playlist, not one carried in the intent; savePlaylist
            // reports ERROR_SAVING when none is set.
            Playlist playlist = currentPlaylist;
            savePlaylist(playlist, filename);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion needs a current playlist; without one it fails at once, and the error
            // broadcast carries no playlist id.
            Playlist oldPlaylist = currentPlaylist;
            String oldPlaylistId = null;
            if(oldPlaylist!=null){
                oldPlaylistId = oldPlaylist.id;
            }else{
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null,null);
                return;
            }
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = false;
            if(!"".equals(filename)){//Must be sure we can save, or ignore it
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
            }
            Playlist newPlaylist = null;
            // Checked before any resources are read, so a cancel that has already arrived skips
            // the expansion entirely.
            if(cancelled){
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null,oldPlaylist.id);
                return;
            }else if(oldPlaylist!=null){
                Resources resources = this.getResources();
                if(resources!=null){
                    // The new expander copies the old playlist's id, title and metadata, and the
                    // four resource arrays are passed to addTracks as files, titles, descriptions
                    // and types, in that order.
                    expander = new Playlist.PlaylistExpander(oldPlaylist.id,oldPlaylist.title);
                    if(expander !=null){
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = oldPlaylist.description;
                        expander.imageUrl = oldPlaylist.imageUrl;
                        expander.link = oldPlaylist.link;
                        expander.language = oldPlaylist.language;
                        newPlaylist = expander
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }
            // A cancel during the build wins over a built playlist: the result is dropped and the
            // old id is reported.
            if(expander!=null && expander.isCancelled()){
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null,oldPlaylistId);
                return;
            }else if(newPlaylist!=null){
                // Order: EXPANDED is set, AudioService gets the new playlist, then the broadcast
                // makes the new one current. Saving comes last, so SAVING and SAVED follow
                // EXPANDED.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(newPlaylist);
                broadcastPlaylistExpanded(newPlaylist);
                // The save runs only after AudioService and receivers already hold the new
                // playlist, so a failed save leaves that playlist current and sends ERROR_SAVING
                // after the EXPANDED broadcast.
                if(saveAfterExpanding){
                    savePlaylist(newPlaylist,filename);
                }
            }else{
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null,oldPlaylistId);
            }
        }else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand().
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        // Runs on the main thread before the request reaches the worker queue, which is what lets
        // a cancel reach a load or expansion already in progress.
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader !=null){
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if(this.expander!=null){
                    expander.cancel();
                }
                // Stopping here leads to onDestroy, which repeats the cancel on any loader or
                // expander that is still active.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the saved list and returns it only when the read is intact, not cancelled and recent
     * enough; each null return sets a status first, except a cancel without an error, which leaves
     * LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist retVal = null;
        loader = new Playlist.PlaylistLoader();
        if(loader!=null){
            try {
                // The time is taken before reading, so a slow read does not add to the computed
                // age.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                if(loader.isCancelled()
                        || loader.hasError()){
                    if(loader.hasError()){
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // With a max age of one day (86,400,000 ms) and a timestamp two days old, age is
                // 172,800,000 and the list is STALE; a timestamp later than now gives a negative
                // age and is also STALE.
                long age = now - loader.timestamp;
                if(maxAgeMillisecs>0 && (age<0 || age > maxAgeMillisecs)){
                    // A max age of zero or less accepts a list of any age.
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                retVal = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService receives the playlist before onHandleIntent sends the loaded
                // broadcast.
                AudioService.onPlaylistLoaded(retVal);
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return retVal;
    }

    /**
     * Checks its inputs, then writes through a new loader that wraps the playlist; this loader
     * replaces the field, so a later cancel or onDestroy sees the writer rather than the last
     * reader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist==null
                || filename==null
                || "".equals(filename)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
            return;
        }
        // SAVING is set again here because the expand path reaches this method with the status at
        // EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null) return;
        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e){
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }
    }



    /**
     * The STATUS extra comes from the field, so setStatus must run before this call for receivers
     * to see why the request failed; the filename and id are added only when they are non-null.
     */
    private void broadcastError(String filename,String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename !=null){
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId!=null){
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if(playlist!=null){
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static current playlist is replaced before sending, so a receiver that calls
            // getCurrentPlaylist sees the new one; the intent carries only the filename and id.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if(playlist!=null){
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Same order as for a load: the current playlist is set first, then the broadcast goes
            // out with only the id and no filename.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Keeps the field and the stored copy in step; every status change in this class goes through
     * here.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        writeStatus(STATUS_KEY, status);
    }

    private void writeStatus(String key, PlaylistStatus status){
        SharedPreferences prefs = this.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call from
                // another component sees the new status as soon as setStatus returns.
                editor.commit();
            }
        }
    }
}
