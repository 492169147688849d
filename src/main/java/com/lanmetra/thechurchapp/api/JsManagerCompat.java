/*
 * Exposes this object to page scripts under INTERFACE_NAME, but only when both a web view and a
 * delegate are given. Calls arrive on a script thread, and postMessage forwards each one through a
 * main-looper Handler. The delegate is read when the posted task runs, not when it is queued. So
 * messages still queued when destroy runs are dropped, and destroy removes the bridge from the
 * page.
 */
package com.lanmetra.thechurchapp.api;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * JavaScript bridge of the in-app browser: pages call window.JsManager.postMessage(text), and the
 * delegate gets the text on the main thread. Without a delegate no bridge is added.
 */
public class JsManagerCompat
{
	public static final String INTERFACE_NAME = "JsManager";

	public interface Delegate
	{
		void onJsMessage(String message);
	}

	private WebView webView;
	private Delegate delegate;
	/**
	 * Bound to the main looper so the delegate always runs on the UI thread, whichever thread the
	 * script call came in on.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	@SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
	public JsManagerCompat(WebView webView, Delegate delegate)
	{
		this.webView = webView;
		this.delegate = delegate;
		// Without a delegate nothing is registered, so pages see no JsManager object at all.
		if (webView != null && delegate != null)
			webView.addJavascriptInterface(this, INTERFACE_NAME);
	}

	/**
	 * Called by the page's JavaScript on a background thread.
	 */
	@JavascriptInterface
	public void postMessage(final String message)
	{
		// Only the message is captured; the delegate is checked inside run, so a destroy between
		// posting and running silently drops the message.
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (delegate != null)
					delegate.onJsMessage(message);
			}
		});
	}

	public void destroy()
	{
		// Both fields are set only by the constructor, so when both are still non-null here the
		// interface was added and can be removed.
		if (webView != null && delegate != null)
			webView.removeJavascriptInterface(INTERFACE_NAME);
		webView = null;
		delegate = null;
	}
}
