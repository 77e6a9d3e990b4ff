package com.norratia.android.poc.activity;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.norratia.android.poc.R;
import com.norratia.android.poc.sensor.AccelerometerManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;

/**
 * This is the abstract class for the different types of games. It has the base
 * functionality that is the same in all the games and which is independant of
 * graphics views. The graphic views are abstracted to the sub activities for each
 * game. The abstract methods initGame, onTick, startGame and pauseGame takes
 * exception from the common base functionality.
 *  
 *
 */
public abstract class Game extends PocActivity implements AccelerometerManager.AccelerometerListener {
	
	private static final String TAG = "POCGame";
	
	
	// AudioManager and Pool variables
	private static final int MAX_STREAMS = 3; 
	protected SoundPool mSoundPool;
	private HashMap<Integer, Integer> mSoundPoolMap;
	private AudioManager mAudioManager;
	private static final int SOUND_LEVEL_1 = 1;
	private static final int SOUND_LEVEL_2 = 2;
	private static final int SOUND_LEVEL_3 = 3;
	private static final int SOUND_LEVEL_4 = 4;
	private static final int SOUND_LEVEL_5 = 5;
	private static final int SOUND_LEVEL_1B = 6;
	private static final int SOUND_LEVEL_2B = 7;
	private static final int SOUND_LEVEL_3B = 8;
	private static final int SOUND_LEVEL_4B = 9;
	
	/** Selected music instrument */
	protected int mInstrument;

	/** Number of shakes */
	protected int mShakes = 0;

	/** Number of shakes at last text update */
	protected int mLastShakes = 0;

	/** Context */
	protected Context mContext;
	
	/** The image for the seleted instrument */
	protected ImageView mImgInstrument;

	/** Timer handler */
	protected Handler mHandler = new Handler();
	
	/** Energy spent */
	protected float mEnergy;
	
	/** Format of energy text */
	private DecimalFormat mEnergyFormat;
	
	/** Energy spent text view */
	protected TextView mTextEnergy;

	/** Timer text view */
	protected TextView mTextTimer;
		
	/** How long the audio player skips play after a sound has been issued in ms. */
	private int mSkipSoundLength = 0;

	/** Uptime until which sounds are skipped */
	private long mSkipSoundTimeInterval = 0;
	
	/** Whether the alternate (B) sound set is played next */
	private boolean mPlayB = false;

	/** Power manager */
	private PowerManager mPowerManager;

	/** Wake lock */
	private PowerManager.WakeLock mWakeLock;
	
	/**
	 * Abstract method that initializes some game specific stuff.
	 */
	abstract void initGame();

	/**
	 * Abstract method that handles the one second tick for the timer.
	 */
	abstract void onTick();
	
	/**
	 * Abstract method that starts the game.
	 */
	abstract void startGame();
	
	/**
	 * Abstract method that pauses the game.
	 */
	abstract void pauseGame();

	/**
	 * Subclasses must set mImgInstrument in initGame(). initInstrument() runs after it and calls
	 * setImageResource on that view.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;

        // Get the volume control for the audio player
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		// Initialize the sound pool
		mSoundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
		mSoundPoolMap = new HashMap<Integer, Integer>();

        Bundle bundle = getIntent().getBundleExtra("com.norratia.android.poc.extra.bundle");
        // Only instruments 1, 2 and 3 load sounds in initInstrument(). The intent must carry the
        // bundle, or this line throws.
        mInstrument = bundle.getInt("com.norratia.android.poc.extra.instrument");
        
        // Get the power manager to be able to take a wake lock
		mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// Acquired in onResume and released in onPause, so each acquire has exactly one release.
		mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);
		
		// The energy formatter
		mEnergyFormat = (DecimalFormat) DecimalFormat.getInstance();
		mEnergyFormat.setMinimumFractionDigits(1);
		mEnergyFormat.setMaximumFractionDigits(1);
		mEnergyFormat.setMinimumIntegerDigits(1);
		mEnergyFormat.setDecimalSeparatorAlwaysShown(true);
		mEnergyFormat.setGroupingUsed(false);
		DecimalFormatSymbols decSymbols = mEnergyFormat.getDecimalFormatSymbols();
		// One fraction digit, comma separator, no grouping. For example 12.34 shows as "12,3".
		decSymbols.setDecimalSeparator(',');
		mEnergyFormat.setDecimalFormatSymbols(decSymbols);
	
        initGame();
		initInstrument();
	}

	@Override
	public void onAccelerationChanged(float x, float y, float z) {
		// Not used
	}

	/**
	 * Starts the timer callbacks.
	 */
	protected void startTimerCallbacks() {
		// Removing first keeps repeated calls from running two tick chains at once.
		mHandler.removeCallbacks(mUpdateTimer);
		// The first tick comes after 1100 ms, and each later one 1000 ms after the previous.
		mHandler.postDelayed(mUpdateTimer, 1100);
	}
	
