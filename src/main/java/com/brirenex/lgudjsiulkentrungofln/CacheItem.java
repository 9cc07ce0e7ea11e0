package com.brirenex.lgudjsiulkentrungofln;

/**
 * One track of the audio cache: its status, size, whether it is downloaded, and the name of its
 * file in the cache directory.
 */
public class CacheItem
{
    public enum Status
    {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    Status status = Status.READY;
    int size;
    boolean downloaded;
    String filename = "";

    static CacheItem empty()
    {
        return new CacheItem();
    }
}
