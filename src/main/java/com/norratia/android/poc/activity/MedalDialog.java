/*
 * Shows a medal award in a window with a blurred background. It reads a medal string and a
 * category string from the launching intent's bundle, picks the large medal image and the
 * localized names, and shows them in a "you won" line. Close finishes the window; share opens
 * FacebookMessage with a message built from the same names.
 */
package com.norratia.android.poc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norratia.android.poc.R;

public class MedalDialog extends PocActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//blur whatever lies behind this window
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, 
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		super.onCreate(savedInstanceState);
		//remove the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// requestWindowFeature above must come before this call, since Android rejects window
		// features once content is set.
		setContentView(R.layout.medal_dialog);
		
		Bundle bundle = getIntent().getBundleExtra("com.norratia.android.poc.extra.bundle");
		String category = bundle.getString("com.norratia.android.poc.category");
		String medal = bundle.getString("com.norratia.android.poc.medal");
		
		ImageView imgMedal = (ImageView)findViewById(R.id.img_medal_big);
		TextView txtYouWon = (TextView)findViewById(R.id.txt_you_won);
			
		
		String medalString = "";
		String categoryString = "";
		final String fbMessage;
		// Only the first letter of the medal string is checked; any letter other than g, s or b
		// keeps the layout's image and an empty medal name.
		switch(medal.charAt(0)) {
		case 'g':
			imgMedal.setImageResource(R.drawable.medal_gold_big);
			medalString = getString(R.string.medal_gold);
			break;
		case 's':
			imgMedal.setImageResource(R.drawable.medal_silver_big);
			medalString = getString(R.string.medal_silver);
			break;
		case 'b':
			imgMedal.setImageResource(R.drawable.medal_bronze_big);
			medalString = getString(R.string.medal_bronze);
			break;
		}
		// Categories are matched by exact English text; an unmatched category leaves its name
		// empty in both the shown text and the share message.
		if (category.equals("biggest fan")) {
			categoryString = getString(R.string.biggest_fan);
		} else if (category.equals("most generated energy")) {
			categoryString = getString(R.string.generated_energy);
		} else if (category.equals("longest cheering")) {
			categoryString = getString(R.string.longest_cheering);
		} else if (category.equals("most energetic")) {
			categoryString = getString(R.string.most_energetic);
		}
		
		// Built once here and declared final so the share listener can capture it.
		fbMessage = getString(R.string.fb_msg_medal, categoryString, medalString);
		
		txtYouWon.setText(
				getString(R.string.you_won, categoryString, medalString));
		
		Button btnClose = (Button)findViewById(R.id.btn_close);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();		
			}
		});
		
		Button btnShare = (Button)findViewById(R.id.btn_share_on_fb);
		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MedalDialog.this, FacebookMessage.class);
				intent.putExtra("com.norratia.android.poc.extra.message", fbMessage);
				startActivity(intent);			
			}
		});
	}
}
