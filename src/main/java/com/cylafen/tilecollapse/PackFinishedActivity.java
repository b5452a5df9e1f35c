/*
 * Plays a timed reveal when a pack is finished and credits the pack-finished diamonds. onCreate
 * fills the message with singleton.mDiamondsPerLevelPackFinished and then starts staggered
 * animations from one start point. A flash overlay removes itself when it ends. The stars play,
 * the title comes in after 1800 ms, and the gift glow fades in at 2000 ms and then chains into an
 * endless bounce. The message fades in at 2800 ms and the continue button at 3000 ms. Any
 * exception during setup is logged and closes the screen, and a tap on the continue button or the
 * star layout finishes it.
 */
package com.cylafen.tilecollapse;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Screen shown when a pack is finished. It plays a timed reveal and credits
 * mDiamondsPerLevelPackFinished when onCreate first gets through the try block; a recreated
 * activity (with saved state) does not credit it again.
 */
public class PackFinishedActivity extends Activity implements Button.OnClickListener  {
private Context mContext;
private TextView mTxtTitle;
private Button mBtnContinue;
private TextView txtMessageIntro;
ImageView mImgGift;
ImageView mImgGiftGlow;
LinearLayout mLayFlash;
	/** *****************************************************************
	 * Lifecycle override methods.
	 * ******************************************************************/

	protected SharedPreferences mSettings;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
    	// requestWindowFeature must run before setContentView below, or Android throws when the
    	// title feature is requested after the content is set.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);

    	 
    	 getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
    			 WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	 
    	 
    	 mContext = this;
    	 setContentView(R.layout.activity_packfinished);
    	 try	{
		       	
		       	Typeface font = Singleton.getInstance().getTypeface(2);
		       	Singleton singleton = Singleton.getInstance();
		       	mTxtTitle = (TextView) findViewById(R.id.txtTitle);
		       	mTxtTitle.setTypeface(singleton.getTypeface(4));
		       	
		       	
		       	txtMessageIntro = (TextView) findViewById(R.id.txtMessageIntro);
		       	txtMessageIntro.setTypeface(font);
		       	String strMessage = singleton.getLevelManager().getPackMessageFromId(singleton.mCurrentPackId);
		    	// A null or empty message leaves the text that the layout itself gives
		    	// txtMessageIntro.
		    	if (strMessage!=null && !strMessage.equals(""))
		    	{
		    		// String.replace swaps every "%s", so "Earn %s diamonds" with a value of 50
		    		// becomes "Earn 50 diamonds".
		    		strMessage = strMessage.replace("%s", "" + singleton.mDiamondsPerLevelPackFinished);
		    		txtMessageIntro.setText(strMessage);
		    	}
		       	
		    	mBtnContinue = (Button) findViewById(R.id.btnContinue);
		    	mBtnContinue.setTypeface(font);
		    	mBtnContinue.setOnClickListener(this);
		    	
		    	mImgGift = (ImageView) findViewById(R.id.imgGift);
		    	mImgGiftGlow = (ImageView) findViewById(R.id.imgGiftGlow);
		    	
		    	mLayFlash = (LinearLayout)  findViewById(R.id.layFlash);
		    	
		    	Animation anim2 = AnimationUtils.loadAnimation(mContext, R.anim.flash);
		    	anim2.setFillBefore(false);
		    	anim2.setAnimationListener(new Animation.AnimationListener() { // exit animation ended
		      	      public void onAnimationEnd(Animation animation) {
		      	    	// Removes the flash overlay once it has played, so it no longer covers the
		      	    	// views under it.
		      	    	mLayFlash.setVisibility(View.GONE);
		      	         
		      	      }
		      	      public void onAnimationRepeat(Animation animation) { }
		      	      public void onAnimationStart(Animation animation) { }
					});
		    	
	    		mLayFlash.startAnimation(anim2);
	    		
	    		RelativeLayout layStars = (RelativeLayout) findViewById(R.id.layStar);
	    		
	    		
	    		Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.appearup17);
	    		anim.setFillBefore(false);
	    		// The title's 1800 ms offset opens the sequence: glow at 2000 ms, message at 2800
	    		// ms and button at 3000 ms, each offset counted from this same start.
	    		anim.setStartOffset(1800);
	    		layStars.setOnClickListener(this);
	    		mTxtTitle.startAnimation(anim);
	    		txtMessageIntro.startAnimation(getFadeInAnimation(2800,1000));
	    		mBtnContinue.startAnimation(getFadeInAnimation(3000,1000));
	    		
	    		Animation anim3 = AnimationUtils.loadAnimation(mContext, R.anim.packcompleted);
	    		anim3.setFillBefore(false);
	    		
	    		Animation animGift = getFadeInAnimation(2000,500);
	    		animGift.setAnimationListener(new Animation.AnimationListener() { // gift fade-in ended, start bouncing glow
	      	      public void onAnimationEnd(Animation animation) {
	      	    	     // This local anim2 shadows the flash animation of the same name declared
	      	    	     // above.
	      	    	     Animation anim2 = AnimationUtils.loadAnimation(mContext, R.anim.bounce);
	      	  	     
	      	    	     
	      	   			  if (anim2 != null) {
	      	   				anim2.setRepeatMode(Animation.REVERSE);
	      	   				// REVERSE with INFINITE plays the bounce forward and backward with no
	      	   				// end, for as long as the view keeps the animation.
	      	   				anim2.setRepeatCount(Animation.INFINITE);
	      	   				
	      	   				 mImgGiftGlow.setAnimation(anim2);
	      	   			  }
	      	    	     
	      	         
	      	      }
	      	      public void onAnimationRepeat(Animation animation) { }
	      	      public void onAnimationStart(Animation animation) { }
				});
	    		
	    		layStars.startAnimation(anim3);
	    		// The fade-in is attached to the glow image rather than to mImgGift, so its end
	    		// listener starts the bounce on the same view.
	    		mImgGiftGlow.setAnimation(animGift);
	    		  
		    	// savedInstanceState is non-null only when the activity is recreated, so the
		    	// diamonds are credited once per real finish.
		    	if (savedInstanceState == null) {
		    		singleton.getUser().deltaDiamonds(singleton.mDiamondsPerLevelPackFinished);
		    		singleton.commitDiamonds();
		    	}
					
	       }
    	 
	       catch (Exception e)
			{   
				// Because setup aborts on the first exception, a failure before the crediting step
				// means the diamonds are not credited before the screen closes.
				Singleton.getInstance().logToServer("Crash in packselect " + e.toString());
				finish();
			}
     } // onCreate


	
	
	    @Override
	    public void onClick(View v) {
	      if (
	    		  (v.getId() == R.id.btnContinue) || (v.getId() == R.id.layStar)
	    		 
	    		  ) {
		      	    finish();
	           }
	    }
	    
	/**
	 * Builds an alpha fade from fully transparent to opaque, and fillAfter keeps the view opaque
	 * once it ends. For example, (2800, 1000) waits 2.8 s and then fades in over 1 s, reaching
	 * full opacity at 3.8 s.
	 */
	public static Animation getFadeInAnimation(int startoffset, int duration)
	{
		Animation myAnim; 
	    myAnim = new AlphaAnimation(0.0f, 1.0f);
	   
	    myAnim.setDuration(duration);
	    myAnim.setStartOffset(startoffset);
	    myAnim.setFillAfter(true);
	 
	    return myAnim;
	}
}
