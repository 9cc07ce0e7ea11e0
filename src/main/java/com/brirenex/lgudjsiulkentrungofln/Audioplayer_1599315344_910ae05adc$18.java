package com.brirenex.lgudjsiulkentrungofln;

/**
 * This fills the track fields like the TrackInfoListener path with a null info, but updateControls
 * runs before the fields are set instead of after.
 */
final class Audioplayer_1599315344_910ae05adc$18 implements Runnable
{
  final Audioplayer_1599315344_910ae05adc outer;
  final AudioItem item;

  Audioplayer_1599315344_910ae05adc$18(Audioplayer_1599315344_910ae05adc activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audioplayer_1599315344_910ae05adc.clearTrackInfoRequest(this.outer);
    Audioplayer_1599315344_910ae05adc.updateControls(this.outer);
    this.outer.trackTitle = this.item.title;
    this.outer.trackArtist = "";
    this.outer.trackAlbum = "";
    this.outer.trackGenre = "";
    this.outer.trackComment = "";
    this.outer.trackLocation = this.item.location;
    Audioplayer_1599315344_910ae05adc.applyTrackInfo(this.outer);
    // Set true even though only the title and location are known.
    this.outer.trackInfoLoaded = true;
    this.outer.showDialog(2);
  }
}
