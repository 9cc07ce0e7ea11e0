/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying the track info
 * could not be obtained.
 */
package com.brirenex.lgudjsiulkentrungofln;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
    final AudioPlayerActivity audioPlayer;

    TrackInfoErrorTask(AudioPlayerActivity ap)
    {
        this.audioPlayer = ap;
    }

    @Override
    public final void run()
    {
        this.audioPlayer.removeDialog(3);
        Toast.makeText(this.audioPlayer,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
