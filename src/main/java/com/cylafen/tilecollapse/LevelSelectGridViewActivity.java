/*
 * Shows one level pack as a grid of levels and lets the player switch to neighbouring packs, start
 * an unlocked level, or unlock a locked pack by watching a rewarded video. The pack id comes from
 * the launching intent and picks the column count and layout. Level data, lock state and board
 * setup come from the Singleton's LevelManager. When a level comes back solved, updateLevelStats
 * records completion flags in shared preferences and may show an interstitial, then
 * finishLevelStats and finishFinishingLevelStats choose one follow-up screen or the next round
 * under autoplay. A self-reposting handler runnable rotates a line of lifetime statistics, and
 * rewarded-ad callbacks set the flags that the watch-video button reads.
 */
package com.cylafen.tilecollapse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chartboost.sdk.Chartboost;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.Random;

/**
 * Acts as its own click listener for the arrows, autoplay toggle and unlock-overlay buttons (set
 * in onCreate), and as the rewarded-video listener (set on each onResume).
 */
public class LevelSelectGridViewActivity extends Activity implements View.OnClickListener, RewardedVideoAdListener {
    // UI references.
    TextView mTxtTitle;
    TextView mTxtSubtitle;
    GridView mGrdLevels;
    TextView mTxtStatus;
    RelativeLayout mLayLevels;
    RelativeLayout mLayFade;
    LocalManager mLM;
    RelativeLayout mLayUnlockPack;
    TextView mTxtUnlockTitle;
    TextView mTxtPackName;
    TextView mTxtPackDescription;
    Button mBtnWatchVideo;
    Button mBtnCancel;
    ImageView mImgAutoplay;
    ImageView mImgLeft;
    ImageView mImgRight;

    private Context mContext;
    /**
     * Every write through this editor is followed by commit(), so each value is saved right away
     * rather than batched.
     */
    private SharedPreferences.Editor mEditor;
    protected SharedPreferences mSettings;
    Singleton mSingleton;
    protected Handler handler = new Handler();
    /**
     * Level number, not id, of the last level that startLevel opened; startNextLevel looks up its
     * successor in the current pack from this.
     */
    int mLastLevelNr = 1;
    /**
     * Starts from the intent extra, with 1 when missing; the arrow buttons and the pack-finished
     * path change it afterwards.
     */
    int mPackId;
    /**
     * Index 0 to 4 that picks which statistic setStatusText shows; pollingCode advances it and
     * wraps it back to 0.
     */
    int statusIterator = 0;
    /**
     * True once the button may act, which is either a loaded video or a failed load, so the player
     * is never left with a button that does nothing.
     */
    boolean mVideoLoaded;
    boolean mVideoStarted;
    /**
     * When set, the watch-video button unlocks the pack without showing any video.
     */
    boolean mVideoFailedToLoad;
    int mGridColumns = 4;
    int mSelectedLevelId;
    /**
     * True after an arcade round and false after a normal level; it skips the completion checks
     * and stops two arcade rounds in a row.
     */
    boolean mPlayedArcade;
    /**
     * This default only lasts until onCreate reads the saved autoplay setting, whose fallback is
     * false.
     */
    boolean mAutoplay = true;
    boolean mGameCompleted;
    boolean mShowPackFinished;
    boolean mSaveSuccess;
    boolean mLevelsUpdated;
    /**
     * mShowAd says whether the level that was just solved wants an interstitial; mAdShown stops
     * finishLevelStats from showing the same one a second time.
     */
    boolean mShowAd;
    boolean mAdShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both window changes must happen before setContentView, because a window feature cannot
        // be requested after content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Intent intent = getIntent();
        mPackId = intent.getIntExtra("packid", 1);
        Singleton singleton = Singleton.getInstance();
        mGridColumns = singleton.getLevelManager().getGridcolumnsFromId(mPackId);
        // A pack with 3 columns gets its own layout; every other column count uses the default
        // layout.
        if (mGridColumns == 3)
            setContentView(R.layout.activity_levelselectgridview3);
        else
            setContentView(R.layout.activity_levelselectgridview);

