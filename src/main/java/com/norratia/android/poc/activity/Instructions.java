/*
 * Shows one of four instruction or info texts, chosen by the mode inside the bundle extra, and its
 * start button opens the matching game screen with that same bundle.
 */
package com.norratia.android.poc.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norratia.android.poc.R;

public class Instructions extends PocActivity { 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.instructions);
		
		// Get instructions mode
		final Bundle bundle = getIntent().getBundleExtra("com.norratia.android.poc.extra.bundle");
		// The bundle extra must be present; mode 1 is single player, 2 multi player, 3 and 4 info
		// pages without a start button, and other values keep the layout's own texts.
		final int mode = bundle.getInt("com.norratia.android.poc.extra.mode");

		TextView txtTitle ;
		TextView txtInstructions; 
		Button btnStart;
		
		txtTitle = (TextView) findViewById(R.id.text_instructions_title);
		txtInstructions = (TextView) findViewById(R.id.text_instructions);
		btnStart = (Button) findViewById(R.id.btn_start);
		
		if (mode == 1) {
			txtTitle.setText(getString(R.string.instructions_title_sp));
			txtInstructions.setText(getString(R.string.instructions_sp));
		} 
		else if (mode == 2) {
			txtTitle.setText(getString(R.string.instructions_title_mp));
			txtInstructions.setText(getString(R.string.instructions_mp));
		}
		else if (mode == 3){
			txtTitle.setText(getString(R.string.medals_title));
			txtInstructions.setText(getString(R.string.medals_text));
			btnStart.setVisibility(View.GONE);
		}	
		else if (mode == 4){
			txtTitle.setText(getString(R.string.how_we_count_title));
			txtInstructions.setText(getString(R.string.how_we_count_text));
			btnStart.setVisibility(View.GONE);
		}	
		// The listener is set in every mode, but it can only be triggered where the button stays
		// visible.
		btnStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent newIntent;
				if (mode == 1) {
					SharedPreferences settings = getSharedPreferences("com.norratia.android.poc.preferences", 0);
					// -1 means no country stored yet, so the player picks one first instead of
					// going straight to the single player game.
					int country = settings.getInt("com.norratia.android.poc.preferences.country", -1);
					if (country == -1) {
						newIntent = new Intent(Instructions.this, ChooseCountry.class);
					} 
					else {
						newIntent = new Intent(Instructions.this, SPGame.class);
					}
				} 
				else {
					// Every mode other than 1 goes to the multi player game.
					newIntent = new Intent(Instructions.this, MPGame.class);
				}
				// Add parameters to intent
				newIntent.putExtra("com.norratia.android.poc.extra.bundle", bundle);
				
				// Start game
				startActivity(newIntent);
				// Finishing drops the instructions from the back stack, so leaving the game does
				// not return here.
				finish();
			}
		});
		
	}

	  
}