	/**
	 * Stops the timer callbacks.
	 */
	protected void stopTimerCallbacks() {
		mHandler.removeCallbacks(mUpdateTimer);
	}
	
	/**
	 * Updates the time left in the GUI
	 */
	protected Runnable mUpdateTimer = new Runnable() {
		public void run() {
			final long start = SystemClock.uptimeMillis();
			// The next run is queued before onTick(), so the interval does not grow with onTick's
			// run time. onTick() can still stop the timer with stopTimerCallbacks(), since the
			// queued run is removed.
			mHandler.postAtTime(this, start + 1000);
			
			// Hand the tick over to the sub game
			onTick();
			
		 }
	};

	/**
	 * Updates the shakes text view
	 */
	protected Runnable mUpdateShakesTimer = new Runnable() {
		public void run() {
			final long start = SystemClock.uptimeMillis();

			// The text is redrawn at most every 500 ms, and only if a shake arrived since the last
			// redraw.
			if (mLastShakes != mShakes) {
				mLastShakes = mShakes;
				mTextEnergy.setText(mEnergyFormat.format(mEnergy));
			}
			 
			mHandler.postAtTime(this, start + 500);
			 
		 }
	};

	@Override
	public void onShake(float energy, int shakesPerSecond) {
		mShakes++;
		mEnergy += energy;
		playSound(shakesPerSecond);
	}
	
	@Override
	 public void onResume() {
		super.onResume();

		mHandler.postDelayed(mUpdateShakesTimer, 300);

		// Use a wake lock to keep the device powered
		mWakeLock.acquire();
		Log.v(TAG, "Acquired WAKELOCK");

		// Hand over lifecycle event to the game
		startGame();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// onResume posts the shakes text update again
		mHandler.removeCallbacks(mUpdateShakesTimer);

		// Release the wake lock
		mWakeLock.release();
		Log.v(TAG, "Released WAKELOCK");

		// Hand over lifecycle event to the game
		pauseGame();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		mSoundPool.release();
		mSoundPool = null;
	}
	
	/**
	 * Play a sound for the shaking, according to sps shakes per second
	 */
	public void playSound(int sps) { 
		// Skipping applies only when mSkipSoundLength > 0. For pep, a level-1 sound mutes all
		// shakes for the next 500 ms.
		if (mSkipSoundLength <= 0 || (SystemClock.uptimeMillis() >= mSkipSoundTimeInterval)) {
			// Determine which sound to play, depending on the interval of time between the shakes
			if (mPlayB) {
				// The B set has no level 5 and uses only three thresholds. It is reached only for
				// instrument 3, since mPlayB flips only there.
				if (sps < mSoundThreshold1) { 
					// Arguments are full left and right volume, priority 1, no loop and normal
					// rate.
					mSoundPool.play(mSoundPoolMap.get(SOUND_LEVEL_1B), 1, 1, 1, 0, 1f);
				} else if (sps < mSoundThreshold2) { 
					mSoundPool.play(mSoundPoolMap.get(SOUND_LEVEL_2B), 1, 1, 1, 0, 1f);
				} else if (sps < mSoundThreshold3) {
					mSoundPool.play(mSoundPoolMap.get(SOUND_LEVEL_3B), 1, 1, 1, 0, 1f);
				} else {
					mSoundPool.play(mSoundPoolMap.get(SOUND_LEVEL_4B), 1, 1, 1, 0, 1f);
				}
			} else {
				if (sps < mSoundThreshold1) {
					mSoundPool.play(mSoundPoolMap.get(SOUND_LEVEL_1), 1, 1, 1, 0, 1f);
					if (mSkipSoundLength > 0) {
						mSkipSoundTimeInterval = SystemClock.uptimeMillis() + mSkipSoundLength;
					}
				} else if (sps < mSoundThreshold2) { 
					mSoundPool.play(mSoundPoolMap.get(SOUND_LEVEL_2), 1, 1, 1, 0, 1f);
				} else if (sps < mSoundThreshold3) {
					mSoundPool.play(mSoundPoolMap.get(SOUND_LEVEL_3), 1, 1, 1, 0, 1f);
				} else if (sps < mSoundThreshold4) {
					mSoundPool.play(mSoundPoolMap.get(SOUND_LEVEL_4), 1, 1, 1, 0, 1f);
				} else {
					mSoundPool.play(mSoundPoolMap.get(SOUND_LEVEL_5), 1, 1, 1, 0, 1f);
				}
			}
			
			// Flip the play switch for the next round
			if (mInstrument == 3) {
				mPlayB = !mPlayB;
			}
		}
	}
	
	 /**
	  * Thresholds are exclusive upper bounds in shakes per second. For cowbell, 6 sps is not below
	  * 6, so it plays level 2. All stay 0 until initInstrument() sets them.
	  */
	 private int mSoundThreshold1 = 0;
	 private int mSoundThreshold2 = 0;
	 private int mSoundThreshold3 = 0;
	 private int mSoundThreshold4 = 0;

