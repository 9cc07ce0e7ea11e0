/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through in-process local broadcasts. All three requests share one
 * static playlist: load fills it, expand replaces it with a version that adds tracks from
 * string-array resources, and save writes it to a file. Each step records a PlaylistStatus both in
 * mStatus and in private SharedPreferences, so the static helpers can query progress from any
 * ContextWrapper. Cancel intents are caught in onStartCommand on the main thread, and the worker
 * checks the flags it sets once loading or expanding returns.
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

public class Audioplayer_1599314525_b463a2c105_PlaylistManager extends IntentService {
	/**
	 * LOAD, EXPAND and SAVE are dispatched in onHandleIntent; CANCEL is acted on only in
	 * onStartCommand.
	 */
	static final String ACTION_LOAD = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314525_b463a2c105.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314525_b463a2c105.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314525_b463a2c105.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314525_b463a2c105.PlaylistManager.action.CANCEL";

	/**
	 * FILENAME is read from requests and also echoed back in result broadcasts.
	 */
	static final String EXTRA_FILENAME = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.STATUS";

	/**
	 * These are sent through LocalBroadcastManager, so only receivers in this process get them,
	 * and each carries CATEGORY_DEFAULT.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314525_b463a2c105.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314525_b463a2c105.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314525_b463a2c105.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314525_b463a2c105.PlaylistManager.broadcast.ERROR";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314525_b463a2c105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Static, so it outlives the service instance, which stops once its queue is empty; load and
	 * expand set it, while expand and save read it.
	 */
	private static Playlist sSharedPlaylist;

	// Each of these Playlist components is kept for cancelling and for status checks
	private volatile Playlist.PlaylistLoader mPlaylistLoader;
	private volatile Playlist.PlaylistExpander mPlaylistExpander;
	/**
	 * broadcastError and the not-loaded broadcast read this field, so setStatus must run before
	 * them.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager mLocalBroadcastManager;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread; volatile makes
	 * the write visible there. Nothing in this class clears it once it is set.
	 */
	private volatile boolean mCancelled;

	private static final String COMPONENT_NAME = "com.brirenex.lgudjsiulkentrungofln.Audioplayer_1599314525_b463a2c105.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";

	/**
	 * Builds an explicit intent for this service. A load intent built without the age extra falls
	 * back to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent labIntent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1599314525_b463a2c105_PlaylistManager.class);
		labIntent.putExtra(EXTRA_FILENAME, filename);
		// Setting maximum age of playlist to ZERO ensures it is always treated as fresh
		labIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return labIntent;
	}

	/**
	 * Returns null when the playlist is stale, not found, failed to read or was cancelled, and
	 * sets the matching status in each case except cancel, which the caller reports.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		PlaylistStatus status;
		Playlist playlist = null;
		mPlaylistLoader = new Playlist.PlaylistLoader();
		if (null == mPlaylistLoader) {
			return null;
		}

		try {
			// The time is taken before open, so the age is measured from when the request started.
			long now = System.currentTimeMillis();
			mPlaylistLoader.open(this, filename);
			if (!mPlaylistLoader.isCancelled() && !mPlaylistLoader.isFailed()) {
				long timeSinceLastRefresh = now - mPlaylistLoader.lastModified;
				// The age check applies only when maxAge > 0. Example: maxAge 86,400,000 (one day)
				// and lastModified two days ago gives 172,800,000 > maxAge, so STALE. A negative
				// age, meaning lastModified is in the future, also counts as stale.
				if ((maxAgeMillisecs > 0) && (timeSinceLastRefresh < 0 ||
						timeSinceLastRefresh > maxAgeMillisecs)) {
					// Playlist is old
					status = PlaylistStatus.STALE;
					setStatus(status);
					return null;
				}
				playlist = mPlaylistLoader.read(this);
				status = PlaylistStatus.FRESH;
				setStatus(status);
				// AudioService is told before onHandleIntent sends the loaded broadcast.
				AudioService.notifyPlaylistLoaded(playlist);
			} else if (mPlaylistLoader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException fnfe) {
			status = PlaylistStatus.NOT_FOUND;
			setStatus(status);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
			setStatus(status);
			return null;
		}

		return playlist;
	}

	/**
	 * Reads the last status written by any instance of this service, which persists in
	 * preferences, and returns UNKNOWN when the key is absent. valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctxw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preference = ctxw.getSharedPreferences(COMPONENT_NAME, Context.MODE_PRIVATE);

		if(preference != null && preference.contains(PREFERENCE_STATUS)) {
			status = PlaylistStatus.valueOf(preference.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * The name passed to getSharedPreferences in this class.
	 */
	public static String getPreferencesName() {
		return COMPONENT_NAME;
	}

