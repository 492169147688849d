/*
 * Pre-draw hook that retries the trigger's target-rect measurement on each frame. Once a rect
 * exists, it unregisters itself and reports readiness.
 */
package com.lanmetra.util.trigger;

import android.view.View;
import android.view.ViewTreeObserver;

class TargetPreDrawListener implements ViewTreeObserver.OnPreDrawListener{
	final TargetViewWaiter waiter;
	final View view;

	TargetPreDrawListener(TargetViewWaiter waiter, View view){
		this.waiter = waiter;
		this.view = view;
	}

	@Override
	public boolean onPreDraw(){
		if (waiter.item.updateTargetViewRect(waiter.contextRef.get()) != null){
			if (this.view.getViewTreeObserver().isAlive()){
				this.view.getViewTreeObserver().removeOnPreDrawListener(this);
			}

			waiter.listener.onReady();
		}
		// Returning true lets the current frame draw whether or not the target was found.
		return true;
	}
}
