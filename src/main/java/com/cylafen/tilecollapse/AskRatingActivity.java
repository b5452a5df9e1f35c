/*
 * Asks the player to rate the app in a title-less window with two buttons that share one click
 * listener. Rate opens a store view for this app's package and then closes; Later only closes.
 */
package com.cylafen.tilecollapse;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * Asks the player to rate the game: "rate" opens the game's store page, "later" closes.
 */
public class AskRatingActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_askrating);
        // Both buttons report to the same onClick, which tells them apart by view id.
        findViewById(R.id.btnRate).setOnClickListener(this);
        findViewById(R.id.btnLater).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the rate button starts the view intent; the later button falls through to finish.
        if (view.getId() == R.id.btnRate) {
            // The store URI is built from the running package name, so it follows the application
            // id with no edits here.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        }
        // Runs for both buttons, so the window closes whether or not the store view was opened.
        finish();
    }
}
