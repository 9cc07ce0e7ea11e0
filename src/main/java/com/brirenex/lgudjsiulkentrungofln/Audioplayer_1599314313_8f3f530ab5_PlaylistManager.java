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
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Cancel
 * requests are also seen in onStartCommand on the main thread, so the fields they share are
 * volatile. Results go out only as local broadcasts.
 */
public class Audioplayer_1599314313_8f3f530ab5_PlaylistManager extends IntentService {
	// Intent action to load a playlist
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	
	// Intent action to save the current playlist
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	// Intent action to expand the current playlist
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	
	// Intent action to cancel loading/saving the playlist
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// Broadcast actions
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	// Intent extras
	private static final String EXTRA_FILENAME = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME";
	/**
	 * Intents from createLoadIntent set this to 0, which turns off the age check. The one-day
	 * default, 24 × 60 × 60 × 1000 = 86,400,000 ms, applies only when the extra is absent.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Name of the shared preferences holding the status
	private static final String PREFS_NAME = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314313_8f3f530ab5.PlaylistManager";

    // Preference key for the playlist status
    private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * This is static, so every instance of this service shares it. It outlives onDestroy for as
	 * long as the process lives.
	 */
	private static Playlist currentPlaylist;
	
	// Used to broadcast data locally only
	private LocalBroadcastManager broadcastManager;
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * These checks read the status back from shared preferences, not from a running service, so
	 * they work from any component. EXPANDING counts as both loading and saving.
	 */
	static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
	
	static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	// Intent to load playlist
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1599314313_8f3f530ab5_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * This is a static method so the static action constants above can be built from it during
	 * class initialization.
	 */
	public static String getActionPrefix() {
		return "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314313_8f3f530ab5.PlaylistManager.";
	}
	
	// Getter and setter for the current playlist

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1599314313_8f3f530ab5_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	public Audioplayer_1599314313_8f3f530ab5_PlaylistManager() {
		super("Audioplayer_1599314313_8f3f530ab5_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/* If the playlist is being saved at this point, do not cancel it.  On the other hand, if it is
		 * being loaded at this point, cancel it. */
		if ((status != PlaylistStatus.SAVING) && (loader != null) &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		// Cancel any playlist expansion
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Cancel is handled here because onHandleIntent would only reach it after the running request
	 * finished.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			// Ask this call to cancel playlist loading
			if (ACTION_CANCEL.equals(action)) {
				// Nothing shown resets this flag, so it stays true for every later request this
				// instance handles.
				cancelled = true;
				
				if (loader != null) {
					// Cancel the playlist load
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				// Cancel the playlist expansion
				if (expander != null) {
					expander.cancel();
				}

				// Stop all further processing of this call
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	// Broadcasts an error with the current status
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/*--------------------------------------------------------------------------------------------
	 * Accessing playlist status
	 *------------------------------------------------------------------------------------------*/
	
	private void setStatus(PlaylistStatus status) {
		// The field feeds broadcasts from this instance, and the preference feeds readStatus.
		this.status = status;
		putStatusPreference(PREF_KEY_STATUS, status);
	}

    /**
     * Returns UNKNOWN when no status was ever stored. The stored name must be a PlaylistStatus
     * constant, since valueOf throws for any other string.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_KEY_STATUS)) {
            String statusName = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

	private void putStatusPreference(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the status is stored before the caller's next
                // step.
                editor.commit();
            }
        }
    }
	
	/*--------------------------------------------------------------------------------------------
	 * Playlist manipulation
	 *------------------------------------------------------------------------------------------*/
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, reports ERROR_SAVING without touching the
		// file. While writing, the status is SAVING, so onDestroy leaves the write running.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			// Write the playlist to the file
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				
				// Broadcast that the playlist was saved
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Returns null when the load was cancelled, failed, threw or was stale. The status then holds
	 * STALE, NOT_FOUND, ERROR_LOADING or whatever the caller last set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		
		// Note that loading may raise exceptions
		try {
			// The time is taken before reading, so time spent loading does not count toward the
			// age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			
			// Note that we check whether the load was cancelled and whether it failed
			if (!loader.isCancelled() && !loader.hasError()) {
				// A timestamp in the future gives a negative age and counts as stale. For example,
				// with a limit of 86,400,000 ms, a playlist saved 90,000,000 ms before now is
				// stale. A limit of zero or below accepts any age.
				long age = now - loader.timestamp;
				
				/* If maxAgeMillis is 0, we always read in the playlist */
				if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (loader.hasError()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// This handler must stay ahead of the IOException one, because FileNotFoundException
			// is a subclass of IOException.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	// Loads, expands or saves the playlist and broadcasts the result
	@Override
	protected void onHandleIntent(Intent intent) {
		// Each request leaves a final status in preferences and sends one broadcast. The exception
		// is a successful expand with saving, which sends the expanded broadcast and then a save
		// result.
		if (intent != null) {
			String action = intent.getAction();

			// Load the playlist
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename =
						intent.getStringExtra(EXTRA_FILENAME);

				// Defaults to one day
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);

				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Cancellation is checked first, so a cancelled request reports
					// CANCELLED_LOADING even if a playlist was read.
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					/* Make sure neither this call nor the load or expansion was
					 * cancelled.  If not, and yet the playlist is null, then
					 * the playlist could not be loaded. */
					if (cancelled || ((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if ( playlist == null) {
						// Broadcast that the playlist was not loaded
						Intent fail = new Intent();
						fail.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						fail.addCategory(Intent.CATEGORY_DEFAULT);
						fail.putExtra(EXTRA_STATUS, status.name());
						fail.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(fail);
					} else {
						Intent success = new Intent();
						success.setAction(BROADCAST_PLAYLIST_LOADED);
						success.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						
						// Along with the filename, record the playlist id
						success.putExtra(EXTRA_FILENAME, filename);
						success.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcastManager.sendBroadcast(success);
					}
				}
			}

			// Expand the playlist
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Initialize and start the playlist expander
				Playlist base = currentPlaylist;

				// No playlist to expand
				if (base == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String id = base.id;

				/* Read from the intent parameters identifying the resources
				 * and a filename, whether the playlist should be saved
				 * upon expansion */
				int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				// All four resource ids default to 0. getStringArray throws
				// Resources.NotFoundException for an id of 0, so each must be supplied.
				int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty string blocks saving here. A null filename goes on to
				// savePlaylist, which reports ERROR_SAVING.
				boolean save =
						!"".equals(filename) && intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);

				// Do not continue to expand if the call has been cancelled
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, base.id);
					return;
				} else {
					if (base != null) {
						Resources res = getResources();
						if (res != null) {
							expander =
									new Playlist.PlaylistExpander(base.id, base.title);
							if (expander != null) {
								// Get the arrays of track properties
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								/* Populate playlist expander with configuration data from the playlist
								 * to be expanded */
								expander.description = base.description;
								expander.artwork = base.artwork;
								expander.author = base.author;
								expander.language = base.language;

								// Expand with the track resources
								playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
				}

				// As on the load path, a cancelled expansion is reported even when a playlist came
				// back.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (playlist != null) {
					// Set this as the current playlist
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);

					// The expanded broadcast goes out before any save. The status then moves on to
					// SAVING and ends at SAVED or ERROR_SAVING.
					Intent success = new Intent();
					success.setAction(BROADCAST_PLAYLIST_EXPANDED);
					success.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					success.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(success);

					// Save if so requested
					if (save) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			}

			// Save the playlist
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Read the playlist filename
				String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// currentPlaylist may be null here, and savePlaylist then reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}

			// Cancel loading the playlist
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

}
