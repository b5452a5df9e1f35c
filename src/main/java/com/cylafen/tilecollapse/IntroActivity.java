/*
 * Builds the shared Singleton state and starts the intro music. It then fetches the config and the
 * level lists on a worker thread and hands the result back to the UI thread. On failure it stays
 * open and shows the no-connection text. On success it opens the pack list when the shared flag
 * asks for it, and it always finishes itself.
 */
package com.cylafen.tilecollapse;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * The launcher: sets up Singleton, plays the intro music and fetches config, packs and levels
 * from the game server, then opens the pack list (or, opened by a screen that found nothing
 * loaded, just closes again).
 */
public class IntroActivity extends Activity {

    /**
     * Created with the activity on the main thread, so posts run there, where afterLoad may touch
     * views.
     */
    private final Handler mHandler = new Handler();
    private TextView mTxtLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_intro);
        mTxtLoading = (TextView) findViewById(R.id.txtLoading);

        final Singleton singleton = Singleton.getInstance();
        singleton.init(this);
        mTxtLoading.setTypeface(singleton.getTypeface(2));
        singleton.getSoundManager().playIntroMusic();

        new Thread(new Runnable() {
            public void run() {
                // The && skips the pack fetch when the config fetch fails, so a config failure
                // alone is enough to report no connection.
                final boolean loaded = singleton.loadConfigFromServer()
                        && singleton.getLevelManager().loadPacksAndLevelsFromServer();
                mHandler.post(new Runnable() {
                    public void run() {
                        afterLoad(loaded);
                    }
                });
            }
        }).start();
    }

    private void afterLoad(boolean loaded) {
        if (!loaded) {
            mTxtLoading.setText(R.string.noconnection);
            return;
        }
        // The flag defaults to true; with it false, a successful load just closes this screen and
        // returns to whatever opened it.
        if (Singleton.getInstance().mForwardToLevelSelectActivity) {
            startActivity(new Intent(this, PackSelectActivity.class));
        }
        finish();
    }
}
