/*
 * Opens the player activities under Robolectric and checks what their track grid shows: the
 * built-in playlist on a first start, a saved playlist on a later one, and a column count that
 * follows the screen size. The last test drives ColumnGridLayoutManager by hand through attach,
 * layout and detach to check when and how it changes its span count.
 */
package com.talbelor;

import static com.talbelor.ShowScreen.open;
import static com.talbelor.ShowScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private static RecyclerView grid(Activity screen) {
        return screen.findViewById(R.id.track_grid);
    }

    @Test
    public void firstStartExpandsTheBuiltInPlaylistAndSavesIt() throws Exception {
        // The three titles are those of the built-in playlist arrays, and the playlist file saved
        // by the first start must exist afterwards.
        assertEquals("Morning\nRiver\nEvening\n",
                text(grid(open(Audioplayer_1597309517_2202f54d53.class))));
        assertTrue(app.getFileStreamPath(Audioplayer_1597309517_2202f54d53.PLAYLIST_FILE).exists());
    }

    @Test
    public void laterStartListsTheSavedPlaylist() throws Exception {
        // The two items passed in take the place of a saved playlist, and the grid must list
        // exactly their titles in order.
        Activity screen = open(Audioplayer_1597309515_bc0e738256.class,
                new AudioItem("Saved One", "one.mp3", null, null),
                new AudioItem("Saved Two", "two.mp3", null, null));
        assertEquals("Saved One\nSaved Two\n", text(grid(screen)));
    }

    @Test
    @Config(qualifiers = "w800dp-h360dp")
    public void columnCountFollowsTheTargetColumnWidthOnWideScreensOnly() throws Exception {
        // a phone on its side: dynamic columns off, the minimum stays (on would give 3)
        Activity screen = open(Audioplayer_1597309517_2202f54d53.class);
        assertEquals(2, ((GridLayoutManager) grid(screen).getLayoutManager()).getSpanCount());
        // a tablet: 900 / 3 = 300, the target column width (600dp / 2)
        RuntimeEnvironment.setQualifiers("sw600dp-w900dp-h700dp");
        screen = open(Audioplayer_1597309517_2202f54d53.class);
        assertEquals(3, ((GridLayoutManager) grid(screen).getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "sw600dp-w900dp-h700dp")
    public void spanCountIsTheOneClosestToTheTargetAfterLayout() {
        RecyclerView grid = new RecyclerView(app);
        // Built with a minimum of 2 columns, the count the manager starts from and falls back to.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(app, 2);
        grid.setLayoutManager(manager);
        manager.onAttachedToWindow(grid);
        assertEquals(2, manager.getSpanCount()); // width 0: waits for layout
        grid.layout(0, 0, 1000, 100);
        // The new width is only picked up on a global layout pass; the layout call alone does not
        // change the count.
        grid.getViewTreeObserver().dispatchOnGlobalLayout();
        // With a 300 pixel target column, 4 columns of 250 are 50 off while 3 of 333 are only 33
        // off, so the search keeps 3.
        assertEquals(3, manager.getSpanCount()); // 333 of 500, 333, 250: stops at 250
        manager.onDetachedFromWindow(grid, null);
        manager.onAttachedToWindow(grid);
        assertEquals(3, manager.getSpanCount()); // again from the minimum, 2
        // At 9000 pixels, computeSpanCount is called directly with the minimum of 2 rather than
        // waiting for a layout pass.
        grid.layout(0, 0, 9000, 100);
        assertEquals(10, manager.computeSpanCount(2)); // 9 counts at most
    }
}
