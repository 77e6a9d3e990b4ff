/*
 * Robolectric tests of the splash screen's delayed start of Main, timed against the wall clock.
 */
package com.norratia.android.poc.activity;

import static com.norratia.android.poc.TestSupport.awaitNext;
import static com.norratia.android.poc.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	@Test
	public void splashFinishesAfterThreeSecondsAndStartsMain() throws Exception {
		long start = System.currentTimeMillis();
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		assertEquals(Main.class.getName(), awaitNext(splash).getComponent().getClassName());
		// Wall-clock time is measured around the whole wait, so at least 3000 ms must pass before
		// Main is started.
		assertTrue(System.currentTimeMillis() - start >= 3000);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void backDuringTheSplashStartsNothing() throws Exception {
		ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).setup();
		Splash splash = controller.get();
		splash.onBackPressed();
		assertTrue(splash.isFinishing());
		controller.pause().stop().destroy();
		// Sleeping 3.5 s outlasts the three-second delay, so any pending start of Main would have
		// happened by now.
		Thread.sleep(3500);
		assertNull(next(splash));
	}
}
