/*
 * Drives levels through GameTestBase helpers: open a pack's grid, start a level in MainActivity,
 * skip its dialogs, tap tiles and step frames. Each test then checks the outcome in the
 * preferences, the user's diamonds, the server's recorded posts, the grid's star cells and the
 * rating prompt. One test stops the server to check the failure path. Another uses
 * ShadowGameSurface's circle count to tell that fireworks were drawn.
 */
package com.cylafen.tilecollapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * A level from the grid through the game to its result, and what the grid does with it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayTest extends GameTestBase {

    @Test
    public void aLevelLoadsPlaysToItsOutroIsStoredAndSentAndTheGridAsksForARating() {
        // Marking levels 101 to 103 solved opens the fourth level, index 3. That level is stored
        // as stars104 and posted as levelnr=4.
        solved(101, 102, 103);
        openPack(0);
        MainActivity main = playLevel(3); // "One Tap"
        // the config shows banners: the banner stays and the screen takes the theme's colour
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
        assertEquals(Color.parseColor("#203050"), ((ColorDrawable) main.findViewById(R.id.layMain).getBackground()).getColor());
        skipDialogs();
        // A single tap at the top-left cell solves this level.
        tap(0, 0);
        assertTrue(view.mSolved);
        finishAndReturnToGrid();

        assertEquals(3, settings().getInt("stars104", 0));
        assertEquals(105, Singleton.getInstance().getUser().getDiamonds()); // three stars pay 5
        assertEquals(105, settings().getInt("diamonds", 0));
        // The result reaches the server asynchronously, so the test waits for a post whose line
        // starts with "result".
        waitFor(() -> server.posts.stream().anyMatch(post -> post.startsWith("result") && post.contains("levelnr=4")));
        GridView cells = (GridView) grid.get().findViewById(R.id.grdLevels);
        View cell = cells.getAdapter().getView(3, null, cells);
        // The grid cell for index 3 now shows three stars, matching the stored value.
        assertEquals("★★★", ((TextView) cell.findViewById(R.id.txtStars)).getText().toString());

        // After the result the grid starts AskRatingActivity. Rate opens the store page for the
        // app's package and finishes the prompt.
        AskRatingActivity ask = next(grid.get(), AskRatingActivity.class).get();
        ask.findViewById(R.id.btnRate).performClick();
        Intent store = shadowOf(ask).getNextStartedActivity();
        assertEquals("market://details?id=com.cylafen.tilecollapse", store.getDataString());
        assertTrue(ask.isFinishing());
    }

    @Test
    public void withTheServerGoneALevelToastsConnectionErrorAndTheGridStays() {
        openPack(0);
        // The server stops only after the grid is open, so it is the level's own load that fails.
        server.stop();
        click((GridView) grid.get().findViewById(R.id.grdLevels), 0);
        assertEquals("Connection Error.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(grid.get()).getNextStartedActivity());
        assertFalse(grid.get().isFinishing());
    }

    @Test
    public void aSolvedLevelDrawsFireworksOverTheBoard() {
        solved(101, 102, 103);
        openPack(0);
        playLevel(3);
        skipDialogs();
        // Circles counted before the tap are subtracted out, so only those drawn after the solve
        // count.
        int before = ShadowGameSurface.circles(view);
        tap(0, 0);
        frames(40);
        assertTrue(ShadowGameSurface.circles(view) > before);
    }

    @Test
    public void theGameScreenRendersEveryTileType() {
        solved(101);
        openPack(0);
        playLevel(1);
        skipDialogs();
        int type = 1;
        // Each pass fills coordinates 0 to 4 with 25 consecutive tile types. Passes start at types
        // 1, 26, 51 and 76 and stop once type reaches 101, so every type from 1 to 100 is drawn.
        // The test passes if no frame throws and the activity stays open.
        while (type < 100) {
            for (int x = 0; x < 5; x++) {
                for (int y = 0; y < 5; y++) {
                    view.mBoard.setTileAt(x, y, new Tile(type++));
                }
            }
            view.initTiles();
            frames(3);
        }
        assertFalse(game.get().isFinishing());
    }
}
