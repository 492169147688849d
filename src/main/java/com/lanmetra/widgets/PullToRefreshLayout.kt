/*
 * A SwipeRefreshLayout that stops claiming a gesture once the finger moves sideways past the touch
 * slop. This leaves horizontal swipes to child views; any other movement is decided by the
 * superclass.
 */
package com.lanmetra.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlin.math.abs

class PullToRefreshLayout : SwipeRefreshLayout {
    private var mPrevX = 0f
    private val mTouchSlop: Int

    constructor(context: Context) : super(context) {
        val configuration = ViewConfiguration.get(getContext())
        // Touch slop in pixels, scaled for the device's density.
        mTouchSlop = configuration.scaledTouchSlop
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val configuration = ViewConfiguration.get(getContext())
        mTouchSlop = configuration.scaledTouchSlop
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            // Stores the x position of the down event; each later move is compared with this
            // point.
            MotionEvent.ACTION_DOWN -> mPrevX = MotionEvent.obtain(event).x
            MotionEvent.ACTION_MOVE -> {
                val eventX = event.x
                val xDiff = abs(eventX - mPrevX)
                // For example, with a slop of 8 px, a down at x=100 and a move to x=110 give a
                // difference of 10, so this returns false without asking super, and the refresh
                // gesture does not claim that move.
                if (xDiff > mTouchSlop) {
                    return false
                }
            }
        }
        return super.onInterceptTouchEvent(event)
    }
}
