/*
 * Builds and shows a cancelable progress dialog with a bold title above a spinning image, in the
 * progressbardialog style. show() creates the dialog, builds a centred vertical layout in code,
 * sets it as the content and shows it. It then returns the dialog, so callers keep that reference
 * to dismiss it later.
 */
package com.norratia.android.poc.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norratia.android.poc.R;

public class PocProgressDialog extends Dialog {

	public PocProgressDialog(Context context) {
		// Passes theme 0, which the two-argument constructor never reads.
		this(context, 0);
	}

	/**
	 * @param context
	 *            Context in which the dialog is to be shown
	 * @param theme
	 *            Ignored; the progressbardialog style is always used
	 */
	public PocProgressDialog(Context context, int theme) {
		super(context, R.style.progressbardialog);

	}

	public static PocProgressDialog show(Context context, CharSequence title) {
		PocProgressDialog dialog = new PocProgressDialog(context);

		dialog.setCancelable(true);

		// The window exists once the dialog is constructed, so the blur flag can be added before
		// show(); it blurs whatever lies behind the dialog.
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

		ImageView imgSpinner = new ImageView(context);
		imgSpinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		imgSpinner.setImageResource(R.drawable.spinner_shape);
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.spinner);
		imgSpinner.startAnimation(anim);

		LinearLayout linLayout = new LinearLayout(context);
		linLayout.setOrientation(LinearLayout.VERTICAL);
		linLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		linLayout.setGravity(Gravity.CENTER);

		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The 20 pixel bottom margin spaces the title from the spinner added below it.
		textParams.setMargins(0, 0, 0, 20);

		TextView progressTitle = new TextView(context);
		progressTitle.setTextColor(context.getResources().getColor(
				R.color.forground_text));
		progressTitle.setTextSize(16);
		progressTitle.setShadowLayer(0.5f, 0.5f, 0.5f, Color.WHITE);
		progressTitle.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		progressTitle.setText(title);
		progressTitle.setLayoutParams(textParams);

		// The title is added first, so the vertical layout places it above the spinner.
		linLayout.addView(progressTitle);
		linLayout.addView(imgSpinner);

		dialog.setContentView(linLayout);

		// The dialog is already visible when returned, so callers only need to dismiss it.
		dialog.show();

		return dialog;

	}

}