	 /**
	  * Initialization of the audio player
	  */
	 private void initInstrument() {
		switch (mInstrument) {
			case 1: {
				mSoundPoolMap.put(SOUND_LEVEL_1, mSoundPool.load(mContext, R.raw.cowbell_1, 1));
				mSoundPoolMap.put(SOUND_LEVEL_2, mSoundPool.load(mContext, R.raw.cowbell_2, 1));
				mSoundPoolMap.put(SOUND_LEVEL_3, mSoundPool.load(mContext, R.raw.cowbell_3, 1));
				mSoundPoolMap.put(SOUND_LEVEL_4, mSoundPool.load(mContext, R.raw.cowbell_4, 1));
				// Cowbell: below 6 sps plays cowbell_1, 6 to 9 plays cowbell_2, 10 to 13 plays
				// cowbell_3, 14 and up plays cowbell_4.
				mSoundThreshold1 = 6;
				mSoundThreshold2 = 10;
				mSoundThreshold3 = 14;
				mSoundThreshold4 = 100;
				mImgInstrument.setImageResource(R.drawable.cowbell_large);
				break;
			}
			case 2: {
				mSoundPoolMap.put(SOUND_LEVEL_1, mSoundPool.load(mContext, R.raw.pep_1, 1));
				mSoundPoolMap.put(SOUND_LEVEL_2, mSoundPool.load(mContext, R.raw.pep_2, 1));
				mSoundPoolMap.put(SOUND_LEVEL_3, mSoundPool.load(mContext, R.raw.pep_3, 1));
				mSoundPoolMap.put(SOUND_LEVEL_4, mSoundPool.load(mContext, R.raw.pep_4, 1));
				mSoundPoolMap.put(SOUND_LEVEL_5, mSoundPool.load(mContext, R.raw.pep_5, 1));
				mSoundThreshold1 = 3;
				mSoundThreshold2 = 9;
				mSoundThreshold3 = 13;
				mSoundThreshold4 = 16;
				// Only pep sets a skip length. After pep_1, further shakes are silent for 500 ms.
				mSkipSoundLength = 500;
				mImgInstrument.setImageResource(R.drawable.pep_large);

				break;
			}
			case 3: {
				mSoundPoolMap.put(SOUND_LEVEL_1, mSoundPool.load(mContext, R.raw.ratchet_1a, 1));
				mSoundPoolMap.put(SOUND_LEVEL_2, mSoundPool.load(mContext, R.raw.ratchet_2a, 1));
				mSoundPoolMap.put(SOUND_LEVEL_3, mSoundPool.load(mContext, R.raw.ratchet_3a, 1));
				mSoundPoolMap.put(SOUND_LEVEL_4, mSoundPool.load(mContext, R.raw.ratchet_4, 1));
				// The B set reuses ratchet_1a for level 1 and ratchet_4 for level 4, so only levels
				// 2 and 3 differ between the sets.
				mSoundPoolMap.put(SOUND_LEVEL_1B, mSoundPool.load(mContext, R.raw.ratchet_1a, 1));
				mSoundPoolMap.put(SOUND_LEVEL_2B, mSoundPool.load(mContext, R.raw.ratchet_2b, 1));
				mSoundPoolMap.put(SOUND_LEVEL_3B, mSoundPool.load(mContext, R.raw.ratchet_3b, 1));
				mSoundPoolMap.put(SOUND_LEVEL_4B, mSoundPool.load(mContext, R.raw.ratchet_4, 1));
				mSoundThreshold1 = 8;
				mSoundThreshold2 = 14;
				mSoundThreshold3 = 22;
				mSoundThreshold4 = 100;
				mImgInstrument.setImageResource(R.drawable.ratchet_large);
				break;
			}
		}
	 }
	 
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	    int action = event.getAction();
	    int keyCode = event.getKeyCode();
	    boolean handled = false;
        // Volume keys are consumed on both down and up but change the volume only on up, so one
        // press moves one step. The music stream is adjusted because the SoundPool plays on it.
        switch (keyCode) {
        	// Volume keys adjust the music stream used by the sound pool
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_UP) {
                	mAudioManager.adjustSuggestedStreamVolume(AudioManager.ADJUST_RAISE, AudioManager.STREAM_MUSIC, AudioManager.FLAG_SHOW_UI);
                }
                handled = true;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_UP) {
                	mAudioManager.adjustSuggestedStreamVolume(AudioManager.ADJUST_LOWER, AudioManager.STREAM_MUSIC, AudioManager.FLAG_SHOW_UI);
                }
                handled = true;
                break;
            default:
                handled = super.dispatchKeyEvent(event);
        }
	    return handled;
	}
}
