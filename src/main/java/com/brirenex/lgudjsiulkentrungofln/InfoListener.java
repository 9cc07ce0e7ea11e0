package com.brirenex.lgudjsiulkentrungofln;

/**
 * Receives a track's details; null when the track has no tags.
 */
interface InfoListener
{
    void onResult(TrackDetails info);
}
