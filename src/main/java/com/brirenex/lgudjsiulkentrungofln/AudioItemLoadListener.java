/*
 * Passes the loader callbacks for one audio item back to the owner, handing the final result to
 * onAudioItemLoaded paired with that item.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class AudioItemLoadListener implements AudioItemLoader.LoadListener
{
    private final Audioplayer_1599315640_60466b3e28 owner;
    private final AudioItem item;

    AudioItemLoadListener(Audioplayer_1599315640_60466b3e28 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only the messages of codes -3 and -1 are kept
        if(code == -3 || code == -1)
            owner.loadErrorMessage = message;
    }

    @Override
    public final void onResult(LoadResult loadresult)
    {
        owner.onAudioItemLoaded(item, loadresult);
    }
}
