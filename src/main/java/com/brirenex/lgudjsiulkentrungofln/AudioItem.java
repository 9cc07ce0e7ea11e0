/*
 * An immutable track record; the player screen uses path as the cache key and to find the row
 * whose info is showing.
 */
package com.brirenex.lgudjsiulkentrungofln;

/**
 * One track of a playlist.
 */
public class AudioItem
{
    final String title;
    final String path;
    final String description;
    final String type;

    AudioItem(String title,
              String path,
              String description,
              String type)
    {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
