package com.norratia.android.poc.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.norratia.android.poc.PocApp;
import com.norratia.android.poc.R;
import com.norratia.android.poc.facebook.FacebookHelper;
import com.norratia.android.poc.highscore.HighscoreClient;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result screen for one session. It adds the session to the phone's stored total, posts it to the
 * highscore server, and then shows country rank and totals.
 */
public class SPSessionInfo extends PocActivity implements View.OnClickListener {

	/**
	 * SPSessionInfo.java displays information after a game session.
	 */

	private int mTime;
	private float mEnergy;
	private int mCountryId;
	private int mCountryRank;
	private double mCountryTotal;
	private double mPlayerTotal; // stores my total
	private float mPhoneTotalEnergy; // stores my total if not logged in

	long mFacebookId;
	String mCountry;

	/*
	 * Country total energy is the total energy of the country while player
	 * total energy is the sum of this user's previous games
	 */
	private TextView mTxtEnergy, mTxtTeamRank, mTxtTeamTotal, mTxtPlayerTotal,
			mTxtTime;
	/*
	 * The extras of this session (energy and time played), passed on to the
	 * energy information screen.
	 */
	private Bundle mBundle;
	DecimalFormat mEnergyFormat;
	PocProgressDialog mLoadingDialog;
	private SharedPreferences mPreferences;

	public SPSessionInfo() {
		// Starts from the default locale's format; the separator and digit counts are fixed in
		// onCreate.
		mEnergyFormat = (DecimalFormat) DecimalFormat.getInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sp_sessioninfo);

		// Expects the bundle put by SPGame.stopGame, and the keys must match.
		mBundle = getIntent().getBundleExtra("com.norratia.android.poc.extra.bundle");
		mEnergy = mBundle.getFloat("com.norratia.android.poc.energy");
		mTime = mBundle.getInt("com.norratia.android.poc.extra.time_played");

		// Init buttons
		Button btnEnergyInfo = (Button) findViewById(R.id.btn_energy_equivalent_to);
		btnEnergyInfo.setOnClickListener(this);
		Button btnRestart = (Button) findViewById(R.id.btn_restart);
		btnRestart.setOnClickListener(this);
		Button btnFacebookPost = (Button) findViewById(R.id.btn_post_to_fb);
		btnFacebookPost.setOnClickListener(this);

		TextView titleLabel = (TextView) findViewById(R.id.lbl_contributed_with);
		titleLabel.setText(getString(R.string.contributed_with).toUpperCase());

		// Init textviews
		mTxtEnergy = (TextView) findViewById(R.id.txt_energy);
		mTxtTeamRank = (TextView) findViewById(R.id.txt_team_rank);
		mTxtTeamTotal = (TextView) findViewById(R.id.txt_team_total);
		mTxtPlayerTotal = (TextView) findViewById(R.id.txt_player_total);
		mTxtTime = (TextView) findViewById(R.id.txt_time_cheered);

		// Update phone's own total
		mPreferences = getSharedPreferences(
				"com.norratia.android.poc.preferences", MODE_PRIVATE);
		// Only the first creation adds this session's energy; a recreated screen finds it stored.
		mPhoneTotalEnergy = mPreferences.getFloat(
				"generated_energy", 0);
		if (savedInstanceState == null) {
			mPhoneTotalEnergy += mEnergy;
			mPreferences.edit()
					.putFloat("generated_energy",
							mPhoneTotalEnergy).commit();
		}

		// Init number formats
		mEnergyFormat.setMinimumFractionDigits(1);
		mEnergyFormat.setMaximumFractionDigits(1);
		mEnergyFormat.setMinimumIntegerDigits(1);
		mEnergyFormat.setDecimalSeparatorAlwaysShown(true);
		mEnergyFormat.setGroupingUsed(false);
		// A comma is forced as the decimal separator whatever the locale, with exactly one
		// fraction digit: 12.34 gives "12,3" and 5 gives "5,0".
		DecimalFormatSymbols decimalFormatSymbols = mEnergyFormat
				.getDecimalFormatSymbols();
		decimalFormatSymbols.setDecimalSeparator(',');
		mEnergyFormat.setDecimalFormatSymbols(decimalFormatSymbols);

		// Init member variables
		mCountryRank = 0;
		mCountryTotal = 0;
		mPlayerTotal = 0;
		// Requires a country to have been saved. The -1 default is not a valid index into
		// countries.
		mCountryId = mPreferences.getInt(
				"com.norratia.android.poc.preferences.country", -1);
		mCountry = getResources().getStringArray(R.array.countries)[mCountryId];
		mFacebookId = FacebookHelper.getLoggedInUserId(
				PocApp.getFacebookInstance(this), this);

