/*
 * Runs playlist loading, expansion and saving as an IntentService, so each request runs on one
 * worker thread, one intent at a time, and each outcome is reported by a local broadcast. Every
 * status change goes through setStatus, which keeps it in a field and also in private
 * SharedPreferences, so the static isLoading, isExpanding and isSaving checks can read it from
 * other components. A loaded or expanded playlist is kept in a static field that callers read
 * through getCurrentPlaylist. A CANCEL intent is caught in onStartCommand on the main thread,
 * where it flags the active loader and expander, and the worker checks those flags after each load
 * or expand step.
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

public class Audioplayer_1599315266_a3a22073c0_PlaylistManager extends IntentService
{
    public static String getPrefix()
    {
        // Prefix for every Action and BroadcastAction string; the Extra keys build their names
        // without it.
        return "com.samplestudio.lgudjsiulkentrungofln.Audioplayer_1599315266_a3a22073c0.PlaylistManager.";
    }
    
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives this service instance and can be read by other components
     * between intents.
     */
    private static Playlist currentPlaylist = null;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL in onStartCommand and not cleared anywhere here, so it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;
    
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    
    static void setCurrentPlaylist(final Playlist newPlaylist) { currentPlaylist = newPlaylist; }
    
    static Intent createLoadIntent(final Context context, final String filename)
    {
        // A max age of 0 turns off the age check in loadPlaylist, so the file is read however old
        // it is.
        final Intent intent = new Intent(Action.LOAD, null, context, Audioplayer_1599315266_a3a22073c0_PlaylistManager.class);
        intent.putExtra(Extra.FILENAME, filename);
        intent.putExtra(Extra.MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns the playlist only when the loader opens without cancel or failure and the file is
     * fresh enough; in every other case it returns null and the status says why.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
        if (loader != null)
        {
            try
            {
                // The time is taken before open, so the time spent opening does not count toward
                // the file's age.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
        	
            	// A failed load sets ERROR_LOADING below; a cancelled one is left to onHandleIntent.
            	if (loader.isCancelled() || loader.hasFailed())
        		{
	            	// If the loader was cancelled, or ended in an
	                // error, then we should just return null
	                if (loader.hasFailed())
	                {
	                    errorStatus = PlaylistStatus.ERROR_LOADING;
	                }
        		}
        		else
        		{
        		    // Example: with a one-day limit of 86,400,000 ms, a file written two days ago
        		    // has an age of 172,800,000 ms, so it is marked STALE and not read. A
        		    // timestamp in the future gives a negative age, which also counts as stale
        		    // unless the limit is 0 or less.
        		    final long ageMillis = (now - loader.timestampMillis);
        			
        			if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis)))
        			{
        			    result = loader.read(this);
        			    
                        setStatus(PlaylistStatus.FRESH);
                        
        				// AudioService gets the playlist here, before onHandleIntent stores it as
        				// current and sends the broadcast.
        				AudioService.onPlaylistLoaded(result);
        			}
        			else
        			{
        			    setStatus(PlaylistStatus.STALE);
        			}
        		}
            }
            catch (final FileNotFoundException e)
            {
			    // This catch has to come before the IOException catch, since FileNotFoundException
			    // is a subclass of it.
			    errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            
            // errorStatus stays UNKNOWN unless an exception was caught or the loader failed, so a
            // FRESH or STALE status is not overwritten.
            if (errorStatus != PlaylistStatus.UNKNOWN)
            {
                setStatus(errorStatus);
            }
        }
        
        return result;
    }
    
    /**
     * Any null or empty playlist or filename, or any IOException, ends in ERROR_SAVING with an
     * error broadcast; only a successful write reaches SAVED and the saved broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {    
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            
            if (loader == null)
            {
                return;
            }
            
            try
            {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (final IOException e)
            {
                e.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
    }
    
    private void saveStatus(final String prefKey, final PlaylistStatus value)
    {
    	// commit writes synchronously, so readStatus in another component sees the new value once
    	// this returns.
    	final SharedPreferences prefs = getSharedPreferences("com.samplestudio.lgudjsiulkentrungofln.Audioplayer_1599315266_a3a22073c0.PlaylistManager", Context.MODE_PRIVATE);
    		
    	if (prefs != null)
    	{
    		final SharedPreferences.Editor editor = prefs.edit();
    		
    		if (editor != null)
    		{
    			editor.putString(prefKey, value.name());
    			editor.commit();
    		}
    	}
    }
    
    /**
     * Gives UNKNOWN when no status has been stored yet; a stored string that is not an enum
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
    	final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.samplestudio.lgudjsiulkentrungofln.Audioplayer_1599315266_a3a22073c0.PlaylistManager", Context.MODE_PRIVATE);
    	
    	if (prefs != null)
    	{
    		if (prefs.contains(Prefs.STATUS))
    		{
    			status = PlaylistStatus.valueOf(prefs.getString(Prefs.STATUS, PlaylistStatus.UNKNOWN.name()));
    		}
    	}
        
        return status;
    }
    
    static boolean isLoading(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        
        // An expansion counts as loading here, so callers that wait on loading also wait on an
        // expand.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        
        return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        
        // EXPANDING is counted as saving too, since an expand can end with a save.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
	
    /**
     * Assigned in onCreate; every broadcast method relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1599315266_a3a22073c0_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1599315266_a3a22073c0_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Every status change must go through here so the field and the stored preference stay the
     * same.
     */
    private void setStatus(final PlaylistStatus newStatus)
    {
        status = newStatus;
		saveStatus(Prefs.STATUS, newStatus);
    }
    
    /**
     * Carries the current status, so setStatus must run first for receivers to see which failure
     * happened.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
		final Intent intent = new Intent();
        
		intent.setAction(BroadcastAction.ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extra.STATUS, status.name());
        
		if (filename != null)
		{
    	    intent.putExtra(Extra.FILENAME, filename);
		}
		
		if (playlistId != null)
		{
    	    intent.putExtra(Extra.PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(final String filename)
    {
		final Intent intent = new Intent();
        
		intent.setAction(BroadcastAction.PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extra.FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
    }
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// During a save the loader is left alone, so a write in progress is not marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
            if ((loader != null) && (loader.isLoading() || loader.isSaving()))
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
		}
		
		if ((expander != null) && (expander.isQueued() || expander.isRunning()))
		{
		    expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while a LOAD
	 * or EXPAND is still running on the worker and does not wait its turn.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			if (Action.CANCEL.equals(intent.getAction()))
			{
			    cancelled = true;
			    
				if (loader != null)
			    {
			        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			    }
				
			    if (expander != null)
			    {
			    	expander.cancel();
			    }
				
				stopSelf();
			}
		}
		
		// A CANCEL is still handed to the superclass and queued; onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
    
    /**
     * Runs on the worker thread; the action decides which of the LOAD, EXPAND or SAVE paths runs.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (Action.LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(Extra.FILENAME);
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                // The one-day default applies only when the extra is missing; createLoadIntent
                // always sends 0.
                maxAgeMillis = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, maxAgeMillis);

                Playlist playlist = null;
                
                // Without a filename the loader is never created, and the outcome is
                // ERROR_LOADING.
                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                playlist = loadPlaylist(filename, maxAgeMillis);
                
                // Cancellation is checked after the load, so a playlist that was read is dropped,
                // and a FRESH status set in loadPlaylist is replaced by CANCELLED_LOADING.
                if (cancelled ||
                    ((loader != null) && loader.isCancelled()) ||
                    ((expander != null) && expander.isCancelled()))
                {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
                }

                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BroadcastAction.PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // The playlist is stored before the broadcast, so receivers that call
                        // getCurrentPlaylist get the new one.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(Extra.FILENAME, filename);
                        broadcastIntent.putExtra(Extra.PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BroadcastAction.PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded, for example STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    broadcastIntent.putExtra(Extra.STATUS, status.name());
                    broadcastIntent.putExtra(Extra.FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
			else if (Action.EXPAND.equals(action))
            {
                // Builds a new playlist from the current one plus four string-array resources
                // named by the intent's extras.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist baseplaylist = getCurrentPlaylist();
                String playlistId = null;
                
                if (baseplaylist != null)
                {
                    playlistId = baseplaylist.id;
                    // The resource IDs default to 0, and getStringArray throws
                    // Resources.NotFoundException for an ID that does not exist.
                    final int filesResId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Extra.FILENAME);
                    // A null filename passes the empty check; in that case savePlaylist later
                    // rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;

                    if (cancelled)
                    {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, baseplaylist.id);
    					return;
                    }
                    else
                    {
                        if (baseplaylist != null)
                        {
                            final Resources resources = getResources();
                            
                            if (resources != null)
                            {
                                expander = new Playlist.PlaylistExpander(baseplaylist.id, baseplaylist.name);

                                if (expander != null)
                                {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] tracktypes = resources.getStringArray(trackTypesResId);
                                    // Copies the playback state, so the expanded playlist keeps
                                    // the same track, position, repeat mode and shuffle setting.
                                    expander.currentIndex = baseplaylist.currentIndex;
                                    expander.repeatMode = baseplaylist.repeatMode;
                                    expander.currentPosition = baseplaylist.currentPosition;
                                    expander.shuffle = baseplaylist.shuffle;
                                    playlist = expander.expand(files, titles, descriptions, tracktypes).toPlaylist();
                                }
                            }
                        }
                    }

					// Checked after expand returns, so a cancel during expansion throws away its
					// result.
					if ((expander != null) && expander.isCancelled())
                    {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, playlistId);
    					return;
                    }
                    
                    if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // This receives the expanded playlist; the current playlist is not yet
                        // replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        
                        if (playlist != null)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BroadcastAction.PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current only here, after AudioService
                            // has been notified.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(Extra.PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        
                        if (saveAfterExpanding)
                        {
                            // Saving runs inside the same intent, so the status moves on from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so the error has no
                    // playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (Action.SAVE.equals(action))
            {
                // savePlaylist sets SAVING again itself; a null current playlist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();

                savePlaylist(playlist, intent.getStringExtra(Extra.FILENAME));
            }
			else if (Action.CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
        }
    }
    
    /**
     * Intent actions that onStartCommand and onHandleIntent accept.
     */
    public static final class Action
    {
    	public static final String LOAD = getPrefix() + "action.LOAD";
    	public static final String CANCEL = getPrefix() + "action.CANCEL";
        public static final String EXPAND = getPrefix() + "action.EXPAND";
        public static final String SAVE = getPrefix() + "action.SAVE";
    }
    
    /**
     * Actions of the local broadcasts that report each outcome.
     */
    public static final class BroadcastAction
    {
    	public static final String PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    	public static final String PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
        public static final String PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
        public static final String PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    	public static final String ERROR = getPrefix() + "broadcast.ERROR";
    }
    
    /**
     * Keys for intent extras, used both in requests and in broadcasts.
     */
    public static final class Extra
    {
    	public static final String FILENAME = "com.samplestudio.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME";
		public static final String PLAYLIST_ID = "com.samplestudio.lgudjsiulkentrungofln.PlaylistManager.extra.PLAYLIST_ID";
    	public static final String MAX_AGE_MILLISECS = "com.samplestudio.lgudjsiulkentrungofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
    	public static final String STATUS = "com.samplestudio.lgudjsiulkentrungofln.PlaylistManager.extra.STATUS";
        public static final String FILES_RES_ID = "com.samplestudio.lgudjsiulkentrungofln.PlaylistManager.extra.FILES_RES_ID";
        public static final String TITLES_RES_ID = "com.samplestudio.lgudjsiulkentrungofln.PlaylistManager.extra.TITLES_RES_ID";
        public static final String DESCRIPTIONS_RES_ID = "com.samplestudio.lgudjsiulkentrungofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        public static final String TRACK_TYPES_RES_ID = "com.samplestudio.lgudjsiulkentrungofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        public static final String SAVE_AFTER_EXPANDING = "com.samplestudio.lgudjsiulkentrungofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    }
    
    /**
     * Key under which setStatus stores the status name in the preferences file.
     */
    public static final class Prefs
    {
    	public static final String STATUS = "STATUS";
    }
}
