/*
 * Runnable that removes the outer player's dialog 3 and then shows a long toast with the
 * unable_to_get_track_info string, using the player as the context.
 */
package com.brirenex.lgudjsiulkentrungofln;

import android.widget.Toast;

final class Audioplayer_1599313779_ed335d4fa2$19
		implements Runnable {
	Audioplayer_1599313779_ed335d4fa2$19(
			Audioplayer_1599313779_ed335d4fa2 player)
		{
		this.outer = player;
	}

	@Override
	public final void run()
		{
			this.outer.removeDialog(3);
			// Dialog 3 is removed before the toast.
			Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	final Audioplayer_1599313779_ed335d4fa2 outer;
}
