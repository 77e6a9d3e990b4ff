package com.norratia.android.poc.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

// Used to detect shakes, based on framework intervals, hardcoded thresholds
public class AccelerometerManager {
	/** Accuracy configuration */
	private static final float SHAKE_THRESHOLD = 19;

	/**
	 * The end threshold sits below the start threshold of 19. A shake only ends once the length
	 * drops under 14, so values hovering near 19 do not count repeatedly.
	 */
	private static final float SHAKE_END_THRESHOLD = 14;
	/** Stop time in ms before allowing new event */
	private static final float SHAKE_STOP_TIME = 1000f / 15f;

	/**
	 * A length that stays at 25 or more for over 40 ms also ends the shake, so continuous hard
	 * shaking keeps producing events.
	 */
	private static final float HARD_SHAKE_END_THRESHOLD = 25;
	/** Stop time in ms before allowing new event */
	private static final float HARD_SHAKE_STOP_TIME = 1000f / 25f;

	/**
	 * 40 ms between shakes caps the count at 25 shakes per second.
	 */
	private static final int MIN_SHAKE_INTERVAL = 1000 / 25;
	// weight factor for the low pass filter
	private static final float ALPHA = 0.9f;

	private static final String TAG = "AccelerometerManager";

	// indexes for the x, y and z axes
	private static final int AXIS_X = 0;
	private static final int AXIS_Y = 1;
	private static final int AXIS_Z = 2;
	
	// Distance in meters when we shake
	private static final float SHAKE_DISTANCE = 0.35f;
	private static final float DEVICE_MASS2 = 0.018225001f;

	/**
	 * Null means not checked yet. After the first call the answer is cached, including FALSE from
	 * a null context.
	 */
	private static Boolean supported;
	private static boolean running = false;

	/**
	 * Returns true if the manager is listening to accelerometer events
	 */
	public static boolean isListening() {
		return running;
	}

	/**
	 * Unregisters listeners
	 */
	// Unregister when leaving
	public static void stopListening() {
		running = false;
		try {
			if (sensorManager != null && sensorEventListener != null) {
				sensorManager.unregisterListener(sensorEventListener);
			}
		} catch (Exception e) {}
	}

	/**
	 * Returns true if at least one accelerometer sensor is available
	 */
	public static boolean isSupported(Context context) {
		if (supported == null) {
			if (context != null) {
				sensorManager = (SensorManager) context
						.getSystemService(Context.SENSOR_SERVICE);
				List<Sensor> sensors = sensorManager
						.getSensorList(Sensor.TYPE_ACCELEROMETER);
				// This call also sets sensorManager as a side effect.
				supported = sensors.size() > 0;
			} else {
				supported = Boolean.FALSE;
			}
		}
		return supported;
	}

	/**
	 * Registers a listener and start listening
	 * 
	 * @param accelerometerListener
	 *            call-back for shake events
	 */
	// Set your listener and start
	public static void startListening(Context context,
			AccelerometerListener accelerometerListener) {
		// Only the first accelerometer is used. running stays false if there is none or if
		// registration fails. accelerometerListener must be non-null, because onShake is called
		// without a check.
		sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensors = sensorManager
				.getSensorList(Sensor.TYPE_ACCELEROMETER);

		if (sensors.size() > 0) {
			sensor = sensors.get(0);
			running = sensorManager.registerListener(sensorEventListener,
					sensor, SensorManager.SENSOR_DELAY_FASTEST);
			listener = accelerometerListener;
		}
	}

	/**
	 * -----------------------------------------------------------------------
	 * Private stuff
	 * -----------------------------------------------------------------------
	 */

	// Caching local values
	private static SensorManager sensorManager = null;
	private static Sensor sensor = null;

	// Share the listener
	private static AccelerometerListener listener = null;

	/**
	 * There is one shared instance, so the gravity estimate and the shake history survive
	 * stopListening and startListening.
	 */
	private static SensorEventListener sensorEventListener = new SensorEventListener() {

		// Use a low-pass filter to estimate the gravity
		private float[] gravity = new float[3];

		// linear acceleration vector
		private float x, y, z;
		private float deviceSpeed;
		
		private float energy;
		private float length;
		private long lastShake;
		private long now;
		private boolean alreadyShaken = false;
		// Shakes within the last second
		private int shakesPerSecond = 0;
		private Queue<Long> shakeIntervals = new LinkedList<Long>();
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// Don't really care yet
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			now = SystemClock.uptimeMillis();
			// Each sample moves the gravity estimate 10% toward the raw reading. The estimate
			// starts at zero, so early lengths are close to the raw magnitude, about 9.8 at rest,
			// which is still below 19.
			gravity[AXIS_X] = ((ALPHA * gravity[AXIS_X]) + ((1 - ALPHA) * event.values[AXIS_X]));
			gravity[AXIS_Y] = ((ALPHA * gravity[AXIS_Y]) + ((1 - ALPHA) * event.values[AXIS_Y]));
			gravity[AXIS_Z] = ((ALPHA * gravity[AXIS_Z]) + ((1 - ALPHA) * event.values[AXIS_Z]));
			x = event.values[AXIS_X] - gravity[AXIS_X];
			y = event.values[AXIS_Y] - gravity[AXIS_Y];
			z = event.values[AXIS_Z] - gravity[AXIS_Z];

			length = (float) Math.sqrt((x * x) + (y * y) + (z * z));

			// A new shake needs the previous one to have ended, a length of at least 19, and at
			// least 40 ms since the last shake.
			if (!alreadyShaken && length >= SHAKE_THRESHOLD
					&& now > lastShake + MIN_SHAKE_INTERVAL) {
				alreadyShaken = true;
				shakeIntervals.offer(now);
				// This keeps only shakes from the last 1000 ms. The queue always holds now, so
				// peek never returns null.
				while((now - shakeIntervals.peek()) > 1000){
				shakeIntervals.remove();
				}
				shakesPerSecond = shakeIntervals.size();
				// Energy is linear in shakes per second. For example, 3 shakes give a speed of
				// 1.05 and an energy of 0.5 * 1.05 * 0.018225, about 0.0096.
				deviceSpeed = shakesPerSecond*SHAKE_DISTANCE;
				energy = 0.5f*(deviceSpeed*DEVICE_MASS2);
				listener.onShake(energy, shakesPerSecond);
				lastShake = now;
				// Returning here skips the end check for the sample that started the shake.
				return;
			}
			if (alreadyShaken) {
				// End the current shake once the acceleration has dropped, or
				// stays very high, for long enough
				if (length < SHAKE_END_THRESHOLD
						&& now > lastShake + SHAKE_STOP_TIME) {
					alreadyShaken = false;
				} else if (length >= HARD_SHAKE_END_THRESHOLD
						&& now > lastShake + HARD_SHAKE_STOP_TIME) {
					alreadyShaken = false;
				}
			}
		}
	};

	public interface AccelerometerListener {

		public void onAccelerationChanged(float x, float y, float z);

		/**
		 * force receives the energy value computed in onSensorChanged.
		 */
		public void onShake(float force, int shakesPerSecond);
	}
}
