package com.brirenex.lgudjsiulkentrungofln;

/**
 * How a TrackInfoLoader ended: the tags it found (null for none), or failed when the track
 * could not be read.
 */
final class LoadResult
{
    final TrackDetails details;
    final boolean failed;

    LoadResult(TrackDetails details,
               boolean failed)
    {
        this.details = details;
        this.failed = failed;
    }
}
