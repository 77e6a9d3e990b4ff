package com.norratia.android.poc;

import android.app.Application;
import android.content.Context;

import com.facebook.android.Facebook;
import com.norratia.android.poc.facebook.SessionStore;

import java.util.HashMap;
import java.util.Map;

/**
 * The application: holds the one Facebook session, the country map and the shared image cache,
 * and formats times and names for the screens.
 */
public class PocApp extends Application {

	private static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

	/** Cache of fetched profile pictures */
	public static DrawableManager DrawableManager = new DrawableManager();

	/** Country key to its index in countries, country_strings and flags */
	private static Map<String, Integer> sCountryMap = new HashMap<String, Integer>();

	private Facebook mFacebook;

	@Override
	public void onCreate() {
		super.onCreate();
		Map<String, Integer> map = new HashMap<String, Integer>();
		String[] countries = getResources().getStringArray(R.array.countries);
		for (int i = 0; i < countries.length; i++) {
			map.put(countries[i], i);
		}
		sCountryMap = map;
	}

	/**
	 * The app's Facebook session, restored from SessionStore the first time it is asked for.
	 */
	public static synchronized Facebook getFacebookInstance(Context context) {
		PocApp app = (PocApp) context.getApplicationContext();
		if (app.mFacebook == null) {
			app.mFacebook = new Facebook(FACEBOOK_APP_ID);
			SessionStore.restore(app.mFacebook, app);
		}
		return app.mFacebook;
	}

	public static Map<String, Integer> getCountryMap() {
		return sCountryMap;
	}

	/** 3725 gives "1:02:05" */
	public static String formatTimeToString(int seconds) {
		return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	/** 125 gives "2m 05s" */
	public static String formatTimeToMSString(int seconds) {
		return String.format("%dm %02ds", seconds / 60, seconds % 60);
	}

	/** "Anna Svensson" gives "Anna S."; a single word stays as it is. */
	public static String formatName(String name) {
		String[] parts = name.trim().split("\\s+");
		if (parts.length < 2) {
			return name;
		}
		return parts[0] + " " + parts[parts.length - 1].charAt(0) + ".";
	}
}
