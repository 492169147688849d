/*
 * Intercepts setText. Text for a detached or hidden view, or text equal to the current text, is
 * applied at once; any other change runs as two 150 ms alpha animations, with the real text
 * swapped in between them.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view whose text changes fade: the old text fades out, the new one fades in. Used for
 * toolbar and action-mode titles. Before the view is shown the text is set at once.
 */
public class FadingTextView extends AppCompatTextView {
	private static final long FADE_DURATION_MS = 150;

	public FadingTextView(Context context) {
		super(context);
	}

	public FadingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FadingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void setText(final CharSequence text, final BufferType type) {
		// This also covers the calls made during construction and inflation, before the view is
		// attached.
		if (!isAttachedToWindow() || getVisibility() != VISIBLE || TextUtils.equals(text, getText())) {
			super.setText(text, type);
			return;
		}

		// Cancelling drops the pending end action, so during quick changes only the latest text is
		// shown. The new fade starts from whatever alpha the cancelled fade had reached.
		animate().cancel();
		animate().alpha(0f).setDuration(FADE_DURATION_MS).withEndAction(new Runnable() {
			@Override
			public void run() {
				FadingTextView.super.setText(text, type);
				animate().alpha(1f).setDuration(FADE_DURATION_MS);
			}
		});
	}
}
