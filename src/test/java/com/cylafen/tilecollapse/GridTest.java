/*
 * Opens a pack's level grid and checks what each cell shows, how locked levels and locked packs
 * respond, the arrow and autoplay controls, and the rotating statistics line. Cells are built
 * straight from the grid's adapter, and clicks go through the same helper the game tests use.
 */
package com.cylafen.tilecollapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The level grid of a pack.
 */
@RunWith(RobolectricTestRunner.class)
public class GridTest extends GameTestBase {

    private String text(int id) {
        return ((TextView) grid.get().findViewById(id)).getText().toString();
    }

    private View cell(int position) {
        GridView cells = (GridView) grid.get().findViewById(R.id.grdLevels);
        return cells.getAdapter().getView(position, null, cells);
    }

    @Test
    public void cellsShowStarsAndLocksAndALockedLevelToasts() {
        // Three stars on level 101 and one on 102 open levels 1 to 3, while level 4 stays locked.
        settings().edit().putInt("stars101", 3).putInt("stars102", 1).commit();
        openPack(0);
        assertEquals(4, ((GridView) grid.get().findViewById(R.id.grdLevels)).getNumColumns());
        // Stars show as three marks, filled for each star earned and empty for the rest.
        assertEquals("★★★", ((TextView) cell(0).findViewById(R.id.txtStars)).getText().toString());
        assertEquals("★☆☆", ((TextView) cell(1).findViewById(R.id.txtStars)).getText().toString());
        assertEquals(View.GONE, cell(2).findViewById(R.id.imgLocked).getVisibility());
        assertEquals(View.VISIBLE, cell(3).findViewById(R.id.imgLocked).getVisibility());
        assertEquals("4", ((TextView) cell(3).findViewById(R.id.txtLevelNr)).getText().toString());

        click((GridView) grid.get().findViewById(R.id.grdLevels), 3);
        assertEquals("To unlock this level, clear the previous levels first!", ShadowToast.getTextOfLatestToast());
        // Tapping a locked level starts no activity.
        assertNull(shadowOf(grid.get()).getNextStartedActivity());
    }

    @Test
    public void arrowsSwitchPacksAndTheAutoplaySwitchIsKept() {
        openPack(0);
        // On the first pack the left arrow is hidden.
        assertEquals(View.INVISIBLE, grid.get().findViewById(R.id.imgLeft).getVisibility());
        grid.get().findViewById(R.id.imgRight).performClick();
        assertEquals("Specials", text(R.id.txtTitle));
        assertEquals(View.VISIBLE, grid.get().findViewById(R.id.layUnlockPack).getVisibility()); // locked
        grid.get().findViewById(R.id.imgLeft).performClick();
        assertEquals("Starter", text(R.id.txtTitle));

        // The read's default is true, so a false result shows that the grid stored autoplay as
        // off.
        assertEquals(false, settings().getBoolean("autoplay", true));
        grid.get().findViewById(R.id.imgAutoplay).performClick();
        assertTrue(settings().getBoolean("autoplay", false));
        grid.pause().stop().destroy();
        // A new grid built from the same intent reads the switch back from the settings.
        grid = Robolectric.buildActivity(LevelSelectGridViewActivity.class, grid.getIntent()).setup();
        assertTrue(grid.get().mAutoplay);
    }

    @Test
    public void aLockedPackUnlocksFromTheGridThroughTheVideo() {
        openPack(0);
        grid.get().findViewById(R.id.imgRight).performClick();
        View panel = grid.get().findViewById(R.id.layUnlockPack);
        assertEquals(View.VISIBLE, panel.getVisibility());
        grid.get().findViewById(R.id.btnWatchVideo).performClick();
        // Pack numbers here start at 1, so pack 2 is the one reached with one press of the right
        // arrow. The unlock is awaited because it lands after the video.
        waitFor(() -> !Singleton.getInstance().getLevelManager().getPackLocked(2));
        assertEquals(View.GONE, panel.getVisibility());
        waitFor(() -> server.posts.contains("unlock {packid=2}"));
    }

    @Test
    public void aPackWithThreeColumnsGetsTheThreeColumnGrid() {
        settings().edit().putBoolean("packunlocked2", true).commit();
        openPack(1);
        assertEquals(3, ((GridView) grid.get().findViewById(R.id.grdLevels)).getNumColumns());
    }

    @Test
    public void theStatisticsLineRotates() {
        settings().edit().putInt("totalTaps", 1234).putInt("totalScore", 56789).putInt("totalBlocks", 4321).commit();
        openPack(0);
        String first = text(R.id.txtStatus);
        // Six seconds of looper time are enough for the line to change at least once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        String second = text(R.id.txtStatus);
        assertNotEquals(first, second);
        grid.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        assertEquals(second, text(R.id.txtStatus)); // the rotation ends with the screen
        for (String line : new String[] {first, second}) {
            // Numbers are grouped by thousands, so 1234 shows as 1,234 and 56789 as 56,789.
            assertTrue(line, line.equals("Moves played: 1,234") || line.equals("Levels played: 0")
                    || line.equals("Total score: 56,789 points") || line.equals("Stars: 0 out of 0")
                    || line.equals("Blocks cleared: 4,321"));
        }
    }
}
