package com.norratia.android.poc.activity;

import android.content.Intent;
import android.os.Bundle;

import com.norratia.android.poc.R;

public class Splash extends PocActivity {

	protected volatile boolean mActive = true;
	protected int mSplashTime = 3000; // time to display the splash screen in ms

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		// thread for displaying the SplashScreen
		Thread splashThread = new Thread() {
			@Override
			public void run() {
				try {
					int waited = 0;
					// Sleeps in 100 ms steps up to mSplashTime, which is 30 steps for 3000 ms.
					// Closing the splash clears mActive, which ends the wait early.
					while (mActive && (waited < mSplashTime)) {
						sleep(100);
						if (mActive) 
							waited += 100;
					}
				} catch (InterruptedException e) {
					// do nothing
				} finally {
					// In finally, so Main starts even if the sleep is interrupted, but not once
					// the splash is closed.
					if (mActive) {
						finish();
						Intent intent = new Intent(Splash.this, Main.class);
						startActivity(intent);
					}
					interrupt();
				}
			}
		};

		splashThread.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mActive = false;
	}
}
