/*
 * Reads the artist, album and genre tags of one AudioItem on a background thread that every loader
 * shares, and reports to its LoadListener on that thread. start posts a task that runs load and
 * passes the LoadResult to onTrackInfo. When reading fails, load calls onTrackError first, so a
 * listener sees the error before the failed result.
 */
package com.brirenex.lgudjsiulkentrungofln;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's tags off the UI thread. It always ends in onTrackInfo; a failure is also
 * reported through onTrackError, with -3 when the track can't be opened and -1 otherwise.
 */
final class TrackInfoLoader
{
    interface LoadListener
    {
        void onTrackInfo(LoadResult result);

        void onTrackError(String desc,
                          int errType);
    }

    /**
     * Created on first use by worker(), and nothing in this class quits it. Its looper runs the
     * posted tasks one at a time, in the order they were posted.
     */
    private static Handler worker;

    private final AudioItem item;
    private final LoadListener listener;

    TrackInfoLoader(AudioItem item,
                    LoadListener listener)
    {
        this.item = item;
        this.listener = listener;
    }

    /**
     * synchronized, so concurrent first calls create only one HandlerThread.
     */
    private static synchronized Handler worker()
    {
        if (worker == null)
        {
            HandlerThread thread = new HandlerThread("TrackInfoLoader");
            thread.start();
            worker = new Handler(thread.getLooper());
        }
        return worker;
    }

    void start()
    {
        worker().post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onTrackInfo(load());
            }
        });
    }

    private LoadResult load()
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // http and https paths use the overload that takes request headers, given here as an
            // empty map. Any other path is opened as a local file path.
            if (item.path.startsWith("http://") || item.path.startsWith("https://"))
            {
                retriever.setDataSource(item.path,
                                        new HashMap<String, String>());
            }
            else
            {
                retriever.setDataSource(item.path);
            }
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // If all three tags are missing, the result has null details but is not marked as
            // failed.
            if (artist == null && album == null && genre == null)
            {
                return new LoadResult(null, false);
            }
            return new LoadResult(new TrackDetails(artist, album, genre), false);
        }
        catch (IllegalArgumentException e)
        {
            // IllegalArgumentException must be caught before RuntimeException, its superclass.
            listener.onTrackError(e.getMessage(), -3);
        }
        catch (RuntimeException e)
        {
            listener.onTrackError(e.getMessage(), -1);
        }
        finally
        {
            // release runs on every path, including after a successful return. Its IOException is
            // ignored, so the cleanup never replaces the result.
            try
            {
                retriever.release();
            }
            catch (IOException ignored)
            {
            }
        }
        // Reached only after one of the catches has reported the error.
        return new LoadResult(null, true);
    }
}
