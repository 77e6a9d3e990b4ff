package com.norratia.android.poc;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches images by url on background threads and keeps them by url.
 */
public class DrawableManager {

	private static final String TAG = "DrawableManager";

	private final Map<String, Drawable> mDrawables = new HashMap<String, Drawable>();

	/**
	 * Sets the image at url on the view: at once when it is held, else on the UI thread once it
	 * has been fetched.
	 */
	public void fetchDrawableOnThread(final String url, final ImageView view) {
		synchronized (mDrawables) {
			if (mDrawables.containsKey(url)) {
				view.setImageDrawable(mDrawables.get(url));
				return;
			}
		}
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					final Drawable drawable = Drawable.createFromStream(in, url);
					in.close();
					synchronized (mDrawables) {
						mDrawables.put(url, drawable);
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							view.setImageDrawable(drawable);
						}
					});
				} catch (IOException e) {
					Log.v(TAG, "Could not fetch " + url + ": " + e.getMessage());
				}
			}
		}.start();
	}
}
