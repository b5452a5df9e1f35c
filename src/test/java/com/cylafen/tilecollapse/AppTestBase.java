/*
 * Gives every app test a fresh local game server and a cleared settings file, plus helpers for
 * moving between activities under Robolectric. startServer runs before each test and stopServer
 * after it, and the server address goes into the same preferences file the app reads. waitFor
 * drives the main looper so work posted there can run. next builds whichever activity the previous
 * one started.
 */
package com.cylafen.tilecollapse;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;

/**
 * Starts the stand-in game server on a free loopback port, points the app's server setting at it
 * and drives the app from IntroActivity, the launcher.
 */
public abstract class AppTestBase {

    protected GameServer server;

    @Before
    public void startServer() throws Exception {
        server = new GameServer(0, Paths.get("stubs/server/data"));
        // start returns the port that was actually bound, which the server address below needs.
        int port = server.start();
        // clear wipes progress left by an earlier test before the address is written, so every
        // test starts from the same state.
        settings().edit().clear().putString("server", "http://127.0.0.1:" + port).commit();
        Singleton.getInstance().mForwardToLevelSelectActivity = true;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("jewelcollapsefile", 0);
    }

    /** Runs the main looper until the condition holds (the app's background threads post there). */
    protected static void waitFor(BooleanSupplier condition) {
        // Waits ten seconds at most. Each pass idles the main looper once and then sleeps 5 ms,
        // which gives the app's background threads time to post.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The activity the given one started last, created and resumed. */
    protected static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        // The started class name is the failure message, so a wrong screen shows which activity
        // was started instead.
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
        // The same intent is passed on, so its extras reach the new activity.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Launches IntroActivity and returns the pack list it opens. */
    protected ActivityController<PackSelectActivity> launch() {
        final IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // IntroActivity finishes itself when its start-up work is done, and the pack list is the
        // activity it started.
        waitFor(intro::isFinishing);
        return next(intro, PackSelectActivity.class);
    }
}
