/*
 * Adapts an array of Pack objects to list rows. Each row shows the name in upper case, the
 * description and a base64 picture over a placeholder. It also shows a lock state, a progress
 * image chosen in 10-point completion steps, and a check mark for completed packs or a "new" mark
 * for unlocked packs with no progress. getView inflates a fresh row on every call, so each row
 * starts from the layout's defaults. getCount counts only non-null entries.
 */
package com.cylafen.tilecollapse;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Shows array of Pack objects in a listview list
 * 
 *
 */
public class PackSelectAdapter extends ArrayAdapter<Pack> {

    Context mContext; 
    int layoutResourceId;
    /**
     * Rows read this array by position. The same array is also passed to the superclass.
     */
    Pack data[] = null;
    
    public PackSelectAdapter(Context mContext, int layoutResourceId, Pack[] data) {

        super(mContext, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.data = data;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
  
        View row;
        Pack packItem;
        // mContext must be an Activity for this cast, and PackSelectActivity passes itself.
        LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
        
        // convertView is ignored and a new row is inflated each time, so no state from a previous
        // pack carries over into the row.
        row = inflater.inflate(layoutResourceId, parent, false);
        Singleton singleton = Singleton.getInstance();
        
	    TextView txtName = (TextView)row.findViewById(R.id.txtName);
	    TextView txtExtra = (TextView)row.findViewById(R.id.txtExtra);
	    ImageView imgPicture = (ImageView)row.findViewById(R.id.imgPicture);
	    ImageView imgLocked = (ImageView)row.findViewById(R.id.imgLocked);
	    ImageView imgProgress = (ImageView)row.findViewById(R.id.imgProgress);
	    RelativeLayout layBackground  = (RelativeLayout)row.findViewById(R.id.layBackground);
	    Typeface font = singleton.getTypeface(2);
	    txtName.setTypeface(font);
	    txtExtra.setTypeface(font);
	    // A null entry at this position leaves the row exactly as the layout inflates it.
	    packItem = data[position];
        if (packItem != null) {
	        txtName.setText(packItem.name.toUpperCase());
	      
	        String txt = packItem.description;
	   
	
	        // The placeholder is set first and stays when the picture is empty or fails to decode.
	        imgPicture.setImageResource(R.drawable.nopicture);
	        
	       
	        
	        try {
	        		// An empty picture keeps the nopicture placeholder. An exception or
	        		// OutOfMemoryError in decoding it skips only the picture; the lock, progress
	        		// and description are still set for this row.
	        		try {
	        		if (!packItem.picture.equals("")) {
		        	byte[] decodedString = Base64.decode(packItem.picture, Base64.DEFAULT);
			        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
			        imgPicture.setImageBitmap(decodedByte); }
	        		} catch (Exception | OutOfMemoryError e) { }
		        
		        // A locked row hides the progress image, turns both texts white and swaps in the
		        // locked background.
		        if (packItem.locked) {
		        	imgProgress.setVisibility(View.GONE);
		        	txtName.setTextColor(Color.parseColor("#ffffffff"));
	        		txtExtra.setTextColor(Color.parseColor("#ffffffff"));
		        	layBackground.setBackground(ContextCompat.getDrawable(mContext, R.drawable.packbglocked));
		        	
		        }
		        else
		        {
		        	// An unlocked row hides the lock icon. The branches below may reuse that view
		        	// for the check mark or the "new" mark.
		        	imgLocked.setVisibility(View.INVISIBLE);
		        }
		        // Each bucket shows the next step up. For example, 85 shows progress90, 75 shows
		        // progress80, 5 shows progress10 and exactly 100 shows progress100 with a green
		        // check. Values above 100 also land in the progress90 branch, while negative
		        // values match no branch and keep the layout's image.
		        if (packItem.completion == 100)
		        {
		        	imgProgress.setImageResource(R.drawable.progress100);
		        	imgLocked.setImageResource(R.drawable.checkgreen);
		        	imgLocked.setVisibility(View.VISIBLE);
		        }
		        else if (packItem.completion >= 80)
		        {
		        	imgProgress.setImageResource(R.drawable.progress90);
		        }
		        else if (packItem.completion >= 70 && packItem.completion < 80)
		        {
		        	imgProgress.setImageResource(R.drawable.progress80);
		        }
		        else if (packItem.completion >= 60 && packItem.completion < 70)
		        {
		        	imgProgress.setImageResource(R.drawable.progress70);
		        }
		        else if (packItem.completion >= 50 && packItem.completion < 60)
		        {
		        	imgProgress.setImageResource(R.drawable.progress60);
		        }
		        else if (packItem.completion >= 40 && packItem.completion < 50)
		        {
		        	imgProgress.setImageResource(R.drawable.progress50);
		        }
		        else if (packItem.completion >= 30 && packItem.completion < 40)
		        {
		        	imgProgress.setImageResource(R.drawable.progress40);
		        }
		        else if (packItem.completion >= 20 && packItem.completion < 30)
		        {
		        	imgProgress.setImageResource(R.drawable.progress30);
		        }
		        else if (packItem.completion >= 10 && packItem.completion < 20)
		        {
		        	imgProgress.setImageResource(R.drawable.progress20);
		        }
		        else if (packItem.completion > 0 && packItem.completion < 10)
		        {
		        	imgProgress.setImageResource(R.drawable.progress10);
		        }
		        else if (packItem.completion == 0)
		        {
		        	imgProgress.setImageResource(R.drawable.progress0);
		        	// A pack at 0 that is already unlocked gets the "new" mark in the lock icon's
		        	// place.
		        	if (!packItem.locked)
		        	{
		        		imgLocked.setImageResource(R.drawable.newright);
		        		imgLocked.setVisibility(View.VISIBLE);
		        	}
		        	
		        }
		
	  
		           // The description is set last, so an exception in the lock or progress steps
		           // leaves it unset for this row.
		           txtExtra.setText(txt);
	        } catch (java.lang.OutOfMemoryError e) { } 
      		catch (Exception e) { } 
         }   
        
         
        
         
   
       
        return row;

    }
    
    /**
     * Amount of items to display: the number of non-null entries in the packs array
     */
    @Override
    public int getCount() {
    	// Nulls are skipped, so for example [A, B, null] gives 2 rows.
    	int count = 0;
    	for (int i = 0; i<data.length;i++)
    	{
    		if (data[i]!=null)
    			count++;
    	}
		return count; 
    }
    
    
    public long GetItemId(int position) {
       return position;
    }

}
