/*
 * Runs when track info could not be fetched and shows a long toast with that message, leaving the
 * player's info fields unchanged.
 */
package com.brirenex.lgudjsiulkentrungofln;

import android.widget.Toast;

final class Audioplayer_1599314374_cf0623e04a$19 implements Runnable {

	final Audioplayer_1599314374_cf0623e04a outer;

	Audioplayer_1599314374_cf0623e04a$19(
			Audioplayer_1599314374_cf0623e04a player) {
		outer = player;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Dialog 3 is removed even though no info was fetched.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
