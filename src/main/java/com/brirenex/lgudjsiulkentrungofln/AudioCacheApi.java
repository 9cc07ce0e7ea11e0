package com.brirenex.lgudjsiulkentrungofln;

import android.app.PendingIntent;

/**
 * The audio cache's calls, as the player screen makes them through the service's binder.
 */
public interface AudioCacheApi
{
    void cancelDownload(String file);

    boolean deleteItem(String file);

    void setCurrentFilename(String filename);

    boolean requestDownload(String file, boolean smart, boolean autoplay, PendingIntent pendingIntent);

    CacheItem getItem(String file);
}
