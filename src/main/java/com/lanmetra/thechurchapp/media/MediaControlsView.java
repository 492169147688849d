/*
 * Overlays media playback with fading top and bottom controls, gradients and an optional overlay
 * view, and keeps them in step with the shared PlaybackController singleton. Controller property
 * changes run refreshViews or onPlayerStateChanged. These reach applyControlsVisible and
 * refreshControlsState, which show the controls, sync the activity's system bars and queue a 3
 * second auto-hide through HideControlsHandler. A hide runs startHideAnimation, then
 * onAnimationEnd applies the final visibility and resetAnimators restores alpha for the next run.
 * Insets come from the decor view below API 28 and from applied window insets from 28 on, and
 * onConfigurationChanged calls release before it runs commonInit again.
 */
package com.lanmetra.thechurchapp.media;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.Observable;
import androidx.databinding.ViewDataBinding;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.ReactPlatformBridge;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.thechurchapp.BR;
import com.lanmetra.thechurchapp.R;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public final class MediaControlsView extends ConstraintLayout implements Animator.AnimatorListener, View.OnClickListener {
	/**
	 * Message code for the pending auto-hide; HANDLER_DELAY is its delay in milliseconds.
	 */
	private static final int HANDLER_HIDE_CONTROLS = 1;
	private static final int HANDLER_DELAY = 3000;

	/**
	 * Last state seen by refreshViews, compared with the new one to decide when to switch between
	 * the video frame and the info views.
	 */
	private PlayerState playbackState;
	private ViewDataBinding binding;
	private Handler hideHandler = new HideControlsHandler(this);
	private AnimatorSet controlsAnimator;
	/**
	 * Whether the controls are meant to be shown; starts true and is read by the auto-hide check,
	 * the click toggle and the inset capture.
	 */
	private boolean controlsVisible;
	/**
	 * Static, so the last system UI flags are shared by all instances; from API 31 it holds 1 or 0
	 * for visible or hidden system bars, below that View.SYSTEM_UI_FLAG bits.
	 */
	private static int systemUiFlags;

	/**
	 * Current system window insets, bound to the layout as systemUIInsets; each capture replaces
	 * it with a new Rect.
	 */
	public Rect systemInsets;
	private View overlayView; // optional view to overlay controls

	/**
	 * A change to pictureInPictureActive reapplies control visibility through
	 * onPlayerStateChanged; any other controller property refreshes the child views.
	 */
	private final Observable.OnPropertyChangedCallback propertyCallback = new Observable.OnPropertyChangedCallback() {
		@Override
		public void onPropertyChanged(Observable sender, int propertyId) {
			if (propertyId == BR.pictureInPictureActive) {
                onPlayerStateChanged();
            }
			else {
                refreshViews();
            }
		}
	};

	public MediaControlsView(Context context, View overlay) {
		super(context);

		playbackState = PlayerState.Idle;
		controlsAnimator = null;
		controlsVisible = true;
		// Created before commonInit because commonInit binds this Rect right away.
		systemInsets = new Rect();
		overlayView = overlay;

		commonInit();
	}

	/**
	 * Binds the current insets and executes pending bindings so the layout uses them at once
	 * rather than on a later frame; does nothing once release has cleared the binding.
	 */
	private void refreshBindings() {
		if (binding != null) {
			binding.setVariable(BR.systemUIInsets, systemInsets);
			binding.notifyPropertyChanged(BR.systemUIInsets);
			binding.executePendingBindings();
		}
	}

	/**
	 * Only a FullscreenFragmentActivity host supplies a decor view; with any other context no
	 * insets are read.
	 */
	private void attachPreDrawListener() {
		View decorView = (getContext() instanceof FullscreenFragmentActivity) ? ((FullscreenFragmentActivity) getContext()).getWindow().getDecorView() : null;
		if (decorView == null) {
            return;
        }

		final View rootView = decorView;
		getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Waits for a pass with a nonzero width, then unregisters itself so the insets are
                // read once; returning true lets every draw go ahead.
                if (MediaControlsView.this.getWidth() > 0) {
                    if (getViewTreeObserver().isAlive()) {
                        getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    if (rootView != null) {
                        systemInsets = DeviceUtils.getSystemInsets(rootView);
                        refreshBindings();
                    }
                }
                return true;
            }
        });
	}

	/**
	 * Cancels any queued hide first, so a later schedule starts the 3 second delay afresh.
	 */
	private void refreshControlsState() {
		scheduleAutoHide(false);

		// When the controls can't be hidden, the control views and system bars are forced visible.
		if (shouldHideControls()) {
			setControlViewsVisible(true);
			setActivityControlsVisible(true);
		}

		// Re-arms the auto-hide only when the controls are showing and eligible.
		if (shouldAutoHide()) {
			scheduleAutoHide(true);
		}

		updateOverlayVisibility();
	}

	/**
	 * True only with a current item that has video, is playing and is in the Started state.
	 */
	private boolean canShowControls() {
		PlaybackController controller = PlaybackController.getInstance();
		PlayerState state = controller.getState();
		return (PlaybackController.getInstance().getCurrentItem() != null) && PlaybackController.getInstance().hasVideo && 
				PlaybackController.getInstance().isPlaying() && state == PlayerState.Started;
	}
	
	private void commonInit() {
		// Layout preview path: inflates without data binding and skips the controller, animators
		// and callback.
		if (isInEditMode()) {
			ViewUtils.inflate(R.layout.media_layout, this, getContext());
			return;
		}

        // Attaches the inflated layout to this view and binds the controller and insets that the
        // layout expressions read.
        binding = DataBindingUtil.inflate((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE), R.layout.media_layout, this, true);
        binding.setVariable(BR.mediaPlayback, PlaybackController.getInstance());
        binding.setVariable(BR.systemUIInsets, systemInsets);
        ViewUtils.applyMarginPercent(binding, R.dimen.sdw_margin_percent_default);

        // add the overlay view if it exists
        if (overlayView != null) {
            // Constraining all four edges to the parent centers the wrap-content overlay; index 0
            // puts it beneath the holder's other children in drawing order.
            final ConstraintLayout overlayHolder = findViewById(R.id.omni_overlay_holder_view);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.startToStart = LayoutParams.PARENT_ID;
            lp.endToEnd = LayoutParams.PARENT_ID;
            lp.topToTop = LayoutParams.PARENT_ID;
            lp.bottomToBottom = LayoutParams.PARENT_ID;
            overlayHolder.addView(overlayView, 0, lp);
        }

        // Lets children draw outside this view's bounds and over its padding.
        setClipChildren(false);
        setClipToPadding(false);

        setupAnimators();
        refreshViews();

        // Registered after the views exist; release removes it again.
        PlaybackController.getInstance().addOnPropertyChangedCallback(propertyCallback);
	}

	/**
	 * Fades a view from opaque to transparent; resetAnimators plays it in reverse to undo this.
	 */
	private Animator createFadeAnimator(View view) {
		return ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
	}
	
	/**
	 * From API 31, flags comes from onApplyWindowInsets, and a change to 1 (system bars now
	 * visible) shows the controls.
	 */
	private void applySystemUiFlags(int flags) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (flags == 1 && systemUiFlags != flags) {
				applyControlsVisible(true);
			}

			systemUiFlags = flags;
			return;
		}

		// Below API 31 the XOR finds changed bits, and the controls are shown when the
		// hide-navigation bit changed and is now clear. Example: previous flags HIDE_NAVIGATION
		// and new flags 0 give diff HIDE_NAVIGATION with the bit absent from flags, so the
		// controls appear.
		int diff = flags ^ systemUiFlags;
		systemUiFlags = flags;
		if (((diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) &&
			((flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0))
		{
			applyControlsVisible(true);
		}		
	}
	
	private void setupAnimators() {
		setOnClickListener(this);
		// All four views fade together in one set, so the first child's started state stands for
		// the whole set.
		Animator[] animators = new Animator[] { 
			createFadeAnimator(findViewById(R.id.top_controls)),
			createFadeAnimator(findViewById(R.id.bottom_controls)),
			createFadeAnimator(findViewById(R.id.media_top_gradient)),
			createFadeAnimator(findViewById(R.id.media_bottom_gradient))
		};
		controlsAnimator = new AnimatorSet();
		controlsAnimator.playTogether(animators);
		controlsAnimator.setDuration(750);
		controlsAnimator.setInterpolator(new AccelerateInterpolator());
		controlsAnimator.addListener(this);
		// The listener holds the view only weakly.
		WeakReference<MediaControlsView> viewRef = new WeakReference<>(this);

		// Below API 31 system UI visibility arrives through this listener; from 31
		// onApplyWindowInsets feeds the same method.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					MediaControlsView view = viewRef.get();
					if (view == null) {
                        return;
                    }
					view.applySystemUiFlags(visibility);
				}
			});
		}

		// Below API 28 the controls start shown; from 28 they start shown only when they can't be
		// hidden, and hidden otherwise.
		if (!hasDisplayCutoutSupport()) {
            applyControlsVisible(true);
        }
		else {
            applyControlsVisible(shouldHideControls());
        }
	}

	/**
	 * Removes the listener, which startHideAnimation adds back, and reverses each child with zero
	 * duration so alpha snaps back to 1. The set's duration stays 0 afterwards, which is why
	 * onClick and the handler set one before starting.
	 */
	private void resetAnimators() {
		if (controlsAnimator != null) {
			controlsAnimator.removeListener(this);
			controlsAnimator.setDuration(0);
			Collection<Animator> childAnimators = controlsAnimator.getChildAnimations();
			for (Animator child : childAnimators) {
				child.setDuration(0);
				((ObjectAnimator)child).reverse();
			}
		}		
	}

	/**
	 * Removing first keeps at most one hide message queued, and visible=false only cancels; a new
	 * message is posted only while the controller is Started and playing.
	 */
	private void scheduleMessage(int what, int delay, boolean visible) {
		hideHandler.removeMessages(what);

        if (visible && (PlaybackController.getInstance().getState() == PlayerState.Started) && PlaybackController.getInstance().isPlaying()) {
			Message msg = hideHandler.obtainMessage(what);
			hideHandler.sendMessageDelayed(msg, delay);
		}
	}	
	
	/* Returns whether or not the top / bottom controls are eligible to be auto
	 * hidden. If they're already hidden, or can never be shown, returns false
	 * since there's no reason to put a message on the queue.
	 */
	private boolean shouldAutoHide() {
		// don't do anything if there's nothing to hide!
		if (!canShowControls()) return false;
		// Controls that must stay on screen are never auto-hidden.
		if (shouldHideControls()) return false;
		
		// if the controls are already hidden, there's no need
		// to schedule a message.
		if (!controlsVisible) return false;
		return true;	
	}

	/**
	 * Callers treat true as the case where the controls stay shown: no window focus, an audio-only
	 * item or one without video, buffering, an error, or any state other than Started.
	 */
	private boolean shouldHideControls() {
		return !this.hasWindowFocus() || PlaybackController.getInstance().isAudioOnly || 
				!PlaybackController.getInstance().hasVideo || PlaybackController.getInstance().isBuffering() || 
				PlaybackController.getInstance().isError() || PlaybackController.getInstance().getState() != PlayerState.Started;		
	}

	private void setControlViewsVisible(boolean visible) {
		// Hidden views become INVISIBLE and keep their layout space; locked controls hide all
		// four, and the top gradient also needs video.
		ViewUtils.setVisibility(findViewById(R.id.top_controls), visible && !PlaybackController.getInstance().isControlsLocked(), View.INVISIBLE, false);
		ViewUtils.setVisibility(findViewById(R.id.bottom_controls), visible && !PlaybackController.getInstance().isControlsLocked(), View.INVISIBLE, false);
		ViewUtils.setVisibility(findViewById(R.id.media_top_gradient), visible && PlaybackController.getInstance().hasVideo && !PlaybackController.getInstance().isControlsLocked(), View.INVISIBLE, false);
		ViewUtils.setVisibility(findViewById(R.id.media_bottom_gradient), visible && !PlaybackController.getInstance().isControlsLocked(), View.INVISIBLE, false);
	}

	/**
	 * System bars are driven only when the host is a FullscreenFragmentActivity.
	 */
	private void setActivityControlsVisible(boolean visible) {
		if (getContext() instanceof FullscreenFragmentActivity) {
            ((FullscreenFragmentActivity)getContext()).setSystemBarsVisible(visible);
        }
	}

	private void applyControlsVisible(final boolean visible) {
		// The React side is told of the coming visibility before any view changes.
		ReactPlatformBridge.Companion.emitEventWithMap(getContext(), "playControlsWillAppear", new HashMap<String,Object>() {{
            put("show", visible);
        }});

		// Set before refreshControlsState so shouldAutoHide sees the new value.
		controlsVisible = visible;

		setControlViewsVisible(visible);
		refreshControlsState();		
		// Runs last, so it overrides the system-bar state that refreshControlsState may have set.
		setActivityControlsVisible(visible);
	}

	private boolean hasDisplayCutoutSupport() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P);
	}

	/**
	 * Refreshes each child view that is present, then handles the video/info switch, the shutter
	 * and the control state.
	 */
	public void refreshViews() {
		// update video frame
		MediaVideoFrame videoFrame = findViewById(R.id.video_frame);
		if (videoFrame != null) {
            videoFrame.updateAttachState();
        }

		// handle background / info view visibility
		MediaBackgroundView bgView = findViewById(R.id.media_background_view);
		if (bgView != null) {
            bgView.refreshPlaybackState();
        }

		// update player info
		MediaInfoView infoView = findViewById(R.id.media_info_view);
		if (infoView != null) {
            infoView.refresh();
        }

		// update top control state
		MediaTopControls topControls = findViewById(R.id.top_controls);
		if (topControls != null) {
            topControls.refreshState();
        }

		// update bottom control state
		MediaBottomControls bottomControls = findViewById(R.id.bottom_controls);
		if (bottomControls != null) {
            bottomControls.refreshState();
        }

		// switch between the video frame and the info views when the player starts up
		PlayerState oldState = playbackState;
		PlayerState newState = PlaybackController.getInstance().getState();
		playbackState = newState;

		// The switch runs on the first update after Idle and whenever the controller enters
		// Preparing. Example: an audio-only item without video gives showInfo true, hiding the
		// video frame and showing the background and info views.
		if (oldState == PlayerState.Idle || newState == PlayerState.Preparing) {
			// The info views show when the player plays audio only and the item either has no video
			// or isn't playing. Otherwise the video frame is shown.
			boolean showInfo = PlaybackController.getInstance().isAudioOnly &&
                (!PlaybackController.getInstance().hasVideo || !PlaybackController.getInstance().isPlaying());
			ViewUtils.setVisible(findViewById(R.id.video_frame), !showInfo);
			ViewUtils.setVisible(findViewById(R.id.media_background_view), showInfo);
			ViewUtils.setVisible(findViewById(R.id.media_info_view), showInfo);

			ImageView bottomGradient = findViewById(R.id.media_bottom_gradient);
            if (bottomGradient != null) {
                // Dark gradient over video, light gradient otherwise.
                bottomGradient.setImageResource(PlaybackController.getInstance().hasVideo ? R.drawable.nowplaying_bottom_controls_gradient_dark : R.drawable.nowplaying_bottom_controls_gradient_light);
            }
		}

		// update the shutter
		ViewUtils.setVisible(findViewById(R.id.video_shutter_view), !PlaybackController.getInstance().isShutterHidden());

		// update controls
		refreshControlsState();
	}

	/**
	 * Unregisters from the controller first so no callback reaches views that are being torn down.
	 */
	public void release() {
		PlaybackController.getInstance().removeOnPropertyChangedCallback(propertyCallback);

		MediaTopControls topControls = findViewById(R.id.top_controls);
		if (topControls != null) {
            topControls.releaseListeners();
        }

		// release video frame
		MediaVideoFrame videoFrame = findViewById(R.id.video_frame);
		if (videoFrame != null) {
            videoFrame.release();
        }
		
		binding = null;		
		resetAnimators();

		ConstraintLayout overlayHolder = findViewById(R.id.omni_overlay_holder_view);
        // Detaches the overlay so commonInit can add the same view to a new holder, since a view
        // can have only one parent.
        overlayHolder.removeAllViews();
        removeAllViews();
		// Back to Idle so the next refreshViews reruns the video/info switch.
		playbackState = PlayerState.Idle;
	}

	/**
	 * Cleared first so onAnimationEnd applies the hidden state, and any pending hide is cancelled.
	 */
	public void startHideAnimation() {
		controlsVisible = false;
		scheduleAutoHide(false);
		
		// begin the hiding animation
		List <Animator> children = controlsAnimator.getChildAnimations();
		Animator initChild = children.get(0);

		// no need to begin the animator if it's already running
		if (!initChild.isStarted()) {
			// Leaves this view as the set's only listener, since resetAnimators removed it.
			controlsAnimator.removeAllListeners();
			controlsAnimator.addListener(this);
			// System bars hide as the fade starts; the controls' final state is applied when it
			// ends.
			controlsAnimator.start();

			// hide the system bars
			setActivityControlsVisible(false);			
		}		
	}

	@Override
	public void onAnimationCancel(Animator animation) {
	}

	/**
	 * Applies the final state once the fade ends; controls that can't be hidden are brought back.
	 */
	@Override
	public void onAnimationEnd(Animator animation) {
		// controls that can't be hidden are shown again
		if (shouldHideControls()) {
            controlsVisible = true;
        }

		applyControlsVisible(controlsVisible);
		
		// reset animation properties for the next time we animate
		resetAnimators();		
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}

	@Override
	public void onAnimationStart(Animator animation) {
	}

	@Override
	public WindowInsets onApplyWindowInsets(WindowInsets insets) {
		WindowInsets result = super.onApplyWindowInsets(insets);

		// from API 28 the insets are taken from the applied window insets
		if (hasDisplayCutoutSupport()) {
			// Insets are captured only while the controls are shown, so values from a window with
			// hidden bars are not stored.
			if (controlsVisible) {
				systemInsets = new Rect();
				systemInsets.top = result.getSystemWindowInsetTop();
				systemInsets.bottom = result.getSystemWindowInsetBottom();
				systemInsets.left = result.getSystemWindowInsetLeft();
				systemInsets.right = result.getSystemWindowInsetRight();
				
				refreshBindings();
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// Reports system-bar visibility to applySystemUiFlags as 1 or 0.
			applySystemUiFlags(result.isVisible(WindowInsets.Type.systemBars()) ? 1 : 0);
		}

		return result;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// below API 28 the insets are read from the decor view before drawing
		if (!isInEditMode() && !hasDisplayCutoutSupport()) {
            // Below API 28 the insets are read from the decor view before the first draw instead
            // of here in onApplyWindowInsets.
            attachPreDrawListener();
        }
	}

	@Override
	public void onClick(View v) {
		// Taps toggle the controls only while a video is playing in the Started state.
		if (canShowControls() && PlaybackController.getInstance().getState() == PlayerState.Started) {
			if (controlsVisible) {
				// A tap hides with a 250 ms fade, faster than the 750 ms auto-hide.
				controlsAnimator.setDuration(250);
				startHideAnimation();
			}
			else {
				// Resets the fade so the views are opaque again before they are shown.
				resetAnimators();
				applyControlsVisible(true);
			}
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);

		// rebuild the layout unless the controls are locked
		if (!PlaybackController.getInstance().isControlsLocked()) {
			// When unlocked, the layout is torn down and rebuilt for the new configuration.
			release();
			commonInit();

			// recalculate the insets below API 28
			if (!hasDisplayCutoutSupport()) {
                // The rebuilt views need fresh insets from the decor view below API 28.
                attachPreDrawListener();
            }
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Losing focus makes shouldHideControls true, which forces the controls visible and
		// cancels the auto-hide.
		refreshControlsState();
	}
	
	/**
	 * Reapplies the current visibility against the new controller state.
	 */
	public void onPlayerStateChanged() {
		applyControlsVisible(controlsVisible);
		updateOverlayVisibility();
		MediaVideoFrame videoFrame = findViewById(R.id.video_frame);
		if (videoFrame != null) {
            videoFrame.updateAttachState();
        }

		// notify sub-controls of the change
		if (PlaybackController.getInstance().isControlsLocked()) {
			// Locking the controls closes any open bottom-control and playlist dialogs.
			MediaBottomControls bottomControls = findViewById(R.id.bottom_controls);
			if (bottomControls != null) {
                bottomControls.dismissDialogs();
            }

			MediaTopControls topControls = findViewById(R.id.top_controls);
			if (topControls != null) {
                topControls.dismissPlaylistDialog();
            }
		}
	}
	
	public void updateOverlayVisibility() {
		// The overlay holder is hidden while the controls are locked.
		ViewUtils.setVisible(findViewById(R.id.omni_overlay_holder_view), !PlaybackController.getInstance().isControlsLocked());		
	}
	
	public void scheduleAutoHide(boolean visible) {
		scheduleMessage(HANDLER_HIDE_CONTROLS, HANDLER_DELAY, visible);
	}
	
	/**
	 * Static with a weak reference, so a queued hide message doesn't keep the view reachable.
	 */
	private static class HideControlsHandler extends Handler {
		private final WeakReference<MediaControlsView> viewRef;
		
		HideControlsHandler(MediaControlsView view) {
			viewRef = new WeakReference<>(view);
		}
		
		@Override
		public void handleMessage(Message msg) {
			MediaControlsView view = viewRef.get();
			if (view == null) {
                return;
            }
			switch (msg.what) {
				case HANDLER_HIDE_CONTROLS: {
					// Rechecks eligibility on delivery, since state may have changed during the 3
					// second delay.
					if (view.shouldAutoHide()) {
						// requirement is that if the animation is running, we don't allow for another one
						List<Animator> childAnimations = view.controlsAnimator.getChildAnimations();
						if (!childAnimations.get(0).isStarted()) {						
							// begin the hiding animation again
							view.controlsAnimator.setDuration(750);
							// Restores the 750 ms duration, which a tap or resetAnimators may have
							// changed.
							view.startHideAnimation();
						}
					}
					break;
				}
			}
		}
	}
}