	/**
	 * Lets other code seed the playlist that EXPAND and SAVE will use.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sSharedPlaylist = playlist;
	}

	public Audioplayer_1599314525_b463a2c105_PlaylistManager() {
		super("Audioplayer_1599314525_b463a2c105_PlaylistManager");
	}

	/**
	 * Null or empty arguments give ERROR_SAVING and an error broadcast. Otherwise it replaces
	 * mPlaylistLoader with one wrapping the playlist; because status is SAVING, onDestroy leaves
	 * that loader running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ( (null == playlist) || (null == filename) || "".equals(filename) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		mPlaylistLoader = new Playlist.PlaylistLoader(playlist);
		if (null == mPlaylistLoader) {
			return;
		}
		try {
			mPlaylistLoader.save(this, filename);
			// Notify that the save succeeded
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			// Notify that the save failed
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field and the preference together, so in-process and static readers agree.
	 */
	private void setStatus(PlaylistStatus status) {
		mStatus = status;
		putStatus(PREFERENCE_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		mLocalBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() blocks the worker thread until the value is written, so a getStatus call right
	 * after sees it.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences preference = getSharedPreferences(COMPONENT_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;

		if(preference != null) {
			editor = preference.edit();
			if (null != editor) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	static Playlist getSharedPlaylist() {
		return sSharedPlaylist;
	}

	/**
	 * The filename and playlist id extras are added only when non-null; the status extra is always
	 * present.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, mStatus.name());
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		mLocalBroadcastManager.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper ctxw) {
		return getStatus(ctxw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctxw) {
		PlaylistStatus status = getStatus(ctxw);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxw) {
		PlaylistStatus status = getStatus(ctxw);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created in onCreate so that it exists before any onHandleIntent call on the worker
		// thread.
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is cancelled only when not saving, so an in-progress save is not marked
		// cancelled; an expander that is pending or running is always cancelled.
		if (mStatus != PlaylistStatus.SAVING &&
				(null != mPlaylistLoader) && (mPlaylistLoader.isPending() || mPlaylistLoader.isRunning())) {
			mPlaylistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ( (null != mPlaylistExpander) && (mPlaylistExpander.isPending() || mPlaylistExpander.isRunning()) ) {
			mPlaylistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			final boolean load = ACTION_LOAD.equals(action);
			final boolean expand = ACTION_EXPAND.equals(action);
			final boolean save = ACTION_SAVE.equals(action);
			final boolean cancel = ACTION_CANCEL.equals(action);

			if (load) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);

				// A null or empty filename gives ERROR_LOADING right after LOADING was stored.
				if ( (null == filename) || "".equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked first because a cancel can arrive while loadPlaylist
				// runs, and it takes precedence over whatever result came back.
				if (mCancelled || (null != mPlaylistLoader && mPlaylistLoader.isCancelled()) ||
						(null != mPlaylistExpander && mPlaylistExpander.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (null == playlist) {
					// The status extra (STALE, NOT_FOUND, ERROR_LOADING, or LOADING for a
					// failed-loader path) tells receivers why nothing loaded.
					Intent intentLoadFailed = new Intent();
					intentLoadFailed.setAction(ACTION_PLAYLIST_NOT_LOADED);
					intentLoadFailed.addCategory(Intent.CATEGORY_DEFAULT);
					intentLoadFailed.putExtra(EXTRA_STATUS, mStatus.name());
					intentLoadFailed.putExtra(EXTRA_FILENAME, filename);
					mLocalBroadcastManager.sendBroadcast(intentLoadFailed);
					return;
				}

				// A playlist was loaded
				if (null != playlist) {
					Intent broadcastPlaylistLoaded = new Intent();
					broadcastPlaylistLoaded.setAction(ACTION_PLAYLIST_LOADED);
					broadcastPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

					// The shared playlist is replaced only when loading succeeded.
					sSharedPlaylist = playlist;
					broadcastPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
					broadcastPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					mLocalBroadcastManager.sendBroadcast(broadcastPlaylistLoaded);
				}
			} else if (expand) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = sSharedPlaylist;
				if (null == playlist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				// Callers must supply all four resource IDs; 0 is not a valid ID, and
				// getStringArray throws Resources.NotFoundException for it.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);;
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Example: a null filename gives !"".equals(null) == true, so with the flag set
				// the save still runs, and savePlaylist reports ERROR_SAVING. An empty filename
				// skips the save.
				final boolean saveAfterExpanding = !("".equals(filename)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Resources resources = null;
				Playlist expandedPlaylist = null;
				// A cancel that arrived before building starts is reported without creating an
				// expander.
				if (mCancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if ( (null != playlist) && (null != (resources = getResources())) ) {
					// Create the PlaylistExpander for this playlist
					mPlaylistExpander = new Playlist.PlaylistExpander(playlist.id,
							playlist.name);
					if (null != mPlaylistExpander) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);

						// The expanded playlist keeps the source playlist's metadata; only the
						// tracks come from the resources.
						mPlaylistExpander.description = playlist.description;
						mPlaylistExpander.author = playlist.author;
						mPlaylistExpander.version = playlist.version;
						mPlaylistExpander.category = playlist.category;

						expandedPlaylist = mPlaylistExpander.addTracks(files, titles, descriptions,
								trackTypes).build();
					}
				}
				// Expansion was cancelled: broadcast an error
				if (null != mPlaylistExpander && mPlaylistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				// There was a problem with the expansion: broadcast an error
				else if ( (null == expandedPlaylist) ) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// A playlist was expanded
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told before the shared playlist is replaced and the broadcast
				// goes out.
				AudioService.notifyPlaylistExpanded(expandedPlaylist);

				// Broadcast that a playlist was expanded
				if (null != expandedPlaylist) {
					Intent intentPlaylistExpanded = new Intent();
					intentPlaylistExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
					intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);

					// A later SAVE request writes the expanded playlist, not the originally loaded
					// one.
					sSharedPlaylist = expandedPlaylist;
					intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					mLocalBroadcastManager.sendBroadcast(intentPlaylistExpanded);
				}

				// Expanded playlist should be saved
				if (saveAfterExpanding) {
					// Saving runs after the expanded broadcast, moving the status from EXPANDED to
					// SAVING and then SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, filename);
				}
			} else if (save) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again and reports ERROR_SAVING if no playlist has been
				// loaded or set.
				savePlaylist(sSharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (cancel) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
			mCancelled = true;
			if (null != mPlaylistLoader) {
				mPlaylistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (null != mPlaylistExpander) {
				mPlaylistExpander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
