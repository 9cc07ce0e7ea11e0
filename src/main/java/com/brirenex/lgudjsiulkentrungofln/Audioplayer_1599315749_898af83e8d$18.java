/*
 * Opens the outer screen's tag dialog for an item with only its title and file path filled in,
 * leaving the other tag fields empty.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class Audioplayer_1599315749_898af83e8d$18 implements Runnable {

    final Audioplayer_1599315749_898af83e8d outer;
    final AudioItem item;

    Audioplayer_1599315749_898af83e8d$18(Audioplayer_1599315749_898af83e8d outer,
            AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
      outer.removeDialog(3);
      outer.clearTrackInfoRequest();
      // Here prepareTagDialog runs before the tag fields are assigned.
      outer.prepareTagDialog();
      outer.tagTitle = item.title;
      outer.tagArtist = "";
      outer.tagAlbum = "";
      outer.tagYear = "";
      outer.tagComment = "";
      outer.tagFilePath = item.filePath;
      outer.setupCheckboxes();
      outer.tagsLoaded = true;
      outer.showDialog(2);
    }
}
