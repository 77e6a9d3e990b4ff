/*
 * Runs the settings screen, where the user picks a country, logs in to or out of Facebook, and
 * opens two instruction pages. onResume and onActivityResult both read the stored country index
 * from shared preferences and show the matching drawable from the flags typed array.
 * updateLoginStatus keeps mIsLoggedIn and the Facebook label in step with the session, and onClick
 * uses that flag to choose between logout and authorize. A completed login saves the session and
 * starts a medals fetch. A logout shows a progress dialog that its listener dismisses on the UI
 * thread.
 */
package com.norratia.android.poc.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.norratia.android.poc.PocApp;
import com.norratia.android.poc.R;
import com.norratia.android.poc.facebook.BaseRequestListener;
import com.norratia.android.poc.facebook.SessionStore;
import com.norratia.android.poc.highscore.FetchMedalsTask;

public class Settings extends PocActivity implements View.OnClickListener {

	/**
	 * Request code for the country picker, matched in onActivityResult to pick out its result.
	 */
	static final int PICK_COUNTRY_REQUEST = 1;
	private static final String TAG = "SettingsActivity";
	private TextView mTextFacebook, mTextCount, mTextMedals;
	private SharedPreferences mPreferences;
	/**
	 * Cached from isSessionValid by updateLoginStatus, so it holds the state from the last resume,
	 * login or logout.
	 */
	private boolean mIsLoggedIn;

	/**
	 * Facebook APIs.
	 */
	private Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;
	private ImageView mImgFlag;
	private Resources mResources;
	private TypedArray mFlags;

	private PocProgressDialog mLoadingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		mPreferences = this.getSharedPreferences(
				"com.norratia.android.poc.preferences", MODE_PRIVATE);

		RelativeLayout rowCountry = (RelativeLayout) findViewById(R.id.row_country);
		RelativeLayout rowFacebook = (RelativeLayout) findViewById(R.id.row_facebook);

		mImgFlag = (ImageView) findViewById(R.id.img_flag);

		// Get texts that might be updated
		mTextFacebook = (TextView) findViewById(R.id.lbl_facebook);
		mTextMedals = (TextView) findViewById(R.id.txt_medals_info);
		mTextCount = (TextView) findViewById(R.id.txt_how_we_count);

		// Get an internal array of flags
		mResources = getResources();
		// Indexed by the same country number that is stored in preferences.
		mFlags = mResources.obtainTypedArray(R.array.flags);

		// set callbacks
		mFacebook = PocApp.getFacebookInstance(this);
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);
		rowCountry.setOnClickListener(this);
		rowFacebook.setOnClickListener(this);
		mTextMedals.setOnClickListener(this);
		mTextCount.setOnClickListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A logout still running must not leave its dialog on the closed screen
		if (mLoadingDialog != null) {
			mLoadingDialog.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Defaults to 0 when no country is stored, so the first flag shows; a stored 3 shows the
		// fourth drawable in flags.
		int country = mPreferences.getInt(
				"com.norratia.android.poc.preferences.country", 0);
		mImgFlag.setBackgroundDrawable(mFlags.getDrawable(country));

		// Refreshed on every resume so the label matches the current session.
		updateLoginStatus();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent intent;
		Bundle bundle;
		switch (id) {
		case R.id.row_country:
			Intent pickCountryIntent = new Intent(this, ChooseCountry.class);
			pickCountryIntent.setAction(Intent.ACTION_PICK);
			startActivityForResult(pickCountryIntent, PICK_COUNTRY_REQUEST);
			break;
		case R.id.row_facebook:
			if (mIsLoggedIn) {
				// The dialog stays up until LogoutRequestListener dismisses it, or until onDestroy
				// does if the screen closes first.
				mLoadingDialog = PocProgressDialog.show(this,
						getString(R.string.loading));
				mAsyncRunner.logout(this, new LogoutRequestListener());
			} else {
				// Asks for the publish_stream permission; the outcome reaches LoginDialogListener.
				mFacebook.authorize(this, new String[] { "publish_stream" },
						new LoginDialogListener());
			}
			break;
		case R.id.txt_how_we_count:
			intent = new Intent(this, Instructions.class);
			bundle = new Bundle();
			// The mode extra, 4 here and 3 for the medals link, is the only difference between the
			// two instruction intents.
			bundle.putInt("com.norratia.android.poc.extra.mode", 4);
			intent.putExtra("com.norratia.android.poc.extra.bundle", bundle);
			startActivity(intent);
			break;
		case R.id.txt_medals_info:
			intent = new Intent(this, Instructions.class);
			bundle = new Bundle();
			bundle.putInt("com.norratia.android.poc.extra.mode", 3);
			intent.putExtra("com.norratia.android.poc.extra.bundle", bundle);
			startActivity(intent);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes through authorizeCallback first so a pending Facebook authorization
		// can finish; the switch then handles the country request.
		mFacebook.authorizeCallback(requestCode, resultCode, data);

		switch (requestCode) {
		case PICK_COUNTRY_REQUEST:
			// The new index is read back from preferences, not from the returned intent, and only
			// on RESULT_OK.
			if (resultCode == RESULT_OK) {
				int country = mPreferences.getInt(
						"com.norratia.android.poc.preferences.country", 0);
				mImgFlag.setBackgroundDrawable(mFlags.getDrawable(country));
			}
			break;
		}
	}

	/**
	 * The Callback for notifying the application when authorization succeeds or
	 * fails.
	 */
	private final class LoginDialogListener implements Facebook.DialogListener {

		@Override
		public void onComplete(Bundle values) {
			// The session is saved before the label refresh and the medals fetch.
			SessionStore.save(mFacebook, getApplicationContext());
			updateLoginStatus();
			new FetchMedalsTask(Settings.this).execute();

		}

		@Override
		public void onFacebookError(FacebookError error) {
			Log.e(TAG, error.getMessage());
		}

		@Override
		public void onError(DialogError error) {
			Log.e(TAG, error.getMessage());
		}

		@Override
		public void onCancel() {
		}
	}

	private void updateLoginStatus() {
		mIsLoggedIn = mFacebook.isSessionValid();

		if (mIsLoggedIn)
			mTextFacebook.setText(getString(R.string.settings_facebook_logout));
		else
			mTextFacebook.setText(getString(R.string.settings_facebook_login));
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
	}

	private class LogoutRequestListener extends BaseRequestListener {
		@Override
		public void onComplete(String response) {
			// callback should be run in the original thread, not the background
			// thread
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mLoadingDialog.dismiss();
					updateLoginStatus();
					// The store is cleared after the label refresh, which reads the session from
					// mFacebook, not from the store.
					SessionStore.clear(getApplicationContext());
				}
			});
		}
	}
}
