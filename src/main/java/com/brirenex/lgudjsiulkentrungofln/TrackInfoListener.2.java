/*
 * Load listener that passes a finished track-info result, with the item it was created for, to the
 * activity's onTrackInfoLoaded.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class TrackInfoListener implements TrackInfoLoader.LoadListener
{
    final AudioPlayerActivity audioPlayer;
    final AudioItem item;

    TrackInfoListener(AudioPlayerActivity ap,
                      AudioItem trk)
    {
        audioPlayer = ap;
        item = trk;
    }

    @Override
    public final void onTrackInfo(LoadResult result)
    {
        AudioPlayerActivity.onTrackInfoLoaded(audioPlayer,
                                              item,
                                              result);
    }

    @Override
    public final void onTrackError(String desc,
                                   int errType)
    {
        // Only error types -3 and -1 store the description on the activity; any other error type
        // is ignored here.
        if (errType == -3 ||
                errType == -1)
        {
            audioPlayer.loadErrorMessage = desc;
        }
    }
}
