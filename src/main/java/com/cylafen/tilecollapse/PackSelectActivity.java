/*
 * Lists the level packs and opens an unlocked pack in the level grid. A locked pack opens an
 * unlock dialog whose watch-video button plays the rewarded video ad held by Singleton. Flags
 * record whether that ad has loaded, failed or started. The pack is unlocked on the reward, or
 * directly when loading failed, when the ad is not loaded, when show throws, or when the video has
 * not started 2 s after show. The pack list is rebuilt from settings on create, restart and
 * resume, and onResume skips the rebuild right after onRestart. onResume also re-creates the ad
 * and attaches this activity as its listener, and the free-boosters icon shows the same ad for a
 * diamond reward instead.
 */
package com.cylafen.tilecollapse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

/**
 * Shows a list of levelpacks to choose from
 * 
 *
 */
public class PackSelectActivity extends Activity implements View.OnClickListener,RewardedVideoAdListener {
	ListView mLstLevels;
	private Context mContext;
	
	Button mBtnCancel;
	Button mBtnWatchVideo;

	RelativeLayout mLayLevels;
	RelativeLayout mLayFade;
	RelativeLayout mLayMain;
	LinearLayout mLayLoading;
	RelativeLayout mLayUnlockPack;
	
	LocalManager mLM;
	ImageView mImgFreeboosters;
	
	TextView mTxtTitle;
	TextView mTxtUnlockTitle;
	TextView mTxtPackName;
	TextView mTxtPackDescription;
	TextView mTxtSubtitle;
	TextView mTxtLoading;
	TextView mTxtLoadMessage;
	
    int mSelectedLevelId;
    /**
     * Id of the locked pack whose dialog was opened last. The click path, the reward callback and
     * the polling runnable all unlock this id.
     */
    int mSelectedLevelPackId;
    
    
    /**
     * Set in onRestart, which Android calls before onStart and onResume, so that the onResume that
     * follows does not rebuild the list a second time.
     */
    boolean isActivityRestarting;
    /**
     * True once the ad has either loaded or failed to load. The watch-video button ignores clicks
     * while this is false.
     */
    boolean mVideoLoaded;
    /**
     * Reset just before show and set by onRewardedVideoStarted. pollingCode reads it 2 s later.
     */
    boolean mVideoStarted;
    /**
     * When true, the watch-video button unlocks the pack with no video, so a failed load never
     * blocks the unlock.
     */
    boolean mVideoFailedToLoad;
    /**
     * Marks a video started from the unlock dialog, so onRewarded unlocks the pack instead of
     * giving diamonds.
     */
    boolean rewardUnlockPack;
	/** *****************************************************************
	 * Lifecycle override methods.
	 * ******************************************************************/
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
    	// Must precede setContentView, or Android throws.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	 
    	 getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
    			 WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	 
    	 setContentView(R.layout.activity_levelselectlistview);
    	 mContext = this;
    	 Singleton singleton = Singleton.getInstance();
    	 mSelectedLevelId = 1;
    	 
    	 
    	 mTxtLoading = (TextView) findViewById(R.id.txtLoading);
    	 mTxtLoadMessage = (TextView) findViewById(R.id.txtLoadMessage);
    	 mLayMain = (RelativeLayout) findViewById(R.id.layMain);
    	 mLayLevels = (RelativeLayout) findViewById(R.id.layLevels);
    	 mLayFade = (RelativeLayout) findViewById(R.id.layFade);
    	 mLayLoading = (LinearLayout) findViewById(R.id.layLoading);
    	 mLayUnlockPack = (RelativeLayout) findViewById(R.id.layUnlockPack);
    	 mLayLoading.setVisibility(View.GONE);
    	 mTxtTitle = (TextView) findViewById(R.id.txtTitle);
    	 mTxtTitle.setTypeface(singleton.getTypeface(2));
    	 mTxtTitle.setText(mContext.getResources().getString(R.string.selectlevelpack));
    	 
    	 mTxtSubtitle = (TextView) findViewById(R.id.txtSubtitle);
    	 mTxtSubtitle.setTypeface(singleton.getTypeface(2));
    	 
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
    	 
    	 Typeface font = singleton.getTypeface(2);
    	 mLM = singleton.getLocalManager();
    	 mTxtLoading.setTypeface(font);
    	 mTxtLoadMessage.setTypeface(font);
    	 

