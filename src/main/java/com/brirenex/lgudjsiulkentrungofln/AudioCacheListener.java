package com.brirenex.lgudjsiulkentrungofln;

/**
 * Told of each status change of a cached track.
 */
public interface AudioCacheListener
{
    void onStatusChanged(String file, CacheItem.Status status);
}
