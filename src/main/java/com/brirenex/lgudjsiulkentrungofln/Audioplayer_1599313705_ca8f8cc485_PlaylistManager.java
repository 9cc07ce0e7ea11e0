/*
 * Runs playlist loads, expansions and saves one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. A LOAD or EXPAND that succeeds stores its playlist in
 * the static currentPlaylist, and EXPAND and SAVE then work on that playlist. setStatus keeps the
 * status in a volatile field and also in SharedPreferences, so the static readStatus and is*
 * helpers can query it from other components. A CANCEL intent is caught in onStartCommand on the
 * main thread; it flags the loader and expander while the worker thread is busy. localBroadcast is
 * only assigned in onCreate, which runs before any intent is delivered.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results as local broadcasts.
 */
public class Audioplayer_1599313705_ca8f8cc485_PlaylistManager extends IntentService {

    /**
     * Name of the private SharedPreferences file in which putStatus stores the status under the
     * key "STATUS".
     */
    public static final String PREFERENCES_NAME = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599313705_ca8f8cc485.PlaylistManager";
    public static final String ACTION_LOAD = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599313705_ca8f8cc485.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599313705_ca8f8cc485.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599313705_ca8f8cc485.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599313705_ca8f8cc485.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599313705_ca8f8cc485.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599313705_ca8f8cc485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599313705_ca8f8cc485.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599313705_ca8f8cc485.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599313705_ca8f8cc485.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILES_RES_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILENAME = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.STATUS";
	
    /**
     * 86400000 ms is 24 hours, the age limit used when a LOAD intent carries no max-age extra.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Static, so it outlives any single service instance. Successful LOAD and EXPAND handling
     * writes it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only onStartCommand sets this. Once true, it stays true for this instance, so every later
	 * LOAD or EXPAND handled by the same instance takes its cancellation branch.
	 */
	private volatile boolean cancelled;
	
    private LocalBroadcastManager localBroadcast;
	
    public Audioplayer_1599313705_ca8f8cc485_PlaylistManager() {
        super("Audioplayer_1599313705_ca8f8cc485_PlaylistManager");
    }
    
    /**
     * Builds an explicit LOAD intent for this service. A max age of 0 makes loadPlaylist accept
     * the saved playlist however old it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent intent = new Intent(Audioplayer_1599313705_ca8f8cc485_PlaylistManager.ACTION_LOAD, null, 
    								context, Audioplayer_1599313705_ca8f8cc485_PlaylistManager.class);
    	intent.putExtra(Audioplayer_1599313705_ca8f8cc485_PlaylistManager.EXTRA_FILENAME, filename);
    	// Return saved playlist regardless of age 
    	intent.putExtra(Audioplayer_1599313705_ca8f8cc485_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

   
 
    /**
     * Returns a built playlist only if the loader neither failed nor was cancelled and the saved
     * timestamp is within maxAgeMillis. Otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING. If the loader fails or is cancelled without throwing, the status stays
     * LOADING.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis)
    {
    	Playlist playlist = null;
    	
   		loader = new Playlist.PlaylistLoader();
    	if (loader != null) 
    	{
    		try
    		{
	    		long currentTimeMillis = System.currentTimeMillis();
	    		
	    		loader.load(this, playlistFilename);
	    		if (!loader.isFailed() && ! loader.isCancelledState())
	    		{
	    			long loadTimeMillis = loader.timestamp;
	    			
	    			// If cache was older than the specified max age, mark it stale and return nothing
	    			long ageDiff = currentTimeMillis - loadTimeMillis;
	    			// maxAgeMillis <= 0 disables the age check. With the default 86400000 and a
	    			// save made 2 hours ago, ageDiff is 7200000, so the playlist is FRESH. A
	    			// timestamp later than now gives a negative ageDiff, which counts as STALE.
	    			if (maxAgeMillis <= 0 || (ageDiff >= 0 && ageDiff <= maxAgeMillis))
	    			{
			    		playlist = loader.build(this);
			    		setStatus(PlaylistStatus.FRESH);
			    		// AudioService learns of the playlist here, before onHandleIntent sends
			    		// the loaded broadcast.
			    		AudioService.onPlaylistLoaded(playlist);
	    			}
	    			else
	    			{
	    				setStatus(PlaylistStatus.STALE);
	    			}
	    		}
    		}
    		catch (FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
				e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
			} 
    	}
    	
    	return playlist;
    }
    

    /**
     * Reads the last persisted status, or UNKNOWN if none was ever written. valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	android.content.SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS"))
    	{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return status;
    }


	/**
	 * Returns PREFERENCES_NAME, the name readStatus and putStatus open.
	 */
	public static String getPreferencesName() {
		return PREFERENCES_NAME;
	}

