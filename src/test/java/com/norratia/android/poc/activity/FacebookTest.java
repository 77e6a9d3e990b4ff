/*
 * Exercises the Facebook screens under Robolectric: posting a message, the redirect to Settings
 * when there is no session, filling a challenge's question mark with a picked friend, the sorted
 * friend list, closing screens while they load, and the Settings rows for login, logout, country
 * and instructions. Most tests call signIn first, which clicks the Facebook row of Settings and
 * settles the background queue, so a session is stored before the screen under test is built.
 */
package com.norratia.android.poc.activity;

import static com.norratia.android.poc.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.norratia.android.poc.R;
import com.norratia.android.poc.facebook.SessionStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	/**
	 * Extra key from which FacebookMessage reads its starting text.
	 */
	private static final String MESSAGE = "com.norratia.android.poc.extra.message";

	/**
	 * The challenge flag decides the pick-friend button: with false it is expected to be
	 * INVISIBLE, with true it is clicked to open the friend list.
	 */
	private static FacebookMessage message(String text, boolean challenge) {
		return Robolectric.buildActivity(FacebookMessage.class, new Intent().putExtra(MESSAGE, text)
				.putExtra("com.norratia.android.poc.extra.message_challenge", challenge)).setup().get();
	}

	@Test
	public void sendPostsTheEditedTextToTheWall() throws Exception {
		signIn();
		FacebookMessage message = message("Cheering!", false);
		assertEquals(View.INVISIBLE, message.findViewById(R.id.btn_pick_friend).getVisibility());
		((EditText) message.findViewById(R.id.edit_fb_msg)).setText("Go team!");
		message.findViewById(R.id.btn_send).performClick();
		// The post runs on the serial executor; settle waits for it and then runs its result on
		// the main looper, so the log, toast and finish can be checked.
		settle();
		// The first log line under the Facebook tag is expected to hold exactly the edited text,
		// not the starting text.
		assertEquals("Go team!", ShadowLog.getLogsForTag("Facebook").get(0).msg);
		assertEquals("Posted to your wall", ShadowToast.getTextOfLatestToast());
		assertTrue(message.isFinishing());
	}

	@Test
	public void sendWithoutSessionLeadsToSettings() {
		// No signIn here, so there is no stored session.
		FacebookMessage message = message("Cheering!", false);
		message.findViewById(R.id.btn_send).performClick();
		assertEquals("Log in to Facebook in Settings first", ShadowToast.getTextOfLatestToast());
		assertEquals(Settings.class.getName(), next(message).getComponent().getClassName());
		// Only Settings is started on top; the message screen stays open.
		assertFalse(message.isFinishing());
	}

	@Test
	public void challengePicksAFriendForTheFirstQuestionMark() {
		FacebookMessage message = message("I beat ? in a cheering challenge, 2.0 Ws to 1.0 Ws?", true);
		message.findViewById(R.id.btn_pick_friend).performClick();
		Intent pick = shadowOf(message).getNextStartedActivityForResult().intent;
		assertEquals(PickFriendList.class.getName(), pick.getComponent().getClassName());
		// The picker's result, code 1 with the friend extra, is delivered directly without running
		// PickFriendList; only the first ? is replaced and the one ending the text stays.
		shadowOf(message).receiveResult(pick, 1, new Intent().putExtra("com.norratia.android.poc.friend", "Björn Berg"));
		assertEquals("I beat Björn Berg in a cheering challenge, 2.0 Ws to 1.0 Ws?",
				((EditText) message.findViewById(R.id.edit_fb_msg)).getText().toString());
	}

	@Test
	public void friendListIsSortedAndReturnsTheTappedName() throws Exception {
		signIn();
		PickFriendList list = Robolectric.buildActivity(PickFriendList.class).setup().get();
		settle();
		ListView view = list.getListView();
		// The expected order puts a lower-case name between two capitalised ones, so the list is
		// sorted ignoring case.
		assertEquals(3, view.getAdapter().getCount());
		assertEquals("Björn Berg", view.getAdapter().getItem(0));
		assertEquals("carl Lind", view.getAdapter().getItem(1));
		assertEquals("Diana Weber", view.getAdapter().getItem(2));

		view.performItemClick(view.getAdapter().getView(1, null, view), 1, 1);
		// Result code 1 is the same code the challenge test feeds back to FacebookMessage.
		assertEquals(1, shadowOf(list).getResultCode());
		assertEquals("carl Lind", shadowOf(list).getResultIntent().getStringExtra("com.norratia.android.poc.friend"));
		assertTrue(list.isFinishing());
	}

	@Test
	public void closingAScreenWhileItLoadsClosesItsDialog() throws Exception {
		signIn();
		// An executor that drops every task keeps each load pending, so all three progress dialogs
		// are still open when the screens are torn down.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		ActivityController<?>[] screens = { Robolectric.buildActivity(PickFriendList.class).setup(),
				Robolectric.buildActivity(FacebookMessage.class, new Intent().putExtra(MESSAGE, "Go!")).setup(),
				Robolectric.buildActivity(Settings.class).setup() };
		screens[1].get().findViewById(R.id.btn_send).performClick();
		screens[2].get().findViewById(R.id.row_facebook).performClick();
		// One dialog per screen: the friend list loading, the message being sent and the Settings
		// login.
		assertEquals(3, ShadowDialog.getShownDialogs().size());
		for (ActivityController<?> screen : screens) {
			// Each screen goes through pause and stop before destroy, as Android would; afterwards
			// no dialog may still be showing.
			screen.pause().stop().destroy();
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}
	}

	@Test
	public void settingsLogInAndOutAndKeepTheSession() throws Exception {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		TextView facebook = settings.findViewById(R.id.lbl_facebook);
		assertEquals("Log in to Facebook", facebook.getText().toString());

		settings.findViewById(R.id.row_facebook).performClick();
		assertEquals("Log out from Facebook", facebook.getText().toString());
		// A fresh Facebook object restores from preferences, so the check proves the login was
		// written there; restore returns isSessionValid.
		Facebook restored = new Facebook("YOUR_FACEBOOK_APP_ID");
		assertTrue(SessionStore.restore(restored, settings));

		settings.findViewById(R.id.row_facebook).performClick();
		// Logout completes asynchronously, so the label is awaited on the main looper;
		// SessionStore.clear then leaves nothing valid to restore.
		await(() -> facebook.getText().toString().equals("Log in to Facebook"));
		assertFalse(SessionStore.restore(restored, settings));
	}

	@Test
	public void settingsRowsOpenCountryAndInstructions() {
		// The flag follows the saved index: 2 is expected to show argentina and, after the change,
		// 0 algeria.
		saveCountry(2);
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		ImageView flag = settings.findViewById(R.id.img_flag);
		assertEquals(R.drawable.argentina, shadowOf(flag.getBackground()).getCreatedFromResId());

		settings.findViewById(R.id.row_country).performClick();
		Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(ChooseCountry.class.getName(), pick.getComponent().getClassName());
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// ChooseCountry is not run here, so its write is made by hand before RESULT_OK is
		// delivered; Settings is expected to re-read the preference on that result.
		saveCountry(0);
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, null);
		assertEquals(R.drawable.algeria, shadowOf(flag.getBackground()).getCreatedFromResId());

		settings.findViewById(R.id.txt_medals_info).performClick();
		// Medals info opens Instructions in mode 3 and how-we-count in mode 4; the mode 4 bundle
		// is then given to Instructions to check its title and that the start button is GONE.
		assertEquals(3, next(settings).getBundleExtra(EXTRA_BUNDLE).getInt("com.norratia.android.poc.extra.mode"));
		settings.findViewById(R.id.txt_how_we_count).performClick();
		Bundle howWeCount = next(settings).getBundleExtra(EXTRA_BUNDLE);
		assertEquals(4, howWeCount.getInt("com.norratia.android.poc.extra.mode"));
		Instructions instructions = Robolectric.buildActivity(Instructions.class,
				new Intent().putExtra(EXTRA_BUNDLE, howWeCount)).setup().get();
		assertEquals("How we count", ((TextView) instructions.findViewById(R.id.text_instructions_title)).getText().toString());
		assertEquals(View.GONE, instructions.findViewById(R.id.btn_start).getVisibility());
	}
}
