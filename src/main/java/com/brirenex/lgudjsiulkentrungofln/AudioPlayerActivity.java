/*
 * Shows the playlist's tracks in a RecyclerView grid and keeps each row's cache status current.
 * onCreate registers for playlist broadcasts and asks PlaylistManager to load PLAYLIST_FILE; if
 * nothing loads, the receiver builds a default playlist from resource arrays and has it expanded
 * and saved. It also starts and binds AudioCacheService, whose binder yields the AudioCacheApi
 * that rows query and taps use; until it connects, rows show only descriptions and taps do
 * nothing. A long press starts a TrackInfoLoader, whose result reaches the UI thread through
 * onTrackInfoLoaded.
 */
package com.brirenex.lgudjsiulkentrungofln;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen, the program's start: the current playlist's tracks in a grid, each with its
 * status in the audio cache. A tap on a track downloads it into the cache; a long press shows its
 * info.
 */
public class AudioPlayerActivity extends Activity
{
    static final String PLAYLIST_FILE = "playlist.json";
    static final String CACHE_FILE = "audio_cache.json";

    private static final String PLAYLIST_EXTRA = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.";

    /**
     * The info fields feed applyTrackInfo for the dialog text; infoPath together with
     * showingTrackInfo decides which row is drawn activated.
     */
    String loadErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean showingTrackInfo;

