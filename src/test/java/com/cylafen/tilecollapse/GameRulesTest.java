package com.cylafen.tilecollapse;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules GameView holds, played on the server's levels.
 */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest extends GameTestBase {

    @Test
    public void aTappedGroupIsRemovedAndScoresTriangularPointsThenTilesFall() {
        solved(101, 102);
        openPack(0);
        playLevel(2); // "Dead End": 3 x 3
        skipDialogs();
        assertEquals("0,0,0/1,2,4/4,2,1", rows());
        tap(1, 1);
        assertEquals(3, view.mScore); // 2 tiles: 1 + 2
        assertEquals(1, view.mNrTaps);
        // the emptied middle column closes: the left column moves right
        assertEquals("0,0,0/0,1,4/0,4,1", rows());
    }
}
