/*
 * Base activity for the app's screens that, after the usual creation, switches the window to
 * 32-bit RGBA_8888 pixel format.
 */
package com.norratia.android.poc.activity;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;

public class PocActivity extends Activity {
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}
}
