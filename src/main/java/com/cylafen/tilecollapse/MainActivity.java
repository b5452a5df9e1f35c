/*
 * Runs one game session full screen. onCreate picks a GameView or ArcadeGameView from the current
 * level held by Singleton, places it below the banner, sends touches to it and starts loading a
 * rewarded video; initGame then counts the play and hands the level board to the view. The
 * activity and the view share reward-video state through the view's mRewardVideoLoaded,
 * mRewardVideoFailed and mStartRewardVideo fields, which the rewarded-video callbacks set or reset
 * as ads load, fail, close or pay out. Pause and resume are forwarded to the view.
 */
package com.cylafen.tilecollapse;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class MainActivity extends Activity implements View.OnTouchListener, RewardedVideoAdListener {

	protected GameView gameView;
	protected SharedPreferences mSettings;

	private AdView mAdView;

	private RewardedVideoAd mRewardedVideoAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before any content is added, so this
		// comes before super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// This preferences file holds the per-level play counters that initGame reads and
		// increments.
		mSettings = getSharedPreferences("jewelcollapsefile", Context.MODE_PRIVATE);

		Singleton singleton = Singleton.getInstance();
		singleton.loadAd(this);

		setContentView(R.layout.activity_main);

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.layMain);

		// A level number of 9999 selects ArcadeGameView; every other level uses the plain
		// GameView.
		if (singleton.getLevelManager().getLevelBoard().getLevelNr() == 9999) {
			this.gameView = new ArcadeGameView(this);
		} else {
			this.gameView = new GameView(this);
		}

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The game view is anchored under the banner view from the same layout.
		params.addRule(RelativeLayout.BELOW, R.id.adView);
		gameView.setLayoutParams(params);

		layout.addView(gameView);

		gameView.setOnTouchListener(this);

		mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
		mRewardedVideoAd.setRewardedVideoAdListener(this);
		MobileAds.initialize(
				this,
				"ca-app-pub-0000000000000000~0000000000");
		mRewardedVideoAd.loadAd(
				"ca-app-pub-0000000000000000/0000000000",
				new AdRequest.Builder().addTestDevice("7B8943D2B0F52F2E687D91952F729567").addTestDevice("451F3108B0F5AD0BB8EB6C6D36E37BCA").addTestDevice("5386B91289D2CF8FCFDCEE0513A7F13E")
						.build());

		// The flags start cleared and the view gets the ad object, so the view only sees a loaded
		// video after onRewardedVideoAdLoaded sets mRewardVideoLoaded.
		if (gameView != null) {
			gameView.mRewardVideoFailed = false;
			gameView.mRewardVideoLoaded = false;
			gameView.mRewardedVideoAd = mRewardedVideoAd;
		}

		mAdView = (AdView) findViewById(R.id.adView);

		if (singleton.mShowBanner) {
			try {
				// SET BACKGROUND
				String theme = singleton.getLevelManager().getObjectItem().theme;

				// The theme is a comma-separated string whose second entry is parsed as a colour;
				// for example "a,#102030" paints the layout #102030. A theme without a comma
				// leaves the background as it is, and a colour that cannot be parsed throws and is
				// logged below.
				String[] themeSplit = theme.split(",");
				if (themeSplit.length >= 2) {
					layout.setBackgroundColor(Color.parseColor(themeSplit[1]));
				}
			} catch (Exception ee) {
				Singleton.getInstance().logToServer("CRASH Color not found "+ ee.toString());
			}

			try {
				// BANNER

				// Create an ad request. Check logcat output for the hashed
				// device ID to
				// get test ads on a physical device.
				AdRequest adRequest = new AdRequest.Builder()
						.addTestDevice("7B8943D2B0F52F2E687D91952F729567")
						.addTestDevice("451F3108B0F5AD0BB8EB6C6D36E37BCA")
						.addTestDevice("5386B91289D2CF8FCFDCEE0513A7F13E")
						.build();

				// Start loading the ad in the background.

				if (mAdView != null) {
					mAdView.loadAd(adRequest);
				}
			} catch (Exception e) {
				Singleton.getInstance().logToServer("CRASH MainActivity " + e.toString());
			}
			 catch (OutOfMemoryError e) {
					Singleton.getInstance().logToServer("CRASH OUTOFMEMORY MainActivity " + e.toString());
				 }
		} else {
			if (mAdView != null) {
				// With banners turned off, the ad view is removed from the layout entirely.
				mAdView.setVisibility(View.GONE);
			}
		}

		initGame();
	}

	@Override
	protected void onPause() {
		super.onPause();
		gameView.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		gameView.resume();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The surface of the view's holder is released before the view reference is dropped.
		gameView.holder.getSurface().release();
		mAdView.destroy();
		mRewardedVideoAd.destroy(this);
		this.gameView = null;
		System.gc();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		Singleton.getInstance().logToServer("END");

		// The view is hidden and paused before finish(), so it stops running while the activity
		// closes.
		this.gameView.setVisibility(View.GONE);
		this.gameView.pause();
		finish();
	}

	protected void initGame() {
		Singleton singleton = Singleton.getInstance();
		Board board = singleton.getLevelManager().getLevelBoard();

		try {
			// The key is "nrplays" plus the level id; for example, level 12 stored at 2 is written
			// back as 3.
			int nrPlays = mSettings.getInt("nrplays" + board.getLevelId(), 0);
			nrPlays++;
			mSettings.edit().putInt("nrplays" + board.getLevelId(), nrPlays)
					.commit();
			if (!singleton.getLevelManager().getObjectItem().hint.equals("")) {
				String hint = singleton.getLevelManager().getObjectItem().hint;
				// A non-empty hint is always kept in mMessage but only shown through setMessage
				// once the play count reaches hintnrplays. With hintnrplays 3, the first two plays
				// only store it and the third shows it. Any exception here is dropped, so the view
				// below is still initialized.
				if (nrPlays >= singleton.getLevelManager().getObjectItem().hintnrplays) {

					board.setMessage(hint);
				}
				board.mMessage = hint;
			}
			board.setLoadMessage(singleton.getLevelManager().getObjectItem().loadmessage);
		} catch (Exception e) {
		}

		gameView.initGame();
		gameView.setLevelBoard(board);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.intro, menu);
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_DOWN is forwarded, with coordinates truncated to int. Returning true for it
		// keeps the rest of the gesture coming to this listener, which returns false for those
		// events.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			gameView.onTouch((int) event.getX(), (int) event.getY());
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onRewarded(RewardItem reward) {

		Singleton singleton = Singleton.getInstance();
		singleton.logToServer("VideoAd Rewarded in game");
		// After paying out, the flags are cleared and a new video is requested, so another one can
		// be loaded for the next offer.
		singleton.rewardUser();
		if (gameView != null) {
			gameView.mRewardVideoFailed = false;
			gameView.mRewardVideoLoaded = false;
			gameView.mStartRewardVideo = 0;
		}

		try {
			mRewardedVideoAd.loadAd(
					"ca-app-pub-0000000000000000/0000000000",
					new AdRequest.Builder().addTestDevice("7B8943D2B0F52F2E687D91952F729567").addTestDevice("451F3108B0F5AD0BB8EB6C6D36E37BCA").addTestDevice("5386B91289D2CF8FCFDCEE0513A7F13E")
							.build());
		} catch (Exception e) {
		}
	}

	/**
	 * Empty bodies here and in onRewardedVideoCompleted only satisfy the listener interface.
	 */
	public void onRewardedVideoAdLeftApplication() {
	}

	public void onRewardedVideoAdClosed() {

		// The flags are reset and a new request is made only when no loaded ad remains after
		// closing.
		if ((mRewardedVideoAd.isLoaded() == false)) {
			// No ad ready any more: reset the state and request a new one
			if (gameView != null) {
				gameView.mRewardVideoFailed = false;
				gameView.mRewardVideoLoaded = false;
				gameView.mStartRewardVideo = 0;
			}

			try {
				mRewardedVideoAd.loadAd(
						"ca-app-pub-0000000000000000/0000000000",
						new AdRequest.Builder().addTestDevice("7B8943D2B0F52F2E687D91952F729567").addTestDevice("451F3108B0F5AD0BB8EB6C6D36E37BCA").addTestDevice("5386B91289D2CF8FCFDCEE0513A7F13E")
								.build());
			} catch (Exception e) {
			}

		}
	}

	@Override
	public void onRewardedVideoAdFailedToLoad(int errorCode) {
		Singleton singleton = Singleton.getInstance();
		singleton.logToServer("onRewardedVideoAdFailedToLoad INGAME CODE " + errorCode);
		if (gameView != null) {
			// The view reads this flag to learn that no video is coming.
			gameView.mRewardVideoFailed = true;
		}
	}

	@Override
	public void onRewardedVideoAdLoaded() {
		Singleton singleton = Singleton.getInstance();
		singleton.logToServer("onRewardedVideoAdLoaded INGAME");
		if (gameView != null) {
			// REWARD VIDEO LOADED, TRY SHOW AD
			gameView.mRewardVideoLoaded = true;
			gameView.mRewardVideoFailed = false;

			// A video is shown at once only if the view reports that it wants one.
			// mStartRewardVideo is then reset to 0, as in onRewarded and onRewardedVideoAdClosed.
			if (gameView.checkPlayRewardedVideo()) {
				mRewardedVideoAd.show();
				gameView.mStartRewardVideo = 0;
			}
		}
	}

	@Override
	public void onRewardedVideoAdOpened() {
		Singleton singleton = Singleton.getInstance();
		singleton.logToServer("VideoAdOpened INGAME");
	}

	@Override
	public void onRewardedVideoStarted() {
		Singleton singleton = Singleton.getInstance();
		singleton.logToServer("VideoAdStarted INGAME");
	}

	@Override
	public void onRewardedVideoCompleted() {
	}

}
