/*
 * Robolectric tests that launch the app into PackSelectActivity and check its list adapter's rows,
 * tapping a row to open a pack's grid or the unlock panel, and the rewarded-video paths that
 * unlock a pack or pay diamonds. Preferences are written before launch() so that the rows built at
 * start reflect them. Row index i holds pack id i + 1: row 1 is pack 2 and row 2 is pack 3, as the
 * getPackLocked and packunlocked checks below show. Video callbacks arrive on the main looper, so
 * results that depend on them are awaited with waitFor rather than asserted at once.
 */
package com.cylafen.tilecollapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The pack list: its rows, opening a pack, unlocking a locked one, and the free diamonds.
 */
@RunWith(RobolectricTestRunner.class)
public class PackListTest extends AppTestBase {

    /**
     * Returns the resource id that Robolectric recorded when it created the ImageView's drawable,
     * so a row's images can be compared with R.drawable constants.
     */
    private static int resource(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void rowsShowNamesProgressAndMarksAndAnOpenPackOpensItsGrid() {
        // One star on each of levels 101 to 104 makes row 0 fully solved, giving progress100 and
        // the green check. The packunlocked3 flag makes row 2 unlocked with nothing solved.
        settings().edit().putInt("stars101", 1).putInt("stars102", 1).putInt("stars103", 1)
                .putInt("stars104", 1).putBoolean("packunlocked3", true).commit();
        PackSelectActivity packs = launch().get();
        ListView list = (ListView) packs.findViewById(R.id.lstLevels);

        // Passing null as the recycled view makes the adapter inflate a new row from its current
        // data, so the list never has to be laid out.
        View done = list.getAdapter().getView(0, null, list);
        // The row shows the pack name upper-cased, while the pack's own name and the grid title
        // below read "Starter".
        assertEquals("STARTER", ((TextView) done.findViewById(R.id.txtName)).getText().toString());
        assertEquals("Learn the ropes", ((TextView) done.findViewById(R.id.txtExtra)).getText().toString());
        assertEquals(R.drawable.progress100, resource(done, R.id.imgProgress));
        assertEquals(R.drawable.checkgreen, resource(done, R.id.imgLocked));
        assertNotEquals(R.drawable.nopicture, resource(done, R.id.imgPicture)); // the pack's own picture

        View locked = list.getAdapter().getView(1, null, list);
        // A locked pack hides its progress image and shows the lock mark in its place.
        assertEquals(View.GONE, locked.findViewById(R.id.imgProgress).getVisibility());
        assertEquals(View.VISIBLE, locked.findViewById(R.id.imgLocked).getVisibility());

        View fresh = list.getAdapter().getView(2, null, list); // unlocked here, nothing solved
        assertEquals(R.drawable.progress0, resource(fresh, R.id.imgProgress));
        assertEquals(R.drawable.newright, resource(fresh, R.id.imgLocked));

        // Tapping an unlocked row opens LevelSelectGridViewActivity, which next() picks up from
        // packs.
        GameTestBase.click(list, 0);
        LevelSelectGridViewActivity grid = next(packs, LevelSelectGridViewActivity.class).get();
        assertEquals("Starter", ((TextView) grid.findViewById(R.id.txtTitle)).getText().toString());
    }

    @Test
    public void aLockedPackOpensTheUnlockPanelThatCancelBackAndTheVideoClose() {
        PackSelectActivity packs = launch().get();
        ListView list = (ListView) packs.findViewById(R.id.lstLevels);
        View panel = packs.findViewById(R.id.layUnlockPack);
        GameTestBase.click(list, 1);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The panel shows the pack's name wrapped in quotes.
        assertEquals("\"Specials\"", ((TextView) packs.findViewById(R.id.txtPackName)).getText().toString());
        packs.findViewById(R.id.btnCancel).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        GameTestBase.click(list, 1);
        packs.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(packs.isFinishing());

        GameTestBase.click(list, 1);
        packs.findViewById(R.id.btnWatchVideo).performClick();
        // The ad's callbacks are posted to the main looper rather than called at once, so the
        // unlock is awaited.
        waitFor(() -> !Singleton.getInstance().getLevelManager().getPackLocked(2));
        // The adapter's Pack object is updated as well as the level manager, so the row stops
        // counting as locked.
        assertFalse(((Pack) list.getAdapter().getItem(1)).locked);
        assertEquals(View.GONE, panel.getVisibility());
        // GameServer records each post as its path without the slash, then the form map, which
        // gives this exact line.
        waitFor(() -> server.posts.contains("unlock {packid=2}"));
    }

    @Test
    public void whenNoVideoLoadsWatchUnlocksThePackAtOnce() {
        PackSelectActivity packs = launch().get();
        ListView list = (ListView) packs.findViewById(R.id.lstLevels);
        // Reporting a failed load first changes what Watch does: it unlocks at once, with no video
        // and no callbacks.
        packs.onRewardedVideoAdFailedToLoad(3);
        GameTestBase.click(list, 2);
        packs.findViewById(R.id.btnWatchVideo).performClick();
        // Checked straight after the click, with no waitFor, so this unlock is synchronous. It is
        // also saved to the packunlocked3 preference.
        assertFalse(Singleton.getInstance().getLevelManager().getPackLocked(3));
        assertTrue(settings().getBoolean("packunlocked3", false));
    }

    @Test
    public void theFreeBoostersIconShowsOnceAVideoIsLoadedAndPaysDiamonds() {
        PackSelectActivity packs = launch().get();
        GameTestBase.click((ListView) packs.findViewById(R.id.lstLevels), 1);
        packs.rewardUnlockPack = true; // the unlock video is started, then closed before it pays
        // A close with no reward must clear the pending unlock, which is why pack 2 is still
        // locked at the end.
        packs.onRewardedVideoAdClosed();
        View icon = packs.findViewById(R.id.imgFreeboosters);
        // The icon appears only after a video reports loaded, and the ad posts that report
        // asynchronously.
        waitFor(() -> icon.getVisibility() == View.VISIBLE);
        icon.performClick();
        // The diamonds equal exactly one video's reward, so the user starts at zero here; 25 is
        // also what gets stored.
        waitFor(() -> Singleton.getInstance().getUser().getDiamonds() == Singleton.getInstance().mDiamondsPerRewardedVideo);
        assertEquals(25, settings().getInt("diamonds", 0));
        assertTrue(Singleton.getInstance().getLevelManager().getPackLocked(2));
    }
}
