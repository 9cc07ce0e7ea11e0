/*
 * Loads a saved cache map on the IntentService worker thread and announces the outcome. read
 * parses the JSON that AudioCacheSaver.write produces. On success the map is registered with
 * AudioCacheService.putCacheMap before the broadcast goes out, so a receiver of LOADED can look it
 * up under FILENAME. MERGE_AND_DELETE is only carried from the request to the broadcast.
 */
package com.brirenex.lgudjsiulkentrungofln;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME into a new map, registers it under that name with
 * AudioCacheService, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String EXTRA_FILENAME = "com.brirenex.lgudjsiulkentrungofln.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.brirenex.lgudjsiulkentrungofln.extra.MERGE_AND_DELETE";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Starts as LOADED, and a missing or unreadable file replaces it, so exactly one of the
        // three suffixes is sent.
        String result = "LOADED";
        try
        {
            AudioCacheService.putCacheMap(filename, read(this, filename));
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }
        // Sent on every path, failures included, so a waiting receiver always hears back.
        Intent broadcast = new Intent("com.brirenex.lgudjsiulkentrungofln.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reads a file that AudioCacheSaver wrote.
     *
     * @throws FileNotFoundException when there is no such file
     * @throws IOException           when its content can't be read
     */
    static AudioCacheMap read(Context context, String filename) throws IOException
    {
        try
        {
            JSONObject json = new JSONObject(Playlist.readFile(context, filename));
            // A fresh map with the default size and no delete callback, so if the file holds more
            // items than that, only the last ones read remain.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            // Set before any item is added, so paths and evictions resolve against the saved
            // folder rather than the static default.
            map.cacheDirectory = json.getString("directory");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++)
            {
                JSONObject item = items.getJSONObject(i);
                String uri = item.getString("uri");
                // Items come back in saved order, least recently used first, and each item's calls
                // run together, so the new map's recency order matches the saved one.
                map.setFilename(uri, item.getString("filename"));
                map.setItem(uri, item.getBoolean("downloaded"));
                map.setItem(uri, item.getInt("size"), CacheItem.Status.valueOf(item.getString("status")));
            }
            return map;
        }
        catch (JSONException | IllegalArgumentException e)
        {
            // Status.valueOf throws IllegalArgumentException on an unknown name; it joins JSON
            // errors here, so callers see a single IOException.
            throw new IOException(e);
        }
    }
}
