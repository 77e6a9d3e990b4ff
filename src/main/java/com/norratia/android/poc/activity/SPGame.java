package com.norratia.android.poc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norratia.android.poc.PocApp;
import com.norratia.android.poc.R;
import com.norratia.android.poc.sensor.AccelerometerManager;

/**
 * Single-player cheer game. It counts seconds played and ends itself once the energy stops
 * changing.
 */
public class SPGame extends Game {

	private static final String TAG = "SPGame";

	private Button mDone;
	/* The total time since game started, in seconds */
	private int mElapsedTime;
	/* The time the energy has stayed unchanged, in seconds */
	private int mInactiveTime;
	/* Energy history used to keep track of when energy is constant */
	private float mLastEnergy = 0;

	void initGame() {
		setContentView(R.layout.sp_game);

		// Init UI elements
		mTextTimer = (TextView) findViewById(R.id.txt_timer);
		mTextTimer.setText("0:00:00");
		mTextEnergy = (TextView) findViewById(R.id.txt_energy);
		mImgInstrument = (ImageView) findViewById(R.id.img_instrument);
		mDone = (Button) findViewById(R.id.btn_done);
		TextView titleLabel = (TextView) findViewById(R.id.lbl_game_title);
		titleLabel.setText(getString(R.string.cheer).toUpperCase());

		// set callbacks
		mDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopGame();
			}
		});
	}

	void startGame() {
		startTimerCallbacks();

		if (AccelerometerManager.isSupported(this)) {
			AccelerometerManager.startListening(this, this);
		}
	}
	
	void pauseGame() {
		stopTimerCallbacks();
		AccelerometerManager.stopListening();
	}

	/**
	 * Runs once per timer tick. Both counters assume one tick per second.
	 */
	void onTick() {
		mElapsedTime++;

		// Update timer
		final String timestr = PocApp.formatTimeToString(mElapsedTime);
		mTextTimer.setText(timestr);

		// Check if the energy has been constant for 6 s or more. If so, user is
		// assumed to not cheer anymore and game finishes
		if (mEnergy == mLastEnergy) {
			mInactiveTime++;
			if (mInactiveTime >= 6)
				stopGame();
		} else {
			mInactiveTime = 0;
			mLastEnergy = mEnergy;
		}

	}

	/**
	 * The game is paused first so that no tick or sensor update changes the values while they are
	 * copied. finish() keeps Back from returning to the ended game.
	 */
	public void stopGame() {
		// Stop accelerometer and timer updates
		pauseGame();

		// Launch next screen (session info)
		Bundle bundle = new Bundle();
		// These keys must match the ones read in SPSessionInfo.onCreate.
		bundle.putInt("com.norratia.android.poc.extra.time_played", mElapsedTime);
		bundle.putFloat("com.norratia.android.poc.energy", mEnergy);

		Intent intent = new Intent(mContext, SPSessionInfo.class);
		intent.putExtra("com.norratia.android.poc.extra.bundle", bundle);

		startActivity(intent);
		finish();
	}

}
