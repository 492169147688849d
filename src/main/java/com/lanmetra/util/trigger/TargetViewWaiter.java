/*
 * Runnable posted to the main thread that waits for the main toolbar to be laid out before
 * measuring the trigger's target view. If the toolbar is detached, not yet laid out or mid-layout,
 * it hands off to a TargetPreDrawListener; otherwise it measures at once. Nothing happens when the
 * context is gone, is not an Activity or lacks the toolbar.
 */
package com.lanmetra.util.trigger;

import androidx.core.view.ViewCompat;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.lang.ref.WeakReference;

import com.lanmetra.thechurchapp.R;

class TargetViewWaiter implements Runnable{
	final TriggerItem item;
	final TriggerItem.OnReadyListener listener;
	final WeakReference<Context> contextRef;

	TargetViewWaiter(TriggerItem item, TriggerItem.OnReadyListener listener, WeakReference<Context> contextRef){
		this.item = item;
		this.listener = listener;
		this.contextRef = contextRef;
	}

	@Override
	public void run(){
		// Get the root view that has the view we want (main_toolbar)
		if (listener != null){
			Context context = contextRef.get();
			View rootView = null;
			if (context instanceof Activity){
				rootView =	((Activity)context).findViewById(R.id.main_toolbar);
			}

			if (rootView != null){
				// Check for layout and possibly add a listener
				if (!ViewCompat.isAttachedToWindow(rootView) || !ViewCompat.isLaidOut(rootView) || ViewCompat.isInLayout(rootView)){
					rootView.getViewTreeObserver().addOnPreDrawListener(new TargetPreDrawListener(this, rootView));
				}else{
					// If no rect comes back here, no pre-draw listener is added, so onReady is
					// never called later.
					if (item.updateTargetViewRect(context) != null){
						listener.onReady();
					}
				}
			}
		}
	}
}
