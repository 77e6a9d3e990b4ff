/*
 * Checks the country chooser on its two entry paths. Opened from a game setup, a tapped flag is
 * saved to preferences and SPGame is started with the incoming instrument. Opened with ACTION_PICK
 * from Settings, the tap only sets RESULT_OK. It also checks that the saved country's cell is
 * selected and drawn with the marked frame.
 */
package com.norratia.android.poc.activity;

import static com.norratia.android.poc.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;

import com.norratia.android.poc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChooseCountryTest {

	/**
	 * Clicks a cell as the framework would: the cell view comes from the adapter and the position
	 * doubles as the item id.
	 */
	private static void tap(ChooseCountry chooser, int position) {
		GridView grid = chooser.findViewById(R.id.countries_gridview);
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
	}

	@Test
	public void tappedFlagIsStoredAndTheGameStarts() {
		// Index 4 is saved first, so the adapter is expected to report cell 4 as selected and its
		// neighbour 5 as not.
		saveCountry(4);
		Intent intent = bundled("extra.mode", 1, "extra.instrument", 3);
		ChooseCountry chooser = Robolectric.buildActivity(ChooseCountry.class, intent).setup().get();
		GridView grid = chooser.findViewById(R.id.countries_gridview);
		assertEquals(68, grid.getAdapter().getCount());
		assertTrue(grid.getAdapter().getView(4, null, grid).isSelected());
		assertFalse(grid.getAdapter().getView(5, null, grid).isSelected());
		// laid out, the grid clears the saved cell's selection; it still shows the marked frame
		ImageView saved = (ImageView) grid.getChildAt(4 - grid.getFirstVisiblePosition());
		// getCurrent returns the drawable for the view's current state, so the frame is checked by
		// its resource id even though layout has cleared the selection.
		assertEquals(R.drawable.flag_frame_selected, shadowOf(saved.getDrawable().getCurrent()).getCreatedFromResId());
		ImageView other = (ImageView) grid.getChildAt(5 - grid.getFirstVisiblePosition());
		assertEquals(R.drawable.flag_frame, shadowOf(other.getDrawable().getCurrent()).getCreatedFromResId());
		assertEquals(R.drawable.austria, shadowOf(grid.getAdapter().getView(5, null, grid).getBackground()).getCreatedFromResId());

		tap(chooser, 7);
		// The default of -1 makes a missing write fail instead of passing as index 0.
		assertEquals(7, chooser.getSharedPreferences(PREFERENCES, 0).getInt(PREFERENCES + ".country", -1));
		Intent game = next(chooser);
		assertEquals(SPGame.class.getName(), game.getComponent().getClassName());
		// Only the instrument is carried over and checked; the mode passed in is not asserted on
		// the game intent.
		assertEquals(3, game.getBundleExtra(EXTRA_BUNDLE).getInt("com.norratia.android.poc.extra.instrument"));
		assertTrue(chooser.isFinishing());
	}

	@Test
	public void pickedFromSettingsItReturnsOk() {
		ChooseCountry chooser = Robolectric.buildActivity(ChooseCountry.class, new Intent(Intent.ACTION_PICK)).setup().get();
		tap(chooser, 2);
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		// In pick mode nothing is started; the chosen index is still written to the same
		// preference.
		assertNull(next(chooser));
		assertEquals(2, chooser.getSharedPreferences(PREFERENCES, 0).getInt(PREFERENCES + ".country", -1));
	}
}
