/*
 * Runs playlist load, expand and save commands one at a time on the IntentService worker thread,
 * and keeps the result in a static current playlist that other classes reach through
 * getCurrentPlaylist and setCurrentPlaylist. onHandleIntent dispatches on the action: load goes
 * through loadPlaylist, expand builds a PlaylistExpander from four string-array resources and may
 * chain into savePlaylist, and save writes the current playlist. Each step records a
 * PlaylistStatus through setStatus, which also persists it to shared preferences so readStatus and
 * the isX helpers can check progress from another component. Outcomes are reported as local
 * broadcasts. Cancel is acted on in onStartCommand, on the calling thread, by flagging and
 * cancelling the active loader or expander and stopping the service. Expand reads currentPlaylist,
 * so a load or setCurrentPlaylist must come first.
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

/**
 * Loads, expands and saves a playlist in the background on a separate
 * thread. An <code>IntentService</code> receives commands and broadcasts
 * its status. The caller is free to continue usual processing until the
 * operation is finished.
 * 
 * Commands are queued up and executed in order. A running operation
 * can be cancelled with the cancel action.
 */
public class Audioplayer_1599314001_e42453c79a_PlaylistManager extends IntentService {
	/**
	 * Replaced by each load and each save; volatile because onStartCommand and onDestroy read it
	 * on the main thread while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Latest status, mirrored to shared preferences by setStatus; broadcastError and the
	 * not-loaded broadcast send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	/**
	 * Set by a cancel action in onStartCommand and checked by the load and expand branches of
	 * onHandleIntent.
	 */
	private volatile boolean cancelled;
	/**
	 * Extra keys are package-visible so callers can fill command intents and read broadcast
	 * results with the same names.
	 */
	static final String EXTRA_FILENAME = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME";		
	static final String EXTRA_PLAYLIST_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.STATUS";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_FILES_RES_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_LOAD = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314001_e42453c79a.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314001_e42453c79a.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314001_e42453c79a.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314001_e42453c79a.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_ERROR = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314001_e42453c79a.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314001_e42453c79a.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314001_e42453c79a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314001_e42453c79a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314001_e42453c79a.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String SHARED_PREFS_NAME = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314001_e42453c79a.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	/**
	 * Static, so it outlives a single service instance; replaced only after a successful load or
	 * expand.
	 */
	private static Playlist currentPlaylist;
	public Audioplayer_1599314001_e42453c79a_PlaylistManager() {
		// The name passed to IntentService names its worker thread.
		super("Audioplayer_1599314001_e42453c79a_PlaylistManager");		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so it must exist before the first intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	  public void onDestroy() {
	    // A save in progress keeps its loader untouched so the file write is not marked cancelled;
	    // a pending or running load is marked cancelled, and an active expander is cancelled in
	    // every case.
	    if (status != PlaylistStatus.SAVING) {
	      if (loader != null) {
	        if (loader.isPending() || loader.isRunning()) {
	          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; 
	        }
	      }
	    }
	    if (expander != null) {
	      if (expander.isPending() || expander.isRunning()) {
	        expander.cancel(); 
	      }
	    }
	    super.onDestroy();
	  }
	
	@Override
	/**
	 * Provides the entry point for this service. All commands
	 * come in through this method, which can be thought of as
	 * being spawned from within a thread of its own. 
	 */
	protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	      final String action = intent.getAction();
	      
	      if (ACTION_LOAD.equals(action)) {
	        setStatus(PlaylistStatus.LOADING);
	        final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        // Falls back to one day when the extra is missing; createLoadIntent passes 0, which
	        // turns off the staleness check in loadPlaylist.
	        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
	            DateUtils.DAY_IN_MILLIS);
	        
	        // A missing or empty filename ends with ERROR_LOADING; broadcastError omits the
	        // filename extra when it is null.
	        if (filename == null || "".equals(filename)) {
	          setStatus(PlaylistStatus.ERROR_LOADING);
	          broadcastError(filename, null);
	          return;
	        }               
	        
	        //Load the playlist from stored file
	        Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
	        
	        // Checked after loading returns, so a load cancelled midway discards its result and
	        // leaves currentPlaylist unchanged.
	        if (cancelled || (loader != null && loader.isCancelled()) ||
	            (expander != null && expander.isCancelled())) {
	          setStatus(PlaylistStatus.CANCELLED_LOADING);
	          broadcastError(filename, null);
	          return;
	        }
	        
	        if (loadedPlaylist != null) {
	          //Send broadcast message informing about the completed operation
	          if (loadedPlaylist != null) {
	            Intent broadcastIntent = new Intent();
	            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            // currentPlaylist is replaced before the broadcast, so receivers that call
	            // getCurrentPlaylist see the new playlist.
	            currentPlaylist = loadedPlaylist;
	            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
	            broadcastManager.sendBroadcast(broadcastIntent);
	          }
	        } else {
	        	//Loaded playlist came back null.
	            //Send broadcast message informing about the completed operation
	            Intent broadcastIntent = new Intent();
	            // The status set inside loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING,
	            // travels as EXTRA_STATUS so receivers can tell why nothing was loaded.
	            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            broadcastManager.sendBroadcast(broadcastIntent);
	        }
	        
	      } else if (ACTION_EXPAND.equals(action)) {
	        setStatus(PlaylistStatus.EXPANDING);
	        boolean autoSave = false;   
	        // Expansion works on the playlist that is current now; with none, the branch ends with
	        // ERROR_EXPANDING.
	        Playlist playlist = currentPlaylist;
	        Playlist resultPlaylist = null;
	        
	        if (playlist == null) {
	          setStatus(PlaylistStatus.ERROR_EXPANDING);
	          broadcastError(null, null);
	          return;
	        }
	        String plId = playlist.id;
	        
	        //Resource ids of the string arrays to expand
	        //the playlist from
	        int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        // All four resource extras are needed: a missing one defaults to 0, which is not a
	        // valid resource id, so getStringArray throws.
	        int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        int descsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        
	        final String filename = 
	            intent.getStringExtra(EXTRA_FILENAME);
	        // A null filename also passes this test, and savePlaylist then rejects it with
	        // ERROR_SAVING, so auto-save only succeeds with a real filename.
	        if (!"".equals(filename)) {
	          autoSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        }
	        
	        //Expand the playlist with the specified
	        //ids, unless the operation was cancelled.
	        if (cancelled) {
	          // A cancel received before expansion starts ends the command here, naming the
	          // playlist id in the error broadcast.
	          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	          broadcastError(null, playlist.id);
	          return;
	        } else if (playlist != null) {
	          Resources resources = getResources();
	          if (resources != null) {
	            // Kept in the field so a cancel or onDestroy can reach the expander while expand
	            // runs.
	            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);          
	            if (expander != null) {
	              String[] fileIds = resources.getStringArray(filesResourceId);
	              String[] titleIds = resources.getStringArray(titlesResourceId);
	              String[] descIds = resources.getStringArray(descsResourceId);
	              String[] typeIds = resources.getStringArray(typesResourceId);
	              
	              //Carry over the playlist's details
	              expander.description = playlist.description;
	              // Metadata is copied from the source playlist so the built result keeps it.
	              expander.artwork = playlist.artwork;
	              expander.author = playlist.author;
	              expander.genre = playlist.genre;                          
	              resultPlaylist = expander.expand(fileIds, titleIds, 
	                  descIds, typeIds).build();
	            }
	          }
	        }
	              
