/*
 * Shows the result of a two-player session: it reads both players' energy values from the
 * launching intent's bundle, picks a winner banner and prints both values with one decimal. One
 * click handler serves four buttons. Two of them open EnergyInformation with one player's value in
 * a new bundle, one closes the screen, and one builds a won or lost message for FacebookMessage.
 * The energy fields and the format configured in onCreate are reused by that handler, which can
 * only run after onCreate.
 */
package com.norratia.android.poc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norratia.android.poc.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class MPSessionInfo extends PocActivity implements View.OnClickListener {
	
	private float mEnergy;
	private float mEnergy2;
	/**
	 * Created in the constructor so it is never null; onCreate replaces it with a configured
	 * instance before any value is formatted.
	 */
	DecimalFormat mEnergyFormat;
	
	public MPSessionInfo() {
		mEnergyFormat = (DecimalFormat)DecimalFormat.getInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mp_sessioninfo);
		
		Bundle bundle = getIntent().getBundleExtra("com.norratia.android.poc.extra.bundle");
		mEnergy = bundle.getFloat("com.norratia.android.poc.energy");
		mEnergy2 = bundle.getFloat("com.norratia.android.poc.energy2");
		
		ImageView titleImage = (ImageView)findViewById(R.id.title_winner);
		TextView txtPlayer1 = (TextView)findViewById(R.id.txt_player1);
		TextView txtPlayer2 = (TextView)findViewById(R.id.txt_player2);
		Button btnEq = (Button)findViewById(R.id.btn_energy_eq1);
		btnEq.setOnClickListener(this);
		Button btnEq2 = (Button)findViewById(R.id.btn_energy_eq2);
		btnEq2.setOnClickListener(this);
		Button btnRematch = (Button)findViewById(R.id.btn_restart);
		btnRematch.setOnClickListener(this);
		Button btnPostFb = (Button)findViewById(R.id.btn_post_to_fb);
		btnPostFb.setOnClickListener(this);
		
		// Ties go to player 1 because the test is >=; the same rule picks the won message in
		// onClick.
		if (mEnergy >= mEnergy2) {
			titleImage.setImageResource(R.drawable.title_winner_player1);
		}
		else {
			titleImage.setImageResource(R.drawable.title_winner_player2);
		}
		
		//set formatting for the energy values
		mEnergyFormat = (DecimalFormat)DecimalFormat.getInstance();
		// Exactly one fraction digit, at least one integer digit, no grouping and a '.' separator
		// whatever the locale, so 1234.56f prints as "1234.6" and 0.04f as "0.0".
		mEnergyFormat.setMinimumFractionDigits(1);
		mEnergyFormat.setMaximumFractionDigits(1);
		mEnergyFormat.setMinimumIntegerDigits(1);
		mEnergyFormat.setDecimalSeparatorAlwaysShown(true);
		mEnergyFormat.setGroupingUsed(false);
		DecimalFormatSymbols symbols = mEnergyFormat.getDecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		mEnergyFormat.setDecimalFormatSymbols(symbols);
		
		txtPlayer1.setText(getString(R.string.player_1_generated, 
				mEnergyFormat.format(mEnergy)));
		txtPlayer2.setText(getString(R.string.player_2_generated, 
				mEnergyFormat.format(mEnergy2)));

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_energy_eq1:
			Intent energyIntent = new Intent(this, EnergyInformation.class);
			
			Bundle bundle = new Bundle();
			// EnergyInformation gets the value under the same energy key and bundle extra that
			// this screen reads, so either player's value is passed the same way.
			bundle.putFloat("com.norratia.android.poc.energy", mEnergy);
			energyIntent.putExtra("com.norratia.android.poc.extra.bundle", bundle);
			
			startActivity(energyIntent);
			break;
		case R.id.btn_energy_eq2:
			Intent energyIntent2 = new Intent(this, EnergyInformation.class);
			
			Bundle bundle2 = new Bundle();
			bundle2.putFloat("com.norratia.android.poc.energy", mEnergy2);
			energyIntent2.putExtra("com.norratia.android.poc.extra.bundle", bundle2);
			
			startActivity(energyIntent2);
			break;
		case R.id.btn_restart:
			// Finishing returns to the activity below this one on the back stack.
			finish();
			break;
		case R.id.btn_post_to_fb:
			Intent fbIntent = new Intent(this, FacebookMessage.class);
			
			String message;
			String energyStr = mEnergyFormat.format(mEnergy);
			String energyStr2 = mEnergyFormat.format(mEnergy2);
			if (mEnergy >= mEnergy2) {
				message = getString(R.string.fb_msg_challenge_won, 
						energyStr, energyStr2);
			}
			else {
				message = getString(R.string.fb_msg_challenge_lost, 
						energyStr, energyStr2);
			}
			
			fbIntent.putExtra("com.norratia.android.poc.extra.message", message);
			// Marks the message as coming from a challenge; MedalDialog sends its message without
			// this flag.
			fbIntent.putExtra("com.norratia.android.poc.extra.message_challenge", true);
            startActivity(fbIntent);
			break;
		}
		
	}

}
