/*
 * Tests the highscore screens against a local highscore server that is started before each test
 * and stopped after it, with scores posted through HighscoreClient. It covers the individual page
 * signed in and signed out, the team page, the category list with its friends filter, the friends
 * login check, and cancelling or closing screens while they load. After each test the
 * facebook.graph property is cleared, so the graph file one test points it at does not carry over
 * to later tests.
 */
package com.norratia.android.poc.activity;

import static com.norratia.android.poc.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.norratia.android.poc.R;
import com.norratia.android.poc.highscore.HighscoreClient;

import highscore.HighscoreServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HighscoreTest {

	/**
	 * Each test gets an empty folder, deleted afterwards, for the picture and graph file that
	 * manyPlayers writes.
	 */
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private HighscoreServer mServer;

	@Before
	public void start() throws Exception {
		mServer = startServer();
	}

	@After
	public void stopServer() {
		mServer.stop();
		System.clearProperty("facebook.graph");
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void individualPageShowsLeadersAndMyEnergy() throws Exception {
		signIn();
		// The arguments are energy, seconds, country and user id, as manyPlayers' 152 seconds
		// shown as 2m 32s confirms.
		HighscoreClient.postHighscore(10f, 60, "sweden", 1001);
		HighscoreClient.postHighscore(50f, 30, "norway", 1002);
		for (int i = 0; i < 3; i++) {
			HighscoreClient.postHighscore(5f, 5, "sweden", 1003);
		}
		HighscoreClient.postHighscore(8f, 2, "germany", 1004);
		// Expected leaders: user 1002 for energy (50 Ws), 1001 for longest cheering (60 s), 1003
		// for the most posts (3) and 1004 as most energetic, since 8 Ws in 2 s gives 4 per second,
		// above 50/30 or 5/5.
		Highscore highscore = Robolectric.buildActivity(Highscore.class).setup().get();
		settle();

		View page = highscore.getWindow().getDecorView();
		assertEquals("Björn B.", text(page, R.id.txt_generated_energy));
		assertEquals("Anna S.", text(page, R.id.txt_longest_cheering));
		assertEquals("carl L.", text(page, R.id.txt_biggest_fan));
		assertEquals("Diana W.", text(page, R.id.txt_most_energetic));
		// 10 Ws is the signed-in user 1001's own energy, and each of its medal counts reads x 1.
		assertEquals("10 Ws", text(page, R.id.lbl_wattseconds));
		assertEquals("x 1", text(page, R.id.txt_gold_medals));
		assertEquals("x 1", text(page, R.id.txt_silver_medals));
		assertEquals("x 1", text(page, R.id.txt_bronze_medals));

		highscore.findViewById(R.id.txt_biggest_fan).performClick();
		// Tapping a leader name or a category label opens that category's list: type 3 for the
		// biggest fan and 1 for generated energy.
		assertEquals(3, next(highscore).getIntExtra("com.norratia.android.poc.extra.highscore_type", 0));
		highscore.findViewById(R.id.lbl_generated_energy).performClick();
		assertEquals(1, next(highscore).getIntExtra("com.norratia.android.poc.extra.highscore_type", 0));
		highscore.findViewById(R.id.lbl_wattseconds).performClick();
		Intent energy = next(highscore);
		assertEquals(EnergyInformation.class.getName(), energy.getComponent().getClassName());
		assertEquals(10f, energy.getBundleExtra(EXTRA_BUNDLE).getFloat("com.norratia.android.poc.energy"), 0f);
	}

	@Test
	public void signedOutTheIndividualPageShowsThePhonesTotal() throws Exception {
		HighscoreClient.postHighscore(50f, 30, "norway", 1002);
		// Signed out, the wattseconds label shows the phone's stored generated_energy; 33.7 is
		// expected as 33, so the fraction is dropped rather than rounded.
		RuntimeEnvironment.getApplication().getSharedPreferences(PREFERENCES, 0).edit()
				.putFloat("generated_energy", 33.7f).commit();
		Highscore highscore = Robolectric.buildActivity(Highscore.class).setup().get();
		settle();
		assertEquals("Björn B.", ((TextView) highscore.findViewById(R.id.txt_generated_energy)).getText().toString());
		assertEquals("33 Ws", ((TextView) highscore.findViewById(R.id.lbl_wattseconds)).getText().toString());
	}

	@Test
	public void teamPageRanksCountries() throws Exception {
		// Each country has a single post with user id 0, so norway is expected first with 50,
		// sweden second with 42 and germany third.
		HighscoreClient.postHighscore(42f, 30, "sweden", 0);
		HighscoreClient.postHighscore(50f, 30, "norway", 0);
		HighscoreClient.postHighscore(5f, 30, "germany", 0);
		Highscore highscore = Robolectric.buildActivity(Highscore.class,
				new Intent().putExtra("com.norratia.android.poc.team_highscore", true)).setup().get();
		settle();

		// The team button is disabled while the team page is showing.
		assertFalse(highscore.findViewById(R.id.btn_team).isEnabled());
		ListAdapter adapter = highscore.getListAdapter();
		assertEquals(3, adapter.getCount());
		View row = adapter.getView(1, null, highscore.getListView());
		assertEquals("2.", text(row, R.id.list_item_txt_position));
		assertEquals("Sweden", text(row, R.id.list_item_txt_country));
		assertEquals("42 Ws", text(row, R.id.list_item_txt_score));
		assertEquals(R.drawable.sweden, shadowOf(((ImageView) row.findViewById(R.id.list_item_flag)).getDrawable()).getCreatedFromResId());
		ImageView leader = highscore.findViewById(R.id.img_team_in_lead);
		assertEquals(R.drawable.norway, shadowOf(leader.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void dismissingTheLoadingDialogCancelsTheTeamLoad() throws Exception {
		HighscoreClient.postHighscore(42f, 30, "sweden", 0);
		List<Runnable> held = new ArrayList<Runnable>();
		// The executor holds the load instead of running it, so the dialog can be dismissed before
		// the load runs; the list must then stay without an adapter.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		Highscore highscore = Robolectric.buildActivity(Highscore.class,
				new Intent().putExtra("com.norratia.android.poc.team_highscore", true)).setup().get();
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		held.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(highscore.getListAdapter());
	}

	@Test
	public void closingAHighscoreScreenWhileItLoadsClosesItsDialog() {
		// An executor that drops every task leaves each screen's loading dialog open while the
		// screens are torn down.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		ActivityController<?>[] screens = { Robolectric.buildActivity(Highscore.class).setup(),
				Robolectric.buildActivity(Highscore.class,
						new Intent().putExtra("com.norratia.android.poc.team_highscore", true)).setup(),
				Robolectric.buildActivity(HighscoreIndividual.class,
						new Intent().putExtra("com.norratia.android.poc.extra.highscore_type", 1)).setup() };
		assertEquals(3, ShadowDialog.getShownDialogs().size());
		for (ActivityController<?> screen : screens) {
			screen.pause().stop().destroy();
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}
	}

	/** 52 players who cheered longer than me (1001), two of them my friends */
	private void manyPlayers() throws Exception {
		File folder = mFolder.getRoot();
		// One picture file is shared by every user in the graph, so the picture load in the list
		// test has a local file to read.
		Files.copy(new File("stubs/facebook-sdk/pictures/1001.png").toPath(), new File(folder, "p.png").toPath());
		StringBuilder users = new StringBuilder("{\"id\":\"1001\",\"name\":\"Anna Svensson\",\"picture\":\"p.png\",\"friends\":[\"2001\",\"2002\"]}");
		for (int id = 2001; id <= 2052; id++) {
			users.append(",{\"id\":\"" + id + "\",\"name\":\"Fan " + id + "\",\"picture\":\"p.png\"}");
			// Fans 2001 to 2052 post 101 to 152 seconds, each longer than user 1001's 10, so 1001
			// ranks 53rd.
			HighscoreClient.postHighscore(1f, id - 1900, "sweden", id);
		}
		File graph = new File(folder, "graph.json");
		// The graph signs in as 1001 with friends 2001 and 2002.
		Files.write(graph.toPath(), ("{\"login\":\"1001\",\"users\":[" + users + "]}").getBytes(StandardCharsets.UTF_8));
		System.setProperty("facebook.graph", graph.getPath());
		HighscoreClient.postHighscore(1f, 10, "norway", 1001);
	}

	@Test
	public void categoryListAddsMyRowAndFiltersFriends() throws Exception {
		manyPlayers();
		signIn();
		HighscoreIndividual list = Robolectric.buildActivity(HighscoreIndividual.class,
				new Intent().putExtra("com.norratia.android.poc.extra.highscore_type", 2)).setup().get();
		settle();

		ListAdapter adapter = list.getListAdapter();
		// 51 rows: the top 50 players plus the signed-in user's own row appended at index 50.
		assertEquals(51, adapter.getCount());
		View first = adapter.getView(0, null, list.getListView());
		assertEquals("1.", text(first, R.id.list_item_txt_position));
		assertEquals("Fan 2052", text(first, R.id.list_item_txt_name));
		assertEquals("Sweden", text(first, R.id.list_item_txt_country));
		// Fan 2052 posted 152 seconds, which formatTimeToMSString renders as 2m 32s.
		assertEquals("2m 32s", text(first, R.id.list_item_txt_score));
		assertEquals("x 1", text(first, R.id.list_item_txt_medal_gold));
		assertEquals(View.GONE, first.findViewById(R.id.list_item_img_medal_silver).getVisibility());
		ImageView picture = first.findViewById(R.id.list_item_img);
		// The picture is fetched by DrawableManager on a background thread and posted to the main
		// looper, so it is awaited rather than checked at once.
		await(() -> picture.getDrawable() != null);

		View mine = adapter.getView(50, first, list.getListView());
		assertEquals("53.", text(mine, R.id.list_item_txt_position));
		assertEquals("Anna Svensson", text(mine, R.id.list_item_txt_name));
		// The user's own row is expected with an empty country, x 3 gold and a translucent
		// background colour (alpha 125).
		assertEquals("", text(mine, R.id.list_item_txt_country));
		assertEquals("0m 10s", text(mine, R.id.list_item_txt_score));
		assertEquals("x 3", text(mine, R.id.list_item_txt_medal_gold));
		assertEquals(Color.argb(125, 240, 180, 33), ((ColorDrawable) mine.findViewById(R.id.list_root).getBackground()).getColor());

		list.findViewById(R.id.btn_friends).performClick();
		settle();
		adapter = list.getListAdapter();
		// The friends filter keeps 1001 and its friends 2001 and 2002; 2002 comes first with 102 s
		// against 101 s, and positions are renumbered from 1, so the third row reads 3.
		assertEquals(3, adapter.getCount());
		assertEquals("Fan 2002", text(adapter.getView(0, null, list.getListView()), R.id.list_item_txt_name));
		assertEquals("3.", text(adapter.getView(2, null, list.getListView()), R.id.list_item_txt_position));
		// The active filter's button is disabled; switching back to global restores the 51 rows.
		assertFalse(list.findViewById(R.id.btn_friends).isEnabled());

		list.findViewById(R.id.btn_global).performClick();
		settle();
		assertEquals(51, list.getListAdapter().getCount());
	}

	@Test
	public void friendsNeedAFacebookLogin() throws Exception {
		HighscoreIndividual list = Robolectric.buildActivity(HighscoreIndividual.class,
				new Intent().putExtra("com.norratia.android.poc.extra.highscore_type", 1)).setup().get();
		settle();
		// Without signIn the friends button only shows a toast and stays enabled.
		list.findViewById(R.id.btn_friends).performClick();
		assertEquals("Log in to Facebook to see your friends", ShadowToast.getTextOfLatestToast());
		assertTrue(list.findViewById(R.id.btn_friends).isEnabled());
	}
}
