/*
 * Exercises AudioCacheService downloads against a JDK HttpServer on the loopback address and a
 * free port. It serves three paths: a 100000-byte audio body, an HTML page named like an mp3, and
 * a slow stream of 1000 chunks of 1 KiB. Each test opens the player screen so that the cache
 * service exists, then takes that same instance from PlayerLauncher.services. Error broadcasts are
 * collected as their messages in errors, in arrival order, for the assertions to read.
 */
package com.brirenex.lgudjsiulkentrungofln;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Downloads through AudioCacheService as the screen asks for them, from a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest
{
    /**
     * Shared by all tests and refilled in setUp with a non-zero pattern, so a byte-for-byte
     * compare catches truncation or reordering, which an all-zero body would hide.
     */
    private static final byte[] AUDIO = new byte[100000];

    private Application app;
    private AudioCacheService cache;
    private HttpServer server;
    private String base;
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final List<String> errors = new ArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        for (int i = 0; i < AUDIO.length; i++)
        {
            // The cast keeps the low 8 bits: for i = 9, 279 becomes 23.
            AUDIO[i] = (byte) (i * 31);
        }
        // Port 0 makes the system pick a free port, read back on the base line; backlog 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(AUDIO);
            }
        });
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // 6 is the byte length of "<html>", so the declared length matches the body.
            exchange.sendResponseHeaders(200, 6);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write("<html>".getBytes());
            }
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Declares 1000 KiB but sends 1 KiB every 20 ms, about 20 seconds in all, so the
            // download is still running when the test cancels it; the latch opens after the first
            // chunk is flushed.
            exchange.sendResponseHeaders(200, 1000 * 1024);
            try (OutputStream out = exchange.getResponseBody())
            {
                for (int i = 0; i < 1000; i++)
                {
                    out.write(new byte[1024]);
                    out.flush();
                    slowStarted.countDown();
                    Thread.sleep(20);
                }
            }
            catch (IOException | InterruptedException stopped)
            {
                // the client went away
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";

        app = RuntimeEnvironment.getApplication();
        PlayerLauncher.reset();
        PlayerLauncher.openScreen();
        // The controller that openScreen created and whose binder the screen bound, so calls here
        // reach the screen's own cache service.
        cache = (AudioCacheService) PlayerLauncher.services.get(AudioCacheService.class).get();
        IntentFilter filter = new IntentFilter("com.brirenex.lgudjsiulkentrungofln.AudioCache.broadcast.ERROR");
        // The filter lists the DEFAULT category so that error broadcasts carrying it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                errors.add(intent.getStringExtra(AudioCacheServiceTest.EXTRA + "ERROR_MESSAGE"));
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        // A zero delay closes the server at once, which also ends a slow handler still writing.
        server.stop(0);
    }

    private CacheItem.Status download(String name)
    {
        // requestDownload must accept the request; settle then starts the queued download service
        // and runs it to the end before the item's status is read.
        assertTrue(cache.requestDownload(base + name, false, false, null));
        PlayerLauncher.settle();
        return cache.getItem(base + name).status;
    }

    @Test
    public void aDownloadEndsWithTheServedBytesInTheCache() throws Exception
    {
        assertEquals(CacheItem.Status.DOWNLOADED, download("track.mp3"));
        assertTrue(cache.isDownloaded(base + "track.mp3"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getFilePath(base + "track.mp3")).toPath()));
    }

    @Test
    public void anUnacceptableTypeOrAnHttpErrorEndsInErrorWithNoFile()
    {
        assertEquals(CacheItem.Status.ERROR, download("page.mp3"));
        assertTrue(errors.get(0), errors.get(0).contains("text/html"));
        // No context serves missing.mp3, so HttpServer answers 404 and that code appears in the
        // error message.
        assertEquals(CacheItem.Status.ERROR, download("missing.mp3"));
        assertTrue(errors.get(1), errors.get(1).contains("404"));
        // Neither failed download may leave a file behind in the cache directory.
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
    }

    @Test
    public void aCancelStopsARunningDownload() throws Exception
    {
        String slow = base + "slow.mp3";
        assertTrue(cache.requestDownload(slow, false, false, null));
        // Starts only the queued download, without settle, so the test thread stays free to wait
        // for the first chunk and cancel while bytes are still arriving.
        PlayerLauncher.start(shadowOf(app).getNextStartedService());
        // Waits up to 10 seconds for the first chunk; a false result fails the test instead of
        // hanging.
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        cache.cancelDownload(slow);
        PlayerLauncher.settle();
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(slow).status);
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
    }

    @Test
    public void aDownloadEndingAfterTheCacheFileChangedIsRecordedInItsOwnFile() throws Exception
    {
        String track = base + "track.mp3";
        cache.requestDownload(track, false, false, null);
        // The start intent is taken from the queue before the cache filename changes, so the
        // download runs only after the switch.
        Intent download = shadowOf(app).getNextStartedService();
        cache.setCurrentFilename("other.json");
        PlayerLauncher.start(download);
        PlayerLauncher.settle();
        // The current map, now other.json, has no entry, while the map in CACHE_FILE records the
        // finished download and the bytes at its path.
        assertFalse(cache.hasItem(track));
        AudioCacheMap own = AudioCacheLoader.read(app, AudioPlayerActivity.CACHE_FILE);
        assertTrue(own.isDownloaded(track));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(own.getPath(track)).toPath()));
    }

    @Test
    public void autoplaySendsItsIntentWhenTheDownloadEnds()
    {
        Intent play = new Intent(app, AudioPlayerActivity.class);
        // The third argument turns on autoplay; the PendingIntent names the player activity, and
        // it must be immutable to be created.
        cache.requestDownload(base + "track.mp3", false, true,
                              PendingIntent.getActivity(app, 0, play, PendingIntent.FLAG_IMMUTABLE));
        PlayerLauncher.settle();
        assertEquals(AudioPlayerActivity.class.getName(),
                     shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Once the download ends and the intent is sent, the URL no longer counts as pending.
        assertFalse(cache.isDownloadPending(base + "track.mp3"));
    }
}
