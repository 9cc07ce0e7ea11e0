/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * driven by LOAD, EXPAND and SAVE intent actions. A load fills the static currentPlaylist, an
 * expand rebuilds that playlist from string-array resources and can then save it, and a save
 * writes currentPlaylist to a file. Every step goes through setStatus, which updates the in-memory
 * status and also commits it to private SharedPreferences, so the static isXxx and getStatus
 * checks can read progress from any Context. Results go out as local broadcasts. A CANCEL intent
 * is caught in onStartCommand on the main thread and flags the worker's loader and expander
 * through volatile fields.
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

public class Audioplayer_1599313925_a638907e83_PlaylistManager extends IntentService
 {
   /**
    * Static, so it outlives any one service instance; a successful load or expand replaces it, and
    * SAVE and EXPAND read it.
    */
   private static Playlist currentPlaylist;
   /**
    * Used by both loading and saving; volatile because onStartCommand and onDestroy touch it on
    * the main thread while onHandleIntent runs on the worker.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set once a CANCEL arrives and checked by the worker after a load or before an expand.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcastManager;
 
   public Audioplayer_1599313925_a638907e83_PlaylistManager() {
     super("Audioplayer_1599313925_a638907e83_PlaylistManager");
   }
 
   static Intent createLoadIntent(Context context, String filename)
   {
     Intent intent = new Intent("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599313925_a638907e83.PlaylistManager.action.LOAD", null, context, Audioplayer_1599313925_a638907e83_PlaylistManager.class);
     intent.putExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME", filename);
 
     // A max age of 0 turns off the staleness check in loadPlaylist, so a load started from this
     // intent accepts a playlist of any age.
     intent.putExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
     return intent;
   }
 
   /**
    * Returns the playlist, or null when it is stale, missing, unreadable or cancelled after the
    * header read; the matching status has been set by the time it returns, except after a cancel.
    */
   private Playlist loadPlaylist(String filename, long maxAge) {
     Playlist playlist = null;
     this.loader = new Playlist.PlaylistLoader();
 
     if (this.loader != null) {
       try {
         long now = System.currentTimeMillis();
         // The header is read first, so the age can be checked before the full playlist is read.
         this.loader.readHeader(this, filename);
 
         if (!this.loader.isCancelled()) {
           if (!this.loader.hasError())
           {
             // For example, with maxAge = 86,400,000 (one day) and a header timestamp 90,000,000
             // ms before now, playlistAge exceeds maxAge and the result is STALE with no playlist.
             long playlistAge = now - this.loader.timestamp;
 
             // A positive maxAge rejects playlists older than it (or dated in the future)
             if ((maxAge > 0L) && ((playlistAge < 0L) || (playlistAge > maxAge)))
             {
               setStatus(PlaylistStatus.STALE);
             }
             else
             {
               playlist = this.loader.readPlaylist(this);
 
               setStatus(PlaylistStatus.FRESH);
 
               AudioService.onPlaylistLoaded(playlist);
             }
           }
           else
           {
             setStatus(PlaylistStatus.ERROR_LOADING);
           }
         }
       }
       catch (FileNotFoundException e) {
         setStatus(PlaylistStatus.NOT_FOUND);
       }
       catch (IOException ioException) {
         ioException.printStackTrace();
         setStatus(PlaylistStatus.ERROR_LOADING);
       }
     }
 
     return playlist;
   }
 
   /**
    * Reads the status the running service last committed; UNKNOWN when nothing has been stored
    * yet.
    */
   static PlaylistStatus getStatus(ContextWrapper cw) {
     PlaylistStatus status = PlaylistStatus.UNKNOWN;
 
     SharedPreferences preferences = cw.getSharedPreferences("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599313925_a638907e83.PlaylistManager", Context.MODE_PRIVATE);
     if ((preferences != null) && (preferences.contains("STATUS"))) {
       status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
     }
 
     return status;
   }
 
   public static String getPrefix() {
     return "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599313925_a638907e83.PlaylistManager.";
   }
 
   static void setCurrentPlaylist(Playlist playlist)
   {
     currentPlaylist = playlist;
   }
 
   /**
    * Stores SAVING, then SAVED with a PLAYLIST_SAVED broadcast on success. A null playlist, a null
    * or empty filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
     if ((playlist != null) && (filename != null) && (!"".equals(filename)))
     {
       setStatus(PlaylistStatus.SAVING);
       this.loader = new Playlist.PlaylistLoader(playlist);
 
       if (this.loader == null) {
         return;
       }
       try {
         this.loader.save(this, filename);
 
         setStatus(PlaylistStatus.SAVED);
         sendSavedBroadcast(filename);
         return;
       }
       catch (IOException ioException) {
         ioException.printStackTrace();
       }
     }
 
     setStatus(PlaylistStatus.ERROR_SAVING);
     sendErrorBroadcast(filename, null);
   }
 
   /**
    * Keeps the field (read by onDestroy and the error broadcasts) and the persisted copy (read by
    * the static checks) in step.
    */
   private void setStatus(PlaylistStatus newStatus) {
     this.status = newStatus;
     putStatus("STATUS", newStatus);
   }
 
   private void sendSavedBroadcast(String filename) {
     Intent finishedIntent = new Intent();
     finishedIntent.setAction("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599313925_a638907e83.PlaylistManager.broadcast.PLAYLIST_SAVED");
     finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
     finishedIntent.putExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME", filename);
     this.broadcastManager.sendBroadcast(finishedIntent);
   }
 
   private void putStatus(String key, PlaylistStatus status)
   {
     SharedPreferences preferences = getSharedPreferences("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599313925_a638907e83.PlaylistManager", Context.MODE_PRIVATE);
     if (preferences != null) {
       SharedPreferences.Editor editor = preferences.edit();
       if (editor != null) {
         editor.putString(key, status.name());
         // commit writes synchronously, so a static getStatus call made right after sees the new
         // value.
         editor.commit();
       }
     }
   }
 
   /**
    * Sends the current status name, so callers set the failure status before calling this.
    */
   private void sendErrorBroadcast(String filename, String playlistId) {
     Intent finishedIntent = new Intent();
     finishedIntent.setAction("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599313925_a638907e83.PlaylistManager.broadcast.ERROR");
     finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
     finishedIntent.putExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.STATUS", this.status.name());
     if (filename != null) {
       finishedIntent.putExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME", filename);
     }
     if (playlistId != null) {
       finishedIntent.putExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.PLAYLIST_ID", playlistId);
     }
     this.broadcastManager.sendBroadcast(finishedIntent);
   }
 
   static Playlist getCurrentPlaylist() {
     return currentPlaylist;
   }
 
   static boolean isExpanding(ContextWrapper cw) {
     boolean isExpanding = false;
     PlaylistStatus status = getStatus(cw);
     if ((status == PlaylistStatus.EXPANDING)) {
       isExpanding = true;
     }
     return isExpanding;
   }
 
   static boolean isLoadingOrExpanding(ContextWrapper cw) {
     boolean isLoadingOrExpanding = false;
     PlaylistStatus status = getStatus(cw);
     if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
       isLoadingOrExpanding = true;
     }
     return isLoadingOrExpanding;
   }
 
   static boolean isSavingOrExpanding(ContextWrapper cw) {
     boolean isSavingOrExpanding = false;
     PlaylistStatus status = getStatus(cw);
     if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
       isSavingOrExpanding = true;
     }
     return isSavingOrExpanding;
   }
 
   @Override
   public void onCreate()
   {
     super.onCreate();
 
     this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }
 
   @Override
   public void onDestroy()
   {
     // Saving reuses this.loader, so the SAVING check keeps a save in progress from being marked
     // cancelled when the service is destroyed.
     if ((this.status != PlaylistStatus.SAVING) && 
       (this.loader != null) && ((
       (this.loader.isPending()) || (this.loader.isRunning())))) {
       this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
     }
     if ((this.expander != null) && 
       ((this.expander.isPending()) || (this.expander.isRunning()))) {
       this.expander.cancel();
     }
 
     super.onDestroy();
   }
 
   /**
    * Runs on the worker thread for each queued intent, one after another. CANCEL intents also
    * arrive here and do nothing.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
     if (intent == null) {
       return;
     }
 
     String action = intent.getAction();
     long maxAge;
     if ("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599313925_a638907e83.PlaylistManager.action.LOAD".equals(action)) {
       setStatus(PlaylistStatus.LOADING);
 
       String filename = intent.getStringExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME");
       // An intent without this extra gets a one-day max age; createLoadIntent always sends 0.
       maxAge = intent.getLongExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
 
       if ((filename == null) || (filename.equals(""))) {
         setStatus(PlaylistStatus.ERROR_LOADING);
         sendErrorBroadcast(filename, null);
       } else {
         Playlist playlist = loadPlaylist(filename, maxAge);
 
         // A cancel takes precedence over any result, so a playlist read before the cancel is not
         // broadcast or stored.
         if ((this.cancelled) || 
           ((this.loader != null) && (this.loader.isCancelled())) || (
           (this.expander != null) && (this.expander.isCancelled())))
         {
           setStatus(PlaylistStatus.CANCELLED_LOADING);
           sendErrorBroadcast(filename, null);
         } else if (playlist != null) {
           if (playlist != null) {
             Intent finishedIntent = new Intent();
             finishedIntent.setAction("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599313925_a638907e83.PlaylistManager.broadcast.PLAYLIST_LOADED");
             finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
             currentPlaylist = playlist;
             finishedIntent.putExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME", filename);
             finishedIntent.putExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
             this.broadcastManager.sendBroadcast(finishedIntent);
           }
         } else {
           // The status (STALE, NOT_FOUND or ERROR_LOADING) lets receivers tell why nothing was
           // loaded.
           Intent finishedIntent = new Intent();
           finishedIntent.setAction("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599313925_a638907e83.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
           finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
           finishedIntent.putExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.STATUS", this.status.name());
           finishedIntent.putExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME", filename);
           this.broadcastManager.sendBroadcast(finishedIntent);
         }
       }
     } else if ("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599313925_a638907e83.PlaylistManager.action.EXPAND".equals(action)) {
       setStatus(PlaylistStatus.EXPANDING);
 
       String filename;
       boolean shouldSaveAfterExpanding;
       String playlistId;
       Playlist playlist;
       // Takes a local copy so that later writes to the static field don't change the source while
       // it is being expanded.
       Playlist sourcePlaylist = currentPlaylist;
 
       if (sourcePlaylist != null) {
         playlistId = sourcePlaylist.id;
 
         int filesResId = intent.getIntExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILES_RES_ID", 0);
 
         int titlesResId = intent.getIntExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.TITLES_RES_ID", 0);
 
         int descriptionsResId = intent.getIntExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
 
         int trackTypesResId = intent.getIntExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
 
         filename = intent.getStringExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME");
 
         // An empty filename never triggers a save, whatever the SAVE_AFTER_EXPANDING extra says.
         shouldSaveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
 
         if (this.cancelled) {
           setStatus(PlaylistStatus.CANCELLED_EXPANDING);
           sendErrorBroadcast(null, sourcePlaylist.id);
           playlist = null;
           return;
         } else if (sourcePlaylist != null) {
           Resources res = getResources();
           if (res != null) {
             // The expander starts from the source's id and title, and the lines below copy its
             // uri, station and segment start time, so the rebuilt playlist keeps these values
             // with the new tracks.
             this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
 
             if (this.expander != null) {
               // Missing resource-id extras default to 0 and are passed to getStringArray
               // unchanged.
               String[] tracks = res.getStringArray(filesResId);
               String[] titles = res.getStringArray(titlesResId);
               String[] descriptions = res.getStringArray(descriptionsResId);
               String[] trackTypes = res.getStringArray(trackTypesResId);
               Playlist.PlaylistExpander playlistExpander = this.expander;
               playlistExpander.uri = sourcePlaylist.uri;
               playlistExpander.stationName = sourcePlaylist.stationName;
               playlistExpander.stationId = sourcePlaylist.stationId;
               playlistExpander.segmentStartTime = sourcePlaylist.segmentStartTime;
 
               playlist = playlistExpander.withTracks(tracks, titles, descriptions, trackTypes).build();
             } else {
               playlist = null;
             }
           }
           else
             playlist = null;
         }
         else {
           playlist = null;
         }
       }
       else
       {
         setStatus(PlaylistStatus.ERROR_EXPANDING);
         sendErrorBroadcast(null, null);
         return;
       }
       // The expander's own cancelled state is checked after build, because a CANCEL may arrive
       // while tracks are being added.
       if ((this.expander != null) && (this.expander.isCancelled())) {
         setStatus(PlaylistStatus.CANCELLED_EXPANDING);
         sendErrorBroadcast(null, playlistId);
       } else if (playlist != null) {
         setStatus(PlaylistStatus.EXPANDED);
 
         // AudioService receives the expanded playlist, before currentPlaylist is replaced.
         AudioService.onPlaylistExpanded(playlist);
 
         if (playlist != null) {
           Intent finishedIntent = new Intent();
           finishedIntent.setAction("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599313925_a638907e83.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
           finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
           currentPlaylist = playlist;
           finishedIntent.putExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
           this.broadcastManager.sendBroadcast(finishedIntent);
         }
 
         // savePlaylist overwrites EXPANDED with SAVING and then SAVED or ERROR_SAVING, so the
         // final stored status reflects the save.
         if (shouldSaveAfterExpanding) {
           savePlaylist(playlist, filename);
         }
       } else {
         setStatus(PlaylistStatus.ERROR_EXPANDING);
         sendErrorBroadcast(null, playlistId);
       }
     } else if ("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599313925_a638907e83.PlaylistManager.action.SAVE".equals(action)) {
       setStatus(PlaylistStatus.SAVING);
 
       // Saves whatever currentPlaylist holds; a null playlist or filename ends in ERROR_SAVING.
       String filename = intent.getStringExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME");
 
       savePlaylist(currentPlaylist, filename);
     } else {
       // Cancellation is handled in onStartCommand
       "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599313925_a638907e83.PlaylistManager.action.CANCEL".equals(action);
     }
   }
 
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
     // Runs on the main thread as each start request arrives, before the intent is queued, so a
     // cancel can reach work already running on the worker.
     if ((intent != null) && ("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599313925_a638907e83.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
       this.cancelled = true;
       if (this.loader != null) {
         this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
       }
       if (this.expander != null) {
         this.expander.cancel();
       }
       stopSelf();
     }
     // Passing the intent on queues it as usual, including CANCEL, which onHandleIntent ignores.
     return super.onStartCommand(intent, flags, startId);
   }
 }
