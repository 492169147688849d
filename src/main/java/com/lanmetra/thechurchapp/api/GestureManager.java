/*
 * Reads gestures from a web view by making itself that view's touch listener and feeding every
 * event to a GestureDetector. Each event goes to the listener's onContentTouch first, and only
 * then to the detector, which turns it into tap, scroll-direction and fling reports. The
 * remembered scroll direction is cleared on every ACTION_DOWN, so each new touch reports its first
 * direction once. onTouch always returns false, so the web view keeps scrolling and clicking as
 * usual. attachWebView moves the listener from one view to another, and release detaches it and
 * silences all reports.
 */
package com.lanmetra.thechurchapp.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;

/**
 * Watches the touches on a web view and reports taps, fast scrolls and the direction of vertical
 * scrolls to its listener (the screens hide and show their bars from these). The web view still
 * gets every touch.
 */
public class GestureManager implements View.OnTouchListener
{
	public interface GestureListener
	{
		/** A fling faster than a third of the system's maximum fling speed. */
		void onContentScrollFast();

		/** The content is scrolled toward its top (up) or its end; reported once per change of direction. */
		void onContentScrollVertical(boolean up);

		void onContentTapped();

		/** Every touch event, before the gestures are read from it. */
		void onContentTouch(View v, MotionEvent event);
	}

	/**
	 * Set to null by release; every callback checks for null before using it.
	 */
	private GestureListener listener;
	private WebView webView = null;
	private final GestureDetector detector;
	private final int touchSlop;
	private final int fastFlingVelocity;
	/**
	 * Direction last reported during the current touch; null means none has been reported since
	 * the finger went down.
	 */
	private Boolean lastScrollUp = null;

	public GestureManager(Context context, WebView webView, GestureListener listener)
	{
		this.listener = listener;
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		// A fling counts as fast above a third of the device maximum; for example, a maximum of
		// 9000 px/s gives a threshold of 3000 px/s.
		fastFlingVelocity = configuration.getScaledMaximumFlingVelocity() / 3;
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e)
			{
				if (GestureManager.this.listener != null)
					GestureManager.this.listener.onContentTapped();
				return false;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				// Reacts only to scrolls that are more vertical than horizontal and that have
				// moved farther than the touch slop from the down event. For example, with a slop
				// of 24 px, a move of 40 px in Y qualifies. When the down event is missing, the
				// slop test is skipped.
				if (GestureManager.this.listener != null && Math.abs(distanceY) > Math.abs(distanceX)
						&& (e1 == null || Math.abs(e2.getY() - e1.getY()) > touchSlop))
				{
					// A finger moving down (negative distance) scrolls the content toward its top.
					boolean up = distanceY < 0;
					// Reports only changes of direction, so a long drag in one direction produces
					// a single call instead of one per move event.
					if (lastScrollUp == null || lastScrollUp != up)
					{
						lastScrollUp = up;
						GestureManager.this.listener.onContentScrollVertical(up);
					}
				}
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				if (GestureManager.this.listener != null && Math.abs(velocityY) > fastFlingVelocity)
					GestureManager.this.listener.onContentScrollFast();
				return false;
			}
		});
		attachWebView(webView);
	}

	/**
	 * Watches this web view instead of the one watched so far.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public void attachWebView(WebView webView)
	{
		// Removes this manager from the old view so that view stops reporting here.
		if (this.webView != null)
			this.webView.setOnTouchListener(null);
		this.webView = webView;
		if (webView != null)
			webView.setOnTouchListener(this);
	}

	/**
	 * Stops watching and drops the listener.
	 */
	public void release()
	{
		attachWebView(null);
		listener = null;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// After release, touches pass through untouched and no gesture is read.
		if (listener == null)
			return false;
		// Clears the direction at the start of every touch, so the next scroll is reported even if
		// it goes the same way as the last one.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
			lastScrollUp = null;
		listener.onContentTouch(v, event);
		// The detector's return value is ignored; returning false leaves the event for the web
		// view to handle.
		detector.onTouchEvent(event);
		return false;
	}
}
