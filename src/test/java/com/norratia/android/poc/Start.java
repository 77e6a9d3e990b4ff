/*
 * Follows the app's launch path in one test. It starts the highscore server on the configured
 * port, builds whatever activity the package's launch intent names, and pumps the main looper
 * until that activity starts another. It then builds that second activity, lets queued background
 * loads finish, and prints the visible text views and described images as a flat, indented list.
 * The server is stopped in a finally block, so a failing step still frees the port.
 */
package com.norratia.android.poc;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import highscore.HighscoreServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, its host here (README: mvn test -Dtest=Start): runs the
 * highscore server stand-in, starts the launcher activity as Android would, lets the splash time
 * pass, creates the activity that the splash started and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		HighscoreServer server = TestSupport.startServer();
		try {
			// The launcher is looked up through the package manager rather than named in code, so
			// the test starts whichever activity the manifest marks as the launcher.
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage("com.norratia.android.poc");
			Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
					.asSubclass(Activity.class), launch).setup().get();
			System.out.println("Started " + splash.getLocalClassName());
			// awaitNext idles the main looper every 10 ms, which lets a delayed splash post its
			// start; it throws AssertionError after 10 seconds with nothing started.
			Intent next = TestSupport.awaitNext(splash);
			Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
			// settle runs two rounds over the serial AsyncTask queue and the main looper, so loads
			// begun during setup have shown their results before printing.
			TestSupport.settle();
			System.out.println(splash.getLocalClassName() + " finished and started " + main.getLocalClassName() + ", which shows:");
			print(main.getWindow().getDecorView(), "  ");
		} finally {
			server.stop();
		}
	}

	private static void print(View view, String indent) {
		// isShown is false when the view or any ancestor is not visible, so a hidden view's whole
		// subtree is skipped.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			System.out.println(indent + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\""
					+ (view.isEnabled() ? "" : " (disabled)"));
		} else if (view instanceof ImageView && view.getContentDescription() != null) {
			System.out.println(indent + view.getClass().getSimpleName() + " \"" + view.getContentDescription() + "\"");
		}
		// The instanceof check sits in the loop condition, so a leaf view simply runs zero passes;
		// children get the same indent, which keeps the output one flat list.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			print(((ViewGroup) view).getChildAt(i), indent);
		}
	}
}
