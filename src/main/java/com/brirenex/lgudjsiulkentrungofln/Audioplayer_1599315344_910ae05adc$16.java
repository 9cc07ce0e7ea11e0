package com.brirenex.lgudjsiulkentrungofln;

/**
 * Passes the loaded result back to the activity along with the item it was requested for.
 */
final class Audioplayer_1599315344_910ae05adc$16 implements ItemLoader.Callback
{
  final Audioplayer_1599315344_910ae05adc this$0;
  final AudioItem val$item;

  Audioplayer_1599315344_910ae05adc$16(Audioplayer_1599315344_910ae05adc activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void onLoaded(LoadResult result)
  {
    Audioplayer_1599315344_910ae05adc.onTrackInfoLoaded(this.this$0, this.val$item, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 record the message. Any other code is ignored and leaves errorMessage
    // unchanged.
    if ((code == -3) || (code == -1))
      this.this$0.errorMessage = message;
  }
}