    /**
     * The track-info request in progress, if any.
     */
    private TrackInfoLoader trackInfoLoader;
    private TextView infoView;
    private RecyclerView trackList;
    private final List<AudioItem> tracks = new ArrayList<>();
    /**
     * Null until the service connects and again after it disconnects, so every use checks for null
     * first.
     */
    private AudioCacheApi cache;

    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is cast through ServiceBinder to reach the service object itself, which
            // is then used as the AudioCacheApi.
            cache = (AudioCacheApi) ((ServiceBinder<?>) binder).getService();
            // Points the cache at this screen's cache file before rows read any status, then
            // redraws so the rows gain their status.
            cache.setCurrentFilename(CACHE_FILE);
            trackList.getAdapter().notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cache = null;
        }
    };

    /**
     * Keeps the rows' cache status current.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Any status change or cache load redraws all rows, and each row then reads its status
            // from the cache again.
            trackList.getAdapter().notifyDataSetChanged();
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Matched by suffix because the action starts with PlaylistManager's prefix.
            if (action.endsWith("PLAYLIST_NOT_LOADED"))
            {
                // No playlist saved yet, or a stale one: build it from the arrays and save it.
                PlaylistManager.setCurrentPlaylist(new Playlist("default", getString(R.string.app_name)));
                // Asks PlaylistManager to build the tracks from four resource arrays and save them
                // to PLAYLIST_FILE. The PLAYLIST_EXPANDED broadcast is registered below, so its
                // arrival lands in the else branch.
                startService(new Intent(PlaylistManager.getPrefix() + "action.EXPAND", null,
                                        AudioPlayerActivity.this, PlaylistManager.class)
                        .putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.track_files)
                        .putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.track_titles)
                        .putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                        .putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                        .putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILE)
                        .putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true));
            }
            else if (PlaylistManager.getCurrentPlaylist() != null)
            {
                // The list is replaced wholesale; a broadcast that arrives with no current
                // playlist leaves the rows as they were.
                tracks.clear();
                tracks.addAll(PlaylistManager.getCurrentPlaylist().tracks);
                trackList.getAdapter().notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        trackList = new RecyclerView(this);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        trackList.setAdapter(new TrackAdapter());
        setContentView(trackList);

        IntentFilter filter = new IntentFilter();
        filter.addAction(PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The receiver is registered before the load starts, so the result broadcast cannot arrive
        // unheard.
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));

        IntentFilter cacheFilter = new IntentFilter("com.brirenex.lgudjsiulkentrungofln.AudioCache.broadcast.STATUS_CHANGE");
        cacheFilter.addAction("com.brirenex.lgudjsiulkentrungofln.AudioCache.broadcast.LOADED");
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(cacheReceiver, cacheFilter);
        Intent cacheIntent = new Intent("com.brirenex.lgudjsiulkentrungofln.AudioCache.action.START", null,
                                        this, AudioCacheService.class);
        // Started as well as bound, so the service keeps running after this activity unbinds;
        // BIND_AUTO_CREATE creates it if the start has not yet done so.
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy()
    {
        // Undoes the bind and both registrations from onCreate; unbinding does not call
        // onServiceDisconnected.
        unbindService(cacheConnection);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * Shows the progress dialog and asks for the track's tags.
     */
    private void requestTrackInfo(AudioItem item)
    {
        // Dialog 3 is the indeterminate progress dialog from onCreateDialog; a managed dialog is
        // created once and reused on later showings.
        showDialog(3);
        // Kept in a field so clearTrackInfoRequest can drop it once the request ends.
        trackInfoLoader = new TrackInfoLoader(item, new TrackInfoListener(this, item));
        trackInfoLoader.start();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == 3)
        {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.loading_track_info));
            return progress;
        }
        if (id == 2)
        {
            // onCreateDialog runs only on the first showing, so infoView is kept and later text
            // updates go through applyTrackInfo.
            infoView = new TextView(this);
            int padding = getResources().getDimensionPixelSize(R.dimen.dialog_padding);
            infoView.setPadding(padding, padding, padding, padding);
            applyTrackInfo(this);
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(infoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialogInterface)
                {
                    // Dismissal unmarks the track, and the redraw clears its activated row.
                    showingTrackInfo = false;
                    updateControls(AudioPlayerActivity.this);
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Hands a finished track-info load to the UI thread.
     */
    static void onTrackInfoLoaded(final AudioPlayerActivity ap,
                                  final AudioItem item,
                                  final LoadResult result)
    {
        // Details are checked first, then failure, then the remaining case, and each handler is
        // posted with runOnUiThread so its view work runs on the UI thread whatever thread calls
        // this.
        if (result.details != null)
        {
            ap.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    new TrackInfoResultHandler(ap, item).onResult(result.details);
                }
            });
        }
        else if (result.failed)
        {
            ap.runOnUiThread(new TrackInfoErrorTask(ap));
        }
        else
        {
            ap.runOnUiThread(new TrackInfoApplyTask(ap, item));
        }
    }

    /**
     * Ends the pending track-info request.
     */
    static void clearTrackInfoRequest(AudioPlayerActivity ap)
    {
        ap.trackInfoLoader = null;
    }

    /**
     * Writes the info fields into dialog 2, a labelled line each.
     */
    static void applyTrackInfo(AudioPlayerActivity ap)
    {
        // Null until dialog 2 has been created, so earlier calls do nothing; the text is filled in
        // when that dialog is first built.
        if (ap.infoView == null)
        {
            return;
        }
        String[][] lines = {{ap.getString(R.string.label_title), ap.infoTitle},
                {ap.getString(R.string.label_artist), ap.infoArtist},
                {ap.getString(R.string.label_album), ap.infoAlbum},
                {ap.getString(R.string.label_genre), ap.infoGenre},
                {ap.getString(R.string.label_comment), ap.infoComment},
                {ap.getString(R.string.label_path), ap.infoPath}};
        StringBuilder text = new StringBuilder();
        for (String[] line : lines)
        {
            // A null value shows as an empty value after its label, e.g. "Genre: ", and the final
            // trim drops the last newline.
            text.append(line[0]).append(": ").append(line[1] == null ? "" : line[1]).append('\n');
        }
        ap.infoView.setText(text.toString().trim());
    }

    /**
     * Refreshes the rows, which mark the track whose info is showing.
     */
    static void updateControls(AudioPlayerActivity ap)
    {
        ap.trackList.getAdapter().notifyDataSetChanged();
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View row = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_activated_2, parent, false);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass serves as the
            // holder.
            return new RecyclerView.ViewHolder(row)
            {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(item.title);
            ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(cache == null ? item.description
                    : item.description + " · " + cache.getItem(item.path).status.name());
            // Only the track whose info dialog is up, matched by path, is drawn activated.
            holder.itemView.setActivated(showingTrackInfo && item.path.equals(infoPath));
            // Listeners are set on every bind because row views are reused for other positions;
            // the captured item is this position's track.
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (cache != null)
                    {
                        // A plain request with smart and autoplay off and no PendingIntent; the
                        // row's new status appears once a STATUS_CHANGE broadcast redraws the
                        // list.
                        cache.requestDownload(item.path, false, false, null);
                    }
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    requestTrackInfo(item);
                    // Returning true consumes the press, so no click follows it.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount()
        {
            return tracks.size();
        }
    }
}
