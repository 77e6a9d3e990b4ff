/*
 * Shows one highscore category as a list, either global or limited to the logged-in Facebook
 * user's friends. The category number from the launching intent picks the JSON keys and the score
 * format. Each load runs a GetIndividualHighscoreTask, which fetches the category from
 * HighscoreClient, builds HighscoreEntry rows with medals, names and pictures, and hands them to
 * updateListView on the UI thread. The two buttons double as view state: the disabled one marks
 * the list on screen. itemList, mFriendId and mProgressDialog are activity fields that the task
 * writes and the activity reads.
 */
package com.norratia.android.poc.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.norratia.android.poc.PocApp;
import com.norratia.android.poc.R;
import com.norratia.android.poc.facebook.FacebookHelper;
import com.norratia.android.poc.highscore.HighscoreAdapter;
import com.norratia.android.poc.highscore.HighscoreClient;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HighscoreIndividual extends ListActivity implements OnClickListener {

	private final static String TAG = "HighscoreIndividual";
	
	/**
	 * Highscore category from the intent extra, 1 to 4; any other value leaves both JSON keys
	 * empty and makes formatScoreString return null.
	 */
	int mCategory;
	Button mBtnFriends, mBtnGlobal;
	DecimalFormat mFormat;
	/**
	 * Logged-in user's Facebook id; onResume treats 0 as not logged in.
	 */
	long mFacebookId;
	long[] mFriendId = null;
	HighscoreAdapter mAdapter;
	ArrayList<HighscoreEntry> itemList;
	PocProgressDialog mProgressDialog = null;
	/**
	 * Name of the JSON array holding the ranked users, with mScoreKey naming each user's score
	 * field; onCreate sets both from mCategory.
	 */
	String mArrayKey = "";
	String mScoreKey = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Window window  = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
		
		setContentView(R.layout.highscore_individual);

		mBtnFriends = (Button) findViewById(R.id.btn_friends);
		mBtnGlobal = (Button) findViewById(R.id.btn_global);
		mBtnFriends.setOnClickListener(this);
		mBtnGlobal.setOnClickListener(this);
		// The global list is loaded first, so its button starts disabled.
		mBtnGlobal.setEnabled(false);
		
		mCategory = getIntent().getIntExtra("com.norratia.android.poc.extra.highscore_type", 0);		
		mFormat = (DecimalFormat) DecimalFormat.getInstance();
		// With one fraction digit, the separator always shown and no grouping, 1234.56 prints as
		// "1234.6".
		mFormat.setMinimumFractionDigits(1);
		mFormat.setMaximumFractionDigits(1);
		mFormat.setMinimumIntegerDigits(1);
		mFormat.setDecimalSeparatorAlwaysShown(true);
		mFormat.setGroupingUsed(false);
		
		// Always use a dot as decimal separator, whatever the locale
		DecimalFormatSymbols symbols = mFormat.getDecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		mFormat.setDecimalFormatSymbols(symbols);
		
		
		// Select JSON keys and number format for the category
		switch(mCategory) 
		{
			case 1:
				mArrayKey = "mostGeneratedEnergy";
				mScoreKey = "totalenergy";
				
				// Repeats the one-digit setting; category 4 switches to two digits, so 3.14159
				// prints as "3.14".
				mFormat.setMinimumFractionDigits(1);
				mFormat.setMaximumFractionDigits(1);
				
	    		break;
			case 2: 
				mArrayKey = "durations";
				mScoreKey = "longestduration";
	
				break;
			case 3: 
				mArrayKey = "biggestFan";
				mScoreKey = "numberofcheers";
				
				break;
			case 4: 
				mArrayKey = "mostEnergetic";
				mScoreKey = "energyratio";
				
				mFormat.setMinimumFractionDigits(2);
				mFormat.setMaximumFractionDigits(2);
				
				break;
		}
		
		// Read before the first load so the task can highlight the user's own row.
		mFacebookId = FacebookHelper.getLoggedInUserId(PocApp.getFacebookInstance(this), this);
		new GetIndividualHighscoreTask(false).execute();	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads friends only when that view is active (friends button disabled) and an id is
		// known; on first start the friends button is enabled, so onCreate's global load is not
		// repeated.
		mFacebookId = FacebookHelper.getLoggedInUserId(PocApp.getFacebookInstance(this), this);
		if (!mBtnFriends.isEnabled() && mFacebookId != 0) {
			new GetIndividualHighscoreTask(true).execute();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A load still running must not leave its dialog on the closed screen
		mProgressDialog.dismiss();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_friends:
			// The friends view needs a valid Facebook session; otherwise only a hint is shown and
			// the buttons keep their state.
			if (!PocApp.getFacebookInstance(getApplicationContext()).isSessionValid()) {
                Toast.makeText(this, getString(R.string.fb_show_friends_highscore), Toast.LENGTH_LONG).show();
			}
			else {				
				new GetIndividualHighscoreTask(true).execute();
				// Swapping the enabled states records the friends list as the current view, which
				// onResume relies on.
				mBtnFriends.setEnabled(false);
				mBtnGlobal.setEnabled(true);
			}
			break;
		case R.id.btn_global:
			mBtnGlobal.setEnabled(false);
			mBtnFriends.setEnabled(true);
			new GetIndividualHighscoreTask(false).execute();
			break;
		default:
			break;
		}		
	}

	
	/**
	 * One list row; position is the 1-based rank, highlight marks the logged-in user, and medal
	 * counts default to 0.
	 */
	public class HighscoreEntry{
		public long facebookId;
		public String name;
		public String profilePicture;
		public String score; 
		public String country = "";
		public boolean highlight = false;
		public int gold = 0;
		public int silver = 0;
		public int bronze = 0;
		public int position = -1;
	}
	
	public void updateListView() {
		// A new adapter is built over the current itemList on each load rather than updating the
		// old one.
		mAdapter = new HighscoreAdapter(this, R.layout.highscore_individual_list_item, itemList);
		setListAdapter(mAdapter);			
	}
	
	
	/**
	 * Category 1 appends " Ws" (12.34 gives "12.3 Ws"), 4 appends " W" with two decimals, 3
	 * truncates to a whole number (7.9 gives "7"), 2 passes the value cut to int to
	 * PocApp.formatTimeToMSString; other categories give null.
	 */
	public String formatScoreString(double score) {
		String scoreString = null;
		
		// Display correct dimension
		switch (mCategory) {
		case 1:
			scoreString = mFormat.format(score) + " Ws";
			break;
		case 2:
			scoreString = PocApp.formatTimeToMSString((int)score);
			break;
		case 3:
			scoreString = Integer.toString((int) score);
			break;
		case 4:
			scoreString = mFormat.format(score) + " W";
			break;
		}
		
		return scoreString;
	}

	class GetIndividualHighscoreTask extends AsyncTask<Void, Void, Boolean> { 
		/**
		 * True loads only the friends' scores, false the global list.
		 */
		private boolean mLoadFriends;
		
		public GetIndividualHighscoreTask(boolean loadFriends){
			mLoadFriends = loadFriends;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Kept in the activity field so onPostExecute and onDestroy can dismiss it.
			mProgressDialog = PocProgressDialog.show(HighscoreIndividual.this,
					 getString(R.string.loading_highscore));
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			// A fresh list replaces the previous one; it is filled off the UI thread and only
			// shown once onPostExecute rebuilds the adapter.
			itemList = new ArrayList<HighscoreEntry>();
			
			JSONObject result;
			
			if (mLoadFriends){
				// Friend ids are fetched on the background thread and kept in mFriendId; the
				// global query passes null instead.
				mFriendId = FacebookHelper.getFriendIds(PocApp.getFacebookInstance(HighscoreIndividual.this));
				result = HighscoreClient.getCategoryHighscore(mCategory, mFriendId, mFacebookId);
			}
			else {
				result = HighscoreClient.getCategoryHighscore(mCategory, null, mFacebookId);
			}
			
			if(result != null) Log.v(TAG, result.toString());
			else Log.v(TAG, "got bad response from webservice");
			// A null result makes the first getJSONArray call throw, which the generic catch below
			// turns into false.
			try{
				// Maps each Facebook id to its index in itemList, so medals and profile data
				// fetched later land on the right row.
				HashMap<Long, Integer> userIndexMap = new HashMap<Long, Integer>();
				
				JSONArray users = result.getJSONArray(mArrayKey);
				
				int myPosition = -1;
				double myScore = 0.0; 
				JSONObject entry;
				// MyResult holds the user's own rank and score; without it myPosition stays -1 and
				// no extra row is added.
				if (result.has("MyResult")) {
					entry = result.getJSONObject("MyResult");
					myPosition = entry.getInt("MyPosition");
					myScore = entry.getDouble("MyScore");
					Log.v(TAG, "Got my position: " + myPosition);
				}
				else {
					Log.v(TAG, "no MyResult...");
				}
				
				long[] facebookIds;
        		int end = users.length();
        		
        		// A rank beyond 50 reserves index 50 for the user's own id; otherwise the array
        		// matches the returned list.
        		if (myPosition > 50) facebookIds = new long[51];
        		else facebookIds = new long[end];
        		
    			for (int i = 0; i < end; i++) {
    				entry = users.getJSONObject(i);
    				HighscoreEntry item = new HighscoreEntry();
    				long fbid = entry.getLong("facebookid");
    				
    				userIndexMap.put(fbid, i);
    				facebookIds[i] = fbid;
    				
    				double score = entry.getDouble(mScoreKey);
    	    		item.score = formatScoreString(score);
    				item.country = entry.getString("country");
    				// Rank follows list order: the first returned user is position 1.
    				item.position = i+1;
    				
    				if (fbid == mFacebookId) {
    					Log.v(TAG, "MATCH at pos: " + i);
    					item.highlight = true;
    				}
    				
    				itemList.add(i, item);
    			}
    			
    			// Add my score and medals as owner if position > 50
    			if (myPosition > 50){
    				// The extra row shows the server-reported rank, e.g. 137 in the 51st row, and
    				// is highlighted as the user's own.
    				facebookIds[50] = mFacebookId;
    				userIndexMap.put(mFacebookId, 50);
    				
    				HighscoreEntry item = new HighscoreEntry();
    				item.score = formatScoreString(myScore);
    				item.position = myPosition;
    				item.highlight = true;
    				
    				// MyMedals entries are strings like "gold : 2": the part after " : " is the
    				// count, and only the first letter of the part before it picks gold, silver or
    				// bronze; other letters are ignored.
    				JSONArray medals = result.optJSONArray("MyMedals");
    				if (medals != null){
	    				int length = medals.length();  
	    				
	    				for (int i = 0; i < length; i++) {
	    					String[] m = medals.getString(i).split(" : ");
	    					int count = Integer.parseInt(m[1]);
	    					
	    					switch (m[0].charAt(0)){
	    					case 'g':
	    						item.gold = count;
	    						break;
	    					case 's':
	    						item.silver = count;
	    						break;
	    					case 'b':
	    						item.bronze = count;
	    						break;
	    					}
	    				}	    				
	    			}
    				
    				itemList.add(50, item);
    			}
    			
    			Log.v(TAG, "parsing medals");
    			// Unlike MyMedals, the medals array is required; a missing key throws and fails
    			// the whole load.
    			JSONArray medals = result.getJSONArray("medals");
    			Log.v(TAG, medals.toString());
    			int length = medals.length();
    			
				for (int i = 0; i < length; i++) {
					JSONObject medal = medals.getJSONObject(i);
	
					long fbid = medal.getLong("facebookid");
					String[] m = medal.getString("medal").split(" : ");
					int count = Integer.parseInt(m[1]);
					
					// An id missing from userIndexMap unboxes a null and throws; this inner catch
					// logs it and skips only that medal.
					try {
						int pos = userIndexMap.get(fbid);
						Log.v(TAG, "pos: " + pos);
						switch (m[0].charAt(0)){
						case 'g':
							itemList.get(pos).gold = count;
							break;
						case 's':
							itemList.get(pos).silver = count;
							break;
						case 'b':
							itemList.get(pos).bronze = count;
							break;
						}
					}
					catch (Exception e){
						Log.v(TAG, "Exception caught: " + e.getClass().getSimpleName());
					}	
				}
				
				Log.v(TAG, "get facebook names");
				
				// One call fetches profiles for all collected ids; the result is keyed by id with
				// name and picture fields.
				Map<Long, Map<String, String>> map = FacebookHelper.getFacebookProfiles(PocApp.getFacebookInstance(HighscoreIndividual.this), facebookIds);
				
				Log.v(TAG, "adding names and picutres.");

				length = facebookIds.length;
				for (int i = 0; i < length; i++) {
					long id = facebookIds[i];
					// Each id reaches its row through userIndexMap; a missing id or profile
					// throws, and the outer catch fails the load.
					int pos = userIndexMap.get(id);
					HighscoreEntry item = itemList.get(pos);
					Map<String, String> fbentry = map.get(id);
					
					item.name = fbentry.get("name");
					item.profilePicture = fbentry.get("picture");
				}				
				
			} 
			catch (JSONException e) {
				Log.v(TAG, "JSONException: " + e.getMessage());
				return false;
			}			
			catch (Exception e) {
				Log.v(TAG, e.getClass().getSimpleName() + ": " + e.getMessage());
				return false;
			}			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			mProgressDialog.dismiss();
			if (!result) {
				Toast.makeText(HighscoreIndividual.this, getString(R.string.error_highscore), Toast.LENGTH_LONG).show();
			}
			// The list is rebuilt even after a failure, so rows parsed before the error still
			// appear.
			updateListView();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.settings, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = false;
	    switch (item.getItemId()) {
	        case R.id.menu_settings:
	        	Intent i = new Intent(this, Settings.class);
	    	 	startActivity(i);
	            handled = true;
	            break;
	        default:
	            handled = super.onOptionsItemSelected(item);
	            break;
	    }
	    return handled;
	}
}
