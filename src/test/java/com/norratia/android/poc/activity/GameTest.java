/*
 * Plays the games with simulated sensor events on Robolectric's paused main looper, where idle
 * advances the clock and runs due tasks. shake feeds alternating accelerometer readings, and
 * spGame registers an accelerometer before building SPGame with an instrument in the extras
 * bundle. The tests cover single-player timing, energy, sounds and the result screen, the
 * inactivity end, volume keys, the two-player countdown and turn switch, the challenge result,
 * energy equivalents and the gradient text views.
 */
package com.norratia.android.poc.activity;

import static com.norratia.android.poc.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.LinearGradient;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.norratia.android.poc.R;
import com.norratia.android.poc.view.GradientTextView;
import com.norratia.android.poc.view.TitleTextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

	private static void idle(long millis) {
		// idleFor moves the looper clock forward and runs every task due in that span, so the
		// game's delayed timers fire at exact times.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Shakes the phone: hard swings back and forth, 50 ms apart */
	private static void shake(Context context, int swings) {
		SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// Each event flips x between 40 and -40, so consecutive readings swing in opposite
		// directions; 40 swings at 50 ms each take 2 seconds of clock time.
		for (int i = 0; i < swings; i++) {
			SensorEvent event = SensorEventBuilder.newBuilder()
					.setSensor(manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
					.setValues(new float[] { i % 2 == 0 ? 40 : -40, 0, 0 }).build();
			shadowOf(manager).sendSensorEventToListeners(event);
			idle(50);
		}
	}

	/**
	 * Builds a set-up SPGame with the given instrument; the accelerometer is added first so the
	 * sensor manager can return a default one.
	 */
	private static ActivityController<SPGame> spGame(int instrument) {
		addAccelerometer();
		return Robolectric.buildActivity(SPGame.class, bundled("extra.instrument", instrument)).setup();
	}

	@Test
	public void shakesAddEnergyAndDoneShowsTheResult() {
		ActivityController<SPGame> controller = spGame(1);
		SPGame game = controller.get();
		TextView timer = game.findViewById(R.id.txt_timer);
		assertEquals("0:00:00", timer.getText().toString());
		// Instrument 1 is expected to show the large cowbell image and play cowbell sounds.
		assertEquals(R.drawable.cowbell_large,
				shadowOf(((ImageView) game.findViewById(R.id.img_instrument)).getDrawable()).getCreatedFromResId());

		shake(game, 40);
		// 40 swings take 2 s and 500 ms more brings the clock to 2.5 s; the timer is expected to
		// show whole seconds, 0:00:02.
		idle(500);
		assertEquals("0:00:02", timer.getText().toString());
		// The energy text is expected with a comma before a single decimal digit.
		assertTrue(((TextView) game.findViewById(R.id.txt_energy)).getText().toString().matches("\\d+,\\d"));
		// the first shake is slow, later ones come 10 a second
		assertTrue(shadowOf(game.mSoundPool).wasResourcePlayed(R.raw.cowbell_1));
		assertTrue(shadowOf(game.mSoundPool).wasResourcePlayed(R.raw.cowbell_3));

		game.findViewById(R.id.btn_done).performClick();
		Intent intent = next(game);
		assertEquals(SPSessionInfo.class.getName(), intent.getComponent().getClassName());
		Bundle result = intent.getBundleExtra(EXTRA_BUNDLE);
		// time_played matches the whole seconds shown on the timer.
		assertEquals(2, result.getInt("com.norratia.android.poc.extra.time_played"));
		assertTrue(result.getFloat("com.norratia.android.poc.energy") > 0.5f);
		assertTrue(game.isFinishing());
		// After destroy and another second of idling, the looper must have no task scheduled, so
		// every timer and callback of the game has been removed.
		controller.pause().stop().destroy();
		idle(1000);
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void ratchetAlternatesItsSoundSetsAtTheTopRate() {
		SPGame game = spGame(3).get();
		// the accelerometer counts at most 25 shakes a second; the second one plays the B set
		game.onShake(0.1f, 25);
		game.onShake(0.1f, 25);
		assertTrue(shadowOf(game.mSoundPool).wasResourcePlayed(R.raw.ratchet_4));
	}

	@Test
	public void sixSecondsWithoutEnergyEndTheGame() {
		SPGame game = spGame(3).get();
		// At 6 s no activity has started yet; 1.1 s more lets the end check run, and time_played
		// reports 6.
		idle(6000);
		assertNull(next(game));
		idle(1100);
		assertEquals(6, next(game).getBundleExtra(EXTRA_BUNDLE).getInt("com.norratia.android.poc.extra.time_played"));
	}

	@Implements(AudioManager.class)
	public static class VolumeShadow extends ShadowAudioManager {
		/** Robolectric leaves this call out; it moves the suggested stream as a phone does. */
		@Implementation
		protected void adjustSuggestedStreamVolume(int direction, int streamType, int flags) {
			adjustStreamVolume(streamType, direction, flags);
		}
	}

	@Test
	@Config(shadows = VolumeShadow.class)
	public void volumeKeysChangeTheMusicStreamOnKeyUp() {
		SPGame game = spGame(2).get();
		AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		int volume = 5;
		// Key down is consumed but leaves the volume at 5; only key up moves it, one step up and
		// then one step down.
		assertTrue(game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void challengeCountsDownAndLetsBothPlayersCheer() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// The vs button opens Instructions in mode 2, whose start button leads to MPGame, so the
		// challenge is entered by the same path a user takes.
		main.findViewById(R.id.btn_vs).performClick();
		Intent intent = next(main);
		assertEquals(2, intent.getBundleExtra(EXTRA_BUNDLE).getInt("com.norratia.android.poc.extra.mode"));
		Instructions instructions = Robolectric.buildActivity(Instructions.class, intent).setup().get();
		instructions.findViewById(R.id.btn_start).performClick();
		intent = next(instructions);
		assertEquals(MPGame.class.getName(), intent.getComponent().getClassName());

		addAccelerometer();
		ActivityController<MPGame> controller = Robolectric.buildActivity(MPGame.class, intent).setup();
		MPGame game = controller.get();
		TextView title = game.findViewById(R.id.lbl_title);
		assertEquals("Player 1", title.getText().toString());
		assertTrue(game.findViewById(R.id.img_circle).isShown());
		// After 1.1 s the circle gives way to the countdown; the pause and resume must not restart
		// it, and 3.1 s more reaches the game's top bar.
		idle(1100);
		assertTrue(game.findViewById(R.id.img_countdown).isShown());
		// a pause during the countdown goes on counting down when the game resumes
		controller.pause().resume();
		idle(3100);
		assertTrue(game.findViewById(R.id.top_bar).isShown());
		shake(game, 40);
		// The 40 swings take 2 s, so 8 s more completes 10 s of player 1's turn and the title
		// switches to player 2.
		idle(10000 - 2000);
		assertEquals("Player 2", title.getText().toString());
		assertNull(next(game));
		// Player 2 never shakes; 14 s more ends that turn and starts MPSessionInfo, with energy2
		// at 0.
		idle(14000);

		intent = next(game);
		assertEquals(MPSessionInfo.class.getName(), intent.getComponent().getClassName());
		Bundle energies = intent.getBundleExtra(EXTRA_BUNDLE);
		assertTrue(energies.getFloat("com.norratia.android.poc.energy") > 0.5f);
		assertEquals(0f, energies.getFloat("com.norratia.android.poc.energy2"), 0f);
	}

	@Test
	public void challengeResultShowsTheWinner() {
		// energy2 is the larger value, so the player 2 winner title is expected.
		MPSessionInfo info = Robolectric.buildActivity(MPSessionInfo.class,
				bundled("energy", 1.2f, "energy2", 3.5f)).setup().get();
		assertEquals(R.drawable.title_winner_player2,
				shadowOf(((ImageView) info.findViewById(R.id.title_winner)).getDrawable()).getCreatedFromResId());
		assertEquals("Player 1 generated 1.2 Ws", ((TextView) info.findViewById(R.id.txt_player1)).getText().toString());
		assertEquals("Player 2 generated 3.5 Ws", ((TextView) info.findViewById(R.id.txt_player2)).getText().toString());

		// The second player's energy button passes that player's 3.5 Ws to EnergyInformation.
		info.findViewById(R.id.btn_energy_eq2).performClick();
		Intent energy = next(info);
		assertEquals(EnergyInformation.class.getName(), energy.getComponent().getClassName());
		assertEquals(3.5f, energy.getBundleExtra(EXTRA_BUNDLE).getFloat("com.norratia.android.poc.energy"), 0f);

		info.findViewById(R.id.btn_post_to_fb).performClick();
		Intent post = next(info);
		// After a loss the message says lost and keeps a ? for FacebookMessage's friend picker;
		// the challenge flag makes that picker available.
		assertEquals("I lost to ? in a cheering challenge, 1.2 Ws to 3.5 Ws.",
				post.getStringExtra("com.norratia.android.poc.extra.message"));
		assertTrue(post.getBooleanExtra("com.norratia.android.poc.extra.message_challenge", false));

		info.findViewById(R.id.btn_restart).performClick();
		assertTrue(info.isFinishing());
	}

	@Test
	public void energyInformationShowsEquivalents() {
		// For 3000 Ws each equivalent is expected in whole seconds: 2, 2, 26 and 1500.
		EnergyInformation info = Robolectric.buildActivity(EnergyInformation.class, bundled("energy", 3000f)).setup().get();
		assertEquals("3000,0 Ws", ((TextView) info.findViewById(R.id.txt_energy)).getText().toString());
		assertEquals("2 seconds of amplified music", ((TextView) info.findViewById(R.id.lbl_music)).getText().toString());
		assertEquals("2 seconds of cooking gulasch", ((TextView) info.findViewById(R.id.lbl_gulasch)).getText().toString());
		assertEquals("26 seconds of heated ski boots", ((TextView) info.findViewById(R.id.lbl_ski_boot)).getText().toString());
		assertEquals("1500 seconds of headlamp light", ((TextView) info.findViewById(R.id.lbl_headlamp)).getText().toString());
	}

	@Test
	public void titlesAndValuesDrawWithGradients() {
		// Both the title and the energy value are expected to carry a LinearGradient shader on
		// their paint.
		SPGame game = spGame(1).get();
		TitleTextView title = game.findViewById(R.id.lbl_game_title);
		assertEquals("CHEER", title.getText().toString());
		assertTrue(title.getPaint().getShader() instanceof LinearGradient);
		GradientTextView energy = game.findViewById(R.id.txt_energy);
		assertTrue(energy.getPaint().getShader() instanceof LinearGradient);
	}
}
