/*
 * Holds a playlist's identity, playback fields and ordered tracks, and offers two ways to produce
 * one. PlaylistLoader reads it from, or writes it to, a JSON file in app-private storage.
 * PlaylistExpander builds it from parallel arrays of track data. Both helpers track progress in a
 * volatile LoadState that can be set to CANCELLED from another thread; after that their loops stop
 * early and their state stays CANCELLED. A loader must be opened before read, because read works
 * on the JSON object that open parsed and needs the RUNNING state that open set.
 */
package com.brirenex.lgudjsiulkentrungofln;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and name, the playback state and the tracks.
 */
public class Playlist
{
    final String id;
    final String name;
    /**
     * Playback fields are stored and restored as they are; nothing here checks currentIndex
     * against the size of tracks.
     */
    int currentIndex;
    boolean shuffle;
    long position;
    boolean repeat;
    /**
     * Kept in order: read and addTracks append to it, and write saves the tracks in this order.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id,
             String name)
    {
        this.id = id;
        this.name = name;
    }

    /**
     * @return the text of the app's private file of that name
     * @throws java.io.FileNotFoundException when there is no such file
     */
    static String readFile(Context context,
                           String filename) throws IOException
    {
        // try-with-resources closes the stream even when reading throws; a FileNotFoundException
        // from openFileInput for an absent file passes through unchanged.
        try (InputStream in = context.openFileInput(filename))
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of stream, which stops the loop. Each read adds at most 8192
            // bytes, so a 20000-byte file needs at least three reads.
            while ((n = in.read(buffer)) > 0)
            {
                bytes.write(buffer, 0, n);
            }
            // The bytes are decoded as UTF-8 only after all of them are gathered, so a multi-byte
            // character split across two reads still decodes correctly.
            return bytes.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Reads a playlist from, or writes one to, the app's private file of a given name. The file
     * holds one JSON object: the time it was written, the playlist's fields and its tracks.
     */
    static class PlaylistLoader
    {
        enum LoadState
        {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED,
            FAILED
        }

        /**
         * volatile, so the read loop sees a cancel made on another thread.
         */
        volatile LoadState state = LoadState.PENDING;

        /**
         * When the file was written, set by open.
         */
        long timestamp;

        /**
         * Only write uses it; it is set by the one-argument constructor.
         */
        private Playlist playlist;
        /**
         * Set by a successful open and consumed by read; it stays null when open failed or
         * returned early.
         */
        private JSONObject content;

        PlaylistLoader()
        {
        }

        PlaylistLoader(Playlist pl)
        {
            playlist = pl;
        }

        /**
         * Reads the file and its header.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException                   when its content can't be read
         */
        void open(Context context,
                  String filename) throws IOException
        {
            // A cancelled loader returns quietly and leaves content null, so a later read returns
            // null.
            if (!start())
            {
                return;
            }
            try
            {
                content = new JSONObject(readFile(context, filename));
                // getLong throws JSONException when timestamp is missing or not numeric, so a file
                // without it counts as unreadable.
                timestamp = content.getLong("timestamp");
            }
            catch (IOException | JSONException e)
            {
                fail();
                // A FileNotFoundException is an IOException and is rethrown as it is, so callers
                // can still tell that the file is missing. A JSONException is wrapped, so the
                // method only throws IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * @return the playlist of the opened file, or null when the loader was cancelled
         */
        Playlist read(Context context) throws IOException
        {
            // read needs a successful open, which leaves the state RUNNING and content set. After
            // finish, fail or a cancel it returns null. A second read after a successful one also
            // returns null, because the first one set the state to DONE.
            if (state != LoadState.RUNNING || content == null)
            {
                return null;
            }
            try
            {
                // id is required, because getString throws when it is absent. name and the
                // playback fields fall back to an empty string, 0 or false when they are missing.
                Playlist pl = new Playlist(content.getString("id"),
                                           content.optString("name"));
                pl.currentIndex = content.optInt("currentIndex");
                pl.shuffle = content.optBoolean("shuffle");
                pl.position = content.optLong("position");
                pl.repeat = content.optBoolean("repeat");
                // The tracks array is required. A missing array throws, and the loader fails.
                JSONArray items = content.getJSONArray("tracks");
                // The state is checked on each pass, so a cancel from another thread stops the
                // loop after the current track.
                for (int i = 0; i < items.length() && state != LoadState.CANCELLED; i++)
                {
                    JSONObject t = items.getJSONObject(i);
                    // Each missing track field becomes an empty string.
                    pl.tracks.add(new AudioItem(t.optString("title"),
                                                t.optString("path"),
                                                t.optString("description"),
                                                t.optString("type")));
                }
                // finish turns RUNNING into DONE. If a cancel arrived meanwhile, finish returns
                // false and the partly built playlist is dropped.
                return finish() ? pl : null;
            }
            catch (JSONException e)
            {
                // fail sets FAILED unless the loader was cancelled.
                fail();
                throw new IOException(e);
            }
        }

        /**
         * Saves the playlist, stamped with the current time.
         */
        void write(Context context,
                   String filename) throws IOException
        {
            if (!start())
            {
                return;
            }
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = context.openFileOutput(filename,
                                                           Context.MODE_PRIVATE))
            {
                JSONArray items = new JSONArray();
                for (AudioItem t : playlist.tracks)
                {
                    items.put(new JSONObject().put("title", t.title)
                                      .put("path", t.path)
                                      .put("description", t.description)
                                      .put("type", t.type));
                }
                // The key names must match those that open and read look up. The timestamp is
                // taken at write time and comes back through open.
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("currentIndex", playlist.currentIndex)
                        .put("shuffle", playlist.shuffle)
                        .put("position", playlist.position)
                        .put("repeat", playlist.repeat)
                        .put("tracks", items);
                // Encoded as UTF-8, the same charset readFile decodes with.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                // finish runs before the stream closes and its result is ignored, so a cancel
                // during the write still leaves the written file in place.
                finish();
            }
            catch (IOException | JSONException e)
            {
                fail();
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * Moves any state except CANCELLED to RUNNING, including DONE or FAILED, so one loader can
         * run another open or write. The check and the change happen under the loader's lock.
         */
        private synchronized boolean start()
        {
            if (state == LoadState.CANCELLED)
            {
                return false;
            }
            state = LoadState.RUNNING;
            return true;
        }

        private synchronized boolean finish()
        {
            if (state == LoadState.CANCELLED)
            {
                return false;
            }
            state = LoadState.DONE;
            return true;
        }

        /**
         * CANCELLED is kept over FAILED, so a cancelled loader reports isCancelled rather than
         * isFailed even after an error.
         */
        private synchronized void fail()
        {
            if (state != LoadState.CANCELLED)
            {
                state = LoadState.FAILED;
            }
        }

        /**
         * These checks read the volatile state without the lock, so each one is a snapshot that
         * can change right after it is taken.
         */
        boolean isPending()
        {
            return state == LoadState.PENDING;
        }

        boolean isRunning()
        {
            return state == LoadState.RUNNING;
        }

        boolean isCancelled()
        {
            return state == LoadState.CANCELLED;
        }

        boolean isFailed()
        {
            return state == LoadState.FAILED;
        }
    }

    /**
     * Builds a playlist with a given id and name from arrays of track data.
     */
    static class PlaylistExpander
    {
        /**
         * Playback fields the caller sets before build; build copies them into the playlist.
         */
        int currentIndex;
        boolean shuffle;
        long position;
        boolean repeat;

        /**
         * Created once in the constructor. addTracks fills it and build returns this same instance
         * each time.
         */
        private final Playlist playlist;
        /**
         * Reuses PlaylistLoader's states, but only PENDING, RUNNING, DONE and CANCELLED are ever
         * set here.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        PlaylistExpander(String id,
                         String name)
        {
            playlist = new Playlist(id, name);
        }

        /**
         * Adds one track per entry of files; a missing title, description or type is empty.
         */
        PlaylistExpander addTracks(String[] files,
                                   String[] titles,
                                   String[] descriptions,
                                   String[] types)
        {
            // The cancel check and the move to RUNNING share a lock with cancel, so after a cancel
            // this call adds nothing.
            synchronized (this)
            {
                if (state == PlaylistLoader.LoadState.CANCELLED)
                {
                    return this;
                }
                state = PlaylistLoader.LoadState.RUNNING;
            }
            // The length of files sets the track count, and extra titles, descriptions or types
            // are ignored. The loop rechecks the volatile state, so a cancel from another thread
            // stops it partway.
            for (int i = 0; i < files.length && state != PlaylistLoader.LoadState.CANCELLED; i++)
            {
                playlist.tracks.add(new AudioItem(entry(titles, i),
                                                  files[i],
                                                  entry(descriptions, i),
                                                  entry(types, i)));
            }
            return this;
        }

        private static String entry(String[] values,
                                    int i)
        {
            // A shorter array gives an empty string. With three files and two titles, the third
            // track's title is "".
            return i < values.length ? values[i] : "";
        }

        Playlist build()
        {
            synchronized (this)
            {
                // A cancelled expander stays CANCELLED, yet build still returns the playlist with
                // whatever tracks were added.
                if (state != PlaylistLoader.LoadState.CANCELLED)
                {
                    state = PlaylistLoader.LoadState.DONE;
                }
            }
            // The fields are copied only at build time. Changes made afterwards are seen only if
            // build is called again, which updates the same playlist.
            playlist.currentIndex = currentIndex;
            playlist.shuffle = shuffle;
            playlist.position = position;
            playlist.repeat = repeat;
            return playlist;
        }

        /**
         * Sets CANCELLED from any state, even DONE.
         */
        synchronized void cancel()
        {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        boolean isPending()
        {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        boolean isRunning()
        {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        boolean isCancelled()
        {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }
    }
}
