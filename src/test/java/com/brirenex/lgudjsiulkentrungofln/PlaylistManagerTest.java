/*
 * Tests PlaylistManager as a started service. Each test clears the static current playlist and
 * records every local broadcast that carries the manager's prefix. run() feeds intents to a fresh
 * service instance and idles the loopers so the work is done before any assertion. The cases cover
 * expand with save followed by load, stale, unreadable and missing files, an empty filename,
 * expand and save with no playlist, and a cancel queued ahead of an expand. received() strips the
 * prefix, so lists compare short names such as "broadcast.PLAYLIST_SAVED".
 */
package com.brirenex.lgudjsiulkentrungofln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Prefix of the extra keys sent to and read back from the service; the file name is FILE.
     */
    private static final String EXTRA = "com.brirenex.lgudjsiulkentrungofln.PlaylistManager.extra.";
    private static final String FILE = "playlist.json";

    private Application app;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // The receiver listens for these five broadcast actions, with the DEFAULT category, so
        // each result the service reports is recorded in order.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
                "PLAYLIST_NOT_LOADED", "ERROR"})
        {
            filter.addAction(PlaylistManager.getPrefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Starts one service with the intents, as Android would, and waits until it is done. */
    private void run(Intent... intents)
    {
        // A new service instance per call, while the current playlist is static and carries over
        // from one call to the next.
        ServiceController<PlaylistManager> controller = Robolectric.buildService(PlaylistManager.class).create();
        int startId = 1;
        for (Intent intent : intents)
        {
            // Start ids go 1, 2 and on in the order given; in the cancel test, CANCEL gets 1 and
            // EXPAND gets 2.
            controller.withIntent(intent).startCommand(0, startId++);
        }
        for (Looper looper : ShadowLooper.getAllLoopers())
        {
            // Worker loopers run first; LocalBroadcastManager delivers on the main looper, so main
            // is idled last to hand their broadcasts to the receiver.
            if (looper != Looper.getMainLooper())
            {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent action(String name)
    {
        return new Intent(PlaylistManager.getPrefix() + "action." + name, null, app, PlaylistManager.class);
    }

    private Intent expandIntent()
    {
        // SAVE_AFTER_EXPANDING makes the expand also write FILE, which is why a good expand yields
        // both EXPANDED and SAVED.
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private List<String> received()
    {
        List<String> names = new ArrayList<>();
        for (Intent i : broadcasts)
        {
            // Drops the prefix, so prefix + "broadcast.ERROR" becomes "broadcast.ERROR".
            names.add(i.getAction().substring(PlaylistManager.getPrefix().length()));
        }
        return names;
    }

    private Intent last()
    {
        // The most recent broadcast; it throws IndexOutOfBoundsException when none has arrived.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private void writeFile(String content) throws Exception
    {
        // MODE_PRIVATE replaces any earlier content, so each write leaves exactly the given text.
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE))
        {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void expandSavesAndALaterLoadGivesBackTheTracks()
    {
        Playlist base = new Playlist("pl-1", "Mine");
        // currentIndex 2 must survive the save and the load, as the later check on the loaded
        // playlist shows.
        base.currentIndex = 2;
        PlaylistManager.setCurrentPlaylist(base);
        run(expandIntent());
        assertEquals(List.of("broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED"), received());
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app));
        // After an expand, the audio service's playlist is the same as the manager's current one.
        assertEquals(PlaylistManager.getCurrentPlaylist(), AudioService.playlist);

        PlaylistManager.setCurrentPlaylist(null);
        broadcasts.clear();
        run(PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(List.of("broadcast.PLAYLIST_LOADED"), received());
        assertEquals("pl-1", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        String[] titles = app.getResources().getStringArray(R.array.track_titles);
        String[] files = app.getResources().getStringArray(R.array.track_files);
        assertEquals(titles.length, loaded.tracks.size());
        assertEquals(titles[1], loaded.tracks.get(1).title);
        assertEquals(files[1], loaded.tracks.get(1).path);
        assertEquals(2, loaded.currentIndex);
        assertEquals(loaded, AudioService.playlist);
    }

    @Test
    public void loadReportsStaleMissingAndUnreadableFiles() throws Exception
    {
        // 2 × 86400000 ms is 172800000 ms, two days, so this timestamp is old enough to be
        // reported as STALE.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        writeFile("{\"timestamp\":" + twoDaysAgo + ",\"id\":\"old\",\"tracks\":[]}");
        run(action("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(List.of("broadcast.PLAYLIST_NOT_LOADED"), received());
        assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));

        // Text that isn't JSON makes the load fail with ERROR_LOADING instead of STALE or
        // NOT_FOUND.
        writeFile("not a playlist");
        run(PlaylistManager.createLoadIntent(app, FILE));
        assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));

        run(PlaylistManager.createLoadIntent(app, "missing.json"));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", received().get(received().size() - 1));
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, PlaylistManager.readStatus(app));
    }

    @Test
    public void loadWithAnEmptyFilenameIsAnError()
    {
        // An empty name fails with broadcast.ERROR rather than PLAYLIST_NOT_LOADED.
        run(PlaylistManager.createLoadIntent(app, ""));
        assertEquals(List.of("broadcast.ERROR"), received());
        assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandAndSaveWithoutAPlaylistFail()
    {
        // With no current playlist, the expand fails and the save that follows fails as well; both
        // send ERROR and no file is written.
        run(expandIntent());
        assertEquals("ERROR_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
        run(action("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(List.of("broadcast.ERROR", "broadcast.ERROR"), received());
        assertEquals("ERROR_SAVING", last().getStringExtra(EXTRA + "STATUS"));
        assertTrue(!app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelStopsAnExpand()
    {
        PlaylistManager.setCurrentPlaylist(new Playlist("pl-2", "Other"));
        // CANCEL runs before EXPAND on the same instance, so the expand reports
        // CANCELLED_EXPANDING with the playlist's id and never writes FILE.
        run(action("CANCEL"), expandIntent());
        assertEquals(List.of("broadcast.ERROR"), received());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PlaylistManager.readStatus(app));
        assertEquals("pl-2", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTrue(!app.getFileStreamPath(FILE).exists());
    }
}
