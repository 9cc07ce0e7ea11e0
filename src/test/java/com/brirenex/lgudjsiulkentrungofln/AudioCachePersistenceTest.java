/*
 * Robolectric tests of the cache files behind AudioCacheService, with the service taken from
 * PlayerLauncher after the player screen opens. The tests start the service with intents, or call
 * it directly, and then check three things: the local broadcasts it sends, the files read back
 * through AudioCacheLoader, and the service's own item state. The tests cover saving, loading, a
 * corrupt file, switching between cache files, merging and deleting a file, and the screen's cache
 * across a restart of both screen and service.
 */
package com.brirenex.lgudjsiulkentrungofln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The cache files, through AudioCacheService as the screen joins it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCachePersistenceTest
{
    /**
     * Prefix for service actions; send appends a name, so "SAVE_CACHE" becomes the prefix followed
     * by SAVE_CACHE.
     */
    private static final String ACTION = "com.brirenex.lgudjsiulkentrungofln.AudioCache.action.";
    private static final String CURRENT = AudioPlayerActivity.CACHE_FILE;

    private Application app;
    private ActivityController<AudioPlayerActivity> screen;
    private AudioCacheService cache;
    /**
     * Holds only the last dot-separated segment of each action, for example SAVED, in arrival
     * order.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws ReflectiveOperationException
    {
        app = RuntimeEnvironment.getApplication();
        PlayerLauncher.reset();
        screen = PlayerLauncher.openScreen();
        cache = (AudioCacheService) PlayerLauncher.services.get(AudioCacheService.class).get();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"SAVED", "LOADED", "ERROR"})
        {
            filter.addAction("com.brirenex.lgudjsiulkentrungofln.AudioCache.broadcast." + name);
        }
        // A filter must list every category an intent carries, so adding the default category lets
        // such broadcasts match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Keeps the text after the last dot, turning the full broadcast action into its
                // short name.
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    /**
     * Starts the service with an explicit intent carrying the FILENAME and ONLY_IF_CHANGED extras,
     * keyed with the prefix AudioCacheServiceTest defines, and settles before returning.
     */
    private void send(String action, String filename, boolean onlyIfChanged)
    {
        app.startService(new Intent(ACTION + action, null, app, AudioCacheService.class)
                .putExtra(AudioCacheServiceTest.EXTRA + "FILENAME", filename)
                .putExtra(AudioCacheServiceTest.EXTRA + "ONLY_IF_CHANGED", onlyIfChanged));
        PlayerLauncher.settle();
    }

    /** A cache file holding one downloaded item. */
    private void writeCacheFile(String filename, String file) throws Exception
    {
        // A map with room for ten items and no delete callback, holding one DOWNLOADED item of
        // size 42, which loadCacheReadsTheCurrentFile checks.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFilename(file, map.createFilename(file));
        map.setItem(file, true);
        map.setItem(file, 42, CacheItem.Status.DOWNLOADED);
        AudioCacheSaver.write(app, filename, map);
    }

    @Test
    public void saveCacheWritesTheItemsOnlyIfChangedSkipsAnUnchangedCache() throws Exception
    {
        // An empty filename is expected to save to CURRENT, which is the file the assertions read
        // back.
        cache.setItem("http://localhost/a.mp3", 7, CacheItem.Status.DOWNLOADED);
        send("SAVE_CACHE", "", false);
        assertEquals(List.of("SAVED"), broadcasts);
        AudioCacheMap saved = AudioCacheLoader.read(app, CURRENT);
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus("http://localhost/a.mp3"));
        assertEquals(7, saved.getItem("http://localhost/a.mp3").size);

        // A repeat save with ONLY_IF_CHANGED true and nothing changed. The intent is run by hand,
        // and no further started service is expected afterwards.
        app.startService(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(AudioCacheServiceTest.EXTRA + "ONLY_IF_CHANGED", true));
        PlayerLauncher.start(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void loadCacheReadsTheCurrentFile() throws Exception
    {
        writeCacheFile(CURRENT, "http://localhost/b.mp3");
        // A null filename is expected to load CURRENT.
        send("LOAD_CACHE", null, false);
        assertEquals(List.of("LOADED"), broadcasts);
        assertTrue(cache.isDownloaded("http://localhost/b.mp3"));
        assertEquals(42, cache.getItem("http://localhost/b.mp3").size);
    }

    @Test
    public void aCorruptCacheFileIsAnError() throws Exception
    {
        try (FileOutputStream out = app.openFileOutput(CURRENT, Context.MODE_PRIVATE))
        {
            // JSON cut off before its closing brace, so parsing must fail and only ERROR is
            // broadcast.
            out.write("{\"items\": 3".getBytes());
        }
        send("LOAD_CACHE", null, false);
        assertEquals(List.of("ERROR"), broadcasts);
    }

    @Test
    public void switchingCacheFilesKeepsTheirItemsApart() throws Exception
    {
        cache.setItem("http://localhost/first.mp3", true);
        // Switching files is expected to save the outgoing item to CURRENT and to leave the new
        // map without it.
        cache.setCurrentFilename("second.json");
        PlayerLauncher.settle();
        assertTrue(AudioCacheLoader.read(app, CURRENT).isDownloaded("http://localhost/first.mp3"));
        assertFalse(cache.hasItem("http://localhost/first.mp3"));

        cache.setItem("http://localhost/second.mp3", CacheItem.Status.ERROR);
        // Switching back must restore first.mp3 and must have saved second.mp3 only into
        // second.json.
        cache.setCurrentFilename(CURRENT);
        PlayerLauncher.settle();
        assertTrue(cache.isDownloaded("http://localhost/first.mp3"));
        assertFalse(cache.hasItem("http://localhost/second.mp3"));
        assertTrue(AudioCacheLoader.read(app, "second.json").hasItem("http://localhost/second.mp3"));
    }

    @Test
    public void mergeAndDeleteJoinsTheItemsAndDeletesTheFile() throws Exception
    {
        cache.setItem("http://localhost/mine.mp3", true);
        writeCacheFile("old.json", "http://localhost/old.mp3");
        cache.mergeAndDelete("old.json");
        PlayerLauncher.settle();
        assertTrue(cache.isDownloaded("http://localhost/old.mp3"));
        assertTrue(cache.isDownloaded("http://localhost/mine.mp3"));
        assertFalse(app.getFileStreamPath("old.json").exists());

        // Merging a file already deleted, or one that never existed, is expected to leave no
        // started service behind. The final check covers all three calls.
        cache.mergeAndDelete("old.json");
        cache.mergeAndDelete("missing.json");
        PlayerLauncher.settle();
        cache.mergeAndDelete("missing.json");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theScreensCacheSurvivesARestart() throws Exception
    {
        String first = app.getResources().getStringArray(R.array.track_files)[0];
        cache.setItem(first, true);
        cache.setItem(first, CacheItem.Status.DOWNLOADED);
        // Destroying both screen and service leaves only the saved file to carry the item into the
        // next session.
        screen.destroy();
        PlayerLauncher.services.get(AudioCacheService.class).destroy();
        PlayerLauncher.settle();

        PlayerLauncher.reset();
        String shown = PlayerLauncher.show(PlayerLauncher.openScreen().get());
        // The reopened screen must show the first track as DOWNLOADED and the second as READY,
        // statuses that can only come from the saved cache.
        assertTrue(shown, shown.contains("Morning | A quiet start · DOWNLOADED\n[ ] River | Water over stones · READY"));
    }
}
