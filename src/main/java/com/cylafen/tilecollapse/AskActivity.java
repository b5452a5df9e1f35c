/*
 * Shows the shared message text from Singleton.mActivityMessage in a title-less window, in one of
 * Singleton's typefaces, and closes itself when the OK button is tapped.
 */
package com.cylafen.tilecollapse;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows Singleton.mActivityMessage with a button that closes it.
 */
public class AskActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before any content is set, so this call stays
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask);
        Singleton singleton = Singleton.getInstance();
        TextView txtMessage = (TextView) findViewById(R.id.txtMessage);
        txtMessage.setTypeface(singleton.getTypeface(2));
        // The text is read once here, so a later change to mActivityMessage does not show in an
        // already open window.
        txtMessage.setText(singleton.mActivityMessage);
        Button btnOk = (Button) findViewById(R.id.btnOk);
        btnOk.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only btnOk is registered with this listener, so any click closes the window.
        finish();
    }
}
