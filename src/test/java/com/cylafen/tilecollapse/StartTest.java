package com.cylafen.tilecollapse;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: the launcher fetches from the stand-in server and ends on the pack list.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void startLandsOnThePackListWithTheServersPacks() {
        PackSelectActivity packs = launch().get();
        ListView list = (ListView) packs.findViewById(R.id.lstLevels);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Starter", ((Pack) list.getAdapter().getItem(0)).name);
        assertEquals(25000, Singleton.getInstance().mWorldHighscore);
    }
}
