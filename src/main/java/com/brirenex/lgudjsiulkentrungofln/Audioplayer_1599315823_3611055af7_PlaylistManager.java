/*
 * Runs playlist work on the IntentService worker thread. The incoming action chooses one of three
 * jobs: load a saved playlist from a file, add tracks named by string-array resources to the
 * current playlist, or save the current playlist to a file. Each step records progress through
 * setStatus, which stores the status name in shared preferences so the static helpers can read it
 * from any context. Each outcome goes out as a local broadcast. The static currentPlaylist is
 * shared: a successful load or expansion replaces it, and expand and save both read it, so one of
 * those or setCurrentPlaylist must come first.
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

public class Audioplayer_1599315823_3611055af7_PlaylistManager
extends IntentService {

  /**
   * Shared-preferences file for the last status; getStatus and putStatus both open this name, so
   * renaming it loses the stored status.
   */
  private static final String PREFS_NAME = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599315823_3611055af7.PlaylistManager";

  /**
   * Prefix for both the actions this service accepts and the broadcasts it sends; getActionPrefix
   * returns it unchanged.
   */
  private static final String ACTION_BASE = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599315823_3611055af7.PlaylistManager.";

  /**
   * Extra keys use a separate, shorter prefix than actions, and are shared by request intents and
   * broadcasts.
   */
  private static final String EXTRA_BASE = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.";

  public static String getActionPrefix() {
    return ACTION_BASE;
  }

  public static final String ACTION_EXPAND = ACTION_BASE
      + "action.EXPAND";

  public static final String ACTION_LOAD = ACTION_BASE
      + "action.LOAD";

  public static final String ACTION_SAVE = ACTION_BASE
      + "action.SAVE";

  public static final String ACTION_CANCEL = ACTION_BASE
      + "action.CANCEL";

  public static final String EXTRA_FILES_RES_ID = EXTRA_BASE
      + "FILES_RES_ID";

  public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE
      + "TITLES_RES_ID";

  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE
      + "DESCRIPTIONS_RES_ID";

  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE
      + "TRACK_TYPES_RES_ID";

  public static final String EXTRA_FILENAME = EXTRA_BASE
      + "FILENAME";

  /**
   * Load accepts a file only if its timestamp is within this many milliseconds of now; zero or
   * negative turns the age check off.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE
      + "MAX_AGE_MILLISECS";

  /**
   * Honoured only when the request also carries a filename; an empty one turns saving off.
   */
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE
      + "SAVE_AFTER_EXPANDING";

  /**
   * Carries the PlaylistStatus name current when an error or not-loaded broadcast is built.
   */
  public static final String EXTRA_STATUS = EXTRA_BASE
      + "STATUS";

  public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE
      + "PLAYLIST_ID";

  public static final String BROADCAST_ERROR = ACTION_BASE
      + "broadcast.ERROR";

  public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE
      + "broadcast.PLAYLIST_LOADED";

  public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE
      + "broadcast.PLAYLIST_NOT_LOADED";

  public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE
      + "broadcast.PLAYLIST_EXPANDED";

  public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE
      + "broadcast.PLAYLIST_SAVED";

  public static final String STATUS_PREF = "STATUS";

  /**
   * Loader for the latest load or save, kept in a field so onStartCommand and onDestroy, which run
   * on the main thread, can mark it cancelled while the worker uses it.
   */
  private volatile Playlist.PlaylistLoader loader;

  /**
   * Expander for the latest expansion, likewise cancellable from the main thread; it stays set
   * after its request ends.
   */
  private volatile Playlist.PlaylistExpander builder;

  /**
   * Mirrors the stored preference and is read when building broadcasts and in onDestroy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set by a cancel intent and not cleared anywhere in this class, so later load or expand
   * requests on the same instance also end as cancelled.
   */
  private volatile boolean cancelled;

  /**
   * Static so it outlives the service instance, which IntentService stops once its queue is empty.
   */
  private static Playlist currentPlaylist;

  /**
   * Assigned in onCreate; every broadcast helper uses it.
   */
  private LocalBroadcastManager broadcaster;

  /**
   * The simple class name becomes the IntentService worker thread name.
   */
  public Audioplayer_1599315823_3611055af7_PlaylistManager() {
    super(Audioplayer_1599315823_3611055af7_PlaylistManager.class
        .getSimpleName());
  }

  /**
   * Handles one queued intent at a time on the worker thread; a null intent or an unknown action
   * does nothing.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day when absent; createLoadIntent passes 0, which accepts a file of any
        // age.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            DateUtils.DAY_IN_MILLIS);
        // A missing or empty filename fails before any loader is made, and a null name leaves the
        // error broadcast without a filename extra.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Cancellation is checked after loading returns, so a loaded playlist is not broadcast,
          // though loadPlaylist has already passed a fresh one to AudioService.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if ((loader != null && loader.isCancelled())
              || (builder != null && builder.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null) {
            broadcastPlaylistLoaded(filename, playlist);
          }
          else {
            broadcastPlaylistNotLoaded(filename);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion builds on whatever playlist was last loaded, expanded or set; with none there
        // is nothing to add to.
        Playlist basePlaylist = currentPlaylist;
        if (basePlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        else {
          String baseId = basePlaylist.id;
          // Each id defaults to 0 when absent and must name a string-array resource for the
          // lookups below.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns saving off; a null one lets the flag through, and savePlaylist
          // then reports ERROR_SAVING.
          boolean saveAfterExpanding = "".equals(filename) ? false : intent
              .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist playlist;
          // A cancel that arrives before expansion starts ends the request here, without making an
          // expander.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, baseId);
            playlist = null;
            return;
          }
          else {
            final Resources resources = getResources();
            if (resources == null) {
              playlist = null;
            }
            else {
              // Stored in the field before tracks are added, so a cancel arriving meanwhile can
              // reach it; it starts from the base id and title, and the metadata is copied below.
              builder = new Playlist.PlaylistExpander(basePlaylist.id,
                  basePlaylist.title);
              if (builder == null) {
                playlist = null;
              }
              else {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources
                    .getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                builder.description = basePlaylist.description;
                builder.artwork = basePlaylist.artwork;
                builder.author = basePlaylist.author;
                builder.category = basePlaylist.category;
                playlist = builder.addTracks(files, titles, descriptions,
                    trackTypes).build();
              }
            }
          }
          // Checked after build, so a cancel during expansion discards the result even if build
          // returned one.
          if (builder != null && builder.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, baseId);
          }
          else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // This is called with the expanded playlist before broadcastPlaylistExpanded puts the
            // expanded one into currentPlaylist.
            AudioService.onPlaylistExpanded(playlist);
            // The broadcast comes before the save, and the save writes the expanded playlist
            // passed here.
            broadcastPlaylistExpanded(playlist);
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, baseId);
          }
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // May be null, which savePlaylist reports as ERROR_SAVING.
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
        ;
      }
    }
  }

  /**
   * Returns a playlist only when the file loads, is neither cancelled nor failed, and is fresh
   * enough; every other path returns null, with the status telling why.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before loading so the age is measured from when the load began.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.isFailed()) {
          // Example: maxAge 86400000 and a timestamp 90000000 ms before now give age 90000000,
          // above maxAge, so STALE; a timestamp 5000 ms ahead gives age -5000, also STALE.
          long age = now - loader.timestamp;
          // with a positive maxAge, a playlist that is too old or dated in the future is stale
          if (maxAge > 0
              && (age < 0 || age > maxAge)) {
            setStatus(PlaylistStatus.STALE);
          }
          else {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    if (playlist != null) {
      Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // The shared playlist is replaced before sending, so a receiver calling getCurrentPlaylist
      // gets this one.
      currentPlaylist = playlist;
      broadcast.putExtra(EXTRA_FILENAME, filename);
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcaster.sendBroadcast(broadcast);
    }
  }

  private void broadcastPlaylistExpanded(Playlist playlist) {
    if (playlist != null) {
      Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // As with loading, the expanded playlist becomes current before receivers hear of it.
      currentPlaylist = playlist;
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcaster.sendBroadcast(broadcast);
    }
  }

  /**
   * Validates before any I/O, then writes through a PlaylistLoader that wraps the playlist and
   * replaces the loader field, so a cancel now targets the save.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else {
      // Set again because the expand path calls this directly while status is still EXPANDED.
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  /**
   * A save in progress is spared by the SAVING check, while pending or running loads and
   * expansions are marked cancelled so the worker's checks see it.
   */
  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING && loader != null
        && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if (builder != null && (builder.isPending() || builder.isRunning())) {
      builder.cancel();
    }
    super.onDestroy();
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel takes effect while the worker
   * is still busy; stopSelf then leads to onDestroy, which cancels again.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (builder != null) {
          builder.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * commit writes synchronously, so getStatus from another component right after sees the new
   * value.
   */
  private void setStatus(PlaylistStatus value) {
    status = value;
    putStatus(STATUS_PREF, value);
  }

  private void broadcastPlaylistNotLoaded(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(broadcast);
  }

  /**
   * Filename and playlist id extras are added only when non-null; load and save errors pass the
   * filename, and expand errors pass the base id.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(broadcast);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(broadcast);
  }

  /**
   * Works without a running service and returns UNKNOWN when nothing is stored; valueOf throws if
   * the stored string is not a PlaylistStatus name.
   */
  static PlaylistStatus getStatus(ContextWrapper ctxWrap) {
    PlaylistStatus value = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = ctxWrap.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sp != null && sp.contains(STATUS_PREF)) {
      value = PlaylistStatus.valueOf(sp.getString(STATUS_PREF,
          PlaylistStatus.UNKNOWN.name()));
    }
    return value;
  }

  private void putStatus(String pref, PlaylistStatus value) {
    SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor editor = sp.edit();
      if (editor != null) {
        editor.putString(pref, value.name());
        editor.commit();
      }
    }
  }

  /**
   * A max age of 0 turns the staleness check off, so a file of any age loads.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent load = new Intent(ACTION_LOAD, null, context,
        Audioplayer_1599315823_3611055af7_PlaylistManager.class);
    load.putExtra(EXTRA_FILENAME, filename);
    load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return load;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper ctxWrap) {
    return getStatus(ctxWrap) == PlaylistStatus.EXPANDING ? true : false;
  }

  static boolean isSavingOrExpanding(ContextWrapper ctxWrap) {
    PlaylistStatus current = getStatus(ctxWrap);
    return current == PlaylistStatus.SAVING
        || current == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper ctxWrap) {
    PlaylistStatus current = getStatus(ctxWrap);
    return current == PlaylistStatus.LOADING
        || current == PlaylistStatus.EXPANDING;
  }

  /**
   * Lets other code provide the base for a later expand or save without loading a file.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

}