	        // A cancel during expansion takes precedence over any result, and currentPlaylist
	        // stays as it was.
	        if (expander != null && expander.isCancelled()) {
	          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	          broadcastError(null, plId);
	        } else if (resultPlaylist != null) {               
	          //The expand operation succeeded. If necessary kick
	          //off a save operation should it be requested...
	          setStatus(PlaylistStatus.EXPANDED);

	          // AudioService is notified before receivers get the expanded broadcast.
	          AudioService.onPlaylistExpanded(resultPlaylist);
	          
	          if (resultPlaylist != null) {
	            //Send broadcast message informing about the completed operation
	            Intent broadcastIntent = new Intent();
	            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            currentPlaylist = resultPlaylist;
	            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
	            broadcastManager.sendBroadcast(broadcastIntent);
	          }
	          
	          // The chained save moves the status on from EXPANDED to SAVING and then SAVED or
	          // ERROR_SAVING.
	          if (autoSave) {
	            //Kick off a save operation with the expanded playlist
	            savePlaylist(resultPlaylist, filename);
	          }         
	          
	        } else {
	          //The playlist returned null, an error occurred
	          //Leave the current playlist alone
	          setStatus(PlaylistStatus.ERROR_EXPANDING);
	          // On failure the previous currentPlaylist is left in place.
	          broadcastError(null, plId);
	        }
	        
	      } else if (ACTION_SAVE.equals(action)) {
	        setStatus(PlaylistStatus.SAVING);
	        Playlist playlist = currentPlaylist;
	        final String filename = 
	            intent.getStringExtra(EXTRA_FILENAME);
	        // savePlaylist sets SAVING again and handles a null playlist or filename.
	        savePlaylist(playlist, filename);
	      } else if (ACTION_CANCEL.equals(action)) {
	        //Cancellation is handled in the onStartCommand method.
	      }
	    }
	  }
	
	   
	@Override
	// The service is starting, due to a call to startService()
	public int onStartCommand(Intent intent, int flags, int startId) {
			if (intent != null) {
				final String action = intent.getAction();
				if (ACTION_CANCEL.equals(action)) {	    			
	    			cancelled = true;    			
	    			if (loader != null) {
	    				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    			}   
	    			if (expander != null) {
	      		      expander.cancel();    			
	    			}
	    			// Requests the service stop, which leads to onDestroy cancelling whatever is
	    			// still active.
	    			stopSelf();
				}
			}
			// The intent, including a cancel, is still passed on and queued for onHandleIntent.
			return super.onStartCommand(intent, flags, startId);
	}
	  
	/**
	 * The field is set first because broadcasts read it; the persisted copy lets other components
	 * query progress through readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		  this.status = status;
		  saveStatus(KEY_STATUS, this.status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
	    SharedPreferences settings = this.getSharedPreferences(
	        SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	    if (settings != null) {
	      SharedPreferences.Editor editor = settings.edit();
	      if (editor != null) {
	        editor.putString(key, status.name());
	        // commit writes synchronously, so the status is stored before the next step or
	        // broadcast on this thread.
	        editor.commit();
	      }
	    }
	}
	
	/**
	 * The status name is always included; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_ERROR);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			
			if (filename != null) {
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			}
			if (playlistId != null) {
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}
			
			broadcastManager.sendBroadcast(broadcastIntent);
	}
	  
	private void broadcastPlaylistSaved(String filename) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Saves through a new PlaylistLoader wrapping the playlist, so the loader field then refers to
	 * the save and cancel or onDestroy act on it; success sets SAVED and sends the saved
	 * broadcast, while a missing argument or an IOException ends with ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		 if (playlist == null || filename == null || "".equals(filename)) {
			 setStatus(PlaylistStatus.ERROR_SAVING);
	         broadcastError(filename, null);
	         return;
		}
		//Kick off a save operation with the playlist    		
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);	
		
		if (loader == null) {
		  return;
		}
		try {
			loader.save(this, filename);
			        
			setStatus(PlaylistStatus.SAVED);
		    broadcastPlaylistSaved(filename);
		    return;
	    } catch (IOException ioe) {
	    	ioe.printStackTrace();
	    }
	  	      
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
	
	
	/**
	 * Returns null unless the file loads without cancellation or failure and is fresh enough; the
	 * status set here records which case applied.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
			Playlist result = null;
		    
	    	if ((loader = new Playlist.PlaylistLoader()) != null) {
	    		try {
	    			// The time is taken before loading, so the time spent reading the file does
	    			// not count toward the age.
	    			final long now = System.currentTimeMillis();
	    			loader.load(Audioplayer_1599314001_e42453c79a_PlaylistManager.this, filename);
	    			//Only use the loaded data if loading was neither cancelled nor failed
	    			if (!loader.isCancelled() && !loader.hasFailed()) {
	    				final long age = now - loader.timestamp;
	    				// Only a positive maxAge enables the check, and a timestamp in the future
	    				// (negative age) also counts as stale; for example, with maxAge 86,400,000
	    				// and a file saved 90,000,000 ms earlier, age exceeds maxAge and STALE is
	    				// returned with null.
	    				if (maxAge > 0 && (age < 0 || age > maxAge)) {
	    				  setStatus(PlaylistStatus.STALE);
	    				  return result;
	    				}
	    				result = loader.getPlaylist(Audioplayer_1599314001_e42453c79a_PlaylistManager.this);
	    				setStatus(PlaylistStatus.FRESH);
	    				AudioService.onPlaylistLoaded(result);
	    			} else if (loader.hasFailed()) {
	    				setStatus(PlaylistStatus.ERROR_LOADING);
	    			}
		    	} catch (FileNotFoundException fnfe) {
		    		// FileNotFoundException is caught before IOException because it is a subclass;
		    		// NOT_FOUND separates a missing file from a read error.
		    		setStatus(PlaylistStatus.NOT_FOUND);
		    	} catch (IOException ioe) {
			      ioe.printStackTrace();
			      setStatus(PlaylistStatus.ERROR_LOADING);	    			
		    	} 
	    	}
	    	
		    return result;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}			
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Builds a load command with max age 0, so the loaded file is used however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(Audioplayer_1599314001_e42453c79a_PlaylistManager.ACTION_LOAD, 
                null, context, Audioplayer_1599314001_e42453c79a_PlaylistManager.class);
		result.putExtra(Audioplayer_1599314001_e42453c79a_PlaylistManager.EXTRA_FILENAME, filename);
		result.putExtra(Audioplayer_1599314001_e42453c79a_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
        		0L);
		return result;
	 }
	
	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
			PlaylistStatus result = PlaylistStatus.UNKNOWN;
							
			SharedPreferences settings = context.getSharedPreferences(
			        SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			if (settings != null) {
				if (settings.contains(KEY_STATUS)) {
					String statusName = settings.getString(KEY_STATUS, 
							PlaylistStatus.UNKNOWN.name());
					result = PlaylistStatus.valueOf(statusName);
				}
			}			
			
			return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
	    return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
	    PlaylistStatus status = readStatus(context);
	    // EXPANDING also counts as saving here, and as loading in isLoading.
	    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	 }
	
	static boolean isLoading(ContextWrapper context) {
	  PlaylistStatus status = readStatus(context);
	  return (status == PlaylistStatus.LOADING || 
	      status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns the same string as SHARED_PREFS_NAME.
	 */
	public static String getPreferencesName() {
		return "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314001_e42453c79a.PlaylistManager";
	}
	
}
