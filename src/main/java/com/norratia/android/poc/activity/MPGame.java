/*
 * Runs a two-player shaking game in turns: each player gets a countdown and then a timed round,
 * and the energy gathered in the shared Game state is saved per player before MPSessionInfo opens
 * with both totals. A state machine in mState drives it. startGame enters the countdown from state
 * 0, onTick counts down and switches into the running round, and stopGame either hands over to
 * player 2 or ends the session. pauseGame and startGame stop and restart the tick callbacks
 * without resetting the counter, so a pause resumes where it left off.
 */
package com.norratia.android.poc.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norratia.android.poc.R;
import com.norratia.android.poc.sensor.AccelerometerManager;

/**
 * Multi player game
 */

public class MPGame extends Game {
	
	/**
	 * Ticks per round; toggleGameState explains why the counter starts one higher.
	 */
	private static final int GAME_LENGTH = 10;
	
	private static final int STATE_PRE_GAME = 1;
	private static final int STATE_RUNNING = 2;
	private static final int STATE_PAUSED = 3;
	
	private static final int PLAYER_1 = 0;
	private static final int PLAYER_2 = 1;
	
	// Pre-game countdown (seconds)
	private static final int PRE_GAME_COUNTDOWN_TIME = 3;
	// 0 means no round has been started yet
	private int mState = 0;
	
	/**
	 * Counts down from PRE_GAME_COUNTDOWN_TIME during the countdown and from GAME_LENGTH while
	 * running; only onTick and toggleGameState change it.
	 */
	private int mGameCounter;
	
	/**
	 * Energy per player, indexed by PLAYER_1 and PLAYER_2.
	 */
	private float[] mPlayerEnergy;
	private int mCurrentPlayer;

	// Circle indicating game start and player change
	private ImageView mImgCircle;	
	
	// Top bar with player's round-time and energy
	private LinearLayout mTopBar;
	
	// Bottom bar with stop button
	private RelativeLayout mGameFooter;
	private Button mBtnStop;
	
	// Title, "Player 1" or "Player 2"
	private TextView mTxtTitle;

	// Countdown numbers animation
	private ImageView mImgCountdown;
	
	// Rotate animation of circle
	private Animation mCircleAnimation;
	
	private Animation mTranslateAnim;
	AnimationDrawable mAnimationDrawable;

	// Countdown sounds
	private int mCountdownSoundId;
	private int mCountdownEndSoundId;
	