	       	mLstLevels = (ListView) findViewById(R.id.lstLevels);
	    	mLstLevels.setVisibility(View.VISIBLE);
    	 
    	
    	    	
			// When level data is not ready, the intro screen is started on top, and this activity
			// still finishes its own setup underneath.
			if (!singleton.getLevelManager().isInitialised()) {
				
				Intent introIntent = new Intent(this, IntroActivity.class);
			    startActivity(introIntent);
			}
			
			ImageView iv = (ImageView) findViewById(R.id.imgBackground);
			if (singleton.strImgIntro!=null && !singleton.strImgIntro.equals("") && iv!=null)
			{
				   try 
				   { 
				    // The background is stored as a base64 string. OutOfMemoryError is an Error
				    // rather than an Exception, so it needs its own catch, and either failure only
				    // leaves the default background.
				    byte[] decodedString = Base64.decode(singleton.strImgIntro, Base64.DEFAULT);
				    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
				    iv.setImageBitmap(decodedByte);
				   } 
				   catch (java.lang.OutOfMemoryError e) 
				   { 
					   Singleton.getInstance().logToServer("CRASH memory mImgBackground packselect " + e.toString());
				   } 
				   catch (Exception e) 
				   { 
					   Singleton.getInstance().logToServer("CRASH mImgBackground packselect " + e.toString());
				   } 	   
			}
	    	
    
			updatePacksListviewTask();
	    	
		    mLayFade.setVisibility(View.GONE);
		    singleton.getLevelManager().mNewLevelNr = -1;
    	    
		    mImgFreeboosters = (ImageView) findViewById(R.id.imgFreeboosters);
		    if (mImgFreeboosters!=null) mImgFreeboosters.setOnClickListener(this);
		    singleton.mForwardToLevelSelectActivity = false;
		    
