/*
 * Launches the app so that Singleton is initialised. It then checks that diamonds and the best
 * fast-round score survive a second init, and that getThemeColor reads the loaded level's theme
 * before falling back to the default theme.
 */
package com.cylafen.tilecollapse;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What Singleton keeps: diamonds, the fast-round best and the theme colours.
 */
@RunWith(RobolectricTestRunner.class)
public class SingletonTest extends AppTestBase {

    @Test
    public void diamondsSurviveANewInitAndTheFastRoundBestOnlyRises() {
        launch();
        Singleton singleton = Singleton.getInstance();
        singleton.rewardUserDiamonds(7);
        singleton.updateScore(500);
        // A lower score after 500 leaves the best at 500.
        singleton.updateScore(100);
        singleton.init(RuntimeEnvironment.getApplication());
        assertEquals(7, singleton.getUser().getDiamonds());
        assertEquals(500, singleton.getHighscore());
    }

    @Test
    public void aThemeColourComesFromTheLevelOrElseTheDefaultTheme() {
        launch();
        Singleton singleton = Singleton.getInstance();
        singleton.getLevelManager().loadLevelFromServer(101); // theme "#ffffff,#202840"
        // Index 1 is the level's second colour. The level has only two colours, so index 4 comes
        // from the default theme.
        assertEquals("#202840", singleton.getThemeColor(1));
        assertEquals("#ff5160", singleton.getThemeColor(4));
    }
}