	@Override
	void initGame()
	{
		mCountdownSoundId = mSoundPool.load(mContext, R.raw.countdown, 1);
		mCountdownEndSoundId = mSoundPool.load(mContext, R.raw.countdown_end, 1);
		setContentView(R.layout.mp_game);

		mTextTimer = (TextView) findViewById(R.id.txt_timer);
		mTextEnergy = (TextView) findViewById(R.id.txt_energy);
		mTxtTitle = (TextView) findViewById(R.id.lbl_title);
		
		mTopBar = (LinearLayout) findViewById(R.id.top_bar);
		mGameFooter = (RelativeLayout) findViewById(R.id.game_footer);

		mImgInstrument = (ImageView) findViewById(R.id.img_instrument);
		mImgCountdown = (ImageView) findViewById(R.id.img_countdown);
		mImgCircle = (ImageView) findViewById(R.id.img_circle);
		mCircleAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
		mTranslateAnim = AnimationUtils.loadAnimation(this, R.anim.anim_countdown);
		
		mCurrentPlayer = PLAYER_1;
		mTxtTitle.setText(getString(R.string.player_1));
		mPlayerEnergy = new float[2];
		
		mBtnStop = (Button) findViewById(R.id.btn_stop);
		mBtnStop.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) { stopGame(); }
		});
		
		
		Drawable d = getResources().getDrawable(R.drawable.countdown);
		mImgCountdown.setBackgroundDrawable(d);	
		// The animation is read back from the view's background so onTick and toggleGameState can
		// start and hide it.
		mAnimationDrawable = (AnimationDrawable) mImgCountdown.getBackground();

	}

	@Override
	void startGame()
	{
		// Only a fresh round (state 0) enters the countdown; after a pause the state is kept and
		// the timer just resumes.
		if (mState == 0) {
			toggleGameState();
		}
		startTimerCallbacks();
	}

	@Override
	void pauseGame()
	{
		// A paused countdown stays a countdown, so resuming goes on counting down.
		if (mState != STATE_PRE_GAME) {
			mState = STATE_PAUSED;
		}
		stopTimerCallbacks();
	}
	
	@Override
	void onTick()
	{
		// With a countdown of 3, ticks see 3, 2, 1, 0: the image animation starts at 3, a
		// countdown sound plays at 3, 2 and 1, and at 0 the end sound plays and the round starts.
		if (mState == STATE_PRE_GAME) {
			
			// Starting countdown-animation and sound
			if(mGameCounter==PRE_GAME_COUNTDOWN_TIME){
				Log.v("anim", "starting animation!");
				mImgCountdown.setVisibility(View.VISIBLE);
				mAnimationDrawable.setVisible(true, false);
				mAnimationDrawable.start();
				
			}
			
            // Playing countdown sounds
        	if(mGameCounter <= PRE_GAME_COUNTDOWN_TIME && mGameCounter > 0){
                mImgCountdown.startAnimation(mTranslateAnim);
                mSoundPool.play(mCountdownSoundId, 1, 1, 1, 0, 1);
        	} 
        	
        	// Playing the end countdown sound
        	if(mGameCounter == 0){
    			mSoundPool.play(mCountdownEndSoundId, 1, 1, 1, 0, 1);
        		toggleGameState();
        	}
			// This decrement also runs on the tick that started the round, turning GAME_LENGTH + 1
			// into GAME_LENGTH.
			mGameCounter--;
		} 
		else {
			
			// The timer shows 10 at the start, then one less each tick, and the round stops on the
			// tick that reaches 0, ten ticks later.
			mGameCounter--;
			mTextTimer.setText(Integer.toString(mGameCounter));		
			if (mGameCounter == 0) {
				stopGame();
			}
		}
	}
	
	private void stopGame(){
		pauseGame();
		if (mCurrentPlayer == PLAYER_1) {
			// mEnergy is the shared Game total for the round just played.
			mPlayerEnergy[mCurrentPlayer] = mEnergy;
			mCurrentPlayer = PLAYER_2;
			// State 0 lets startGame run the countdown again for player 2; mEnergy itself is only
			// reset once that round starts.
			mState = 0;
			mTextEnergy.setText("0,0");
			mTxtTitle.setText(getString(R.string.player_2));
			startGame();
		}
		else if (mCurrentPlayer == PLAYER_2) {	
			// The accelerometer stops before leaving; both totals go to MPSessionInfo under the
			// two energy keys.
			AccelerometerManager.stopListening();
			mPlayerEnergy[mCurrentPlayer] = mEnergy;
			
			Intent i = new Intent(MPGame.this, MPSessionInfo.class);
			Bundle b = new Bundle();
			b.putFloat("com.norratia.android.poc.energy", mPlayerEnergy[PLAYER_1]);
			b.putFloat("com.norratia.android.poc.energy2", mPlayerEnergy[PLAYER_2]);			
			i.putExtra("com.norratia.android.poc.extra.bundle", b);
			startActivity(i);
			finish();
	}
	}

	private void toggleGameState() 
	{
		if (mState == STATE_PRE_GAME) {
			// Start game
			mState = STATE_RUNNING;
			
			// One above GAME_LENGTH because onTick decrements right after this call in the same
			// tick.
			mGameCounter = GAME_LENGTH + 1;
			
			// Score counters are cleared only here, when a round actually starts.
			mShakes = 0;
			mEnergy = 0;
        	mTextTimer.setText(Integer.toString(GAME_LENGTH));
            
            // Start measuring acceleration
            if (AccelerometerManager.isSupported(this)) {
                    AccelerometerManager.startListening(this, this);
            }
			
            mImgCircle.clearAnimation();
            mImgCircle.setVisibility(View.GONE);
            mAnimationDrawable.setVisible(false, false);
            mImgCountdown.setVisibility(View.GONE);
            
            // Make electric orchestra visible
			mTopBar.setVisibility(View.VISIBLE);
			mImgInstrument.setVisibility(View.VISIBLE);
			mGameFooter.setVisibility(View.VISIBLE);

		} 
		else {
			
			// Start pre-game countdown
			mState = STATE_PRE_GAME;
			mGameCounter = PRE_GAME_COUNTDOWN_TIME;
            
            // No acceleration is measured during the countdown.
            AccelerometerManager.stopListening();
            
            // Hide electric orchestra
			mTopBar.setVisibility(View.GONE);
			mImgInstrument.setVisibility(View.GONE);
			mGameFooter.setVisibility(View.GONE);

			// Start rotate animation for circle
            mImgCircle.setVisibility(View.VISIBLE);
            mImgCircle.startAnimation(mCircleAnimation);
		}

	}

}
