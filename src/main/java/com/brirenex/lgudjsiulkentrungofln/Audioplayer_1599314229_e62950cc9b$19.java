/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.brirenex.lgudjsiulkentrungofln;

import android.widget.Toast;

final class Audioplayer_1599314229_e62950cc9b$19 implements Runnable {
    final Audioplayer_1599314229_e62950cc9b outer;
    
    Audioplayer_1599314229_e62950cc9b$19(Audioplayer_1599314229_e62950cc9b player) {
    	this.outer = player;
    }
    @Override
    public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
