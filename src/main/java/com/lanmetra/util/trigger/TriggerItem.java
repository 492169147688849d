/*
 * Gson-populated trigger that, when executed, loads its showcase content and then waits until a
 * target view can be measured before navigating to a ShowcaseHomeFragment. The load callback sets
 * targetViewId and calls setActionForOnPreparedTargetView. That method either reports ready at
 * once or posts a TargetViewWaiter, which ends in updateTargetViewRect. HapticFeedbackManager is
 * marked busy from before navigation until the navigation succeeds or fails.
 */
package com.lanmetra.util.trigger;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.ActionHandlerListener;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.HapticFeedbackManager;
import com.lanmetra.widgets.showcase.ShowcaseContentHandler;
import com.lanmetra.widgets.showcase.ShowcaseHomeFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import com.lanmetra.thechurchapp.R;

public class TriggerItem{
	public interface OnReadyListener{
		public void onReady();
	}

	@Expose
	@SerializedName("trigger_key")
	public TriggerKey triggerKey;

	@Expose
	@SerializedName("actions")
	public ArrayList<ActionHandler> actions;

	@Expose
	@SerializedName("sapid")
	public String showcaseId;

	/**
	 * View.NO_ID means no target view, so readiness is reported at once and no rectangle is measured.
	 */
	public int targetViewId = View.NO_ID;
	/**
	 * Last measured target bounds in window coordinates; null until measured, and reset to null
	 * when the target view cannot be found.
	 */
	public Rect targetViewRect = null;

	public void execute(final Context context){
		// Only a first action that is a ShowcaseContentHandler does anything; any other trigger is
		// ignored.
		if (getHandler() instanceof ShowcaseContentHandler){
			ShowcaseContentHandler actionHandler = (ShowcaseContentHandler)getHandler();
			actionHandler.setOnContentLoadedListener(new ShowcaseContentHandler.OnContentLoadedListener(){
				@Override
				public void onContentLoaded(ContentHandler loadedContent){
					final ActionHandlerListener actionHandlerListener = new ActionHandlerListener(){
						@Override
						public void onSuccess(){
							HapticFeedbackManager.setPerformingTask(false);
						}

						@Override
						public void onError(String message){
							HapticFeedbackManager.setPerformingTask(false);
						}
					};

					final ShowcaseHomeFragment fragment = new ShowcaseHomeFragment().setShowcaseId(showcaseId);
					ActionHandler handler = getHandler();
					if (handler instanceof ShowcaseContentHandler){
						ShowcaseContentHandler contentHandler = (ShowcaseContentHandler)handler;
						contentHandler.setItemId(null);
					}

					HapticFeedbackManager.setPerformingTask(true);
					// The showcase opens once its target view (the main screen's toolbar) can be measured.
					targetViewId = R.id.main_toolbar;
					setActionForOnPreparedTargetView(context, new OnReadyListener(){
						@Override
						public void onReady(){
							NavigationHandler.navigateOrShowError(handler, context, fragment, actionHandlerListener);
						}
					});
				}
			});
			actionHandler.loadData();
		}
	}

	public ActionHandler getHandler(){
		// Null when actions is null or empty; otherwise only the first action counts.
		return actions != null && !actions.isEmpty() ? actions.get(0) : null;
	}

	public void setActionForOnPreparedTargetView(final Context context, final OnReadyListener listener){
		if (targetViewId != View.NO_ID){
			// The weak reference keeps the pending waiter from holding the Activity; if the
			// context is collected, the waiter does nothing.
			final WeakReference<Context> contextRef = new WeakReference<>(context);
            Handler handler = new Handler(Looper.getMainLooper());
			// Posting always defers the check to a later message on the main thread, even when
			// this is called from the main thread.
			handler.post(new TargetViewWaiter(this, listener, contextRef));
		}else if (listener != null){
			listener.onReady();
		}
	}

	public Rect updateTargetViewRect(Context context){
		if (targetViewId != View.NO_ID){
			// When the context is not an Activity, or targetViewId is NO_ID, the previously stored
			// rect is returned unchanged.
			if (context instanceof Activity){
				View view = ((Activity)context).findViewById(targetViewId);
				if (view != null){
					int[] location = new int[2];
					view.getLocationInWindow(location);
					int left = location[0];
					int top = location[1];

					// Don't include padding if this is a Chat icon
					if (targetViewId != R.id.menuitem_chat){
						// The origin shifts by half the difference of opposing paddings, using
						// integer division: paddingLeft 16 and paddingRight 8 move left by 4,
						// while 8 and 16 move it by -4.
						left += (view.getPaddingLeft() - view.getPaddingRight()) / 2;
						top += (view.getPaddingTop() - view.getPaddingBottom()) / 2;
					}

					// Width and height stay the view's full size; only the origin moves.
					targetViewRect = new Rect(left, top, view.getWidth() + left, view.getHeight() + top);
				}else{
					targetViewRect = null;
				}
			}
		}

		return targetViewRect;
	}
}
