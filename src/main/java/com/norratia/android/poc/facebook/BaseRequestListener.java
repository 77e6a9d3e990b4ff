package com.norratia.android.poc.facebook;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.FacebookError;

/**
 * A RequestListener that logs errors and leaves onComplete to its subclasses.
 */
public abstract class BaseRequestListener implements RequestListener {

	private static final String TAG = "Facebook";

	@Override
	public void onFacebookError(FacebookError e) {
		Log.e(TAG, e.getMessage());
	}
}
