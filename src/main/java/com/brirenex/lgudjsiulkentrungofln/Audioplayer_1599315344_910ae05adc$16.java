/*
 * Forwards a track load result for one item to the activity; an error keeps its message only for
 * codes -3 and -1 and ignores any other code.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class Audioplayer_1599315344_910ae05adc$16 implements ItemLoader.Callback
{
  final Audioplayer_1599315344_910ae05adc outer;
  final AudioItem item;

  Audioplayer_1599315344_910ae05adc$16(Audioplayer_1599315344_910ae05adc activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(LoadResult result)
  {
    Audioplayer_1599315344_910ae05adc.onTrackInfoLoaded(this.outer, this.item, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    if ((code == -3) || (code == -1))
      this.outer.errorMessage = message;
  }
}
