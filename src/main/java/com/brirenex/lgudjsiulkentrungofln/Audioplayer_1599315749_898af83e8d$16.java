package com.brirenex.lgudjsiulkentrungofln;

/**
 * A simple LoadListener for the specified item.
 */
final class Audioplayer_1599315749_898af83e8d$16 implements TrackInfoRequest.LoadListener {

    final Audioplayer_1599315749_898af83e8d outer;
    final AudioItem item;

    Audioplayer_1599315749_898af83e8d$16(Audioplayer_1599315749_898af83e8d outer,
            AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        outer.applyTrackInfo(item, result);
    }

    /**
     * Other error codes leave trackInfoError unchanged, so an earlier message may still be there.
     */
    @Override
    public final void onError(String message, int errCode) {
        // Only these two error codes keep their message
        if (errCode == -3 || errCode == -1) {
            outer.trackInfoError = message;
        }
    }
}
