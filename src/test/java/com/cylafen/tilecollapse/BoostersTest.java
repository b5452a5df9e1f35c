/*
 * Starts the first pack's second level with 100 diamonds, then checks each booster's price, its
 * effect and the purchase it reports to the server, and what happens with no diamonds.
 */
package com.cylafen.tilecollapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The in-game boosters in the bottom bar, paid in diamonds.
 */
@RunWith(RobolectricTestRunner.class)
public class BoostersTest extends GameTestBase {

    private int diamonds() {
        return Singleton.getInstance().getUser().getDiamonds();
    }

    @Test
    public void theBombSkipsTheLevelAndMoreMovesRaisePar() {
        solved(101);
        openPack(0);
        playLevel(1);
        skipDialogs();
        int par = view.mBoard.getPar();
        touch(650, 1880); // three more moves
        // The rise in par is awaited because it shows up only after the touch is handled. Going
        // from 100 to 80 diamonds means this booster cost 20.
        waitFor(() -> view.mBoard.mPar == par + 3);
        assertEquals(80, diamonds());

        skipDialogs(); // "You now have three more moves!"
        touch(900, 1880); // the bomb, then a tap anywhere blows the level up
        touch(540, 960);
        assertTrue(view.mSolved);
        assertEquals(0, view.mScore);
        // The bomb costs another 20, taking 80 down to 60, and the level counts as solved with a
        // score of 0.
        assertEquals(60, diamonds());
        touch(540, 960); // a second tap before the outro takes taps bombs nothing more
        assertEquals(60, diamonds());
        // Purchases reach the server from a background thread, so the test waits until both are
        // recorded.
        waitFor(() -> server.posts.contains("booster {name=boosterbomb}")
                && server.posts.contains("booster {name=boostermoremoves}"));
    }

    @Test
    public void withTooFewDiamondsABoosterSaysSoOrOffersTheVideoThatPays() {
        solved(101);
        openPack(0);
        playLevel(1);
        skipDialogs();
        Singleton.getInstance().getUser().setDiamonds(0);
        // The real video state is kept aside and put back, so the first touch sees no video and
        // the second sees one.
        boolean videoLoaded = view.mRewardVideoLoaded;
        view.mRewardVideoLoaded = false;
        touch(900, 1880);
        assertEquals("You don't have enough diamonds!", view.mDialogMessage.mMessage);

        view.mRewardVideoLoaded = videoLoaded;
        assertTrue(videoLoaded);
        skipDialogs();
        touch(900, 1880);
        assertTrue(view.mDialogUndo.mActive);
        frames(5);
        touch(800, 960); // "watch" on the video offer
        // Starting from 0, the balance equals the reward for one video exactly once that reward
        // has been paid.
        waitFor(() -> diamonds() == Singleton.getInstance().mDiamondsPerRewardedVideo);
    }
}