        mContext = this;
        mSettings = getSharedPreferences("jewelcollapsefile", Context.MODE_PRIVATE);
        mEditor = mSettings.edit();
        //Get reference to Singleton instance
        mSingleton = Singleton.getInstance();
        mSelectedLevelId = 1;
        mTxtTitle = (TextView) findViewById(R.id.txtTitle);
        mTxtSubtitle = (TextView) findViewById(R.id.txtSubtitle);
        mTxtStatus = (TextView) findViewById(R.id.txtStatus);
        mLayLevels = (RelativeLayout) findViewById(R.id.layLevels);
        mLayFade = (RelativeLayout) findViewById(R.id.layFade);
        mLayUnlockPack = (RelativeLayout) findViewById(R.id.layUnlockPack);
        mImgAutoplay = (ImageView) findViewById(R.id.imgAutoplay);
        mImgLeft = (ImageView) findViewById(R.id.imgLeft);
        mImgRight = (ImageView) findViewById(R.id.imgRight);

        mLM = singleton.getLocalManager();
        singleton.getTypeface(2);
        mTxtTitle.setTypeface(singleton.getTypeface(2));
        mTxtSubtitle.setTypeface(singleton.getTypeface(2));
        mTxtStatus.setTypeface(singleton.getTypeface(2));
        TextView txtAutoplay = (TextView) findViewById(R.id.txtAutoplay);
        txtAutoplay.setTypeface(singleton.getTypeface(2));

        mTxtUnlockTitle = (TextView) findViewById(R.id.txtUnlockTitle);
        mTxtUnlockTitle.setTypeface(singleton.getTypeface(2));
        mTxtPackName = (TextView) findViewById(R.id.txtPackName);
        mTxtPackName.setTypeface(singleton.getTypeface(2));
        mTxtPackDescription = (TextView) findViewById(R.id.txtPackDescription);
        mTxtPackDescription.setTypeface(singleton.getTypeface(2));
        mBtnCancel = (Button) findViewById(R.id.btnCancel);
        mBtnCancel.setOnClickListener(this);
        mBtnCancel.setTypeface(singleton.getTypeface(2));
        mBtnWatchVideo = (Button) findViewById(R.id.btnWatchVideo);
        mBtnWatchVideo.setOnClickListener(this);
        mBtnWatchVideo.setTypeface(singleton.getTypeface(2));

        mImgAutoplay.setOnClickListener(this);
        mImgLeft.setOnClickListener(this);
        mImgRight.setOnClickListener(this);

        mGrdLevels = (GridView) findViewById(R.id.grdLevels);
        mGrdLevels.setVisibility(View.VISIBLE);

        // The activity still finishes setting up behind the intro screen, so the rest of onCreate
        // must not depend on the LevelManager being initialised.
        if (!singleton.getLevelManager().isInitialised()) {
            Intent intentIntro = new Intent(this, IntroActivity.class);
            startActivity(intentIntro);
        }

        ImageView imgbackground = (ImageView) findViewById(R.id.imgBackground);
        // Draws the background from a Base64 image held in the Singleton. Decode errors, including
        // running out of memory, are only logged, and the layout's default background stays.
        if (singleton.strImgIntro != null && !singleton.strImgIntro.equals("") && imgbackground != null) {
            try {
                byte[] decodedString = Base64.decode(singleton.strImgIntro, Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                imgbackground.setImageBitmap(decodedByte);

            } catch (OutOfMemoryError e) {
                Singleton.getInstance().logToServer("CRASH memory mImgBackground lvelselectgridview " + e.toString());
            } catch (Exception e) {
                Singleton.getInstance().logToServer("CRASH mImgBackground lvelselectgridview " + e.toString());
            }
        }

        singleton.getLevelManager().mNewLevelNr = -1;
        singleton.mFirstStart = false;
        // Starts the rotation at a random statistic, 0 to 4, instead of always showing the first.
        statusIterator = new Random().nextInt(5);
        // post() runs the first status update on the next message loop pass, and the runnable then
        // reposts itself.
        handler.post(pollingCode);
        // The solved flag is cleared before the stats are handled so that onRestart and onResume,
        // which check the same flag, do not handle the same solve again.
        if (singleton.getLevelManager().isSolved()) {
            Singleton.getInstance().getLevelManager().setSolved(false);
            updateLevelStats();
        }
        // Read after any solve handling; setAutoplaySwitch then shows the matching toggle image
        // and saves the value back.
        mAutoplay = mSettings.getBoolean("autoplay", false);
        setAutoplaySwitch();
    }

