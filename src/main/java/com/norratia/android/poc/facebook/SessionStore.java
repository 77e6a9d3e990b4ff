package com.norratia.android.poc.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

/**
 * Keeps the Facebook session's token and expiry in the app's preferences, so that a login
 * outlives a restart.
 */
public class SessionStore {

	private static final String PREFERENCES = "com.norratia.android.poc.preferences";
	private static final String TOKEN = "com.norratia.android.poc.preferences.facebook_token";
	private static final String EXPIRES = "com.norratia.android.poc.preferences.facebook_expires";
	private static final String USER_ID = "com.norratia.android.poc.preferences.facebook_id";

	public static boolean save(Facebook session, Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(TOKEN, session.getAccessToken())
				.putLong(EXPIRES, session.getAccessExpires())
				.commit();
	}

	public static boolean restore(Facebook session, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		session.setAccessToken(prefs.getString(TOKEN, null));
		session.setAccessExpires(prefs.getLong(EXPIRES, 0));
		return session.isSessionValid();
	}

	/** Forgets the session and the user id that FacebookHelper cached for it. */
	public static void clear(Context context) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.remove(TOKEN).remove(EXPIRES).remove(USER_ID).commit();
	}
}
