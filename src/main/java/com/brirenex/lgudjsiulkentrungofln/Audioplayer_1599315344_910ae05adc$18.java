package com.brirenex.lgudjsiulkentrungofln;

/**
 * This fills the track fields like the TrackInfoListener path with a null info, but updateControls
 * runs before the fields are set instead of after.
 */
final class Audioplayer_1599315344_910ae05adc$18 implements Runnable
{
  final Audioplayer_1599315344_910ae05adc this$0;
  final AudioItem val$item;

  Audioplayer_1599315344_910ae05adc$18(Audioplayer_1599315344_910ae05adc activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audioplayer_1599315344_910ae05adc.clearTrackInfoRequest(this.this$0);
    Audioplayer_1599315344_910ae05adc.updateControls(this.this$0);
    this.this$0.trackTitle = this.val$item.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackGenre = "";
    this.this$0.trackComment = "";
    this.this$0.trackLocation = this.val$item.location;
    Audioplayer_1599315344_910ae05adc.applyTrackInfo(this.this$0);
    // Set true even though only the title and location are known.
    this.this$0.trackInfoLoaded = true;
    this.this$0.showDialog(2);
  }
}
