/*
 * Shows a grid of flag images taken from a resource array and records which one the user taps. A
 * tap stores the grid position in private preferences, then either returns RESULT_OK to a caller
 * that launched with ACTION_PICK, or starts SPGame and passes the incoming bundle extra along; the
 * activity finishes in both cases. onResume reads the stored position back into mSelectedCountry
 * and scrolls the grid to it, and the adapter compares each position against that same field to
 * mark the chosen flag.
 */
package com.norratia.android.poc.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.norratia.android.poc.R;

/**
 * Presents a grid of country flags for the user to pick from.
 * 
 */
public class ChooseCountry extends PocActivity {

	/** Grid view for the list of countries */
	private GridView mGridView;
	/** Context */
	private Context mContext;
	/** Preferences */
	private SharedPreferences mPrefs;
	/** Currently selected country */
	private int mSelectedCountry;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.choose_contry);
        // Kept final so the click listener can later check this intent's action and forward its
        // bundle.
        final Intent i = getIntent();

    		// Get the application preferences
    		mPrefs = getSharedPreferences("com.norratia.android.poc.preferences", MODE_PRIVATE);
    		
    		mGridView = (GridView) findViewById(R.id.countries_gridview);
    		
    		// Store the picked country and continue
    		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			@Override
    			public void onItemClick(AdapterView<?> arg0, View v, int pos, long id) {
    				SharedPreferences.Editor editor = mPrefs.edit();
    				// The grid position doubles as the country index, because the adapter's items
    				// and ids are plain positions into the flags array; commit writes before
    				// returning.
    				editor.putInt("com.norratia.android.poc.preferences.country", pos);
    				editor.commit();
    				// A null action, or any action other than ACTION_PICK, takes the else branch
    				// and starts a new game. A picking caller gets no result data and must read
    				// the country from the same preference key.
    				if (i.getAction() != null && i.getAction().equals(Intent.ACTION_PICK)) {
    					setResult(RESULT_OK);
    				} else {
    					// Pass the intent bundle on to the new game activity
    					Bundle bundle = i.getBundleExtra("com.norratia.android.poc.extra.bundle");
    					Intent intent = new Intent(ChooseCountry.this, SPGame.class);
    					intent.putExtra("com.norratia.android.poc.extra.bundle", bundle);
    					startActivity(intent);
    				}
    				// Runs on both branches, so the chooser does not stay under the next screen.
    				finish();
    			}
    		});
    		
    		mGridView.setAdapter(new ImageAdapter());
    }

    @Override 
    protected void onPause() {
        super.onPause();
    }
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // Restore choosen position
	    mSelectedCountry = mPrefs.getInt("com.norratia.android.poc.preferences.country", 0);
	    // With nothing stored the default 0 selects the first flag in the array.
	    mGridView.setSelection(mSelectedCountry);
	}
	
	/**
	 * Adapter for displaying the flags in the whole view.
	 *
	 */
	private class ImageAdapter extends BaseAdapter {
		
		/**
		 * Flag drawables in array order; its length is the item count of the grid.
		 */
		TypedArray mFlags;
	    
		/**
		 * Construct the adapter and collect the flags
		 */
		public ImageAdapter() {
			mFlags = getResources().obtainTypedArray(R.array.flags);
		}

	    public int getCount() {
	        return mFlags.length();
	    }

	    public Object getItem(int pos) {
	        // Item and id are both the position itself, so clicks report array indexes.
	        return pos;
	    }

	    public long getItemId(int pos) {
	        return pos;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	        ImageView imageView;
	        // Only new views get the frame image, layout and scale set up; a recycled view keeps
	        // them, so the code below resets only its flag and state.
	        if (convertView == null) {  // if it's not recycled, initialize some attributes
	            imageView = new ImageView(mContext);
	            imageView.setImageResource(R.drawable.flagframe);
	            imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
	            imageView.setScaleType(ImageView.ScaleType.CENTER);
	            imageView.setPadding(0, 0, 0, 0);
	        } else {
	            imageView = (ImageView) convertView;
	        }

            // The flag goes in the background and the flagframe image is drawn centred over it.
            imageView.setBackgroundDrawable(mFlags.getDrawable(position));
	        // The stored country is shown selected and disabled. Other positions are reset
	        // explicitly, because a recycled view may still carry the selected state of an earlier
	        // position.
	        if (mSelectedCountry == position) {
	        	imageView.setSelected(true);
	        	imageView.setEnabled(false);
	        } else {
	        	imageView.setSelected(false);
	        	imageView.setEnabled(true);
	        }
	        
	        return imageView;
	    }

	}
	
}
