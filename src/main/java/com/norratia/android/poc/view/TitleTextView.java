/*
 * Fills TextView glyphs with a vertical gradient and adds a thin white shadow. Both are set on the
 * view's paint by init, which runs after each constructor's super call. Drawing is left to
 * TextView.
 */
package com.norratia.android.poc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressWarnings("unused")
public class TitleTextView extends TextView {

	private static final int GRADIENT_START = Color.parseColor("#1094d0");
	private static final int GRADIENT_MID = Color.parseColor("#70cfed");
	private static final int GRADIENT_END = Color.parseColor("#0a74a4");

	public TitleTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public TitleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TitleTextView(Context context) {
		super(context);
		init();
	}

	private void init() {
		TextPaint paint = getPaint();
		// Read only once, so later text-size changes do not rescale the gradient.
		float height = paint.getFontSpacing();
		// The three stops are evenly spaced. At 20 px spacing, the start color is at y 0, mid at y
		// 10, and end at y 20, with CLAMP holding the end color below that.
		LinearGradient textShader = new LinearGradient(
				0, 0, 0, height,
				new int[] { GRADIENT_START, GRADIENT_MID, GRADIENT_END },
				new float[] { 0, 0.5f, 1f },
				Shader.TileMode.CLAMP
		);
		paint.setShader(textShader);
		// Adds a white shadow with a 1 px blur radius, shifted 1 px down, drawn beneath the
		// gradient-filled glyphs.
		paint.setShadowLayer(1, 0, 1, Color.WHITE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

}
