/*
 * Saves a registered cache map as JSON on the IntentService worker thread. onHandleIntent looks
 * the map up in AudioCacheService by the requested name, treats a missing map as an I/O error, and
 * calls write; AudioCacheLoader.read and AudioCacheUpdater use the same format. onCreate puts the
 * service in the foreground before any intent is handled, and AudioCacheUpdater reuses the same
 * startForeground helper.
 */
package com.brirenex.lgudjsiulkentrungofln;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to the app's private
 * file of that name, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String EXTRA_FILENAME = "com.brirenex.lgudjsiulkentrungofln.extra.FILENAME";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(this);
    }

    /**
     * Started with startForegroundService, the service goes to the foreground as Android requires.
     */
    static void startForeground(android.app.Service service)
    {
        // Every service that calls this helper gets the same notification id and channel, so they
        // show one shared entry.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setContentTitle(service.getString(R.string.saving_audio_cache))
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        try
        {
            if (map == null)
            {
                // Thrown here so an unregistered name takes the same ERROR path and broadcast as a
                // failed write.
                throw new IOException("No cache map named " + filename);
            }
            write(this, filename, map);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }
        // Sent whatever the outcome, and it carries only FILENAME.
        Intent broadcast = new Intent("com.brirenex.lgudjsiulkentrungofln.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Writes the map as one JSON object: its cache directory and each item.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException
    {
        // MODE_PRIVATE truncates any earlier content, and try-with-resources closes the stream on
        // every exit.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
        {
            JSONArray items = new JSONArray();
            // keys() is a snapshot, least recently used first. Calling getItem on each key in that
            // order moves every entry to the end in turn, which leaves their relative order
            // unchanged.
            for (String uri : map.keys())
            {
                CacheItem item = map.getItem(uri);
                items.put(new JSONObject().put("uri", uri)
                                  .put("filename", item.filename)
                                  .put("size", item.size)
                                  .put("status", item.status.name())
                                  .put("downloaded", item.downloaded));
            }
            // Writes the map's own folder when it has one, else the static default, so a reloaded
            // map keeps pointing at where its files are.
            JSONObject json = new JSONObject().put("directory", map.getCacheDirectory()).put("items", items);
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        catch (JSONException e)
        {
            // JSON errors are folded into IOException, so callers handle a single failure type.
            throw new IOException(e);
        }
    }
}
