/*
 * Robolectric tests of the single-player session result screen. session() seeds a saved country
 * and a stored player total of 10, then opens SPSessionInfo for a session of 12.5 Ws and 125
 * seconds. The screen posts the session in an AsyncTask behind a loading dialog. The tests hold or
 * drop that task through the executor override so the dialog can be seen, and check what is shown
 * with and without a server.
 */
package com.norratia.android.poc.activity;

import static com.norratia.android.poc.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norratia.android.poc.R;
import com.norratia.android.poc.highscore.HighscoreClient;

import highscore.HighscoreServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SessionInfoTest {

	private static final int SWEDEN = 62;

	private static String text(SPSessionInfo info, int id) {
		return ((TextView) info.findViewById(id)).getText().toString();
	}

	/**
	 * Depth-first search of a view tree for a TextView whose text equals the given text exactly.
	 * For a view that is not a ViewGroup the loop condition fails at once, so the search ends
	 * there.
	 */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return true;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (shows(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	private static ActivityController<SPSessionInfo> session() {
		saveCountry(SWEDEN);
		// commit() writes synchronously, so the seeded total is in place before the activity reads
		// it.
		RuntimeEnvironment.getApplication().getSharedPreferences(PREFERENCES, 0).edit()
				.putFloat("generated_energy", 10f).commit();
		return Robolectric.buildActivity(SPSessionInfo.class,
				bundled("energy", 12.5f, "extra.time_played", 125)).setup();
	}

	@Test
	public void postsTheSessionAndShowsCountryAndPlayerTotals() throws Exception {
		HighscoreServer server = startServer();
		try {
			HighscoreClient.postHighscore(30f, 10, "sweden", 0);
			HighscoreClient.postHighscore(50f, 10, "norway", 0);
			// the post waits until the test lets it run, so the loading dialog can be seen
			List<Runnable> held = new ArrayList<Runnable>();
			// Tasks are collected instead of run. Running them and idling the main looper then
			// delivers the result on the main thread, which closes the dialog.
			ShadowPausedAsyncTask.overrideExecutor(held::add);
			ActivityController<SPSessionInfo> controller = session();
			SPSessionInfo info = controller.get();
			Dialog loading = ShadowDialog.getLatestDialog();
			assertTrue(loading.isShowing());
			assertTrue(shows(loading.getWindow().getDecorView(), "Loading…"));
			held.forEach(Runnable::run);
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(loading.isShowing());

			assertEquals("YOU CONTRIBUTED WITH", text(info, R.id.lbl_contributed_with));
			// Traced: the team has 30 + 12.5 = 42.5, shown as 42 Ws and ranked second behind
			// Norway's 50. The player has 10 + 12.5 = 22.5, which is also written back to the
			// preferences. 125 s shows as 2min 05sec.
			assertEquals("12,5 Ws", text(info, R.id.txt_energy));
			assertEquals("2", text(info, R.id.txt_team_rank));
			assertEquals("42 Ws", text(info, R.id.txt_team_total));
			assertEquals("22,5 Ws", text(info, R.id.txt_player_total));
			assertEquals("2min 05sec", text(info, R.id.txt_time_cheered));
			assertEquals(22.5f, info.getSharedPreferences(PREFERENCES, 0).getFloat("generated_energy", 0), 0f);

			// turned, the screen shows the same results without adding or posting the session again
			info = controller.recreate().get();
			// A value of 22.5 rather than 35 shows the session was not counted twice.
			assertEquals(22.5f, info.getSharedPreferences(PREFERENCES, 0).getFloat("generated_energy", 0), 0f);
			assertEquals("2", text(info, R.id.txt_team_rank));
			assertEquals("42 Ws", text(info, R.id.txt_team_total));
			assertEquals("22,5 Ws", text(info, R.id.txt_player_total));

			info.findViewById(R.id.btn_post_to_fb).performClick();
			assertEquals("I just generated 12,5 Ws of cheering energy for Sweden!",
					next(info).getStringExtra("com.norratia.android.poc.extra.message"));
			info.findViewById(R.id.btn_energy_equivalent_to).performClick();
			Intent energy = next(info);
			assertEquals(EnergyInformation.class.getName(), energy.getComponent().getClassName());
			// The energy page gets this session's 12.5, not the player total.
			assertEquals(12.5f, energy.getBundleExtra(EXTRA_BUNDLE).getFloat("com.norratia.android.poc.energy"), 0f);
			info.findViewById(R.id.btn_restart).performClick();
			assertTrue(info.isFinishing());
		} finally {
			server.stop();
		}
	}

	@Test
	public void failedPostStillShowsTheLocalValues() throws Exception {
		SPSessionInfo info = session().get();
		settle();
		// No server runs in this test, so the post fails: a toast reports it and the team fields
		// fall back to 0.
		assertEquals("Failed to post highscore...", ShadowToast.getTextOfLatestToast());
		assertEquals("0", text(info, R.id.txt_team_rank));
		assertEquals("0 Ws", text(info, R.id.txt_team_total));
		assertEquals("12,5 Ws", text(info, R.id.txt_player_total));
		assertEquals("2min 05sec", text(info, R.id.txt_time_cheered));
	}

	@Test
	public void closingWhilePostingClosesTheDialog() {
		// The discarded task never finishes, so only the activity's teardown can close the loading
		// dialog.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		ActivityController<SPSessionInfo> controller = session();
		Dialog loading = ShadowDialog.getLatestDialog();
		controller.pause().stop().destroy();
		assertFalse(loading.isShowing());
	}
}
