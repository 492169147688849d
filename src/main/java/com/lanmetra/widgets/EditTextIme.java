/*
 * Passes every key event that arrives before the input method handles it to a listener, then lets
 * normal handling go on.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Edit text that reports the keys reaching it while the soft keyboard is up (back, enter), so the
 * owner can end editing.
 */
public class EditTextIme extends AppCompatEditText {
	public interface OnImeListener {
		void onImeKey(int keyCode, KeyEvent event);
	}

	private OnImeListener onImeListener;

	public EditTextIme(Context context) {
		super(context);
	}

	public EditTextIme(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditTextIme(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setOnImeListener(OnImeListener listener) {
		this.onImeListener = listener;
	}

	/**
	 * The listener cannot consume a key, because the result is always the superclass's. It also
	 * sees both the down and the up event of each key, so it should check event.getAction().
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (onImeListener != null) {
			onImeListener.onImeKey(keyCode, event);
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
