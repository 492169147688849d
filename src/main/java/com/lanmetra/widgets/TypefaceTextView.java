/*
 * Adds a single switch for fading edges: the chosen direction turns that fading edge on and the
 * other off.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view whose text can fade out at its edges instead of being cut off.
 */
public class TypefaceTextView extends AppCompatTextView {
	public enum FadingEdge {
		NONE,
		HORIZONTAL,
		VERTICAL
	}

	public TypefaceTextView(Context context) {
		super(context);
	}

	public TypefaceTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TypefaceTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setFadingEdge(FadingEdge edge) {
		setHorizontalFadingEdgeEnabled(edge == FadingEdge.HORIZONTAL);
		setVerticalFadingEdgeEnabled(edge == FadingEdge.VERTICAL);
		// An ellipsis would hide the fade.
		if (edge == FadingEdge.HORIZONTAL) {
			// A later call with another edge does not restore the ellipsis; the view keeps none.
			setEllipsize(null);
		}
	}
}
