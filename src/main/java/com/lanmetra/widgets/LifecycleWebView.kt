/*
 * A WebView that pauses and resumes along with its hosting activity. It adds itself as a lifecycle
 * observer while attached to a window and removes itself on detach, but only when its context is
 * directly an AppCompatActivity; a wrapped context does not match.
 */
package com.lanmetra.widgets

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleWebView : WebView, DefaultLifecycleObserver {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context, attrs, defStyle
    )

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val context = context
        if (context is AppCompatActivity) {
            context.lifecycle.addObserver(this)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        val context = context
        if (context is AppCompatActivity) {
            context.lifecycle.removeObserver(this)
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        // Calls WebView's own onPause, which has no arguments, not this observer method.
        onPause()
    }

    override fun onResume(owner: LifecycleOwner) {
        // Calls WebView's own onResume, which has no arguments.
        onResume()
    }
}
