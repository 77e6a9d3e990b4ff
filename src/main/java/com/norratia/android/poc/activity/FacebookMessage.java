package com.norratia.android.poc.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.norratia.android.poc.PocApp;
import com.norratia.android.poc.R;
import com.norratia.android.poc.facebook.FacebookHelper;

/**
 * This activity presents the user with a Facebook message that where the text can be
 * edited before posted to the users wall. Once this activity completes with success
 * the wall post has already been posted.
 * 
 *
 */
public class FacebookMessage extends PocActivity {

	EditText mTxtMessage;
	String message;
	PostMessageTask mPostTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fb_message);

		mTxtMessage = (EditText) findViewById(R.id.edit_fb_msg);
		Intent intent = getIntent();

		message = intent.getStringExtra("com.norratia.android.poc.extra.message");
		// When the extra is missing this is false and the friend picker stays hidden.
		boolean isChallenge = intent.getBooleanExtra("com.norratia.android.poc.extra.message_challenge", false);
		mTxtMessage.setText(message);
		
		Button btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		Button btnSend = (Button) findViewById(R.id.btn_send);
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Check if there is an active Facebook session
				Facebook fb = PocApp.getFacebookInstance(FacebookMessage.this);
				// Without a session the message is not posted. The user is sent to Settings and
				// this screen stays open, so Send can be pressed again on return.
				if (!fb.isSessionValid()) {
            		// No pending Facebook session, instruct the user how to connect to it
            		Toast.makeText(FacebookMessage.this, R.string.fb_login_toast, Toast.LENGTH_LONG).show();
            		Intent i = new Intent(FacebookMessage.this, Settings.class);
            		startActivity(i);
				} else {
					// There is an active session, post the message asynchronously
					mPostTask = new PostMessageTask();
					mPostTask.execute(mTxtMessage.getText().toString());
				}
			}
		});

		Button btnPickFriend = (Button) findViewById(R.id.btn_pick_friend);
		if (isChallenge) {
			btnPickFriend.setVisibility(View.VISIBLE);
			btnPickFriend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(FacebookMessage.this, PickFriendList.class);
					// Request code 1 must match the case in onActivityResult.
					startActivityForResult(i, 1);
				}
			});
		} else {
			btnPickFriend.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			// Put the picked friend's name in place of the first '?'
			if (resultCode == 1) {
				String name = data.getStringExtra("com.norratia.android.poc.friend");
				// The replacement starts from the original extra text, so edits typed before
				// picking are replaced. The '?' is escaped because replaceFirst takes a regular
				// expression.
				mTxtMessage.setText(message.replaceFirst("\\?", name));
			}
			break;
		}
	}	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A post still running must not leave its dialog on the closed screen
		if (mPostTask != null) {
			mPostTask.mDialog.dismiss();
		}
	}
	
	/**
	 * Asynchronous task for the post
	 *
	 */
	class PostMessageTask extends AsyncTask<String, Void, Boolean> {

		private PocProgressDialog mDialog;
		
		protected void onPreExecute() {
			// The dialog is shown on the UI thread before the post starts and is dismissed only in
			// onPostExecute.
			mDialog = PocProgressDialog.show(FacebookMessage.this, getString(R.string.fb_posting));
			super.onPreExecute();
		}
		
		protected Boolean doInBackground(String... msg) {
			// This runs off the UI thread. Only the first argument is posted.
			return FacebookHelper.postWall(getApplicationContext(), msg[0]);
		}

		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);
			
			mDialog.dismiss();
			// Only a successful post closes the screen. On failure the text stays for another try.
			if (result) {
				// Post was successful
        		Toast.makeText(FacebookMessage.this, R.string.fb_posted, Toast.LENGTH_LONG).show();
				finish();
			} else {
				// Post failed, inform the user with a generic error message
        		Toast.makeText(FacebookMessage.this, R.string.error_message_post, Toast.LENGTH_SHORT).show();
			}
		}
	}

}
