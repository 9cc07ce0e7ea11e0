/*
 * Closes dialog 3 on the owner and shows R.string.unable_to_get_track_info as a long toast; unlike
 * the success paths, it leaves the info fields and dialog 2 untouched.
 */
package com.brirenex.lgudjsiulkentrungofln;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{

    private final Audioplayer_1599315640_60466b3e28 owner;

    TrackInfoErrorRunnable(Audioplayer_1599315640_60466b3e28 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed first, as in the success paths.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
