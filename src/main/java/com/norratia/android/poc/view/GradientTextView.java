/*
 * Fills TextView glyphs with a vertical gradient instead of a flat color. Each constructor runs
 * the matching TextView constructor and then calls init, which puts the shader on the view's own
 * paint. Drawing is left to TextView.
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
public class GradientTextView extends TextView {

	private static final int GRADIENT_START = Color.parseColor("#fbbd18");
	private static final int GRADIENT_MID = Color.parseColor("#fbdd31");
	private static final int GRADIENT_END = Color.parseColor("#f07c00");

	public GradientTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public GradientTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GradientTextView(Context context) {
		super(context);
		init();
	}

	private void init() {
		TextPaint paint = getPaint();
		// Font spacing is read only once here, so the gradient covers the line height for the text
		// size in effect at construction.
		float height = paint.getFontSpacing();
		// Stops 0.5 and 0.6 share the mid color, which gives a solid band. At 20 px spacing, y 10
		// to 12 is flat mid color, and CLAMP keeps the end color below y 20.
		LinearGradient textShader = new LinearGradient(
				0, 0, 0, height,
				new int[] { GRADIENT_START, GRADIENT_MID, GRADIENT_MID, GRADIENT_END },
				new float[] { 0, 0.5f, 0.6f, 1f },
				Shader.TileMode.CLAMP
		);
		paint.setShader(textShader);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

}
