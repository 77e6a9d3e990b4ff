/*
 * Home screen: a ViewFlipper switches between the singleplayer and multiplayer pages, and a shared
 * listener starts a game. On the first launch of each mode it shows the instructions screen first,
 * and for singleplayer it shows the country chooser while no country is stored. It also shows the
 * leading team, fetched once in onCreate. Each time the screen resumes with a valid Facebook
 * session, it shows the player's rank and medal counts. Both lookups run in AsyncTasks whose
 * onPostExecute fills the views and fades each block in the first time it appears.
 */
package com.norratia.android.poc.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.norratia.android.poc.PocApp;
import com.norratia.android.poc.R;
import com.norratia.android.poc.facebook.FacebookHelper;
import com.norratia.android.poc.highscore.FetchMedalsTask;
import com.norratia.android.poc.highscore.HighscoreClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class Main extends PocActivity {

	private ViewFlipper mViewFlipper;
	
	private TextView mTxtTeamInLead;
	private TextView mTxtFanNr;
	private TextView mTxtGold;
	private TextView mTxtSilver;
	private TextView mTxtBronze;
	private ImageView mFlag;
	private Animation mFadeIn;
	
	private RelativeLayout mTeamInLeadLayout;
	private RelativeLayout mFanNrLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		ImageButton vsButton = (ImageButton) findViewById(R.id.btn_vs);
		ImageButton cowbellButton = (ImageButton) findViewById(R.id.btn_sp_cowbell);
		ImageButton pepButton = (ImageButton) findViewById(R.id.btn_sp_pep);
		ImageButton ratchetButton = (ImageButton) findViewById(R.id.btn_sp_ratchet);
		mViewFlipper = (ViewFlipper) findViewById(R.id.view_switcher);
		
		mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,  R.anim.fade_in));
		final Button btnToggleSingleplayer = (Button) findViewById(R.id.btn_toggle_singleplayer);
		final Button btnToggleMultiplayer = (Button) findViewById(R.id.btn_toggle_multiplayer);
		// The flipper starts on its first page, singleplayer, so that toggle starts disabled; each
		// press disables its own button and enables the other, so presses alternate and the page
		// moves one step at a time.
		btnToggleSingleplayer.setEnabled(false);

		View.OnClickListener toggleListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btn_toggle_singleplayer:
					mViewFlipper.showPrevious();
					btnToggleSingleplayer.setEnabled(false);
					btnToggleMultiplayer.setEnabled(true);
					break;
				case R.id.btn_toggle_multiplayer:
					mViewFlipper.showNext();
					btnToggleMultiplayer.setEnabled(false);
					btnToggleSingleplayer.setEnabled(true);
					break;
				}
			}
		};
		btnToggleSingleplayer.setOnClickListener(toggleListener);
		btnToggleMultiplayer.setOnClickListener(toggleListener);
		
		// retrieve preferences
		final SharedPreferences preferences = getSharedPreferences(
				"com.norratia.android.poc.preferences", 0);

		// set listeners for the buttons
		View.OnClickListener btnListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the four buttons wired below share this listener, so any id other than
				// btn_vs is one of the three singleplayer instrument buttons.
				if (v.getId() == R.id.btn_vs) {
					// start multiplayer game
					Intent i;
					// The flag defaults to true, so the first multiplayer start goes to
					// Instructions and the flag is committed as false at once; later starts go
					// straight to MPGame. The same bundle is attached either way.
					if (preferences.getBoolean("com.norratia.android.poc.preferences.mpinstructions", true)) {
						i = new Intent(Main.this, Instructions.class);
						// commit value to preferences (store in disk)
						preferences.edit()
								.putBoolean("com.norratia.android.poc.preferences.mpinstructions", false)
								.commit();
					} else {
						i = new Intent(Main.this, MPGame.class);
					}
					Bundle bundle = new Bundle();
					bundle.putInt("com.norratia.android.poc.extra.instrument", 1);
					// Mode 2 marks multiplayer and mode 1 singleplayer; multiplayer always sends
					// instrument 1.
					bundle.putInt("com.norratia.android.poc.extra.mode", 2);
					i.putExtra("com.norratia.android.poc.extra.bundle", bundle);

					startActivity(i);
				} else {
					// start singleplayer game
					Intent i;
					// Checks run in order: instructions first, then country choice while the
					// stored country is still the default -1, then the game. A first run therefore
					// reaches Instructions before ChooseCountry.
					if (preferences.getBoolean("com.norratia.android.poc.preferences.spinstructions", true)) {
						i = new Intent(Main.this, Instructions.class);
						// commit value to preferences (store in disk)
						preferences.edit()
								.putBoolean("com.norratia.android.poc.preferences.spinstructions", false)
								.commit();
					} else if (preferences.getInt(
							"com.norratia.android.poc.preferences.country", -1) == -1) {
						i = new Intent(Main.this, ChooseCountry.class);
					} else {
						i = new Intent(Main.this, SPGame.class);
					}
					
					Bundle bundle = new Bundle();
					bundle.putInt("com.norratia.android.poc.extra.mode", 1);
					// Instruments 1, 2 and 3 follow cowbell, pep and ratchet; the switch covers
					// every button that can reach this branch.
					switch(v.getId()) {
					case R.id.btn_sp_cowbell:
						bundle.putInt("com.norratia.android.poc.extra.instrument", 1);
						break;
					case R.id.btn_sp_pep:
						bundle.putInt("com.norratia.android.poc.extra.instrument", 2);
						break;
					case R.id.btn_sp_ratchet:
						bundle.putInt("com.norratia.android.poc.extra.instrument", 3);
						break;
					}
					
					i.putExtra("com.norratia.android.poc.extra.bundle", bundle);
					startActivity(i);
				}
			}
		};

		vsButton.setOnClickListener(btnListener);
		cowbellButton.setOnClickListener(btnListener);
		pepButton.setOnClickListener(btnListener);
		ratchetButton.setOnClickListener(btnListener);
		
		mTeamInLeadLayout = (RelativeLayout)findViewById(R.id.highscore_team);
		mFanNrLayout = (RelativeLayout)findViewById(R.id.highscore_individual);
		mTxtTeamInLead = (TextView)findViewById(R.id.txt_highscore_team);
		mTxtFanNr = (TextView)findViewById(R.id.txt_highscore_best_fan);
		mTxtGold = (TextView)findViewById(R.id.txt_medal_gold);
		mTxtSilver = (TextView)findViewById(R.id.txt_medal_silver);
		mTxtBronze = (TextView)findViewById(R.id.txt_medal_bronze);
		mFlag = (ImageView)findViewById(R.id.img_highscore_team);
		mFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		
		mTeamInLeadLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Main.this, Highscore.class);
				// The team block opens Highscore with the team flag set; the individual block
				// below opens it with no extra.
				i.putExtra("com.norratia.android.poc.team_highscore", true);
				startActivity(i);
			}
		});
		
		mFanNrLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Main.this, Highscore.class);
				startActivity(i);
				
			}
		});

		// start getting the team leader
		new UpdateTeamInLeadTask().execute();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rank and medals need a Facebook user, so they are fetched only with a valid session, and
		// they are fetched again on every resume.
		if (PocApp.getFacebookInstance(this).isSessionValid()) {
			new UpdateUserTask().execute();
			new FetchMedalsTask(this).execute();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		// Handled items return true; any other item is passed to the default handling.
		boolean result = true;
		
	    switch (item.getItemId()) {
	    case R.id.menu_highscore:
	    	i = new Intent(this, Highscore.class);
			startActivity(i);
	        break;
	    case R.id.menu_settings:
	    	i = new Intent(this, Settings.class);
			startActivity(i);
	        break;
	    default:
	        result =  super.onOptionsItemSelected(item);
	    }

	    return result;
	}

	/**
	 * Fetches the leading team off the main thread; the string it returns is used as a key into
	 * PocApp's country map.
	 */
	class UpdateTeamInLeadTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			return HighscoreClient.getTeamInLead();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				try {
					// One index from the map serves both country_strings and flags, so the two
					// arrays must list countries in the same order. Any failure here, including a
					// key missing from the map, is caught and leaves the views as they were.
					int countryId = PocApp.getCountryMap().get(result);
					Resources res = getResources();
					String country = res.getStringArray(
							R.array.country_strings)[countryId];

					TypedArray flags = res.obtainTypedArray(R.array.flags);
					mFlag.setImageDrawable(flags.getDrawable(countryId));
					// A TypedArray must be recycled once read; the drawable already taken from it
					// stays in use.
					flags.recycle();
					mTxtTeamInLead.setText(country.toUpperCase());
					
					// The fade plays only while the block is still hidden, so later updates change
					// the text without replaying the animation.
					if (mTeamInLeadLayout.getVisibility() == View.INVISIBLE) {
						mTeamInLeadLayout.startAnimation(mFadeIn);
						mTeamInLeadLayout.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Returns an int[4] holding rank, gold, silver and bronze counts, or null when there is no
	 * logged-in user, no server answer, or an answer that cannot be parsed.
	 */
	class UpdateUserTask extends AsyncTask<Void, Void, int[]> {
		
		@Override
		protected int[] doInBackground(Void... params) {
			long fbid = FacebookHelper.getLoggedInUserId(PocApp.getFacebookInstance(Main.this), Main.this);
			int[] result;
			// A user id of 0 is treated as no logged-in user.
			if (fbid == 0) {
				result = null;
			} else {
				JSONObject obj = HighscoreClient.getPlayerPosition(fbid);
				if (obj == null) {
					result = null;
				} else {
					result = new int[4];
					try {
						//Get the players position
						result[0] = obj.getJSONArray("myRank").getJSONObject(0)
								.getInt("rank");
						//Count the medals
						JSONArray medalsArray = obj.getJSONArray("medals");
						int length = medalsArray.length();
						for (int i = 0; i < length; i++) {
							JSONObject medalObj = medalsArray.getJSONObject(i);
							// The text before " : " is matched by its first letter and the text
							// after it is the count. For example, "gold : 3" sets result[1] to 3.
							// Medals missing from the array stay 0, and an unknown letter is
							// ignored.
							String[] medalString = medalObj.getString("medal").split(" : ");
							int count = Integer.parseInt(medalString[1]);
							switch (medalString[0].charAt(0)) {
								case 'g':
									result[1] = count;
									break;
								case 's':
									result[2] = count;
									break;
								case 'b':
									result[3] = count;
									break;
							}
						}

					} catch (Exception e) {
						// Any missing field or bad number discards the whole result, so partial
						// counts are never shown.
						result = null;
					}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(int[] result) {
			super.onPostExecute(result);
			try {
				if (result != null) {
					// The rank wording depends on the UI language. German builds prefix, number
					// and a plural suffix chosen by the rank. Swedish uses a fixed string for rank
					// 1 and a Swedish ordinal otherwise. Every other language uses an English
					// ordinal, so rank 22 becomes "22nd".
					String language = getResources().getConfiguration().locale.getLanguage();
					
					if (language.equals("de")) {
						mTxtFanNr.setText(getString(R.string.best_fan_pre) + " " + result[0] + getResources().getQuantityString(R.plurals.best_fan_after, result[0]));
					} else if (language.equals("sv")) {
						if (result[0] == 1) {
							mTxtFanNr.setText(getResources().getQuantityString(R.plurals.best_fan, 1));
						} else {
							mTxtFanNr.setText(getResources().getString(R.string.best_fan_str, ordinalizeSv(result[0])));
						}
					} else {
						mTxtFanNr.setText(getResources().getString(R.string.best_fan_str, ordinalizeEn(result[0])));
					}
						
					
					mTxtGold.setText("x " + result[1]);
					mTxtSilver.setText("x " + result[2]);
					mTxtBronze.setText("x " + result[3]);
					
					// As with the team block, the fade plays only on the first display.
					if (mFanNrLayout.getVisibility() == View.INVISIBLE) {
						mFanNrLayout.startAnimation(mFadeIn);
						mFanNrLayout.setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Endings 11, 12 and 13 take "th" before the last digit is checked, so 12 → "12th" and 112 →
	 * "112th", while 22 → "22nd", 101 → "101st" and 23 → "23rd".
	 */
	private String ordinalizeEn(int number) {
		int lastTwoDigits = number % 100;
		String numberStr = Integer.toString(number);
		String result;
		if (11 <= lastTwoDigits && lastTwoDigits <= 13) {
			result = numberStr + "th";
		} else {
			final int lastDigit = number % 10;

			if (lastDigit == 1) {
				result = numberStr + "st";
			} else if (lastDigit == 2) {
				result = numberStr + "nd";
			} else if (lastDigit == 3) {
				result = numberStr + "rd";
			} else {
				result = numberStr + "th";
			}
		}
		return result;
	}
	
	/**
	 * 1 and 2 in the last digit take "a", all others "e". 11 and 12 in the last two digits take
	 * "e", so 11 → "11e", 21 → "21a" and 15 → "15e".
	 */
	private String ordinalizeSv(int number) {
		final int lastDigit = number % 10;
		String numberStr = Integer.toString(number);
		String result;

		// The % 100 checks also keep 111 and 112 on "e", since only the last two digits are
		// compared.
		if (lastDigit == 1 && number % 100 != 11) {
			result = numberStr + "a";
		} else if (lastDigit == 2 && number % 100 != 12) {
			result = numberStr + "a";
		} else {
			result = numberStr + "e";
		}
		return result;
	}
}