	/**
	 * Lets other code supply the playlist that the next EXPAND or SAVE will operate on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
    /**
     * A null playlist, a null filename or an empty filename fails at once. On success the status
     * becomes SAVED and a saved broadcast is sent. On invalid input or an IOException the status
     * becomes ERROR_SAVING and an error broadcast carries the filename.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) 
    {
    	boolean failed = false;
    	
    	if (playlistToSave != null && filename != null && ! "".equals(filename))
    	{
    		setStatus(PlaylistStatus.SAVING);
    		
	    	this.loader = new Playlist.PlaylistLoader(playlistToSave);
	        if (this.loader != null) 
	        {
	        	try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					failed = true;
				}
	        }
	        else
	        {
	        	return;
	        }
    	}
    	else
    	{
    		failed = true;
    	}
    	
    	if (failed)
    	{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
	}

	/**
	 * Updates the in-memory field first, so a broadcast sent right after the call carries the new
	 * status name.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		putStatus("STATUS", newStatus);
	}
    
 
	private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);
        		        
        this.localBroadcast.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus value)
    {
    	SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) 
    	{
    		android.content.SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null)
    		{
    			editor.putString(key, value.name());
    			// commit writes synchronously on the calling thread, so a readStatus call made
    			// after setStatus returns already sees the new value.
    			editor.commit();
    		}
    	}
    }

	@Override
    public void onCreate()
    {
        super.onCreate();
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
    }
   

    /**
     * Leaves the loader alone while a save is running, so the save is not flagged cancelled. The
     * expander is cancelled in every case where it is done or running.
     */
    @Override
    public void onDestroy() 
    {
        // Cancel the loader only if no save is in progress
    	if (this.status != PlaylistStatus.SAVING) 
    	{
	    	if (this.loader != null && (this.loader.isLoading() || this.loader.isDone()))
	        {
	    		this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
	       	}
    	}
    	if (this.expander != null && (this.expander.isDone() || this.expander.isRunning())) {
    		this.expander.cancel();
    	}
    	
        super.onDestroy();
    }

