package com.brirenex.lgudjsiulkentrungofln;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that belongs to a cache file other than AudioCacheService's current one:
 * KEY is marked downloaded at PATH in that file's map (the registered one, else the file), which
 * is then saved. It broadcasts SAVED or ERROR with KEY, PATH and the download's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String EXTRA = "com.brirenex.lgudjsiulkentrungofln.extra.";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (!"com.brirenex.lgudjsiulkentrungofln.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "SAVED";
        try
        {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null)
            {
                try
                {
                    map = AudioCacheLoader.read(this, filename);
                }
                catch (FileNotFoundException e)
                {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            map.setFilename(key, new File(path).getName());
            map.setItem(key, true);
            map.setItem(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.brirenex.lgudjsiulkentrungofln.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