		// Results arrive asynchronously, so the text views are only filled once the task finishes.
		// A recreated screen shows the results it saved instead of posting the session again.
		if (savedInstanceState == null) {
			postHighscore();
		} else {
			mCountryRank = savedInstanceState.getInt("countryRank");
			mCountryTotal = savedInstanceState.getDouble("countryTotal");
			mPlayerTotal = savedInstanceState.getDouble("playerTotal");
			updateTextViews();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("countryRank", mCountryRank);
		outState.putDouble("countryTotal", mCountryTotal);
		outState.putDouble("playerTotal", mPlayerTotal);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A post still running must not leave its dialog on the closed screen
		if (mLoadingDialog != null) {
			mLoadingDialog.dismiss();
		}
	}

	/**
	 * Runs on the UI thread after the task. The country total is cut to whole Ws, while the other
	 * values show one decimal.
	 */
	public void updateTextViews() {
		mTxtTeamRank.setText(Integer.toString(mCountryRank));
		mTxtTeamTotal.setText((int) mCountryTotal + " Ws");
		mTxtEnergy.setText(mEnergyFormat.format(mEnergy) + " Ws");
		// A player total of 0 means there is no value, so this session's energy is shown instead.
		if (mPlayerTotal != 0) // data from server
			mTxtPlayerTotal.setText(mEnergyFormat.format(mPlayerTotal) + " Ws");
		else
			mTxtPlayerTotal.setText(mEnergyFormat.format(mEnergy) + " Ws");
		// The s and m unit letters are replaced by localized labels.
		String time = PocApp.formatTimeToMSString(mTime);
		time = time.replace("s", getString(R.string.sec)).replace("m",
				getString(R.string.min));
		mTxtTime.setText(time);
	}

	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent intent;
		switch (id) {
		case R.id.btn_restart:
			// SPGame finished itself, so this returns to the screen that started it.
			finish(); // this exits the activity and returns to instrument
			// picker
			break;
		case R.id.btn_post_to_fb:
			intent = new Intent(this, FacebookMessage.class);
			String energy = mEnergyFormat.format(mEnergy);
			// country_strings is indexed by the same id as countries, so the two arrays must stay
			// aligned.
			String country = getResources().getStringArray(
					R.array.country_strings)[mCountryId];
			String message = getString(R.string.fb_msg_desc_cheer, energy,
					country);
			intent.putExtra("com.norratia.android.poc.extra.message", message);
			startActivity(intent);
			break;
		case R.id.btn_energy_equivalent_to:
			intent = new Intent(this, EnergyInformation.class);
			intent.putExtra("com.norratia.android.poc.extra.bundle", mBundle);
			startActivity(intent);
			break;
		}
	}

	
	/**
	 * Shown before the task starts; onPostExecute dismisses it.
	 */
	public void postHighscore() {
		mLoadingDialog = PocProgressDialog.show(this,
				getString(R.string.loading));
		new PostHighScoreTask().execute();
	}

	/**
	 * Writes fields in the background that updateTextViews reads on the UI thread after
	 * onPostExecute.
	 */
	class PostHighScoreTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			// Post highscore to JSON and get rank and total for country
			JSONObject respObj = HighscoreClient.postHighscore(mEnergy, mTime,
					mCountry, mFacebookId);

			// A JSONException is only logged and the task still returns true, keeping any fields
			// already set. Any other exception, such as a null response, returns false.
			try {
				JSONObject countryRes = respObj.getJSONObject("countryResult");
				mCountryTotal = countryRes.getDouble("countryTotalEnergy");
				mCountryRank = countryRes.getInt("countryRank");

				// Get players total for the server
				if (mFacebookId != 0) {
					JSONObject playerRes = respObj.getJSONObject("myResult");
					mPlayerTotal = playerRes.getDouble("myTotalEnergy");
				} else
					mPlayerTotal = mPhoneTotalEnergy;
			} catch (JSONException e) {
				Log.v("SPSessionInfo", e.getMessage());
			} catch (Exception e) {
				Log.v("SPSessionInfo", "Failed to post highscore");
				return false;
			}
			return true;
		}

		protected void onPostExecute(Boolean result) {
			mLoadingDialog.dismiss();
			if (!result) {
				Toast.makeText(SPSessionInfo.this,
						"Failed to post highscore...", Toast.LENGTH_LONG)
						.show();
			}
			// Runs even on failure, so the views then show the defaults of 0.
			updateTextViews();
		}

	}

}