    @Override
    public void onStart() {
        super.onStart();
        Chartboost.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Chartboost.onResume(this);
        // Clears a leftover loading text from an earlier level start, because setStatusText leaves
        // the status alone while it shows that text.
        mTxtStatus.setText("");
        mGrdLevels.setVisibility(View.VISIBLE);
        mLayLevels.setVisibility(View.VISIBLE);
        Singleton singleton = Singleton.getInstance();

        if (!singleton.getLevelManager().isInitialised()) {
            Intent intentIntro = new Intent(this, IntroActivity.class);
            startActivity(intentIntro);
        }

        if (singleton.getLevelManager().isSolved()) {
            singleton.getLevelManager().setSolved(false);
            updateLevelStats();
        }

        setStatusText();
        // The fade layer is hidden while the grid is rebuilt, then shown and faded out over 800
        // ms. Fill-after keeps it transparent, which reveals the grid as it slides in; if the
        // animation fails, the layer is simply hidden.
        mLayFade.setVisibility(View.GONE);
        updateLevelsListviewTask();

        try {
            mLayFade.setVisibility(View.VISIBLE);
            mLayFade.startAnimation(getFadeOutAnimation(0, 800));
            mGrdLevels.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.appearup4));
        } catch (Exception e) {
            mLayFade.setVisibility(View.GONE);
        }

        // The rewarded ad object is held in the Singleton, so this activity sets itself as its
        // listener again on every resume to get its callbacks.
        singleton.initRewardedAd(this);
        singleton.mRewardedVideoAd.setRewardedVideoAdListener(this);

        // The button shows the loading text until onRewardedVideoAdLoaded or
        // onRewardedVideoAdFailedToLoad sets mVideoLoaded.
        if (!singleton.mRewardedVideoAd.isLoaded()) {
            singleton.loadRewardedAd();
            mBtnWatchVideo.setText(getResources().getString(R.string.loading));
        } else {
            mBtnWatchVideo.setText(getResources().getString(R.string.watchvideo));
            mVideoLoaded = true;
        }


    }

    @Override
    public void onPause() {
        super.onPause();
        Chartboost.onPause(this);

    }

    @Override
    public void onStop() {
        super.onStop();
        Chartboost.onStop(this);

    }


    /**
     * onRestart runs before onStart and onResume, so a solve handled here has its flag cleared by
     * the time onResume checks it.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        mGrdLevels.setVisibility(View.VISIBLE);
        mLayLevels.setVisibility(View.VISIBLE);
        Singleton singleton = Singleton.getInstance();

        if (!singleton.getLevelManager().isInitialised()) {
            Intent intentIntro = new Intent(this, IntroActivity.class);
            startActivity(intentIntro);
        }
        setStatusText();

        if (singleton.getLevelManager().isSolved()) {
            Singleton.getInstance().getLevelManager().setSolved(false);
            updateLevelStats();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Chartboost.onDestroy(this);
        // Removing pollingCode ends its six-second self-reposting loop, which would otherwise keep
        // running after the activity is gone.
        handler.removeCallbacks(pollingCode);
        MobileAds.getRewardedVideoAdInstance(this).destroy(this);
    }


    /**
     * Rebuilds everything that depends on mPackId: the title, the arrow visibility, the unlock
     * overlay, the pack name and the grid adapter. Resume, the pack arrows, unlockPack and the
     * pack-finished path all call it.
     */
    protected void updateLevelsListviewTask() {
        Singleton singleton = Singleton.getInstance();
        mTxtTitle.setText(singleton.getLevelManager().getPackNameFromId(mPackId));
        int previousPackId = singleton.getLevelManager().getPreviousPackId(mPackId);
        int nextPackId = singleton.getLevelManager().getNextPackId(mPackId);
        Log.v("", "previousPackId " + previousPackId + " nextPackId " + nextPackId);

        // Arrows are shown only for a positive neighbouring pack id; any result of 0 or less hides
        // that side.
        if (previousPackId > 0) {
            mImgLeft.setVisibility(View.VISIBLE);
        } else {
            mImgLeft.setVisibility(View.INVISIBLE);
        }

        if (nextPackId > 0) {
            mImgRight.setVisibility(View.VISIBLE);
        } else {
            mImgRight.setVisibility(View.INVISIBLE);
        }

        // A locked pack shows the unlock overlay on every rebuild, so moving onto a locked pack
        // offers the video right away.
        if (singleton.getLevelManager().getPackLocked(mPackId)) {
            mLayUnlockPack.setVisibility(View.VISIBLE);
        } else {
            mLayUnlockPack.setVisibility(View.GONE);
        }

        mTxtPackName.setText(singleton.getLevelManager().getPackNameFromId(mPackId));

        ObjectItem[] levels = Singleton.getInstance().getLevelManager().getLevelsArrayInPackFromSettings(mPackId);
        // If there is no level array, the grid keeps whatever adapter it had before.
        if (levels != null) {
            LevelGridAdapter levelGridAdapter = new LevelGridAdapter(mContext, R.layout.grid_v_level, levels, mGridColumns);
            mGrdLevels.setAdapter(levelGridAdapter);
            //scroll to bottom
            mGrdLevels.setSelection(levelGridAdapter.getCount() - 1);
            mGrdLevels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                    // The array is fetched again at click time, so the tapped position is looked
                    // up in the current saved state rather than in the copy used to build the
                    // adapter.
                    ObjectItem[] levels = Singleton.getInstance().getLevelManager().getLevelsArrayInPackFromSettings(mPackId);
                    if (levels[position] != null) {
                        ObjectItem currentItem = levels[position];
                        // Tapping a level in a locked pack only shows the overlay again; a locked
                        // level in an unlocked pack shows a hint instead.
                        if (Singleton.getInstance().getLevelManager().getPackLocked(mPackId))
                            mLayUnlockPack.setVisibility(View.VISIBLE);
                        else if (!currentItem.locked) {
                            v.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.grow));
                            mTxtStatus.setText(getResources().getString(R.string.loading));
                            mLayFade.setVisibility(View.VISIBLE);
                            mLayFade.startAnimation(getFadeInAnimation(0, 500));
                            // The level id and its pack are stored before startLevel, which reads
                            // mSelectedLevelId to load the level.
                            mSelectedLevelId = currentItem.id;
                            Singleton.getInstance().mCurrentPackId = currentItem.packid;
                            startLevel();
                        } else {
                            Toast.makeText(mContext, "To unlock this level, clear the previous levels first!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }


    }

    /**
     * Loads the selected level on the calling thread, then needs both the loaded flag and a level
     * item before it sets up the board and opens the game screen. On failure it makes the grid
     * visible again and shows an error. The play event is logged in both cases.
     */
    public void startLevel() {
        Singleton singleton = Singleton.getInstance();
        mPlayedArcade = false;
        singleton.getLevelManager().loadLevelFromServer(mSelectedLevelId);
        LevelManager levelManager = singleton.getLevelManager();
        if (levelManager.isLoaded() && levelManager.getObjectItem() != null) {
            // Saved so that startNextLevel can continue from this level number when the player
            // returns.
            mLastLevelNr = levelManager.getObjectItem().levelnr;
            singleton.getLevelManager().initBoardFromArray();
            mTxtStatus.setText(getResources().getString(R.string.loading));
            Intent intentMain = new Intent(this, MainActivity.class);
            startActivity(intentMain);
        } else {
            mGrdLevels.setVisibility(View.VISIBLE);
            mLayLevels.setVisibility(View.VISIBLE);
            Toast.makeText(mContext, "Connection Error.", Toast.LENGTH_SHORT).show();
        }
        singleton.logToServer("PLAY " + mSelectedLevelId);


    }

    /**
     * Marks the round as arcade, so that when it comes back solved the completion checks are
     * skipped and the next follow-up is a normal level. The board is set up from the array before
     * the arcade level is initialised.
     */
    public void startArcadeLevel() {
        mPlayedArcade = true;
        Singleton singleton = Singleton.getInstance();
        singleton.getLevelManager().initBoardFromArray();
        mTxtStatus.setText(getResources().getString(R.string.loading));
        singleton.getLevelManager().initArcadeLevel();
        Intent intentMain = new Intent(this, MainActivity.class);
        startActivity(intentMain);
        singleton.logToServer("PLAY ARCADE");
    }

    /**
     * Background version of the load: the network work runs off the main thread, and the result is
     * handed to afterLoadLevelFromServerTask through the main-thread handler, because views may
     * only be changed there.
     */
    class loadLevelFromServerTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object... params) {
            //load online
            Singleton singleton = Singleton.getInstance();
            singleton.getLevelManager().loadLevelFromServer(mSelectedLevelId);
            singleton.logToServer("PLAY " + mSelectedLevelId);
            handler.post(afterLoadLevelFromServerTask);
            return null;
        }
    }

    final Runnable afterLoadLevelFromServerTask = new Runnable() {
        public void run() {
            Singleton singleton = Singleton.getInstance();
            // Looks only at the loaded flag and does not update mLastLevelNr, unlike startLevel.
            if (singleton.getLevelManager().isLoaded()) {
                singleton.getLevelManager().initBoardFromArray();
                mTxtStatus.setText(getResources().getString(R.string.loading));
                Intent intentMain = new Intent(LevelSelectGridViewActivity.this, MainActivity.class);
                startActivity(intentMain);
            } else {
                mGrdLevels.setVisibility(View.VISIBLE);
                mLayLevels.setVisibility(View.VISIBLE);
                Toast.makeText(mContext, "Connection Error.", Toast.LENGTH_SHORT).show();
            }
        }
    };


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imgAutoplay) {

            // setAutoplaySwitch both changes the toggle image and saves the new value, so the
            // choice lasts across launches.
            mAutoplay = !mAutoplay;

            setAutoplaySwitch();
        } else if (v.getId() == R.id.imgLeft) {
            int previousPackId = Singleton.getInstance().getLevelManager().getPreviousPackId(mPackId);
            // A 0 result means there is no neighbour, and the current pack stays. The slide
            // animations run in opposite directions so the grid seems to move the way the arrow
            // points.
            if (previousPackId != 0) {
                mPackId = previousPackId;
                updateLevelsListviewTask();
                mGrdLevels.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.appearright));
            }

        } else if (v.getId() == R.id.imgRight) {
            int nextPackId = Singleton.getInstance().getLevelManager().getNextPackId(mPackId);
            if (nextPackId != 0) {
                mPackId = nextPackId;
                updateLevelsListviewTask();
                mGrdLevels.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.appearleft));
            }


        } else if (v.getId() == R.id.btnCancel) {
            mLayUnlockPack.setVisibility(View.GONE);

        } else if (v.getId() == R.id.btnWatchVideo) {

            // Does nothing until mVideoLoaded is set. After a failed load the pack is unlocked
            // with no video, and any exception while showing the video also unlocks it directly.
            if (mVideoLoaded) {
                mLayUnlockPack.setVisibility(View.GONE);

                if (mVideoFailedToLoad) {
                    unlockPack();
                } else {
                    if (mSingleton.mRewardedVideoAd.isLoaded()) {
                        try {
                            // Cleared before the check is scheduled, so pollingCodeAd only reacts
                            // to a start callback for this showing; the check runs 2000 ms after
                            // show().
                            mVideoStarted = false;
                            handler.postDelayed(pollingCodeAd, 2000);
                            mSingleton.mRewardedVideoAd.show();
                        } catch (Exception ex) {
                            unlockPack();
                        }
                    } else {
                        unlockPack();
                    }
                }
            }
        }
    }

    // Unlocks the pack anyway if the video has not started in time
    private Runnable pollingCodeAd = new Runnable() {
        @Override
        public void run() {
            // Only onRewardedVideoStarted sets this flag, so if the video has not started within
            // the delay, the pack is unlocked anyway.
            if (!mVideoStarted) {
                unlockPack();
                Singleton.getInstance().logToServer("Video didnt start, pack unlocked.");
            }
        }
    };

    @Override
    public void onBackPressed() {
        // When the ad library handles the back press, for example by closing its own ad, the
        // activity stays open.
        if (Chartboost.onBackPressed())
            return;
        else {
            super.onBackPressed();
            finish();
        }
    }

    // Cycles the status text every 6 seconds
    private Runnable pollingCode = new Runnable() {
        @Override
        public void run() {
            setStatusText();
            mTxtStatus.startAnimation(LevelSelectGridViewActivity.getFadeInAnimation(0, 200));
            // Reposts itself, so the rotation keeps running every 6000 ms from onCreate until
            // onDestroy removes it.
            handler.postDelayed(pollingCode, 6000);
            // The text has already been set, so the next run shows the following statistic; after
            // index 4 it wraps to 0, giving the order 3, 4, 0, 1.
            statusIterator++;
            if (statusIterator >= 5) {
                statusIterator = 0;
            }
        }
    };


    /**
     * Fills the status line with either the Singleton's status message, when it is not empty, or
     * one of five lifetime statistics chosen by statusIterator. Any error, including running out
     * of memory, leaves the text as it was.
     */
    private void setStatusText() {

        try {

            // While a level is loading, the loading text is kept and is not replaced by the
            // rotation.
            if (mTxtStatus.getText().equals(getResources().getString(R.string.loading)))
                return;

            SharedPreferences prefs = mContext.getSharedPreferences("jewelcollapsefile", MODE_PRIVATE);
            int taps = prefs.getInt("totalTaps", 0);
            int score = prefs.getInt("totalScore", 0);
            int starlevels = getTotalStars();
            int blocks = prefs.getInt("totalBlocks", 0);
            int playedlevels = getPlayedLevels();
            String statusMsg = Singleton.getInstance().mStatusMessage;
            if (!statusMsg.equals("")) {
                mTxtStatus.setText(statusMsg);
            } else {
                switch (statusIterator) {

                    case 0: //moves
                        // The grouping format writes large counts with separators for the current
                        // locale; for example, 12345 taps appear as 12,345 in an English locale.
                        mTxtStatus.setText(getResources().getString(R.string.totalmovesplayed) + ": " + String.format("%,d", taps));
                        break;
                    case 1: //level
                        mTxtStatus.setText(getResources().getString(R.string.totallevelsplayed) + ": " + String.format("%,d", playedlevels));
                        break;
                    case 2: //score
                        mTxtStatus.setText(getResources().getString(R.string.totalscore) + ": " + String.format("%,d", score) + " " + getResources().getString(R.string.points));
                        break;
                    case 3: //stars
                        // The upper bound is three per played level; for example, 4 played levels
                        // and a star sum of 7 read as 7 out of 12.
                        mTxtStatus.setText(getResources().getString(R.string.totalstars) + ": " + starlevels + " " + getResources().getString(R.string.outof) + " " + (playedlevels * 3));
                        break;
                    default: //blocks
                        mTxtStatus.setText(getResources().getString(R.string.totalblockscleared) + ": " + String.format("%,d", blocks));
                        break;

                }
            }

        } catch (Exception | OutOfMemoryError e) {
        }


    }

    /**
     * Adds up the status value of every non-null level in the array. For example, statuses 3, 1, 0
     * and one null entry give 4. Any error returns 0.
     */
    private int getTotalStars() {
        try {
            ObjectItem[] levelItems = Singleton.getInstance().getLevelManager().getLevelsArrayFromSettings(512);
            int stars = 0;
            for (int i = 0; i < levelItems.length; i++) {
                if (levelItems[i] != null) {
                    stars += levelItems[i].status;
                }
            }
            return stars;
        } catch (Exception | OutOfMemoryError ex) {
            return 0;
        }

    }

    /**
     * Counts levels whose status is above 0; with the same example of 3, 1, 0 and null, the result
     * is 2. Any error returns 0.
     */
    private int getPlayedLevels() {
        try {
            ObjectItem[] levelItems = Singleton.getInstance().getLevelManager().getLevelsArrayFromSettings(512);
            int levels = 0;
            for (int i = 0; i < levelItems.length; i++) {
                if (levelItems[i] != null && levelItems[i].status > 0) {
                    levels++;
                }
            }
            return levels;
        } catch (Exception | OutOfMemoryError ex) {
            return 0;
        }

    }

    public static Animation getFadeInAnimation(int startOffset, int duration) {
        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(duration);
        fadeIn.setStartOffset(startOffset);
        // Fill-after keeps the final alpha after the animation ends, so a faded-out view stays
        // invisible even though it is still VISIBLE.
        fadeIn.setFillAfter(true);
        return fadeIn;
    }

    public static Animation getFadeOutAnimation(int startOffset, int duration) {
        Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(duration);
        fadeOut.setStartOffset(startOffset);
        fadeOut.setFillAfter(true);
        return fadeOut;
    }

    /**
     * Finds the next level number in the current pack after mLastLevelNr, turns it into an id, and
     * starts it only if that level is not locked. Otherwise nothing happens and the grid stays on
     * screen.
     */
    private void startNextLevel() {
        LevelManager levelManager = Singleton.getInstance().getLevelManager();
        int nextRequestedLevel = levelManager.getNextLevelNumberInPack(mLastLevelNr, mPackId);
        int nextLevelId = levelManager.getIdFromLevelNr(nextRequestedLevel);
        if (!levelManager.isLockedFromLevelNr(nextRequestedLevel)) {
            mSelectedLevelId = nextLevelId;
            startLevel();
        }

    }

    /**
     * Handles a solved level. With no current level item the activity closes. Otherwise it decides
     * whether to show an ad, saves the game-completed or pack-completed state, may show the
     * interstitial right away, and always moves on to finishLevelStats.
     */
    private void updateLevelStats() {
        Singleton singleton = Singleton.getInstance();
        ObjectItem objectItem = singleton.getLevelManager().getObjectItem();
        if (objectItem == null) {
            finish();
            return;
        }
        // Both ad flags are reset for each solve, and a level item whose ad field is false turns
        // the ad off for this round.
        mShowAd = true;
        mAdShown = false;

        try {

            if (!objectItem.ad)
                mShowAd = false;

            mSaveSuccess = true;
            mLevelsUpdated = true;

            // Game completion is checked first, so a solve that completes both the game and its
            // pack only sets mGameCompleted; arcade rounds skip both checks.
            if (!mPlayedArcade && singleton.getLevelManager().gameCompleted()) {
                // The old value is read before true is written, so each message appears only once.
                // For example, if the flag for pack 3 is false, it becomes true and
                // mShowPackFinished is set; later solves in pack 3 find it already true.
                boolean alreadyCompleted = mSettings.getBoolean("gamecompleted", false);
                mEditor.putBoolean("gamecompleted", true).commit();
                if (!alreadyCompleted) {
                    mGameCompleted = true;
                }
            } else if (!mPlayedArcade && singleton.getLevelManager().packCompleted(objectItem.packid)) {
                boolean alreadyCompleted = mSettings.getBoolean("packcompleted" + objectItem.packid, false);
                mEditor.putBoolean("packcompleted" + objectItem.packid, true).commit();
                if (!alreadyCompleted)
                    mShowPackFinished = true;
            }

        } catch (Exception e) {
            Singleton.getInstance().logToServer("CRASH levelselectgridviewactivity 134 " + e.toString());
            finish();
        }

        //Show Adds here
        if (mShowAd) {
            // The ad is shown here only when no rating prompt or pack-finished screen is waiting.
            // mAdShown then tells finishLevelStats that it has already been shown.
            if (singleton.mInterstitial.isLoaded()) {
                if (!Singleton.getInstance().mAskRating && !mShowPackFinished) {
                    singleton.mInterstitial.setAdListener(adListener);
                    singleton.mInterstitial.show();
                    mAdShown = true;
                }
            } else {
                //disable autoplay, otherwise stuck here
                Toast.makeText(this, "Autoplay is disabled.", Toast.LENGTH_SHORT).show();
                mAutoplay = false;
                setAutoplaySwitch();
            }
        }
        // Called whether or not an ad is showing; finishLevelStats uses mAdShown and the ad state
        // to decide whether to continue now or wait for the ad to close.
        finishLevelStats();


    }

    /**
     * The toggle image always matches mAutoplay, and every call saves the value, including calls
     * that turn autoplay off because no interstitial was loaded.
     */
    public void setAutoplaySwitch() {
        if (mAutoplay) {
            Bitmap src = BitmapFactory.decodeResource(getResources(), R.drawable.toggleon);
            mImgAutoplay.setImageBitmap(src);
        } else {
            Bitmap src = BitmapFactory.decodeResource(getResources(), R.drawable.toggleoff);
            mImgAutoplay.setImageBitmap(src);
        }
        mEditor.putBoolean("autoplay", mAutoplay).commit();
    }

    /**
     * Picks up the autoplay flow after an interstitial closes, as that flow stops and waits while
     * the ad is on screen. Without autoplay, the player stays on the grid.
     */
    AdListener adListener = new AdListener() {

        @Override
        public void onAdClosed() {
            //Do stuff after Ad
            if (mAutoplay) {
                //start delay animation
                mLayFade.setVisibility(View.VISIBLE);
                // The fade layer starts fading after a 2000 ms delay and takes 800 ms, which
                // covers the move to the next round.
                mLayFade.startAnimation(getFadeOutAnimation(2000, 800));
                if (Singleton.getInstance().getLevelManager().mFastround && !mPlayedArcade)
                    startArcadeLevel();
                else
                    startNextLevel();
            }

        }
    };

    /**
     * When an ad is wanted, no prompt or pack-finished screen is waiting, and an interstitial is
     * loaded, it returns early. In that case adListener.onAdClosed carries on instead of
     * finishFinishingLevelStats. Otherwise it goes straight to the follow-up screens.
     */
    public void finishLevelStats() {
        Singleton singleton = Singleton.getInstance();
        if (mShowAd && !singleton.mAskRating && !singleton.mAskActivity && !mShowPackFinished) {
            if (singleton.mInterstitial.isLoaded()) {
                if (!mAdShown) {
                    singleton.mInterstitial.setAdListener(adListener);
                    singleton.mInterstitial.show();
                }
                return;
            } else {
                //disable autoplay, otherwise stuck here
                Toast.makeText(this, "Autoplay is disabled.", Toast.LENGTH_SHORT).show();
                mAutoplay = false;
                setAutoplaySwitch();
            }

        }
        finishFinishingLevelStats();
    }

    /**
     * Starts at most one follow-up, in this order of priority: rating prompt, message screen,
     * pack-finished screen, game-completed message, arcade round, then next level. Each one-time
     * flag is cleared before its screen opens, so it is not shown again on return.
     */
    public void finishFinishingLevelStats() {
        Singleton singleton = Singleton.getInstance();

        if (singleton.mAskRating) {

            //Launch Activity to Ask for Rating
            singleton.mAskRating = false;
            Intent askIntent = new Intent(this, AskRatingActivity.class);
            startActivity(askIntent);

        } else if (singleton.mAskActivity) {

            singleton.mAskActivity = false;
            Intent askIntent = new Intent(this, AskActivity.class);
            startActivity(askIntent);

        } else if (mShowPackFinished) {
            mShowPackFinished = false;
            // The grid moves on to the next pack before the pack-finished screen opens, so the
            // player comes back to the new pack; a 0 id leaves the current pack in place.
            int nextPackId = Singleton.getInstance().getLevelManager().getNextPackId(mPackId);
            if (nextPackId != 0) {
                mPackId = nextPackId;
                updateLevelsListviewTask();
            }

            Intent packfinishedIntent = new Intent(this, PackFinishedActivity.class);
            startActivity(packfinishedIntent);

        } else if (mGameCompleted) {
            mGameCompleted = false;
            // The message screen reads the Singleton's activity message, so it is set to the
            // game-finished text before the screen starts.
            singleton.mActivityMessage = singleton.mGameFinishedText;
            Intent askIntent = new Intent(this, AskActivity.class);
            startActivity(askIntent);

        } else if (singleton.getLevelManager().mFastround && !mPlayedArcade) {
            //start arcade
            if (mAutoplay)
                startArcadeLevel();
        } else if (mAutoplay) {
            startNextLevel();
        }

    }

    /**
     * Reports the unlock, updates the local lock state, hides the overlay and rebuilds the grid so
     * the levels show as open. Any error, including running out of memory, is ignored.
     */
    private void unlockPack() {
        try {
            Singleton singleton = Singleton.getInstance();
            singleton.unlockPackToServer(mPackId);
            singleton.getLevelManager().unlockPack(mPackId);
            Toast.makeText(this, "Unlocked Level Pack!", Toast.LENGTH_SHORT).show();
            mLayUnlockPack.setVisibility(View.GONE);
            updateLevelsListviewTask();
        } catch (Exception | OutOfMemoryError ex) {

        }
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        Singleton.getInstance().logToServer("VideoAd Rewarded GRIDVIEW");
        unlockPack();

    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdClosed() {
        mVideoLoaded = false;
        mVideoFailedToLoad = false;
        mBtnWatchVideo.setText(getResources().getString(R.string.loading));
        Singleton.getInstance().loadRewardedAd();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        try {

            Singleton.getInstance().logToServer("onRewardedVideoAdFailedToLoad CODE " + errorCode);
            // mVideoLoaded is set together with mVideoFailedToLoad so that the button still
            // responds, and it then unlocks the pack without a video.
            mVideoLoaded = true;
            mVideoFailedToLoad = true;
            mBtnWatchVideo.setText(getResources().getString(R.string.watchvideo));

        } catch (Exception ex) {

        }

    }

    @Override
    public void onRewardedVideoAdLoaded() {

        try {
            Singleton.getInstance().logToServer("onRewardedVideoAdLoaded GridView");
            mVideoLoaded = true;
            mBtnWatchVideo.setText(getResources().getString(R.string.watchvideo));
        } catch (Exception ex) {

        }

    }

    @Override
    public void onRewardedVideoAdOpened() {
        Singleton.getInstance().logToServer("VideoAdOpened");
    }

    @Override
    public void onRewardedVideoStarted() {
        // Read by pollingCodeAd; setting it here keeps the timeout from unlocking the pack a
        // second time.
        mVideoStarted = true;
        Singleton.getInstance().logToServer("VideoAdStarted");
    }

    @Override
    public void onRewardedVideoCompleted() {
    }

}
