/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched; none of the
 * activity's track fields change.
 */
package com.brirenex.lgudjsiulkentrungofln;

import android.widget.Toast;

final class Audioplayer_1599315344_910ae05adc$19 implements Runnable
{
  final Audioplayer_1599315344_910ae05adc outer;

  Audioplayer_1599315344_910ae05adc$19(Audioplayer_1599315344_910ae05adc activity)
  {
    this.outer = activity;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
