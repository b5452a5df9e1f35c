/*
 * Checks the app's start through IntroActivity. launch() ends on PackSelectActivity holding the
 * server's three packs and world highscore. With the server stopped, the intro shows the
 * noconnection text and starts nothing. The intro music plays until the first tap on the pack
 * list, which stops and releases the player.
 */
package com.cylafen.tilecollapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app's start: the launcher fetches from the stand-in server and ends on the pack list.
 * Also the command that starts the app (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void startLandsOnThePackListWithTheServersPacks() {
        PackSelectActivity packs = launch().get();
        ListView list = (ListView) packs.findViewById(R.id.lstLevels);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Starter", ((Pack) list.getAdapter().getItem(0)).name);
        // This is the config's own value: GameServer edits it only after a level-9999 result has
        // been posted.
        assertEquals(25000, Singleton.getInstance().mWorldHighscore);
    }

    @Test
    public void withoutTheServerTheStartSaysSoAndStays() {
        server.stop();
        // The intro is built by hand here, since the server has already stopped.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        TextView text = (TextView) intro.findViewById(R.id.txtLoading);
        // The failure is shown asynchronously, so the test waits for the text.
        waitFor(() -> text.getText().toString().equals(intro.getString(R.string.noconnection)));
        assertFalse(intro.isFinishing());
        assertNull(shadowOf(intro).getNextStartedActivity());
    }

    @Test
    public void theIntroMusicPlaysUntilTheFirstTapOnThePackList() {
        // Robolectric needs media info for every source it plays. This gives each one a length of
        // 1000 ms and no preparation delay, so the music can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        PackSelectActivity packs = launch().get();
        TPSoundManager sound = Singleton.getInstance().getSoundManager();
        assertTrue(sound.mMusicPlaying);
        assertTrue(sound.mMusicPlayer.isPlaying());
        // Any first tap stops the music. Cancel is used here because it is on screen without
        // opening a panel.
        packs.findViewById(R.id.btnCancel).performClick();
        assertFalse(sound.mMusicPlaying);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound.mMusicPlayer).getState()); // released
    }
}
