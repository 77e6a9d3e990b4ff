/*
 * Robolectric tests of the Main screen and the activities it opens. Each test builds an activity
 * through its full start-up, clicks views or menu items, then checks the views and the intents
 * started. Launched activities are not run: tests read the queued intents through next() and build
 * the target activity from that intent when they need it. Tests that need server data start a
 * local HighscoreServer, post results through HighscoreClient, then build Main and call settle()
 * before reading views.
 */
package com.norratia.android.poc.activity;

import static com.norratia.android.poc.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.norratia.android.poc.R;
import com.norratia.android.poc.highscore.HighscoreClient;

import highscore.HighscoreServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * Set only by tests that start a server and left null otherwise, which is why stopServer
	 * checks it before stopping.
	 */
	private HighscoreServer mServer;

	@After
	public void stopServer() {
		if (mServer != null) {
			mServer.stop();
		}
	}

	private static Main main() {
		// setup() moves the activity through create, start and resume, so its views and menu exist
		// before a test touches them.
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	/**
	 * Calls next() until it returns null, which empties the activity's queue of started intents.
	 * Adding each at index 0 gives the list in the reverse of the order next() hands them out.
	 */
	private static List<Intent> started(Main main) {
		List<Intent> intents = new ArrayList<Intent>();
		for (Intent i = next(main); i != null; i = next(main)) {
			intents.add(0, i);
		}
		return intents;
	}

	@Test
	public void togglesFlipBetweenSingleAndMultiplayer() {
		Main main = main();
		ViewFlipper flipper = main.findViewById(R.id.view_switcher);
		Button single = main.findViewById(R.id.btn_toggle_singleplayer);
		Button multi = main.findViewById(R.id.btn_toggle_multiplayer);
		// Single player is the screen shown at start, so its toggle begins disabled. Each click
		// below shows the other flipper child and disables the button just pressed.
		assertFalse(single.isEnabled());

		multi.performClick();
		assertEquals(1, flipper.getDisplayedChild());
		assertFalse(multi.isEnabled());
		assertTrue(single.isEnabled());

		single.performClick();
		assertEquals(0, flipper.getDisplayedChild());
		assertFalse(single.isEnabled());
		assertTrue(multi.isEnabled());
	}

	@Test
	public void teamInLeadShowsLeaderAndOpensTeamPage() throws Exception {
		mServer = startServer();
		// Sweden's 20 beats Germany's 5, so Sweden is the team in lead, with its name shown in
		// capitals and its flag checked by resource id.
		HighscoreClient.postHighscore(5f, 10, "germany", 0);
		HighscoreClient.postHighscore(20f, 10, "sweden", 0);
		Main main = main();
		settle();

		assertEquals("SWEDEN", ((TextView) main.findViewById(R.id.txt_highscore_team)).getText().toString());
		ImageView flag = main.findViewById(R.id.img_highscore_team);
		assertEquals(R.drawable.sweden, shadowOf(flag.getDrawable()).getCreatedFromResId());
		assertTrue(main.findViewById(R.id.highscore_team).isShown());

		main.findViewById(R.id.highscore_team).performClick();
		Intent intent = next(main);
		assertEquals(Highscore.class.getName(), intent.getComponent().getClassName());
		// getBooleanExtra defaults to false, so this fails when the team highscore extra is
		// missing as well as when it is false.
		assertTrue(intent.getBooleanExtra("com.norratia.android.poc.team_highscore", false));
	}

	@Test
	public void signedInShowsRankAndMedals() throws Exception {
		mServer = startServer();
		signIn();
		HighscoreClient.postHighscore(50f, 30, "sweden", 1002);
		HighscoreClient.postHighscore(10f, 60, "sweden", 1001);
		Main main = main();
		settle();

		// 1001 is second in energy and ratio, first in duration and (by id) in cheers
		assertEquals("You are the 2nd best fan", ((TextView) main.findViewById(R.id.txt_highscore_best_fan)).getText().toString());
		// Gold for duration and cheers and silver for energy and ratio, so the bronze count is 0.
		assertEquals("x 2", ((TextView) main.findViewById(R.id.txt_medal_gold)).getText().toString());
		assertEquals("x 2", ((TextView) main.findViewById(R.id.txt_medal_silver)).getText().toString());
		assertEquals("x 0", ((TextView) main.findViewById(R.id.txt_medal_bronze)).getText().toString());

		// Loading Main with new medals also starts medal dialogs, so the queue is emptied first
		// and next() then returns the intent from the click.
		started(main);
		main.findViewById(R.id.highscore_individual).performClick();
		assertEquals(Highscore.class.getName(), next(main).getComponent().getClassName());
	}

	@Test
	public void rankWordingFollowsThePhonesLanguage() throws Exception {
		mServer = startServer();
		signIn();
		// Eleven players at 100 and 1001 at 10 put 1001 twelfth.
		for (int id = 2001; id <= 2011; id++) {
			HighscoreClient.postHighscore(100f, 10, "sweden", id);
		}
		HighscoreClient.postHighscore(10f, 10, "sweden", 1001);

		// A new Main is built after each qualifier change, so the rank text comes from that
		// language's resources. English and Swedish differ only in the ordinal suffix, while
		// German uses a different sentence.
		RuntimeEnvironment.setQualifiers("en");
		Main main = main();
		settle();
		assertEquals("You are the 12th best fan", ((TextView) main.findViewById(R.id.txt_highscore_best_fan)).getText().toString());

		RuntimeEnvironment.setQualifiers("sv");
		main = main();
		settle();
		assertEquals("You are the 12e best fan", ((TextView) main.findViewById(R.id.txt_highscore_best_fan)).getText().toString());

		RuntimeEnvironment.setQualifiers("de");
		main = main();
		settle();
		assertEquals("You are fan number 12 in the world", ((TextView) main.findViewById(R.id.txt_highscore_best_fan)).getText().toString());
	}

	@Test
	public void newMedalsOpenMedalDialogsOnce() throws Exception {
		mServer = startServer();
		signIn();
		// As the only player, 1001 is first in all four categories, which gives four gold medals
		// and so four dialog intents.
		HighscoreClient.postHighscore(10f, 20, "sweden", 1001);
		Main main = main();
		settle();

		List<Intent> dialogs = new ArrayList<Intent>();
		for (Intent intent : started(main)) {
			if (intent.getComponent().getClassName().equals(MedalDialog.class.getName())) {
				dialogs.add(intent);
			}
		}
		assertEquals(4, dialogs.size());

		// The captured intent is passed in so the dialog gets the medal extras it was started
		// with.
		MedalDialog dialog = Robolectric.buildActivity(MedalDialog.class, dialogs.get(0)).setup().get();
		ImageView medal = dialog.findViewById(R.id.img_medal_big);
		assertEquals(R.drawable.medal_gold_big, shadowOf(medal.getDrawable()).getCreatedFromResId());
		assertEquals("You won the gold medal in Most generated energy!",
				((TextView) dialog.findViewById(R.id.txt_you_won)).getText().toString());
		dialog.findViewById(R.id.btn_share_on_fb).performClick();
		Intent share = next(dialog);
		assertEquals(FacebookMessage.class.getName(), share.getComponent().getClassName());
		assertEquals("I won a gold medal in Most generated energy!", share.getStringExtra("com.norratia.android.poc.extra.message"));
		dialog.findViewById(R.id.btn_close).performClick();
		assertTrue(dialog.isFinishing());

		// A second Main, built after the medals were already announced, must start no medal dialog
		// at all.
		Main again = main();
		settle();
		for (Intent intent : started(again)) {
			assertNotEquals(MedalDialog.class.getName(), intent.getComponent().getClassName());
		}
	}

	@Test
	public void menusOpenHighscoreAndSettings() {
		Main main = main();
		shadowOf(main).clickMenuItem(R.id.menu_highscore);
		assertEquals(Highscore.class.getName(), next(main).getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		assertEquals(Settings.class.getName(), next(main).getComponent().getClassName());

		// Settings must open from the menus of Main, Highscore and HighscoreIndividual alike;
		// HighscoreIndividual is built with a highscore type extra of 1.
		Highscore highscore = Robolectric.buildActivity(Highscore.class).setup().get();
		shadowOf(highscore).clickMenuItem(R.id.menu_settings);
		assertEquals(Settings.class.getName(), next(highscore).getComponent().getClassName());

		HighscoreIndividual individual = Robolectric.buildActivity(HighscoreIndividual.class,
				new Intent().putExtra("com.norratia.android.poc.extra.highscore_type", 1)).setup().get();
		shadowOf(individual).clickMenuItem(R.id.menu_settings);
		assertEquals(Settings.class.getName(), next(individual).getComponent().getClassName());
	}

	@Test
	public void singleplayerStartsThroughInstructionsAndCountry() {
		Main main = main();
		main.findViewById(R.id.btn_sp_cowbell).performClick();
		Intent intent = next(main);
		assertEquals(Instructions.class.getName(), intent.getComponent().getClassName());
		// Choices travel in a bundle under EXTRA_BUNDLE: mode 1 and instrument 1 for the cowbell.
		Bundle bundle = intent.getBundleExtra(EXTRA_BUNDLE);
		assertEquals(1, bundle.getInt("com.norratia.android.poc.extra.mode"));
		assertEquals(1, bundle.getInt("com.norratia.android.poc.extra.instrument"));

		Instructions instructions = Robolectric.buildActivity(Instructions.class, intent).setup().get();
		assertEquals("Cheer your way", ((TextView) instructions.findViewById(R.id.text_instructions_title)).getText().toString());
		instructions.findViewById(R.id.btn_start).performClick();
		intent = next(instructions);
		// Start opens the country chooser with the same instrument and finishes Instructions.
		assertEquals(ChooseCountry.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getBundleExtra(EXTRA_BUNDLE).getInt("com.norratia.android.poc.extra.instrument"));
		assertTrue(instructions.isFinishing());

		// instructions only the first time; without a country the chooser comes first
		main.findViewById(R.id.btn_sp_ratchet).performClick();
		assertEquals(ChooseCountry.class.getName(), next(main).getComponent().getClassName());
		// With country 3 saved, the pep button skips both screens and starts SPGame directly with
		// instrument 2.
		saveCountry(3);
		main.findViewById(R.id.btn_sp_pep).performClick();
		intent = next(main);
		assertEquals(SPGame.class.getName(), intent.getComponent().getClassName());
		assertEquals(2, intent.getBundleExtra(EXTRA_BUNDLE).getInt("com.norratia.android.poc.extra.instrument"));
	}
}