	@Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) 
            {
            	// LOADING is persisted before the filename is checked, so isLoading reports true
            	// during the whole request.
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A missing extra means the one-day default; an explicit 0 means no age limit.
            	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            	if (filename != null && ! "".equals(filename))
            	{
            		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            		
            		// Signal that the playlist has been loaded and ready to play (but not on cancellation or error)
	        		if (! this.cancelled && (this.loader == null || ! this.loader.isFailed()) && (this.expander == null || ! expander.isCancelled()))
	        		{
		            	if (playlist != null)
		            	{
			                if (playlist != null) {
			                    Intent loadedIntent = new Intent();
			                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                    
			                     // Stored before the broadcast is sent, so a receiver that calls
			                     // getCurrentPlaylist gets the new playlist.
			                     currentPlaylist = playlist;
			                   
			                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
			                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
			                    
			                    this.localBroadcast.sendBroadcast(loadedIntent);
			                }
	            		}
	            		else
	            		{
	    		            // Reached when loadPlaylist returned null. EXTRA_STATUS then says why,
	    		            // for example STALE or NOT_FOUND.
	    		            Intent notloadedIntent = new Intent();
	    		            notloadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    		            notloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		            
		                    notloadedIntent.putExtra(EXTRA_STATUS, this.status.name());
		                    notloadedIntent.putExtra(EXTRA_FILENAME, filename);
		                    
	    		            this.localBroadcast.sendBroadcast(notloadedIntent);
	            		}
	        		}
	        		else
	        		{
	        			// Overwrites whatever status loadPlaylist set, including FRESH, whenever
	        			// the guard above fails.
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	    	    		broadcastError(filename, null);
	        		}
            	}
            	else
            	{
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            }
            else if (ACTION_EXPAND.equals(action)) 
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// With no current playlist there is nothing to expand, and the else branch reports
            	// ERROR_EXPANDING with neither a filename nor an id.
            	Playlist playlistToExpand = currentPlaylist;
            	String playlistId = null;
            	if (playlistToExpand != null)
            	{
	            	playlistId = playlistToExpand.playlistId;
					
					// Each missing resource-id extra defaults to 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    	    	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    	    	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    	    	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	
	    	    	String filename = intent.getStringExtra(EXTRA_FILENAME);
	    	    	// Saves only if the extra is true and the filename is not "". A null filename
	    	    	// passes this test, and savePlaylist then reports ERROR_SAVING.
	    	    	boolean doSave = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        	
	    	    	Playlist expandedPlaylist;
	    	    	
	    	    	// A CANCEL received earlier stops the expansion before any resources are read.
	    	    	if (this.cancelled)
	    	    	{
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    	    		broadcastError(null, playlistToExpand.playlistId);
	                	expandedPlaylist = null;
	                	return;
	    	    	}
	    	    	else if (playlistToExpand != null)
	            	{
		    	    	Resources r = getResources();
		    	    	if (r != null)
		    	    	{
	                		// The new expander replaces this.expander before expansion starts, so
	                		// a CANCEL arriving in onStartCommand from now on reaches this
	                		// expander.
	                		this.expander = new Playlist.PlaylistExpander(playlistId, playlistToExpand.title);
				        	if (this.expander != null) 
				        	{
				        		// Expand the playlist using resource arrays
		        				String[] files = r.getStringArray(filesResId);
	        					String[] titles = r.getStringArray(titlesResId);
	        					String[] descriptions = r.getStringArray(descriptionsResId);
	        					String[] trackTypes = r.getStringArray(trackTypesResId);
	
	        					// Copy the playlist's tracks, type, description and extra to the expander
	        					expander.tracks = playlistToExpand.tracks;
	        					// The expander takes over the current playlist's tracks and
	        					// metadata, so addTracks extends them rather than starting from an
	        					// empty track list.
	        					expander.tracksType = playlistToExpand.tracksType;
	        					expander.description = playlistToExpand.description; 
	        					expander.extra = playlistToExpand.extra;
	        					
	        					// The four resource arrays are passed together as one set of track
	        					// fields.
	        					expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
	        					.build();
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

	        		// Cancellation during addTracks or build is checked afterwards, and the built
	        		// result is then discarded without changing currentPlaylist.
	        		if (this.expander != null && this.expander.isCancelled())
	        		{
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    	    		broadcastError(null, playlistId);
	                	return;
	        		}

	        		if (expandedPlaylist != null)
	        		{
	        			setStatus(PlaylistStatus.EXPANDED);
	    	    		// AudioService is notified before currentPlaylist is replaced and the
	    	    		// expanded broadcast is sent.
	    	    		AudioService.onPlaylistExpanded(expandedPlaylist);
		            	
		                // Signal that the playlist has been expanded
						if (expandedPlaylist != null) {
		                    Intent expandedIntent = new Intent();
		                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    
		                    currentPlaylist = expandedPlaylist;
		                    
		                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
		                    
		                    this.localBroadcast.sendBroadcast(expandedIntent);
		                }
		            
	                	// The save runs after the expanded broadcast, so its SAVED or ERROR_SAVING
	                	// status replaces EXPANDED.
	                	if (doSave)
	                	{
	                		savePlaylist(expandedPlaylist, filename);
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
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
    	    		broadcastError(null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action)) 
            {
            	// savePlaylist sets SAVING again for valid input; with invalid input the status
            	// moves straight from SAVING to ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlistToSave = currentPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlistToSave, filename);
            }
            else if (ACTION_CANCEL.equals(action)) 
            {
            	// Cancellation is handled in onStartCommand
            }
        }
    }
	
	/**
	 * Runs on the main thread as soon as the intent arrives, so a CANCEL takes effect while an
	 * earlier intent is still being handled. The intent is still passed to super and queued, but
	 * onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
        if (intent != null) 
        {
            final String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action)) 
            {
            	cancelled = true;
            	
            	// Stop any inprogress loading
    			if(this.loader != null)
    			{
    	        	// Changes the loader's state directly, which makes loadPlaylist's
    	        	// isCancelledState check fail if the load is still running.
    	        	this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    			}
    			
            	// Stop any inprogress playlist expansion
    			if(this.expander != null)
    			{
	        		this.expander.cancel();
    			}
    			
				// Stop the service when command is processed 
    			this.stopSelf();
            }
        }
        
	    return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Returns the playlist last stored by a load, an expand or setCurrentPlaylist; null if none
	 * has been stored.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
    static boolean isExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING also counts as saving, because an expand may end with a save.
     */
    static boolean isSaving(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

	/**
	 * Every error broadcast carries the current status name. The filename and playlist id are
	 * added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
        {
        	errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
        	errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        this.localBroadcast.sendBroadcast(errorIntent);	
	}
	
}
