package com.norratia.android.poc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.AsyncTask;
import android.os.Looper;

import com.norratia.android.poc.activity.Settings;

import highscore.HighscoreServer;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

/** What the tests share: the server stand-in, sign-in, intents and waiting for loads. */
public final class TestSupport {

	public static final String EXTRA_BUNDLE = "com.norratia.android.poc.extra.bundle";
	public static final String PREFERENCES = "com.norratia.android.poc.preferences";

	/** The highscore server stand-in on the port that the build gave the app's address setting */
	public static HighscoreServer startServer() throws IOException {
		return new HighscoreServer(URI.create(System.getProperty("poc.highscore.url")).getPort());
	}

	/** Runs the main looper until done holds: background loads post their results there. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Waits for the loads started so far: AsyncTask runs them one after another. */
	public static void settle() throws InterruptedException {
		for (int round = 0; round < 2; round++) {
			CountDownLatch latch = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
			latch.await(10, TimeUnit.SECONDS);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Logs in to Facebook as a user does: the Facebook row of Settings */
	public static void signIn() throws InterruptedException {
		Robolectric.buildActivity(Settings.class).setup().get().findViewById(R.id.row_facebook).performClick();
		settle();
	}

	/** An intent that carries the app's extras bundle with the given int or float values */
	public static Intent bundled(Object... keysAndValues) {
		Bundle bundle = new Bundle();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			String key = "com.norratia.android.poc." + keysAndValues[i];
			Object value = keysAndValues[i + 1];
			if (value instanceof Float) {
				bundle.putFloat(key, (Float) value);
			} else {
				bundle.putInt(key, (Integer) value);
			}
		}
		return new Intent().putExtra(EXTRA_BUNDLE, bundle);
	}

	public static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Waits until the activity starts another one, on whatever thread, and returns its intent */
	public static Intent awaitNext(Activity activity) throws InterruptedException {
		Intent[] started = new Intent[1];
		await(() -> (started[0] = next(activity)) != null);
		return started[0];
	}

	public static void saveCountry(int country) {
		RuntimeEnvironment.getApplication().getSharedPreferences(PREFERENCES, 0).edit()
				.putInt(PREFERENCES + ".country", country).commit();
	}

	/** The phone's accelerometer, which Robolectric's sensor manager lacks until it is added */
	public static void addAccelerometer() {
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(
				android.content.Context.SENSOR_SERVICE);
		shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}
}
