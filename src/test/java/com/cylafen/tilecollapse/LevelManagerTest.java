/*
 * Drives LevelManager directly once launch has loaded the server's packs. It records results with
 * updateStatsToServer and reads the outcome back from the settings. Packs are numbered from 1 and
 * levels by a running number across packs, so level 5 is the first level of pack 2 and has id 201.
 * This class extends AppTestBase only, so diamonds start from the cleared settings, not from 100.
 */
package com.cylafen.tilecollapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Progress kept by LevelManager from the server's packs and levels.
 */
@RunWith(RobolectricTestRunner.class)
public class LevelManagerTest extends AppTestBase {

    private LevelManager lm;

    @Before
    public void start() {
        launch();
        lm = Singleton.getInstance().getLevelManager();
    }

    /** A result of one star at least for the level with this number. */
    private void solve(int levelNr) {
        // Against the star rule below, 99 moves over a par of 1 and a score well under 1000 give
        // exactly one star.
        lm.updateStatsToServer(levelNr, 1, 99, 1, 0, 1000, 0);
    }

    @Test
    public void solvingALevelOpensTheNextLevelOfItsPack() {
        ObjectItem[] pack1 = lm.getLevelsArrayInPackFromSettings(1);
        assertFalse(pack1[0].locked);
        assertTrue(pack1[1].locked);
        assertFalse(lm.getLevelsArrayInPackFromSettings(2)[0].locked); // a pack's first level is open
        solve(1);
        pack1 = lm.getLevelsArrayInPackFromSettings(1);
        assertFalse(pack1[1].locked);
        assertTrue(pack1[2].locked);
    }

    @Test
    public void packCompletionFollowsTheSolvedLevels() {
        solve(1);
        solve(2);
        Pack[] packs = lm.getPacksArrayFromSettings();
        lm.updatePackProgression(packs);
        // Two of the first pack's four levels solved gives 50 percent.
        assertEquals(50, packs[0].completion);
        assertEquals(0, packs[1].completion);
        assertFalse(lm.packCompleted(1));
        solve(3);
        solve(4);
        lm.updatePackProgression(packs);
        assertEquals(100, packs[0].completion);
        assertTrue(lm.packCompleted(1));
        assertFalse(lm.gameCompleted());
        // Levels 5 to 10 are the rest of the game, so all ten solved completes it.
        for (int nr = 5; nr <= 10; nr++) {
            solve(nr);
        }
        assertTrue(lm.gameCompleted());
    }

    @Test
    public void theStarRuleKeepsTheBestResult() {
        lm.updateStatsToServer(1, 50, 3, 4, 1, 20, 0); // within par and three-star score
        assertEquals(3, lm.getLevelsArrayFromSettings(512)[0].status);
        lm.updateStatsToServer(1, 50, 9, 4, 1, 20, 0); // over par
        // A worse result never lowers the stars already stored.
        assertEquals(3, lm.getLevelsArrayFromSettings(512)[0].status);
        lm.updateStatsToServer(2, 10, 4, 4, 1, 20, 0); // within par, under the three-star score
        lm.updateStatsToServer(3, 10, 5, 4, 1, 20, 0);
        assertEquals(2, lm.getLevelsArrayFromSettings(512)[1].status);
        // Moves within par and a score reaching the three-star mark give 3 stars. Within par alone
        // gives 2, as with 4 moves against par 4 and a score of 10 under 20. Over par and under
        // the mark gives 1, as with 5 moves.
        assertEquals(1, lm.getLevelsArrayFromSettings(512)[2].status);
        lm.updateStatsToServer(9999, 5000, 10, 0, 0, 1, 0); // the fast round stores no stars
        assertFalse(settings().contains("stars-1"));
    }

    @Test
    public void theNextLevelChainStopsAtThePacksEnd() {
        assertEquals(2, lm.getNextLevelNumberInPack(1, 1));
        // Level 4 is the first pack's last, so there is no next level and -1 is returned. -1 also
        // counts as locked.
        assertEquals(-1, lm.getNextLevelNumberInPack(4, 1));
        assertTrue(lm.isLockedFromLevelNr(-1));
        assertEquals(201, lm.getIdFromLevelNr(5));
    }

    @Test
    public void resultsAddToTheTotalsTheStatisticsLineShows() {
        lm.loadLevelFromServer(101);
        lm.initBoardFromArray();
        lm.updateStatsToServer(1, 300, 4, 4, 1, 20, 12);
        lm.updateStatsToServer(1, 200, 3, 4, 1, 20, 15);
        // Moves add up across results: 4 + 3 = 7.
        assertEquals(7, settings().getInt("totalTaps", 0));
        // Scores add up the same way: 300 + 200 = 500.
        assertEquals(500, settings().getInt("totalScore", 0));
        assertEquals(32, settings().getInt("totalBlocks", 0)); // 16 tiles each time
        assertEquals(15, settings().getInt("diamonds", 0));
    }
}
