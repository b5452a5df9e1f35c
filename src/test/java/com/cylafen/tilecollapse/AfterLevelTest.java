/*
 * Plays a level, taps the groups that clear it and dismisses the outro, then checks which screen
 * the grid opens next. The possible screens are pack finished, game finished, or with autoplay the
 * next level or the fast round. Each test turns mAskRating off before finishing, and diamonds and
 * progress are read back from both the user object and the settings.
 */
package com.cylafen.tilecollapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the grid does once a level is solved: pack and game endings, and autoplay after the ad.
 */
@RunWith(RobolectricTestRunner.class)
public class AfterLevelTest extends GameTestBase {

    @Test
    public void finishingAPackShowsPackFinishedPaysItsDiamondsAndMovesToTheNextPack() {
        // With the first three levels solved, the pack's fourth and last level is open.
        solved(101, 102, 103);
        openPack(0);
        playLevel(3);
        tap(0, 0);
        Singleton.getInstance().mAskRating = false;
        finishAndReturnToGrid();
        // recreate builds the activity a second time, as a rotation would.
        PackFinishedActivity finished = next(grid.get(), PackFinishedActivity.class).recreate().get();
        assertEquals("Starter cleared! Here are 50 diamonds.",
                ((TextView) finished.findViewById(R.id.txtMessageIntro)).getText().toString());
        // 100 is the starting amount from giveDiamonds, and the 50 matches the reward named in the
        // message above.
        assertEquals(100 + 5 + 50, Singleton.getInstance().getUser().getDiamonds()); // once, though rotated
        // The settings hold the same total, so the reward is stored as well as shown.
        assertEquals(155, settings().getInt("diamonds", 0));
        finished.findViewById(R.id.btnContinue).performClick();
        assertTrue(finished.isFinishing());
        assertEquals("Specials", ((TextView) grid.get().findViewById(R.id.txtTitle)).getText().toString());
    }

    @Test
    public void theLastLevelOpensTheGameFinishedMessage() {
        // Every level of the first two packs and the first level of the third are solved. With the
        // third pack unlocked, its second level, the game's last, can be played.
        solved(101, 102, 103, 104, 201, 202, 203, 204, 301);
        settings().edit().putBoolean("packunlocked3", true).commit();
        openPack(2);
        playLevel(1); // "Finale": 1,1,2,2 / 3,3,2,2 / 3,3,1,1
        tap(0, 0);
        tap(2, 0);
        tap(0, 1);
        tap(2, 2);
        Singleton.getInstance().mAskRating = false;
        finishAndReturnToGrid();
        AskActivity ask = next(grid.get(), AskActivity.class).get();
        assertEquals("You cleared every level. Thanks for playing!",
                ((TextView) ask.findViewById(R.id.txtMessage)).getText().toString());
        ask.findViewById(R.id.btnOk).performClick();
        assertTrue(ask.isFinishing());
    }

    @Test
    public void withAutoplayTheInterstitialsCloseStartsTheNextLevel() {
        settings().edit().putBoolean("autoplay", true).commit();
        openPack(0);
        playLevel(0); // "First Steps": four 2 x 2 squares
        tap(0, 0);
        tap(2, 0);
        tap(0, 2);
        tap(2, 2);
        Singleton.getInstance().mAskRating = false;
        finishAndReturnToGrid();
        view.pause();
        // Autoplay continues from the ad, so the test waits until the interstitial is no longer
        // loaded before taking the level the grid starts.
        waitFor(() -> !Singleton.getInstance().mInterstitial.isLoaded());
        startGame(grid.get());
        // Level numbers count from 1, so finishing the pack's first level and moving on gives 2.
        assertEquals(2, view.mBoard.getLevelNr());
    }

    @Test
    public void withAutoplayAFastRoundFollowsItsLevel() {
        settings().edit().putBoolean("autoplay", true).commit();
        solved(102, 103);
        openPack(0);
        playLevel(3); // "One Tap", followed by a fast round
        tap(0, 0);
        Singleton.getInstance().mAskRating = false;
        finishAndReturnToGrid();
        view.pause();
        waitFor(() -> !Singleton.getInstance().mInterstitial.isLoaded());
        startGame(grid.get());
        // The fast round runs as an ArcadeGameView rather than a plain GameView.
        assertTrue(view instanceof ArcadeGameView);
    }
}
