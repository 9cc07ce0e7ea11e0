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
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. Each status
 * change is also written to shared preferences, so other components can read it through the static
 * helpers without binding to the service.
 */
public class Audioplayer_1599315185_29ea8aaeb0_PlaylistManager
  extends IntentService
{
  private LocalBroadcastManager broadcastManager;
  private static Playlist loadedPlaylist;
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander playlistBuilder;
  private volatile Playlist.PlaylistLoader playlistReader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audioplayer_1599315185_29ea8aaeb0_PlaylistManager()
  {
    super("Audioplayer_1599315185_29ea8aaeb0_PlaylistManager");
  }
  
  /**
   * Builds a LOAD intent with a max age of 0, so loads started here never count as stale. The
   * one-day default in onHandleIntent applies only when the extra is absent.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599315185_29ea8aaeb0.PlaylistManager.action.LOAD", null, paramContext, Audioplayer_1599315185_29ea8aaeb0_PlaylistManager.class);
    localIntent.putExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns null when the reader is cancelled or failed, the file is stale or missing, or an
   * IOException occurs. Status is set in each case except cancel/fail, which the caller detects
   * itself.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.playlistReader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localPlaylistLoader = this.playlistReader;
    Playlist localPlaylist = null;
    if (localPlaylistLoader == null) {
      return localPlaylist;
    }
    try
    {
      long l1 = System.currentTimeMillis();
      this.playlistReader.load(this, paramString);
      if ((!this.playlistReader.isCancelled()) && (!this.playlistReader.isFailed()))
      {
        // Age of the stored playlist. A negative age means the timestamp lies in the future, which
        // is treated as stale too. With a max age of 86400000, a file saved 90000000 ms ago is
        // stale.
        long l2 = l1 - this.playlistReader.timestamp;
        // A non-positive max age disables the staleness check.
        if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
        {
          setStatus(PlaylistStatus.STALE);
          return localPlaylist;
        }
        localPlaylist = this.playlistReader.createPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(localPlaylist);
      }
      else if (this.playlistReader.isFailed())
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
      return localPlaylist;
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
      return localPlaylist;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
    setStatus(PlaylistStatus.ERROR_LOADING);
    return localPlaylist;
  }
  
  /**
   * Reads the status saved by setStatus, or UNKNOWN if none is stored. valueOf throws
   * IllegalArgumentException if the stored string is not a PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599315185_29ea8aaeb0.PlaylistManager", Context.MODE_PRIVATE);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      return PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  /**
   * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
   * broadcast, with no SAVING step.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistReader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.playlistReader == null) {
        return;
      }
      try
      {
        this.playlistReader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * The preference is written with commit(), which is synchronous, so readStatus in another
   * component sees the new value as soon as this returns. broadcastError reads this.status, so
   * call this first.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    saveStatus("STATUS", paramPlaylistStatus);
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING counts as both loading and saving.
   */
  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  private void broadcastSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599315185_29ea8aaeb0.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599315185_29ea8aaeb0.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  public static String getPrefix()
  {
    return "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599315185_29ea8aaeb0.PlaylistManager.";
  }
  
  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }
  
  private void saveStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599315185_29ea8aaeb0.PlaylistManager", Context.MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }
  
  static void setLoadedPlaylist(Playlist paramPlaylist)
  {
    loadedPlaylist = paramPlaylist;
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
    // A reader that is still busy is marked cancelled when the service is destroyed, unless a save
    // is in progress. That way a write is not abandoned partway.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistReader != null) && ((this.playlistReader.isReading()) || (this.playlistReader.isWriting()))) {
      this.playlistReader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if ((this.playlistBuilder != null) && ((this.playlistBuilder.isPending()) || (this.playlistBuilder.isRunning()))) {
      this.playlistBuilder.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    // A null intent is possible when the system restarts the service. Nothing is done in that
    // case.
    if (paramIntent == null) {
      return;
    }
    String str1 = paramIntent.getAction();
    if ("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599315185_29ea8aaeb0.PlaylistManager.action.LOAD".equals(str1))
    {
      setStatus(PlaylistStatus.LOADING);
      String str = paramIntent.getStringExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME");
      // 86400000 ms is one day. It is used only if the caller sent no max age.
      long l = paramIntent.getLongExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((str == null) || ("".equals(str)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str, null);
        return;
      }
      Playlist localPlaylist = loadPlaylist(str, l);
      // Cancellation takes precedence over any playlist that was loaded. A builder still present
      // from an earlier EXPAND is checked too.
      if ((this.cancelled) || ((this.playlistReader != null) && (this.playlistReader.isCancelled())) || ((this.playlistBuilder != null) && (this.playlistBuilder.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(str, null);
        return;
      }
      if (localPlaylist != null)
      {
        if (localPlaylist != null)
        {
          Intent localIntent = new Intent();
          localIntent.setAction("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599315185_29ea8aaeb0.PlaylistManager.broadcast.PLAYLIST_LOADED");
          localIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The static playlist is replaced before the broadcast, so receivers calling
          // getLoadedPlaylist see the new one.
          loadedPlaylist = localPlaylist;
          localIntent.putExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME", str);
          localIntent.putExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
          this.broadcastManager.sendBroadcast(localIntent);
        }
        return;
      }
      paramIntent = new Intent();
      paramIntent.setAction("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599315185_29ea8aaeb0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      paramIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status carries the reason: STALE, NOT_FOUND or ERROR_LOADING, or whatever was last set
      // if the reader was failed without an exception.
      paramIntent.putExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.STATUS", this.status.name());
      paramIntent.putExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME", str);
      this.broadcastManager.sendBroadcast(paramIntent);
      return;
    }
    if ("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599315185_29ea8aaeb0.PlaylistManager.action.EXPAND".equals(str1))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist localPlaylist1 = loadedPlaylist;
      // EXPAND needs a playlist already loaded by LOAD or setLoadedPlaylist.
      if (localPlaylist1 == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String str = localPlaylist1.id;
      int j = 0;
      // All four resource ids are needed. With the default 0, getStringArray throws
      // Resources.NotFoundException.
      int k = paramIntent.getIntExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILES_RES_ID", 0);
      int m = paramIntent.getIntExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.TITLES_RES_ID", 0);
      int n = paramIntent.getIntExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int i1 = paramIntent.getIntExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String str2 = paramIntent.getStringExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME");
      // A null filename passes this check. savePlaylist then rejects it with ERROR_SAVING after
      // the expand has succeeded.
      if ((!"".equals(str2)) && (paramIntent.getBooleanExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        j = 1;
      }
      Playlist localPlaylist2;
      // The cancelled flag is checked only before expanding. A cancel that arrives during expand
      // is caught through the builder below.
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, localPlaylist1.id);
        localPlaylist2 = null;
        return;
      }
      else if (localPlaylist1 != null)
      {
        Resources localResources = getResources();
        if (localResources != null)
        {
          this.playlistBuilder = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.name);
          if (this.playlistBuilder != null)
          {
            String[] arrayOfString1 = localResources.getStringArray(k);
            String[] arrayOfString2 = localResources.getStringArray(m);
            String[] arrayOfString3 = localResources.getStringArray(n);
            String[] arrayOfString4 = localResources.getStringArray(i1);
            Playlist.PlaylistExpander localPlaylistExpander = this.playlistBuilder;
            localPlaylistExpander.title = localPlaylist1.title;
            localPlaylistExpander.author = localPlaylist1.author;
            localPlaylistExpander.description = localPlaylist1.description;
            localPlaylistExpander.artwork = localPlaylist1.artwork;
            localPlaylist2 = localPlaylistExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
          }
          else
          {
            localPlaylist2 = null;
          }
        }
        else
        {
          localPlaylist2 = null;
        }
      }
      else
      {
        localPlaylist2 = null;
      }
      if ((this.playlistBuilder != null) && (this.playlistBuilder.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, str);
        return;
      }
      if (localPlaylist2 != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(localPlaylist2);
        if (localPlaylist2 != null)
        {
          Intent localIntent = new Intent();
          localIntent.setAction("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599315185_29ea8aaeb0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          localIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The expanded playlist replaces the loaded one before the broadcast.
          loadedPlaylist = localPlaylist2;
          localIntent.putExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
          this.broadcastManager.sendBroadcast(localIntent);
        }
        if (j != 0)
        {
          savePlaylist(localPlaylist2, str2);
          return;
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, str);
      }
      return;
    }
    if ("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599315185_29ea8aaeb0.PlaylistManager.action.SAVE".equals(str1))
    {
      // SAVE saves whatever playlist is currently loaded, which may be the expanded one.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(loadedPlaylist, paramIntent.getStringExtra("com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME"));
      return;
    }
    // Cancellation itself is handled in onStartCommand.
    "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599315185_29ea8aaeb0.PlaylistManager.action.CANCEL".equals(str1);
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // onStartCommand runs on the main thread before the intent is queued. This lets a cancel reach
    // a job already running on the worker thread through the volatile fields. The cancelled flag
    // stays set for the rest of this instance's life.
    if ((paramIntent != null) && ("com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599315185_29ea8aaeb0.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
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
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