		    // The button reads "loading" until a load callback switches it to "watch video".
		    mBtnWatchVideo.setText(getResources().getString(R.string.loading));
     } // onCreate

	
	

	/**
	 * Called when the activity will start interacting with the user
	 */
		@Override
		protected void onResume() {
			super.onResume();
	    	mLayLoading.setVisibility(View.GONE);
	    	 mLstLevels.setVisibility(View.VISIBLE);
	    	 mLayLevels.setVisibility(View.VISIBLE);
			
	    	 mLayFade.setVisibility(View.GONE);
	    	 Singleton singleton = Singleton.getInstance();
	    	 singleton.mForwardToLevelSelectActivity = false;
	    	 
	    	 
	    	 if (!singleton.getLevelManager().isInitialised() ) {
	    			
	    			Intent introIntent = new Intent(this, IntroActivity.class);
	    		    startActivity(introIntent);
	    		}
	    	    	 
	    	 // onRestart has just rebuilt the list, so it is skipped here. The flag is cleared
	    	 // afterwards so that later resumes rebuild again.
	    	 if (!isActivityRestarting)
    		  updatePacksListviewTask();
	    	 
			isActivityRestarting = false;
			
			// The free-boosters icon stays hidden until a loaded ad is confirmed, either below or
			// in onRewardedVideoAdLoaded.
			if (mImgFreeboosters!=null) mImgFreeboosters.setVisibility(View.GONE);
			
			singleton.initRewardedAd(this);
			// The listener is re-attached on each resume because initRewardedAd runs again each
			// time.
			singleton.mRewardedVideoAd.setRewardedVideoAdListener(this);
			
			if (!singleton.mRewardedVideoAd.isLoaded()) 
			{
				singleton.loadRewardedAd();
				mBtnWatchVideo.setText(getResources().getString(R.string.loading));
			}
			else
			{
				mBtnWatchVideo.setText(getResources().getString(R.string.watchvideo));	
				// No load callback will come for an ad that is already loaded, so the flag and the
				// button text are set here directly.
				mVideoLoaded = true; // already loaded
				if (mImgFreeboosters!=null) mImgFreeboosters.setVisibility(View.VISIBLE);
			}
			Log.v("", "onResume load");
		}
	    


	   

		/**
		 * user returns to this activity, eg after returning from game
		 */
		@Override
		protected void onRestart() {
			super.onRestart();
			isActivityRestarting = true;
			 mLayLoading.setVisibility(View.GONE);
			 mLstLevels.setVisibility(View.VISIBLE);
	    	 mLayLevels.setVisibility(View.VISIBLE);
			mLayFade.setVisibility(View.GONE);
			 Singleton singleton = Singleton.getInstance();
	    	 singleton.mForwardToLevelSelectActivity = false;
			
	    	 if (!singleton.getLevelManager().isInitialised() ) {
	     			
	     			Intent introIntent = new Intent(this, IntroActivity.class);
	     		    startActivity(introIntent);
	     		}
	     	 
			updatePacksListviewTask();
			
		
			
			
		}
		
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			// Releases the rewarded video instance tied to this context when the activity goes
			// away.
			MobileAds.getRewardedVideoAdInstance(this).destroy(this);
		    
			
		}
		
		
	
	
	
	protected void updatePacksListviewTask() {
		Singleton singleton = Singleton.getInstance();
		// The list is rebuilt from settings each time, and a null array leaves the current adapter
		// in place.
		Pack packs[] = singleton.getLevelManager().getPacksArrayFromSettings();
		singleton.getLevelManager().updatePackProgression(packs);
		// If a list of packs is available, update listview
		if (packs != null) { 
	      	     
			PackSelectAdapter pa = new PackSelectAdapter(mContext, R.layout.list_v_pack, packs);
			mLstLevels.setAdapter(pa);
			
			// User clicks on a Pack
			mLstLevels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, 
						long id) {
					
					Singleton singleton = Singleton.getInstance();
					// The array is read again on each click rather than captured, so position
					// indexes the newest stored packs.
					Pack packs[] = singleton.getLevelManager().getPacksArrayFromSettings();
			        // Go to Levelview to select level
			        if (packs[position]!=null) {
			        	Pack lp = packs[position];
			        	// An unlocked pack opens the level grid with its id in the "packid" extra.
			        	// A locked pack opens the unlock dialog instead.
			        	if (!lp.locked) {
			        		Intent intent = new Intent(PackSelectActivity.this, LevelSelectGridViewActivity.class);
				          	  intent.putExtra("packid", lp.id);
					          startActivity(intent); 
			        	}
			        	else {
			        		
			        		mTxtPackName.setText("\"" + lp.name + "\"");
			        		tryUnlockPack(lp.id);
			        	}
			        	
			           
			        }
			       
			}
				});
		}
	}

	private void tryUnlockPack(int packid) {
		Singleton.getInstance();
		
		mSelectedLevelPackId = packid;
		mLayUnlockPack.setVisibility(View.VISIBLE);		
	}

	@Override
	public void onClick(View view) {
		
		// Music is stopped on every click handled here, including cancel.
		Singleton.getInstance().getSoundManager().stopMusic(0);
		Singleton singleton = Singleton.getInstance();
		
		if (view.getId() == R.id.imgFreeboosters) { // freeboosters button was clicked
		
			
			// The free-boosters path leaves rewardUnlockPack false, so onRewarded gives diamonds
			// rather than unlocking a pack.
			singleton.mRewardedVideoAd.show();
			
		}
		else if (view.getId() == R.id.btnCancel) { // cancel button was clicked
			
			mLayUnlockPack.setVisibility(View.GONE);
			
		}
		else if (view.getId() == R.id.btnWatchVideo && mVideoLoaded) { // watchvideo button was clicked
			
			
			mLayUnlockPack.setVisibility(View.GONE);
			// After a failed load the pack is unlocked with no video, and the dialog is already
			// hidden.
			if (mVideoFailedToLoad == true)
			{
				unlockPack(mSelectedLevelPackId);
			}
			else
			{
				if (singleton.mRewardedVideoAd.isLoaded()) { // try to show video
					try {
						// Cleared before the 2 s check is posted, so a true value left from an
						// earlier video cannot suppress the fallback unlock.
						mVideoStarted = false;
						
						handler.postDelayed(pollingCode, (2000));
						// Set before show, so the flag is already in place when onRewarded fires.
						rewardUnlockPack = true;
						singleton.mRewardedVideoAd.show();
						
					}
					catch (Exception e)
					{
						// If show throws, the pack is unlocked at once. The posted check may still
						// run afterwards.
						unlockPack(mSelectedLevelPackId);
					}
				}
				else // if video not ready, still unlock or we will have a problem.
				{
					unlockPack(mSelectedLevelPackId);
				}
			}
			
		}
		
	}
	
    @Override
	public void onRewarded(RewardItem reward) {
	
		// rewardUnlockPack is only true for a video started from the unlock dialog. Rewards from
		// the free-boosters icon go to rewardUser. The flag is cleared after every reward and
		// every close.
		if (rewardUnlockPack)
		{
			unlockPack(mSelectedLevelPackId);
		}
		else
		{	
		Singleton singleton = Singleton.getInstance();
		singleton.rewardUser();
		singleton.logToServer("VideoAd Rewarded");
		Toast.makeText(this, mLM.getStrDiamonds(singleton.mDiamondsPerRewardedVideo),
				Toast.LENGTH_SHORT).show();
		
		// debug
		Singleton.getInstance().logToServer("DIAMONDS " + singleton.getUser().getDiamonds());
		}
		// Cleared after every reward, so a later free-boosters video is not mistaken for an
		// unlock.
		rewardUnlockPack = false;
	}
   
	@Override
    public void onRewardedVideoAdLeftApplication() {
    }
 
    @Override
    public void onRewardedVideoAdClosed() {
    	rewardUnlockPack = false;
    	// A shown ad is used up, so the button is disabled and reads "loading" again until the
    	// reload below reports back. The failure shortcut is cleared as well.
    	mVideoLoaded = false;
    	mVideoFailedToLoad = false;
    	mBtnWatchVideo.setText(getResources().getString(R.string.loading));
    	Singleton.getInstance().loadRewardedAd();
    }
   
    
	
    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
    	try {
    		Singleton.getInstance().logToServer("onRewardedVideoAdFailedToLoad CODE " + errorCode);
    		// A failed load still enables the button, which then unlocks through the
    		// mVideoFailedToLoad branch of onClick.
    		mVideoLoaded = true;
    		mVideoFailedToLoad = true;
    		mBtnWatchVideo.setText(getResources().getString(R.string.watchvideo));
    	} catch (Exception e) {}
    }

    @Override
    public void onRewardedVideoAdLoaded() {
    	try {
    		Singleton.getInstance().logToServer("onRewardedVideoAdLoaded PackSelect");
    		mVideoLoaded = true;
    		mBtnWatchVideo.setText(getResources().getString(R.string.watchvideo));
    		// The free-boosters icon appears only once an ad is ready to show.
    		if (mImgFreeboosters!=null) mImgFreeboosters.setVisibility(View.VISIBLE);
    	} catch (Exception e) {}
    }

    @Override
    public void onRewardedVideoAdOpened() {
    	Singleton.getInstance().logToServer("VideoAdOpened");
    }

    @Override
    public void onRewardedVideoCompleted() {
    }

    @Override
    public void onRewardedVideoStarted() {
    	mVideoStarted = true;
    	Singleton.getInstance().logToServer("VideoAdStarted");
    }
    
    @Override
	public void onBackPressed() {
    	// if dialog is open, just close it.
    	if (mLayUnlockPack.getVisibility() == View.VISIBLE)
    	{
    		// Back first closes an open unlock dialog, and only a second press leaves the screen.
    		mLayUnlockPack.setVisibility(View.GONE);
    	}
    	else
    	{
    		finish();
    	}
   
    }
    
    
    
 
    /**
     * Unlocks a pack and updates server and listview
     * @param packid the pack to be unlocked
     */
    private void unlockPack(int packid)	{
    	try {
			Singleton singleton = Singleton.getInstance();
			// The server is told first, then local settings. Any exception or OutOfMemoryError is
			// swallowed, which skips the toast, the dialog close and the list refresh.
			singleton.unlockPackToServer(packid);
			singleton.getLevelManager().unlockPack(packid);
			Toast.makeText(PackSelectActivity.this, "Your Level Pack is unlocked!",
					Toast.LENGTH_SHORT).show();
			// close dialog
			mLayUnlockPack.setVisibility(View.GONE);
			//update pack listview, its visiible
			updatePacksListviewTask();
    	} catch (Exception | OutOfMemoryError e) {
    		
    	}
		
    }
    
    
    
   
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here run
	 * on that thread and can touch views.
	 */
	protected Handler handler = new Handler() {
	};


	 private Runnable pollingCode = new Runnable() {
	        @Override
	        public void run() {
	            // if the video did not start, unlock the pack anyway
	           
	            if (!mVideoStarted)
	            {
	            	// Runs 2 s after show was requested. If onRewardedVideoStarted has not fired
	            	// by then, the pack is unlocked without the video.
	            	unlockPack(mSelectedLevelPackId);
	            	Singleton.getInstance().logToServer("Video didnt start, pack unlocked.");
	            }
	        }
	    };
	
    
}
