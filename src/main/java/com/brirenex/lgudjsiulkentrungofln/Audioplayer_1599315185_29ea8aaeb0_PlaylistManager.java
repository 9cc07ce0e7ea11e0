/*
 * An IntentService that runs playlist LOAD, EXPAND and SAVE requests one at a time on its worker
 * thread. It records each phase as a status name in private shared preferences and reports
 * outcomes through local broadcasts. LOAD reads a file through a loader, checks its age and keeps
 * the result in the static loaded playlist. EXPAND builds a new playlist from that stored playlist
 * plus four string-array resources named in the intent, and can then save it; SAVE writes the
 * stored playlist, so both need a LOAD or setLoadedPlaylist first. CANCEL is handled in
 * onStartCommand, which flags the current reader and builder so the worker can see it.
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

public class Audioplayer_1599315185_29ea8aaeb0_PlaylistManager
  extends IntentService
{
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it is shared by every instance and outlives one run of the service within the
   * process. It is set by a successful LOAD, a successful EXPAND and setLoadedPlaylist.
   */
  private static Playlist loadedPlaylist;
  /**
   * Written in onStartCommand and read by the worker thread, hence volatile. Nothing resets it, so
   * once set it stays true for the rest of this instance.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander playlistBuilder;
  private volatile Playlist.PlaylistLoader playlistReader;
  /**
   * Mirrors the last status written to preferences; broadcastError and the NOT_LOADED broadcast
   * read their STATUS extra from here.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audioplayer_1599315185_29ea8aaeb0_PlaylistManager()
  {
    super("Audioplayer_1599315185_29ea8aaeb0_PlaylistManager");
  }
  
  /**
   * Sets max age to 0, which turns off the staleness check in loadPlaylist. An intent without this
   * extra gets a one-day limit in onHandleIntent instead.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599315185_29ea8aaeb0.PlaylistManager.action.LOAD", null, context, Audioplayer_1599315185_29ea8aaeb0_PlaylistManager.class);
    intent.putExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns the playlist only when it loaded fresh; then it is also passed to AudioService. Stale,
   * failed, missing-file and IO-error cases return null and set STALE, ERROR_LOADING or NOT_FOUND.
   * A cancelled reader returns null without changing the status, leaving the caller to report the
   * cancellation.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    this.playlistReader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.playlistReader == null) {
      return playlist;
    }
    try
    {
      // The clock is read before loading, so time spent reading the file is not counted in the
      // age.
      long now = System.currentTimeMillis();
      this.playlistReader.load(this, filename);
      if ((!this.playlistReader.isCancelled()) && (!this.playlistReader.isFailed()))
      {
        // Example: a timestamp 10 000 ms before now with a one-day limit of 86 400 000 gives age
        // 10 000, which passes. A timestamp in the future gives a negative age and counts as stale
        // whenever the check is on.
        long age = now - this.playlistReader.timestamp;
        // A non-positive max age disables the staleness check.
        if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs)))
        {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }
        playlist = this.playlistReader.createPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
      }
      else if (this.playlistReader.isFailed())
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
      return playlist;
    }
    catch (FileNotFoundException e)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
      return playlist;
    }
    catch (IOException e)
    {
      // Falls through to the ERROR_LOADING status below.
      e.printStackTrace();
    }
    setStatus(PlaylistStatus.ERROR_LOADING);
    return playlist;
  }
  
  /**
   * Static so other components can ask for the status without a service instance; returns UNKNOWN
   * when nothing has been stored yet. valueOf throws IllegalArgumentException for a name not in
   * the enum; saveStatus only ever writes enum names.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599315185_29ea8aaeb0.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /**
   * A null playlist, a null or empty filename and an IOException all end in ERROR_SAVING with an
   * error broadcast. Only a completed save sends PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistReader = new Playlist.PlaylistLoader(playlist);
      if (this.playlistReader == null) {
        return;
      }
      try
      {
        this.playlistReader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Updates the field and persists it in one step, so readStatus and this.status agree after each
   * call.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus("STATUS", status);
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING counts as loading here, and also as saving in isSaving, so both report true during
   * an expand.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  private void broadcastSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599315185_29ea8aaeb0.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * The STATUS extra comes from the current field, so setStatus must run before this. Every caller
   * in this class does so.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599315185_29ea8aaeb0.PlaylistManager.broadcast.ERROR");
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
  
  public static String getPrefix()
  {
    return "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599315185_29ea8aaeb0.PlaylistManager.";
  }
  
  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }
  
  private void saveStatus(String key, PlaylistStatus value)
  {
    SharedPreferences prefs = getSharedPreferences("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599315185_29ea8aaeb0.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously, so the value is stored before setStatus returns.
        editor.commit();
      }
    }
  }
  
  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast helper uses this manager, so they depend on onCreate having run first.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A reader that is mid-read or mid-write is marked cancelled, except while the status is
    // SAVING. A builder that is pending or running is cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistReader != null) && ((this.playlistReader.isReading()) || (this.playlistReader.isWriting()))) {
      this.playlistReader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if ((this.playlistBuilder != null) && ((this.playlistBuilder.isPending()) || (this.playlistBuilder.isRunning()))) {
      this.playlistBuilder.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // A null intent is ignored and no status is written.
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599315185_29ea8aaeb0.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME");
      // Defaults to one day when the extra is absent; createLoadIntent always supplies 0.
      long maxAge = intent.getLongExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAge);
      // A cancel that arrives during the load overrides a successful result. The status becomes
      // CANCELLED_LOADING and loadedPlaylist is not updated, although loadPlaylist has already
      // handed the playlist to AudioService.
      if ((this.cancelled) || ((this.playlistReader != null) && (this.playlistReader.isCancelled())) || ((this.playlistBuilder != null) && (this.playlistBuilder.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (playlist != null)
      {
        if (playlist != null)
        {
          Intent broadcast = new Intent();
          broadcast.setAction("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599315185_29ea8aaeb0.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // Stored before the broadcast is sent, so receivers that call getLoadedPlaylist see the
          // new playlist.
          loadedPlaylist = playlist;
          broadcast.putExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME", filename);
          broadcast.putExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcastManager.sendBroadcast(broadcast);
        }
        return;
      }
      // Sent when loadPlaylist returned null without a cancellation. The STATUS extra lets
      // receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
      Intent broadcast = new Intent();
      broadcast.setAction("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599315185_29ea8aaeb0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.STATUS", this.status.name());
      broadcast.putExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(broadcast);
      return;
    }
    if ("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599315185_29ea8aaeb0.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Copied into a local variable so the rest of the expand works on one playlist even if the
      // static field changes.
      Playlist sourcePlaylist = loadedPlaylist;
      if (sourcePlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = sourcePlaylist.id;
      boolean saveAfterExpanding = false;
      // A missing extra yields 0, which is not a valid resource id; getStringArray throws
      // Resources.NotFoundException for it.
      int filesResId = intent.getIntExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = intent.getStringExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME");
      // Requires the flag and a filename that is not empty. A null filename passes this test but
      // is rejected later by savePlaylist with ERROR_SAVING.
      if ((!"".equals(filename)) && (intent.getBooleanExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        saveAfterExpanding = true;
      }
      Playlist expandedPlaylist;
      // A CANCEL received earlier in this instance stops the expand before any resource is read.
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, sourcePlaylist.id);
        expandedPlaylist = null;
        return;
      }
      else if (sourcePlaylist != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          // Replaces any previous builder, so onDestroy and CANCEL act on this one. It takes id
          // and name from the source and copies title, author, description and artwork before
          // expanding with the four arrays.
          this.playlistBuilder = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
          if (this.playlistBuilder != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistExpander expander = this.playlistBuilder;
            expander.title = sourcePlaylist.title;
            expander.author = sourcePlaylist.author;
            expander.description = sourcePlaylist.description;
            expander.artwork = sourcePlaylist.artwork;
            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
      }
      else
      {
        expandedPlaylist = null;
      }
      // Cancellation is checked after the build, so a playlist built while cancel was pending is
      // thrown away.
      if ((this.playlistBuilder != null) && (this.playlistBuilder.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist != null)
      {
        // AudioService is told before the broadcast, and the static playlist is replaced before
        // receivers hear of it.
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null)
        {
          Intent broadcast = new Intent();
          broadcast.setAction("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599315185_29ea8aaeb0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          loadedPlaylist = expandedPlaylist;
          broadcast.putExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          this.broadcastManager.sendBroadcast(broadcast);
        }
        if (saveAfterExpanding)
        {
          // Saves the expanded playlist directly. Its outcome, SAVED or ERROR_SAVING, replaces
          // EXPANDED as the stored status.
          savePlaylist(expandedPlaylist, filename);
          return;
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    if ("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599315185_29ea8aaeb0.PlaylistManager.action.SAVE".equals(action))
    {
      // Writes whatever the static field holds; if nothing was loaded, savePlaylist reports
      // ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(loadedPlaylist, intent.getStringExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME"));
      return;
    }
    // Cancellation itself is handled in onStartCommand.
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread as the intent arrives, so CANCEL takes effect while earlier work is
    // still running instead of waiting in the queue. The intent is still passed to super, and
    // onHandleIntent ignores it when its turn comes.
    if ((intent != null) && ("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599315185_29ea8aaeb0.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistReader != null) {
        this.playlistReader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (this.playlistBuilder != null) {
        this.playlistBuilder.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
