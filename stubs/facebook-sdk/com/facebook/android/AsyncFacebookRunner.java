/*
 * Stand-in for the Facebook Android SDK's AsyncFacebookRunner, which can't be had here: only the
 * logout that the app calls.
 */
package com.facebook.android;

import android.content.Context;

public class AsyncFacebookRunner {

	private final Facebook mFacebook;

	public AsyncFacebookRunner(Facebook facebook) {
		mFacebook = facebook;
	}

	/** Ends the session on a background thread, then calls the listener there. */
	public void logout(Context context, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				if (!mFacebook.isSessionValid()) {
					listener.onFacebookError(new FacebookError("No session to log out of"));
					return;
				}
				mFacebook.setAccessToken(null);
				mFacebook.setAccessExpires(0);
				listener.onComplete("true");
			}
		}.start();
	}

	public interface RequestListener {
		void onComplete(String response);

		void onFacebookError(FacebookError e);
	}
}
