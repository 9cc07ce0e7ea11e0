/*
 * Robolectric tests that drive the player screen through PlayerLauncher and check the text it
 * renders. The first start expands the bundled track list and saves it, and a later start loads
 * that file instead. A long press opens a tag dialog, or a toast when the tags can't be read.
 * ColumnGridLayoutManager derives its column count from the grid width. Every test begins from a
 * reset app state, so services and the current playlist from an earlier test are not carried over.
 */
package com.brirenex.lgudjsiulkentrungofln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.lang.ref.WeakReference;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest
{
    private Application app;

    @Before
    public void setUp() throws ReflectiveOperationException
    {
        app = RuntimeEnvironment.getApplication();
        // Clears the service map, the static current playlist and the broadcast singleton; without
        // this, openScreen would reuse services made for an earlier test.
        PlayerLauncher.reset();
    }

    private AudioPlayerActivity startScreen()
    {
        return PlayerLauncher.openScreen().get();
    }

    private String longPress(int row)
    {
        AudioPlayerActivity screen = startScreen();
        // Row is the zero-based adapter position, and only a row that is laid out has a view here;
        // an off-screen row gives null and this call throws.
        PlayerLauncher.rows(screen).getLayoutManager().findViewByPosition(row).performLongClick();
        // The long press may queue services or post work, so everything runs to quiet before the
        // screen is read.
        PlayerLauncher.settle();
        return PlayerLauncher.show(screen);
    }

    @Test
    public void firstStartExpandsAndSavesTheNextLoads() throws ReflectiveOperationException
    {
        String shown = PlayerLauncher.show(startScreen());
        assertTrue(shown, shown.contains("[ ] Morning | A quiet start · READY\n[ ] River | Water over stones · READY\n"));
        assertTrue(app.getFileStreamPath(AudioPlayerActivity.PLAYLIST_FILE).exists());
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app));

        // A second reset acts as a new process, but the playlist file written by the first start
        // stays on disk, so this start loads it and reads as FRESH rather than SAVED.
        PlayerLauncher.reset();
        shown = PlayerLauncher.show(startScreen());
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
        assertTrue(shown, shown.contains("[ ] Night | Crickets and wind · READY"));
    }

    @Test
    public void longPressShowsTheTrackTags()
    {
        // Index 1 of track_files is the River row, which is the row longPress(1) presses.
        String path = app.getResources().getStringArray(R.array.track_files)[1];
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Brook");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
        String shown = longPress(1);
        assertTrue(shown, shown.contains("[*] River"));
        assertTrue(shown, shown.contains("Dialog: Track info\nTitle: River\nArtist: The Brook\nAlbum: \nGenre: Ambient\n"));
    }

    @Test
    public void longPressOnATrackWithoutTagsShowsTitleAndPath()
    {
        String shown = longPress(2);
        assertTrue(shown, shown.contains("Title: Night\nArtist: \nAlbum: \nGenre: \nComment: \nPath: http://localhost:8000/night.mp3"));
    }

    @Test
    public void longPressOnAnUnreadableTrackShowsAToast()
    {
        String path = app.getResources().getStringArray(R.array.track_files)[0];
        // The shadow retriever throws for this data source, so the screen shows a toast and opens
        // no dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("no such track"));
        String shown = longPress(0);
        assertTrue(shown, shown.endsWith("Toast: " + app.getString(R.string.unable_to_get_track_info) + "\n"));
        assertTrue(shown, !shown.contains("Dialog:"));
    }

    @Test
    public void columnCountFollowsTheGridWidth()
    {
        // the reference width is 360dp, one column of it at density 1
        RecyclerView grid = new RecyclerView(app);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(app, 1);
        grid.setLayoutManager(manager);
        // The test hands the manager its grid through this field before asking for a count.
        manager.recyclerViewRef = new WeakReference<>(grid);
        grid.layout(0, 0, 1080, 100);
        // At density 1, 1080 px is 1080dp, which holds three 360dp widths, so 3; 400 holds one but
        // not two, so 1.
        assertEquals(3, manager.computeSpanCount(1));
        grid.layout(0, 0, 400, 100);
        assertEquals(1, manager.computeSpanCount(1));
        // attached before its first layout, then again: the count it was made with stays the base
        grid.layout(0, 0, 0, 0);
        manager.onAttachedToWindow(grid);
        grid.layout(0, 0, 1080, 100);
        grid.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(3, manager.getSpanCount());
        // Detaching and reattaching must keep 3, not fall back to the count of 1 the manager was
        // built with.
        manager.onDetachedFromWindow(grid, null);
        manager.onAttachedToWindow(grid);
        assertEquals(3, manager.getSpanCount());
    }
}
