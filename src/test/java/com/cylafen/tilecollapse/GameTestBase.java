/*
 * Adds the steps of playing a level to the app helpers: open a pack, start a level, touch the
 * surface, tap board cells and finish. ShadowGameSurface gives the game view a fixed size, so
 * touch coordinates fall on the same cells in every run. Each test starts with 100 diamonds, and
 * stopGame pauses the view afterwards. The helpers wait on mFrameCounter or on dialog state rather
 * than sleeping a fixed time, because the game loop runs on its own.
 */
package com.cylafen.tilecollapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/**
 * Plays levels: from the launcher through the pack list and the grid into MainActivity, whose
 * game loop runs on a surface of 1080 x 1920.
 */
@Config(shadows = ShadowGameSurface.class)
public abstract class GameTestBase extends AppTestBase {

    protected ActivityController<LevelSelectGridViewActivity> grid;
    protected ActivityController<MainActivity> game;
    protected GameView view;

    @Before
    public void giveDiamonds() {
        // enough for an undo, so the intro never offers the video at random
        settings().edit().putInt("diamonds", 100).commit();
    }

    @After
    public void stopGame() {
        if (view != null) {
            view.pause();
        }
    }

    /** Marks these levels (by id) solved with one star, so the levels after them open. */
    protected static void solved(int... ids) {
        for (int id : ids) {
            // The key is "stars" plus the level id, for example stars101 for the first pack's
            // first level.
            settings().edit().putInt("stars" + id, 1).commit();
        }
    }

    protected static void click(AdapterView<?> list, int position) {
        // The item view comes straight from the adapter, and performItemClick calls the list's
        // listener as a real tap would.
        View item = list.getAdapter().getView(position, null, list);
        list.performItemClick(item, position, position);
    }

    /** Launches the app and opens the grid of the pack at this position in the pack list. */
    protected LevelSelectGridViewActivity openPack(int position) {
        PackSelectActivity packs = launch().get();
        click((ListView) packs.findViewById(R.id.lstLevels), position);
        grid = next(packs, LevelSelectGridViewActivity.class);
        return grid.get();
    }

    /** Taps the level at this position in the grid and starts the game it opens. */
    protected MainActivity playLevel(int position) {
        click((GridView) grid.get().findViewById(R.id.grdLevels), position);
        return startGame(grid.get());
    }

    protected MainActivity startGame(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no level started", intent);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The activity is only created and started at this point, so the surface gets its size
        // before resume starts the game loop.
        game = Robolectric.buildActivity(MainActivity.class, intent).create().start();
        view = game.get().gameView;
        ((ShadowGameSurface) Shadow.extract(view)).setSize(1080, 1920);
        game.resume().visible();
        frames(3);
        return game.get();
    }

    /** Waits for the game loop to run n more frames. */
    protected void frames(int n) {
        // The target is fixed before waiting, so frames(3) means three frames after the call, not
        // a count of 3.
        final int target = view.mFrameCounter + n;
        waitFor(() -> view.mFrameCounter >= target);
    }

    protected void touch(int x, int y) {
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
        // Only an ACTION_DOWN is sent, and it goes straight to the activity's touch handler.
        game.get().onTouch(view, event);
    }

    /** Taps away the intro and any message or explanation that waits for a tap. */
    protected void skipDialogs() {
        if (view.mDialogIntro.isActive()) {
            touch(540, 960);
            waitFor(() -> !view.mDialogIntro.isActive());
        }
        // At most ten taps, so a dialog that never closes ends the loop instead of hanging the
        // test.
        for (int i = 0; i < 10 && (view.mDialogMoreTiles.isActive() || view.mDialogMessage.isActive()); i++) {
            touch(540, 960);
        }
    }

    /** Taps the tile at column x, row y and waits until the move has played out. */
    protected void tap(int x, int y) {
        skipDialogs();
        // Touches the centre of the cell. With a tile width of 216, column 2 is touched at x = 432
        // + 108 = 540, and rows are offset down by mBoardY.
        touch(x * view.mTileWidth + view.mTileWidth / 2, view.mBoardY + y * view.mTileHeight + view.mTileHeight / 2);
        frames(15);
        // bonus tiles appear at random (GameView.RNG); take them off so the rules under test stay exact
        int[][] types = view.mBoard.getBoardArray();
        for (int i = 0; i < types.length; i++) {
            for (int j = 0; j < types[i].length; j++) {
                if (types[i][j] == 54 || types[i][j] == 56) {
                    view.mBoard.removeTileAt(i, j);
                }
            }
        }
    }

    /** Waits for the outro's stars, taps it away and returns to the grid as the device does. */
    protected void finishAndReturnToGrid() {
        waitFor(() -> view.mDialogOutro.mFrame > 120);
        touch(540, 960);
        waitFor(game.get()::isFinishing);
        game.pause().stop().destroy();
        // The grid is stopped, restarted and resumed as on a device, so whatever it does on
        // returning runs before the next check.
        grid.pause().stop().restart().resume();
    }

    /** The board's tile types, rows top to bottom. */
    protected String rows() {
        int[][] types = view.mBoard.getBoardArray();
        StringBuilder text = new StringBuilder();
        for (int y = 0; y < view.mBoard.getHeight(); y++) {
            for (int x = 0; x < view.mBoard.getWidth(); x++) {
                // getBoardArray is indexed [x][y], so each row is read by walking x at a fixed y
                // and joining the cells with commas.
                text.append(x == 0 ? "" : ",").append(types[x][y]);
            }
            text.append(y < view.mBoard.getHeight() - 1 ? "/" : "");
        }
        return text.toString();
    }
}
