/*
 * Runs playlist jobs one at a time on the IntentService worker thread: it loads a playlist from a
 * file, expands the current playlist with tracks from string-array resources, or saves the current
 * playlist. Each outcome is sent as a local broadcast. Each status change is also written to
 * SharedPreferences, so other components can query progress through the static readers without a
 * service instance. The loaded or expanded playlist is kept in a static field that later expand
 * and save jobs read. A cancel request is handled in onStartCommand on the main thread, where it
 * sets flags that the worker job checks.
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

public class Audioplayer_1599314105_233abe49a4_PlaylistManager extends IntentService {   
    /**
     * Broadcast actions sent through the local broadcaster; each outgoing intent also carries
     * CATEGORY_DEFAULT.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED_ACTION = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314105_233abe49a4.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    /**
     * Every action and broadcast string in this class starts with this prefix; the extra keys do
     * not.
     */
    private static final String ACTION_PREFIX = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314105_233abe49a4.PlaylistManager.";

    static final String BROADCAST_PLAYLIST_LOADED_ACTION = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314105_233abe49a4.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314105_233abe49a4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_SAVED_ACTION = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314105_233abe49a4.PlaylistManager.broadcast.PLAYLIST_SAVED";

    static final String BROADCAST_PLAYLIST_ERROR_ACTION = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314105_233abe49a4.PlaylistManager.broadcast.ERROR";

    /**
     * Request actions; LOAD, EXPAND and SAVE are run by onHandleIntent, while CANCEL takes effect
     * in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314105_233abe49a4.PlaylistManager.action.LOAD";

    private static final String ACTION_SAVE = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314105_233abe49a4.PlaylistManager.action.SAVE";
    
    private static final String ACTION_EXPAND = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314105_233abe49a4.PlaylistManager.action.EXPAND";
    
    private static final String ACTION_CANCEL = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314105_233abe49a4.PlaylistManager.action.CANCEL";

    /**
     * Same key string as BROADCAST_EXTRA_FILENAME, so a filename reads the same in requests and in
     * broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME";

    /**
     * Resource ids of parallel string arrays used when expanding; each defaults to 0 when the
     * extra is absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.TITLES_RES_ID";
    
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Zero or less turns off the age check in loadPlaylist; when absent, onHandleIntent uses one
     * day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    static final String BROADCAST_EXTRA_FILENAME = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME";

    static final String BROADCAST_EXTRA_PLAYLIST_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.PLAYLIST_ID";

    static final String BROADCAST_EXTRA_STATUS = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.STATUS";

    private static final String SHARED_PREFERENCES_NAME = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314105_233abe49a4.PlaylistManager";
    
	private static final String STATUS_PREFERENCE_NAME = "STATUS";
	
	/**
	 * Set in onCreate, which runs before any intent reaches onHandleIntent, so every broadcast has
	 * a broadcaster.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so it is shared by all instances and outlives a destroyed service while the process
	 * lives.
	 */
	private static Playlist currentPlaylist;
	
    /**
     * Volatile fields are written on the worker thread and read from onStartCommand and onDestroy
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private volatile Playlist.FileHandler fileHandler;
    
    private volatile Playlist.Expander expander;
    
    private volatile boolean cancelled;

    public Audioplayer_1599314105_233abe49a4_PlaylistManager() {
        super("Audioplayer_1599314105_233abe49a4_PlaylistManager");
    }
    
    /**
     * These read the persisted status rather than the field, so they give UNKNOWN when nothing has
     * been written yet.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Max age 0 means the loaded file is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String file) {
    	Intent res = new Intent(ACTION_LOAD, null, context, Audioplayer_1599314105_233abe49a4_PlaylistManager.class);
    	res.putExtra(EXTRA_FILENAME, file);
    	res.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return res;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Returns the playlist only when it loaded and is fresh enough; otherwise it returns null,
     * having set a status that explains why.
     */
    private Playlist loadPlaylist(String file, long maxAgeMilliSecs) {
    	Playlist res = null;
    	fileHandler = new Playlist.FileHandler();
    	if (fileHandler != null) {
        	try {
        		// Taken before load, so the age is measured from the start of loading.
        		long loadedTimeMS = System.currentTimeMillis();
        		fileHandler.load(this, file);
        		if (fileHandler.isCancelled() || fileHandler.hasFailed()) {
        			// On failure the status becomes ERROR_LOADING; either way null is returned.
        			if (fileHandler.hasFailed()) {
        				setStatus(PlaylistStatus.ERROR_LOADING);
        			}
        			return null;
        		}
        		// Example: started at 10000 with file timestamp 4000 gives diff 6000; a max of
        		// 5000 gives STALE, a max of 0 gives FRESH.
        		long diff = loadedTimeMS - fileHandler.timestamp;
        		// a negative age counts as stale
        		if (maxAgeMilliSecs <= 0 || (diff >= 0 && diff <= maxAgeMilliSecs)) {
        			Playlist pl = fileHandler.getPlaylist(this);
        			setStatus(PlaylistStatus.FRESH);
        			// AudioService is told about the playlist before the caller sends the loaded
        			// broadcast.
        			AudioService.onPlaylistLoaded(pl);
        			res = pl;
        		}
        		else {
        			setStatus(PlaylistStatus.STALE);
        		}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return res;
    }
    
    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast; success returns early after the saved broadcast.
     */
    private void savePlaylist(Playlist pl, String file) {
    	if (pl != null && file != null){
    		if (!"".equals(file)) {
				setStatus(PlaylistStatus.SAVING);
            	fileHandler = new Playlist.FileHandler(pl);
        		if (fileHandler == null) {
        			return;
        		}
    			try {
	        		fileHandler.save(this, file);
	        		setStatus(PlaylistStatus.SAVED);
		        	broadcastSaved(file);
	        		return;
	        	} catch (IOException e) {
					e.printStackTrace();
				}
    		}
    	}
		// The error broadcast carries whatever filename was passed in, possibly null.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(file, null);
    }
    
    private void broadcastSaved(String file) {
    	Intent i = new Intent();
    	i.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
    	i.addCategory(Intent.CATEGORY_DEFAULT);
    	i.putExtra(BROADCAST_EXTRA_FILENAME, file);
    	broadcaster.sendBroadcast(i);
    }
    
    /**
     * The status extra comes from the field, so callers set the status before calling this.
     */
    private void broadcastError(String file, String id) {
    	Intent i = new Intent();
    	i.setAction(BROADCAST_PLAYLIST_ERROR_ACTION);
    	i.addCategory(Intent.CATEGORY_DEFAULT);
    	i.putExtra(BROADCAST_EXTRA_STATUS, status.name());
    	if (file != null) {
    		i.putExtra(BROADCAST_EXTRA_FILENAME, file);
    	}
    	if (id != null) {
    		i.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, id);
    	}
    	broadcaster.sendBroadcast(i);
    }
    
    static void setCurrentPlaylist(Playlist pl){
    	currentPlaylist = pl;
    }
    
    static Playlist getCurrentPlaylist(){
    	return currentPlaylist;
    }

    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

    /**
     * Updates the in-memory field and the stored copy together, so the static readers match the
     * running job.
     */
    private void setStatus(PlaylistStatus s) {
    	status = s;
    	persistStatus(STATUS_PREFERENCE_NAME, s);
    }
    
	/**
	 * Stored strings are always enum names written by persistStatus, so valueOf maps them back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus res = PlaylistStatus.UNKNOWN;
		
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, ContextWrapper.MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains(STATUS_PREFERENCE_NAME)) {
				String s = pref.getString(STATUS_PREFERENCE_NAME, PlaylistStatus.UNKNOWN.name());
				return PlaylistStatus.valueOf(s);
			}
		}
		
		return res;
	}

    private void persistStatus(String key, PlaylistStatus s) {
    	SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCES_NAME, ContextWrapper.MODE_PRIVATE);
    	if (pref != null) {
    		SharedPreferences.Editor editor = pref.edit();
    		if (editor != null) {
    			editor.putString(key, s.name());
    			// commit writes synchronously, so the new status is readable once setStatus
    			// returns.
    			editor.commit();
    		}
    	}
    }
    
    /**
     * A load still in progress is marked cancelled unless the status is SAVING; a started or
     * running expansion is cancelled.
     */
    @Override
    public void onDestroy() {
    	if (status != PlaylistStatus.SAVING 
    			&& fileHandler != null) {
	    	if (fileHandler.isLoading()
	    			|| fileHandler.isSaving()) {
	    		fileHandler.state = Playlist.FileHandler.State.CANCELLED;
	        }
    	}
    	if (expander != null) {
    		if (expander.isStarted()
    				|| expander.isRunning()) {
    			expander.cancel();
    		}
    	}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                // Absent extra means a one-day limit; createLoadIntent passes 0 instead.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                
                if (file != null) {
                	if (!"".equals(file)) {
                    	Playlist pl = null;
                    	pl = loadPlaylist(file, maxAgeMilliSecs);
                    	// Cancellation overrides any result, so a playlist that loaded before a
                    	// cancel is neither stored nor broadcast.
                    	if (cancelled
                    			|| (fileHandler != null && fileHandler.isCancelled())
                    			|| (expander != null && expander.isCancelled())) {
                    		setStatus(PlaylistStatus.CANCELLED_LOADING);
                    		broadcastError(file, null);
                    		return;
                    	}
                    	if (pl != null) {
    	                	if (pl != null) {
	                        	Intent i = new Intent();
	                        	i.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
	                        	i.addCategory(Intent.CATEGORY_DEFAULT);
	                        	// Stored before broadcasting, so receivers that read
	                        	// getCurrentPlaylist see the new playlist.
	                        	currentPlaylist = pl;
	                        	i.putExtra(BROADCAST_EXTRA_FILENAME, file);
	                        	i.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, pl.id);
                        		broadcaster.sendBroadcast(i);
    	                	}
                    	} else {
                    		// The status extra tells receivers why nothing loaded, for example
                    		// STALE or NOT_FOUND.
                    		Intent i = new Intent();
                    		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
                    		i.addCategory(Intent.CATEGORY_DEFAULT);
                    		i.putExtra(BROADCAST_EXTRA_STATUS, status.name());
                    		i.putExtra(BROADCAST_EXTRA_FILENAME, file);
                    		broadcaster.sendBroadcast(i);
                    	}
                    	return;
                	}
                }
            	// Reached only for a null or empty filename.
            	setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(file, null);
            } else {
	            if (ACTION_EXPAND.equals(action)) {
	            	setStatus(PlaylistStatus.EXPANDING);
	            	String currentPlId = null;
	            	// Expansion works on the playlist from the last successful load or expansion.
	            	Playlist pl = currentPlaylist;
	            	if (pl != null) {
	            		currentPlId = pl.id;
		                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		                final String file = intent.getStringExtra(Audioplayer_1599314105_233abe49a4_PlaylistManager.EXTRA_FILENAME);
		               	// A null filename with the flag set still gives true, since
		               	// "".equals(null) is false; savePlaylist then reports ERROR_SAVING.
		               	final boolean save = !"".equals(file) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		
		                Playlist expandedPlaylist = null;
		                
		                if (cancelled) {
		            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            		broadcastError(null, pl.id);
		            		return;
		            	} else if (pl != null) {
		            		Resources r = this.getResources();
		            		if (r != null) {
			            		// The expander copies id, title, description, author, artwork and
			            		// category from the current playlist, then adds tracks from the
			            		// four arrays.
			            		this.expander = new Playlist.Expander(pl.id, pl.title);
			        			if (expander != null) {
			                		final String[] files = r.getStringArray(filesResId);
			                		final String[] titles = r.getStringArray(titlesResId);
			                		final String[] descriptions = r.getStringArray(descriptionsResId);
			                		final String[] trackTypes = r.getStringArray(trackTypesResId);
			                		expander.description = pl.description;
			                		expander.author = pl.author;
			                		expander.artwork = pl.artwork;
			                		expander.category = pl.category;
			                    	expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
			        			}
		                	}
		            	}
		            	
		            	// A cancel that arrives during addTracks or build is caught here, after
		            	// the work has finished.
		            	if (expander != null 
		            			&& expander.isCancelled()) {
		            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            		broadcastError(null, currentPlId);
		            		return;
		            	}
		            	                	
	                	if (expandedPlaylist != null) {
	                		setStatus(PlaylistStatus.EXPANDED);
	                		
	                		// The audio service is notified before the current playlist is
	                		// replaced and the broadcast goes out.
	                		AudioService.onPlaylistExpanded(expandedPlaylist);
	                		
	                    	if (expandedPlaylist != null) {
	                        	Intent i = new Intent();
	                        	i.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
	                        	i.addCategory(Intent.CATEGORY_DEFAULT);
	                        	currentPlaylist = expandedPlaylist;
	                        	i.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                        	broadcaster.sendBroadcast(i);
	                    	}
	              		
		                   	// Saving runs after the expanded broadcast, so receivers hear EXPANDED
		                   	// first and then SAVED or an error.
		                   	if (save) {
		                   		savePlaylist(expandedPlaylist, file);
		                	}
	                	} else {
		            		setStatus(PlaylistStatus.ERROR_EXPANDING);
		            		broadcastError(null, currentPlId);
	            		}
	            	} else {
	            		// No current playlist, so the error carries no playlist id.
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, null);
	            	}
	            } else {
	            	if (ACTION_SAVE.equals(action)) {
		            	// Saves whatever playlist is current now, which may be null; savePlaylist
		            	// then reports ERROR_SAVING.
		            	setStatus(PlaylistStatus.SAVING);
		            	Playlist pl = currentPlaylist;
		                final String file = intent.getStringExtra(Audioplayer_1599314105_233abe49a4_PlaylistManager.EXTRA_FILENAME);
		               	savePlaylist(pl, file);
	            	} else {
		            	if (ACTION_CANCEL.equals(action)) {
		            		// handled in onStartCommand
		            	}
		            }
	            }
	        }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach a job that is
     * still running on the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		if (ACTION_CANCEL.equals(intent.getAction())) {
    			cancelled = true;
    			if (fileHandler != null) {
    				fileHandler.state = Playlist.FileHandler.State.CANCELLED;
    			}
    			if (expander != null) {
    				expander.cancel();
    			}
    			stopSelf();
    		}
    	}
    	
    	// The cancel intent is still queued; onHandleIntent does nothing for it.
    	return super.onStartCommand(intent, flags, startId);
    }
}
