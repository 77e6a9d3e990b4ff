/*
 * Reads an energy value in Ws from the launching intent's bundle extra and shows it with exactly
 * one decimal and a comma separator. It then shows how many units of four comparison items that
 * energy amounts to: each count is the energy divided by the item's constant, truncated to a whole
 * number.
 */
package com.norratia.android.poc.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.norratia.android.poc.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * This activity presents the user with information about the spent energy.
 * 
 *
 */
public class EnergyInformation extends PocActivity {

	/** Energy in Ws per unit of each comparison item */
	public static final float AMPLIFIER = 1500;
	/**
	 * Each constant is a divisor in Ws per unit of the matching item below.
	 */
	public static final float GULASCH = 1260;
	public static final float SKI_BOOT = 115;
	public static final float HEADLAMP = 2;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.energy_information);
        Bundle bundle = getIntent().getBundleExtra("com.norratia.android.poc.extra.bundle");
        
        // If the key is absent, getFloat yields 0, and every count shown below is then 0.
        float ws = bundle.getFloat("com.norratia.android.poc.energy");
        
		// Calculate some human friendly numbers based on energy in ws/joule
		DecimalFormat energyFormat = (DecimalFormat) DecimalFormat.getInstance();
		// Grouping is off, and there is one integer and one fraction digit at minimum. For
		// example, 1234.56 formats as "1234,6" and 0.04 as "0,0".
		energyFormat.setMinimumFractionDigits(1);
		energyFormat.setMaximumFractionDigits(1);
		energyFormat.setMinimumIntegerDigits(1);
		energyFormat.setDecimalSeparatorAlwaysShown(true);
		energyFormat.setGroupingUsed(false);
		DecimalFormatSymbols decSymbols = energyFormat.getDecimalFormatSymbols();
		// Forces a comma regardless of the device locale.
		decSymbols.setDecimalSeparator(',');
		energyFormat.setDecimalFormatSymbols(decSymbols);
        
        TextView txtContributed = (TextView) findViewById(R.id.txt_energy);
        txtContributed.setText(energyFormat.format(ws) + " Ws");
        
        TextView txtMusic = (TextView) findViewById(R.id.lbl_music);
        TextView txtGulasch = (TextView) findViewById(R.id.lbl_gulasch);
        TextView txtSkiBoot = (TextView) findViewById(R.id.lbl_ski_boot);
        TextView txtHeadlamp = (TextView) findViewById(R.id.lbl_headlamp);
        
        // Use a decimal point for human friendly representation
		decSymbols.setDecimalSeparator('.');
		energyFormat.setDecimalFormatSymbols(decSymbols);
		
        // The int cast truncates rather than rounds. For example, ws 3000 gives 3000 / 1500 = 2
        // units, while 2999 gives 1.999 and shows "1".
        float music = ws / AMPLIFIER;
        txtMusic.setText(getString(R.string.energy_music, Integer.toString((int) music))); 
        float gulasch = ws / GULASCH;
        txtGulasch.setText(getString(R.string.energy_gulasch, Integer.toString((int) gulasch)));
        float skiBoots = ws / SKI_BOOT;
        txtSkiBoot.setText(getString(R.string.energy_ski_boots, Integer.toString((int) skiBoots)));
        // Same truncation: ws 3000 gives 3000 / 2 = 1500 headlamp units.
        float headlamps = ws / HEADLAMP;
        txtHeadlamp.setText(getString(R.string.energy_headlamp, Integer.toString((int) headlamps)));
    }
}
