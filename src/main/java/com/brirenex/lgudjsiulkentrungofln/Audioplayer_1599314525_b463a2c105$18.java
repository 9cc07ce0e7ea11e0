/*
 * Runnable that removes dialog 3 on the owner and shows dialog 2 for the given item, filling in
 * only its title and subtitle.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class ShowTrackInfoTask implements Runnable {
    final Audioplayer_1599314525_b463a2c105 owner; // Reference to the encapsulating class
    final AudioItem item;

    ShowTrackInfoTask(Audioplayer_1599314525_b463a2c105 owner,
                      AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1599314525_b463a2c105.clearTrackState(owner);
        Audioplayer_1599314525_b463a2c105.prepareTrackDialog(owner);
        owner.title = item.title;
        // Artist, album, genre and notes are set to empty strings because this task gets no track
        // details, unlike TrackInfoCallback, which copies them from its result when one is given.
        owner.artist = "";
        owner.album = "";
        owner.genre = "";
        owner.notes = "";
        owner.subtitle = item.subtitle;
        Audioplayer_1599314525_b463a2c105.updateDisplay(owner);
        owner.trackInfoLoaded = true;
        owner.showDialog(2);
    }
}
