package com.brirenex.lgudjsiulkentrungofln;

import android.widget.Toast;

final class Audioplayer_1599315266_a3a22073c0$19
  implements Runnable
{
  final Audioplayer_1599315266_a3a22073c0 outer;

  Audioplayer_1599315266_a3a22073c0$19(Audioplayer_1599315266_a3a22073c0 player)
  {
    this.outer = player;
  }
  
  /**
   * Closes dialog 3 and shows a long toast instead of the info dialog.
   */
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
