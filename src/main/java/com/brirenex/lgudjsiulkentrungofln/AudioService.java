package com.brirenex.lgudjsiulkentrungofln;

/**
 * The playback side of the app, which the first commit does not hold. Only the two calls that
 * PlaylistManager makes are here: they hand over the playlist to play. There is no player.
 */
public final class AudioService
{
    /**
     * The playlist to play.
     */
    static volatile Playlist playlist;

    private AudioService()
    {
    }

    static void notifyPlaylistLoaded(Playlist pl)
    {
        playlist = pl;
    }

    static void notifyPlaylistExpanded(Playlist pl)
    {
        playlist = pl;
    }
}
