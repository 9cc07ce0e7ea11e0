/*
 * Robolectric tests of AudioCacheService as the player screen drives it. They cover queuing a
 * download from a tapped row and the FileDownloader intent this starts, and deleting items with or
 * without their file. They also cover cancelling only pending downloads, and AudioCacheMap
 * evicting its least recently used entry past its size. Each setup resets PlayerLauncher, opens a
 * fresh screen, reads the track files from resources, and records DELETED and ERROR broadcasts as
 * full intents, so their extras can be checked.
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
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefix for intent extra keys, shared with AudioCachePersistenceTest.
     */
    static final String EXTRA = "com.brirenex.lgudjsiulkentrungofln.extra.";

    private Application app;
    private AudioPlayerActivity screen;
    private AudioCacheService cache;
    private String[] files;
    /**
     * Full intents, unlike the persistence test, so extras such as TO_PATH can be read.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws ReflectiveOperationException
    {
        app = RuntimeEnvironment.getApplication();
        PlayerLauncher.reset();
        screen = PlayerLauncher.openScreen().get();
        cache = (AudioCacheService) PlayerLauncher.services.get(AudioCacheService.class).get();
        files = app.getResources().getStringArray(R.array.track_files);
        IntentFilter filter = new IntentFilter("com.brirenex.lgudjsiulkentrungofln.AudioCache.broadcast.DELETED");
        filter.addAction("com.brirenex.lgudjsiulkentrungofln.AudioCache.broadcast.ERROR");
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

    private void tap(int row)
    {
        // Clicks the row's view and idles the main looper so the click handling finishes before
        // the caller asserts.
        PlayerLauncher.rows(screen).getLayoutManager().findViewByPosition(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A downloaded item whose file is in the cache. */
    private File downloaded(String file) throws Exception
    {
        cache.setItem(file, true);
        cache.setItem(file, CacheItem.Status.DOWNLOADED);
        // Gives the item a filename in the map for the screen's cache file, so getFilePath
        // resolves to a concrete path.
        AudioCacheMap map = AudioCacheService.getCacheMap(AudioPlayerActivity.CACHE_FILE);
        map.setFilename(file, map.createFilename(file));
        File f = new File(cache.getFilePath(file));
        f.getParentFile().mkdirs();
        // createNewFile returns false if the file already exists, so this confirms an empty file
        // was freshly made at the cache path.
        assertTrue(f.createNewFile());
        return f;
    }

    @Test
    public void aTapQueuesTheTrackAndStartsOneDownload()
    {
        tap(1);
        assertEquals(CacheItem.Status.QUEUED, cache.getItem(files[1]).status);
        assertTrue(PlayerLauncher.show(screen).contains("River | Water over stones · QUEUED"));
        // The first tap must start exactly one FileDownloader, with the track's URI, a target
        // under the app cache directory, an audio accept header, the cache file name and text/html
        // among the rejected types.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(files[1], download.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(new File(app.getCacheDir(), cache.getFileName(files[1])).getPath(),
                     download.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("audio/*", download.getStringExtra(EXTRA + "ACCEPT_HEADER"));
        assertEquals(AudioPlayerActivity.CACHE_FILE, download.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        assertTrue(download.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES").contains("text/html"));

        // A second tap on a queued track must start nothing more.
        tap(1);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aRequestThatStartsNoDownloadLeavesNoNotification() throws Exception
    {
        downloaded(files[0]);
        // Tapping a track that is already downloaded leaves it READY.
        tap(0);
        assertEquals(CacheItem.Status.READY, cache.getItem(files[0]).status);
        // An empty URI gives false and, as the next check requires, no notification.
        assertFalse(cache.requestDownload("", false, false, null));
        assertEquals("", PlayerLauncher.notifications(app));
    }

    @Test
    public void deleteItemDeletesTheFileOrResetsAnItemWhoseFileIsGone() throws Exception
    {
        File f = downloaded(files[0]);
        assertTrue(cache.deleteItem(files[0]));
        PlayerLauncher.settle();
        assertFalse(f.exists());
        assertFalse(cache.isDownloaded(files[0]));
        assertEquals(CacheItem.Status.READY, cache.getItem(files[0]).status);
        // Exactly one broadcast, a DELETED one carrying the deleted file's path, and no ERROR.
        assertEquals(1, broadcasts.size());
        assertEquals(f.getPath(), broadcasts.get(0).getStringExtra(EXTRA + "TO_PATH"));

        // The file is removed first; deleteItem must still return true and reset the item to
        // READY.
        downloaded(files[2]).delete();
        assertTrue(cache.deleteItem(files[2]));
        assertFalse(cache.isDownloaded(files[2]));
        assertEquals(CacheItem.Status.READY, cache.getItem(files[2]).status);
        // files[1] has no downloaded file in this test, and deleteItem returns false for it.
        assertFalse(cache.deleteItem(files[1]));
    }

    @Test
    public void cancelDownloadActsOnlyOnPendingItems()
    {
        // Cancelling an item that was never queued starts no service.
        cache.cancelDownload(files[0]);
        assertNull(shadowOf(app).getNextStartedService());
        tap(0);
        // Discards the download intent from the tap, so the next started service is the cancel.
        shadowOf(app).getNextStartedService();
        cache.cancelDownload(files[0]);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals("com.brirenex.lgudjsiulkentrungofln.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(files[0], cancel.getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void theMapPastItsSizeDeletesTheLeastRecentlyUsedFile() throws Exception
    {
        final List<String> deleted = new ArrayList<>();
        // A map sized for two entries whose callback records each eviction as the file name
        // followed by whether its file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.DeleteCallback()
        {
            @Override
            public void onDelete(String file, String path, boolean wasDeleted)
            {
                deleted.add(file + " " + wasDeleted);
            }
        });
        List<File> saved = new ArrayList<>();
        for (String file : new String[]{"a", "b"})
        {
            map.setFilename(file, map.createFilename(file));
            saved.add(new File(map.getPath(file)));
            assertTrue(saved.get(saved.size() - 1).createNewFile());
        }
        // Touching a after b makes b the least recently used, so adding c must evict b, deleting
        // its file and keeping a's.
        map.setItem("a", CacheItem.Status.DOWNLOADED);
        map.setItem("c", true);
        assertEquals(List.of("b true"), deleted);
        assertFalse(saved.get(1).exists());
        assertTrue(saved.get(0).exists());
        assertFalse(map.hasItem("b"));
    }
}
