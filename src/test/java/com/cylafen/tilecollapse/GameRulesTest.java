/*
 * Each test opens a level from the server's packs, taps given cells and compares the board text
 * from rows() and the score with worked values. solved and the packunlocked flags make the level
 * reachable. tap waits for each move to play out and removes random bonus tiles, so the results
 * stay exact. Scores follow triangular numbers: n tiles give 1 + 2 + ... + n.
 */
package com.cylafen.tilecollapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The rules GameView holds, played on the server's levels.
 */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest extends GameTestBase {

    @Test
    public void aTappedGroupIsRemovedAndScoresTriangularPointsAndAnEmptyColumnCloses() {
        // With levels 101 and 102 solved, the pack's third level at position 2 opens.
        solved(101, 102);
        openPack(0);
        playLevel(2); // "Dead End"
        skipDialogs();
        assertEquals("0,0,0/1,2,4/4,2,1", rows());
        tap(1, 1);
        assertEquals(3, view.mScore); // 2 tiles: 1 + 2
        assertEquals(1, view.mNrTaps);
        // Column 1 held the two 2s. Once it empties, the left column moves right to close the gap,
        // leaving column 0 empty.
        assertEquals("0,0,0/0,1,4/0,4,1", rows());
    }

    @Test
    public void aStuckBoardOpensTheRestartDialogAndRestartRestoresTheLevel() {
        solved(101, 102);
        openPack(0);
        playLevel(2);
        skipDialogs();
        tap(1, 1); // leaves 1,4 / 4,1: no two alike touch
        assertTrue(view.mDialogRestart.isActive());
        // The board is not restored at the moment of the stuck tap, so the test waits for the move
        // count to return to 0.
        waitFor(() -> view.mNrTaps == 0);
        assertEquals("0,0,0/1,2,4/4,2,1", rows());
        assertEquals(0, view.mScore);
    }

    @Test
    public void theHintShowsASingleTileIsRefusedAndTilesFall() {
        solved(101);
        openPack(0);
        playLevel(1); // "Three Colours", hint shown from the first play
        touch(540, 960);
        waitFor(() -> view.mDialogMessage.isActive());
        assertEquals("Start with the big groups at the bottom.", view.mDialogMessage.mMessage);
        skipDialogs();

        tap(4, 3); // a lone 2
        // A refused tap is not counted as a move.
        assertEquals(0, view.mNrTaps);
        assertEquals(view.mLM.mStrConnectedBlocks, view.mDialogMessage.mMessage);
        skipDialogs();

        tap(2, 1); // four 2s; the 3 above them falls two rows
        // Four tiles give 1 + 2 + 3 + 4 = 10.
        assertEquals(10, view.mScore);
        assertEquals("1,0,0,3,1/1,0,0,3,1/3,3,3,1,1/2,3,1,1,2/2,2,1,3,3", rows());
    }

    @Test
    public void undoRestoresTheBoardAndChargesDiamonds() {
        solved(101);
        openPack(0);
        playLevel(1);
        skipDialogs();
        String start = rows();
        tap(2, 1);
        touch(400, 1880); // the undo button in the bottom bar
        frames(2);
        assertEquals(start, rows());
        assertEquals(0, view.mNrTaps);
        assertEquals(0, view.mScore);
        // The cost of one undo comes out of the 100 diamonds set in giveDiamonds.
        assertEquals(100 - Singleton.getInstance().mDiamondsPerUndo, Singleton.getInstance().getUser().getDiamonds());
    }

    @Test
    public void aBombTileBlowsUpTheCellsAroundIt() {
        solved(201);
        settings().edit().putBoolean("packunlocked2", true).commit();
        openPack(1);
        playLevel(1); // "Bomb and Glass"
        skipDialogs();
        tap(2, 1);
        // Each blown-up cell scores 250, so 18 cells give 4,500.
        assertEquals(18 * 250, view.mScore); // 18 cells within three steps
        assertEquals("0,0,0,0,0/0,0,0,0,0/0,0,0,0,0/0,0,59,1,0", rows());
    }

    @Test
    public void aLaserClearsItsRowAndBricksStayPut() {
        settings().edit().putBoolean("packunlocked2", true).commit();
        openPack(1);
        playLevel(0); // "Bricks and Lasers"
        skipDialogs();
        tap(2, 1);
        assertEquals(150, view.mScore);
        assertEquals("55,0,0,0,55/0,1,2,1,0/2,51,1,52,2/1,2,1,2,1", rows());
    }

    @Test
    public void aShiftTileRotatesItsRowWithoutAMove() {
        solved(201, 202);
        settings().edit().putBoolean("packunlocked2", true).commit();
        openPack(1);
        playLevel(2); // "Shifting Rows"
        skipDialogs();
        tap(2, 1);
        assertEquals("2,1,2,57/4,1,2,58/1,1,4,4", rows());
        // The row has changed, yet the move count is still 0.
        assertEquals(0, view.mNrTaps);
    }

    @Test
    public void plusAndMinusTilesCancelWhenTheyMeet() {
        solved(201, 202, 203);
        settings().edit().putBoolean("packunlocked2", true).commit();
        openPack(1);
        playLevel(3); // "Plus and Minus"
        skipDialogs();
        tap(0, 1); // three 2s: the plus falls onto the minus
        // Three 2s give 1 + 2 + 3 = 6, and the plus meeting the minus adds 100.
        assertEquals(6 + 100, view.mScore);
        assertEquals("0,0,0/0,1,1/0,1,1", rows());
    }

    @Test
    public void theFastRoundRisesSpeedsUpEndsWhenTheTopRowFillsAndKeepsTheHighscores() {
        solved(101, 102, 103);
        openPack(0);
        playLevel(3); // "One Tap", followed by a fast round
        view.pause();
        // The fast round is started straight from the grid and not through the level's outro.
        grid.get().startArcadeLevel();
        startGame(grid.get());
        ArcadeGameView arcade = (ArcadeGameView) view;
        int filled = countFilledRows();
        int interval = arcade.interval;
        // Five seconds of looper time must add exactly one filled row and shorten the interval
        // between rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(filled + 1, countFilledRows());
        assertTrue(arcade.interval < interval);

        arcade.mScore = 30000; // as if earned: above the world highscore of 25,000
        // Up to 20 more five-second steps, 100 seconds of looper time in all, let rows keep rising
        // until the round ends.
        for (int i = 0; i < 20 && !arcade.mSolved; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        }
        assertTrue(arcade.mSolved);
        // Row 0 is the top row, and the round ends only once it holds tiles.
        assertFalse(arcade.mLogic.rowEmpty(arcade.mBoard.getBoardArray(), 0));
        assertTrue(Singleton.getInstance().getHighscore() >= 30000);
        waitFor(() -> server.getWorldHighscore() >= 30000);
        waitFor(() -> arcade.solvedWaitcounter > 260); // the prize wheel has spun
        assertTrue(arcade.renderWheel);
        assertTrue(Singleton.getInstance().mWorldHighscore >= 30000);
    }

    /**
     * A row counts as filled when rowEmpty reports false for it.
     */
    private int countFilledRows() {
        int filled = 0;
        for (int y = 0; y < view.mBoard.getHeight(); y++) {
            if (!view.mLogic.rowEmpty(view.mBoard.getBoardArray(), y)) {
                filled++;
            }
        }
        return filled;
    }
}
