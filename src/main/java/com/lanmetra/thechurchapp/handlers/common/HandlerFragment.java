/*
 * Wraps a subclass's content layout in a ViewAnimator that switches between loading, content and
 * error children, and ties the fragment's lifecycle to a NavigationHandler that supplies theme,
 * bar styles, data state and auth hooks. onCreateView builds the view tree, registers the auth
 * receiver and adds the connection bar. onStart calls initializeContent once the handler has data.
 * onResume restyles the toolbar and bars, hands the handler to the current auth manager and
 * reloads after an error. Subclasses switch screens through showLoading, showContent and
 * showError, and onDestroy releases every view and the handler.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.ViewAnimator;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanmetra.thechurchapp.BR;
import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.ErrorFragment;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.BarBuilders.BarBuilder;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.EnvironmentLoader;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.TitleSettable;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.FadingTextView;

import com.lanmetra.thechurchapp.R;

public class HandlerFragment extends Fragment {
	private static final String																TAG	= "HandlerFragment"
			;
	
	private static final int																	SPINNER_FADE_DURATION	= 300;														// duration in ms

	/**
	 * These values are used directly as ViewAnimator child indices, so they must match the order
	 * in which onCreateView adds the loading, content and error views.
	 */
	public static final int																		VIEW_STATE_LOADING	= 0;
	public static final int																		VIEW_STATE_CONTENT	= 1;
	public static final int																		VIEW_STATE_ERROR		= 2;

	private static final int																	LOADING_LAYOUT			= R.layout.loading;

	protected NavigationHandler																handler							= null;
	protected ViewAnimator																		viewStates					= null;
	protected ViewGroup																				viewPort						= null;
	protected View																								contentRootView			= null;
	protected ViewGroup																				errorView						= null;
	protected ViewGroup																				loadingView					= null;
	/**
	 * Starts on content, so a fragment that never calls showLoading shows its content view as soon
	 * as it is created.
	 */
	protected int																									currentViewState		= VIEW_STATE_CONTENT;
	/**
	 * Kept so onDestroy and setupConnectionBar can remove the bar's root view from viewPort.
	 */
	private ViewDataBinding																		connectionBarBinding= null;
	/**
	 * Created in onCreateView; its end listener completes any state change requested while the
	 * loading child is on screen.
	 */
	private AlphaAnimation																		spinnerFadeOutAnimation	= null;

	/**
	 * Leaves handler null, so all handler-dependent behaviour (auth receiver, data loading, bar
	 * styles, theme) is skipped.
	 */
	public HandlerFragment() {
		super();
		setRetainInstance(true);
		Log.d(TAG, "WARNING: Using empty fragment constructor.");
	}
	
	/**
	 * Resolves the top bar style by preferring handler.customTopBarStyle unless it is NONE, then
	 * falling back to topBarStyle. TRANSPARENT wins over any theme and gives a transparent
	 * background with white foreground. Otherwise a "dark" or "light" theme supplies a fixed
	 * palette with no bar name. Any other theme picks the name "topBar" when the main toolbar is
	 * found and visible, and "theme" otherwise. For example, a null handler gives style NONE and
	 * theme null, so only toolbar visibility decides the name.
	 */
	public BarBuilder getThemeBuilderForTopBar() {
		View customTopBar = null;

		if (getActivity() != null) {
			customTopBar = getActivity().findViewById(R.id.main_toolbar);
		}

		BarBuilder builder = new BarBuilder(getActivity()).setBarView(customTopBar).setGravity(Gravity.TOP);

		String theme = (handler != null) ? handler.theme : null;
		BarStyle style = BarStyle.NONE;

		if (handler != null) {
			style = (handler.customTopBarStyle != BarStyle.NONE) ? handler.customTopBarStyle :
				handler.topBarStyle;
		}

		if (style == BarStyle.TRANSPARENT) {
			return builder.setBackgroundColor(Color.TRANSPARENT).setForegroundColor(Color.WHITE);
		}

		if (StringUtils.areEqual(theme, "dark")) {
			return builder.setPalette(DisplayOptions.getDarkThemePalette()).setBarName(null);
		} else if (StringUtils.areEqual(theme, "light")) {
			return builder.setPalette(DisplayOptions.getLightThemePalette()).setBarName(null);
		} else {
			return builder.setBarName((customTopBar != null && customTopBar.getVisibility() == View
					.VISIBLE) ? "topBar" : "theme");
		}
	}

	public BarBuilder getThemeBuilderForBottomBar() {
		// The "bottomBar" name set here is cleared when a dark or light
		// theme supplies its own palette.
		BarBuilder builder = new BarBuilder(getActivity()).setBarName("bottomBar").setGravity(Gravity.BOTTOM);

		String theme = (handler != null) ? handler.theme : null;

		if (StringUtils.areEqual(theme, "dark")) {
			return builder.setPalette(DisplayOptions.getDarkThemePalette()).setBarName(null);
		} else if (StringUtils.areEqual(theme, "light")) {
			return builder.setPalette(DisplayOptions.getLightThemePalette()).setBarName(null);
		}

		return builder;
	}

	/**
	 * setRetainInstance keeps this instance, and with it handler and errorView, across activity
	 * recreation; only the views are rebuilt in onCreateView.
	 */
	public HandlerFragment(NavigationHandler handler) {
		super();
		setRetainInstance(true);
		this.handler = handler;
	}


	public int getViewState() {
		return currentViewState;
	}

	/**
	 * currentViewState is stored first because the fade-out listener reads it when the animation
	 * ends. While the loading child is shown, the switch is deferred until the spinner has faded
	 * out over 300 ms; from any other child it happens at once. Before onCreateView or after
	 * onDestroy only the stored state changes.
	 */
	protected void setViewState(int viewState) {
		currentViewState = viewState;

		if (viewStates != null) {
			if (viewStates.getDisplayedChild() == VIEW_STATE_LOADING) {
				viewStates.getCurrentView().startAnimation(spinnerFadeOutAnimation);
			} else {
				viewStates.setDisplayedChild(viewState);
			}
		}
	}

	public int getSupportedOrientations() {
		return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
	}

	protected void setTitle(String title) {
		if (title != null && getActivity() instanceof TitleSettable && !(getActivity()
				instanceof MainActivity)) {
			((TitleSettable) getActivity()).setTitleText(title);
		}
	}

	protected void setTitleInViewPort(String title) {
		if (viewPort != null) {
			FadingTextView titleView = (FadingTextView) viewPort.findViewById(R.id.actionbar_title);
			if (titleView != null) {
				titleView.setText(title);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Content setup waits for handler data; subclasses that load later must trigger their own
		// setup.
		if (handler != null && handler.hasData()) {
			initializeContent();
		}
	}

	/**
	 * The receiver registered in onCreateView is unregistered here, so each view creation is
	 * paired with one unregister while handler is still non-null; onDestroy nulls handler
	 * afterwards.
	 */
	public void onDestroyView() {
		super.onDestroyView();

		// make sure we unregister our auth receiver before the handler is destroyed
		if (handler != null) {
			handler.unregisterAuthReceiver();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The connection bar's root view was attached to viewPort, so it is detached before the
		// binding reference is dropped.
		if (viewPort != null && connectionBarBinding != null) {
			viewPort.removeView(connectionBarBinding.getRoot());
		}

		connectionBarBinding = null;

		if (spinnerFadeOutAnimation != null) {
			spinnerFadeOutAnimation.setAnimationListener(null);
		}

		spinnerFadeOutAnimation = null;

		if (viewStates != null) {
			viewStates.removeAllViews();
		}

		viewStates = null;
		contentRootView = null;
		errorView = null;
		loadingView = null;
		viewPort = null;
		handler = null;
	}

	/**
	 * Reloads on resume only after an error and only if the handler now reports authorization, so
	 * a normal resume does not refetch.
	 */
	protected boolean shouldLoadDataOnResume() {
		return getViewState() == VIEW_STATE_ERROR && handler != null && handler.isAuthorized();
	}

	/**
	 * Builds viewPort, then a ViewAnimator holding the loading, content and error views in index
	 * order. The animator shows currentViewState, so a state set before the view existed, or kept
	 * across recreation, is restored. The connection bar is added last so it sits above the
	 * animator in viewPort.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
			savedInstanceState) {
		if (handler != null) {
			handler.registerAuthReceiver();
		}

		viewPort = (ViewGroup) inflater.inflate(getRootLayoutResourceId(), container, false);

		viewStates = new ViewAnimator(getActivity());

		contentRootView = inflater.inflate(getLayoutResourceId(), null);
		loadingView = (ViewGroup) inflater.inflate(LOADING_LAYOUT, null);
		// With null options this leaves the spinner colour as defined in the loading layout.
		updateLoadingView(null);

		// errorView survives onDestroyView because the instance is retained, so on recreation the
		// old view is reused rather than built again.
		if (errorView == null) {
			errorView = new RelativeLayout(getActivity());
			errorView.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
		} else {
			// need to remove this from its previous parent before it can be added to a new one
			ViewGroup parent = (ViewGroup) errorView.getParent();
			if (parent != null) {
				parent.removeView(errorView);
			}
		}

		spinnerFadeOutAnimation = new AlphaAnimation(1, 0);
		spinnerFadeOutAnimation.setInterpolator(new AccelerateInterpolator());
		spinnerFadeOutAnimation.setDuration(SPINNER_FADE_DURATION);
		spinnerFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (viewStates != null) {
					viewStates.setDisplayedChild(currentViewState);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}
		});

		ViewGroup.LayoutParams fillParent = generateViewStatesLayoutParams();

		viewStates.addView(loadingView, fillParent);
		viewStates.addView(contentRootView, fillParent);
		viewStates.addView(errorView, fillParent);

		// The state is applied without the fade animation here, because the animator was just
		// created.
		viewStates.setDisplayedChild(currentViewState);

		viewPort.addView(viewStates, fillParent);

		setupConnectionBar();

		return viewPort;
	}

	/**
	 * Inflates the connection bar binding if the connection bar is supported and not yet present, and removes it if it is not supported.
	 *
	 */
	private void setupConnectionBar() {
		// Returns without work before onCreateView or after onDestroy, when viewPort is null.
		if (viewPort == null) {
			return;
		}

		if (!supportsConnectionBar()) {
			if (connectionBarBinding != null) {
				viewPort.removeView(connectionBarBinding.getRoot());
			}
		} else if (viewPort.findViewById(R.id.connection_bar) == null && getContext() != null &&
				getContext() instanceof BaseActivity && ((BaseActivity) getContext()).isAlive()) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
					(Context.LAYOUT_INFLATER_SERVICE);
			ViewDataBinding binding = DataBindingUtil.inflate(inflater, R.layout.connection_bar, viewPort, true);
			binding.setVariable(BR.connectionBarData, ApplicationInstance.getCurrentInstance()
					.connectionBarData);
			binding.setVariable(BR.palette, ApplicationInstance.getInstanceForTheming()
					.displayOptions.getPalette("theme"));
			binding.executePendingBindings();

			connectionBarBinding = binding;
		}
	}

	public int getRootLayoutResourceId() {
		return R.layout.activity_layout;
	}

	public int getLayoutResourceId() {
		return R.layout.activity_layout;
	}

	protected ViewGroup.LayoutParams generateViewStatesLayoutParams() {
		return new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * Searches only the content view, not viewPort, so it returns null before onCreateView or
	 * after onDestroy and never finds the connection bar or error views.
	 */
	public View findViewById(int id) {
		return (contentRootView != null) ? contentRootView.findViewById(id) : null;
	}

	/**
	 * Returns the error layout resource ID. This implementation returns the default error layout ID.
	 */
	protected int getErrorLayoutResourceId(ActionHandler.LoadFailureReason failureReason) {
		return R.layout.error;
	}

	/**
	 * Override this method to do any custom reformatting of the view before it is displayed. This will get called every time onResume() is called.
	 */
	protected void themeMenu() {
		// When the activity hides its action bar no theming is applied.
		if (getActivity() instanceof BaseActivity && !((BaseActivity) getActivity())
				.isActionBarVisible()) {
			return;
		}

		if (getActivity() instanceof BaseActivity) {
			BaseActivity activity = (BaseActivity) getActivity();
			Toolbar toolbar = (Toolbar) activity.findViewById(R.id.main_toolbar);

			// Only the fragment whose handler is the activity's current navigation handler
			// restyles the shared main toolbar.
			if (toolbar != null && activity.getNavigationHandler() == handler) {
				// NO_GRAVITY replaces the TOP gravity set by getThemeBuilderForTopBar.
				getThemeBuilderForTopBar().setGravity(Gravity.NO_GRAVITY).setBarView(toolbar).apply();
			}
		}
	}

	/**
	 * Override this method to customize any setup the content view may need. This is called on start when the handler has data.
	 */
	public void initializeContent() {
		// let derived class implement methods
	}

	public void refreshOptionsMenu() {
		if (getActivity() != null) {
			getActivity().invalidateOptionsMenu();
		}
	}

	public boolean onBackKeyPressed() {
		return false;
	}

	/**
	 * Override this method to set any custom transitions when the fragment enters or exits.
	 *
	 */
	public void setupCustomAnimations(FragmentTransaction fragTransaction) {

	}

	public boolean suppressMainToolbar() {
		return false;
	}

	public boolean suppressesMainToolbarElevation() {
		return false;
	}

	/**
	 * Called when a new permissions request has been made and responded to. Here you should handle the completed permission request.
	 *
	 */
	public void handleRequestPermissionsResult(int requestCode, String[] permissions, int[]
			grantResults) {
		// override if we have any code related to handling new responses from requestPermissions
	}

	@Override
	public void onResume() {
		super.onResume();

		// Assumes an attached activity. Toolbar visibility is set before bar styles and theming,
		// which are applied to the toolbar after it is shown or hidden.
		View customTopBar = getActivity().findViewById(R.id.main_toolbar);
		ViewUtils.setVisible(customTopBar, !suppressMainToolbar());

		refreshOptionsMenu();

		updateTopAndBottomBars();

		themeMenu();

		// Handing the handler to the auth manager happens on every resume, so the most recently
		// resumed fragment's handler is the current one.
		EnvironmentLoader.shared.getStackManager().getCurrent().getAuthManager()
				.setCurrentHandler(handler);

		if (shouldLoadDataOnResume()) {
			this.handler.loadData();
		}
	}

	protected boolean supportsConnectionBar() {
		return true;
	}

	/**
	 * Resets the spinner to its layout colour before switching to the loading child.
	 */
	public void showLoading() {
		updateLoadingView(null);
		setViewState(VIEW_STATE_LOADING);
	}

	public void showContent() {
		// Stops any pull-to-refresh spinner in the content layout before switching, since the
		// content child stays visible while refreshing.
		SwipeRefreshLayout refreshLayout = (contentRootView != null) ? (SwipeRefreshLayout)
				contentRootView.findViewById(R.id.swipe_refresh) : null;

		if (refreshLayout != null) {
			refreshLayout.setRefreshing(false);
		}

		setViewState(VIEW_STATE_CONTENT);

	}

	public void showError() {
		showError(ActionHandler.LoadFailureReason.NONE);
	}

	public void showError(ActionHandler.LoadFailureReason reason) {
		updateErrorView(reason);
		setViewState(VIEW_STATE_ERROR);
	}

	private void updateActivityElevation() {
		if (getActivity() instanceof BaseActivity) {
			BaseActivity activity = (BaseActivity) getActivity();
			// Elevation is removed if either this fragment or a HandlerFragment parent asks for
			// it, so a parent can suppress it for its children.
			boolean suppressElevation = suppressesMainToolbarElevation() || (getParentFragment()
					instanceof HandlerFragment && ((HandlerFragment) getParentFragment())
					.suppressesMainToolbarElevation());

			activity.setToolbarElevation(!suppressElevation);
		}
	}

	private void updateTopAndBottomBars() {
		if (getActivity() instanceof BaseActivity) {
			BaseActivity activity = (BaseActivity) getActivity();

			// Bars are restyled only when this fragment's handler is the activity's current one.
			// The default style here is DEFAULT, not the NONE used by getThemeBuilderForTopBar,
			// when handler is null.
			if (activity.getNavigationHandler() == handler) {
				activity.onTopBarStyleChanged();

				BarStyle style = BarStyle.DEFAULT;

				if (handler != null) {
					style = (handler.customTopBarStyle != BarStyle.NONE) ? handler
							.customTopBarStyle : handler.topBarStyle;
				}

				activity.applyTopBarStyle(style, false, false);
				activity.applyBottomBarStyle();
			}
		}
	}

	/**
	 * Updates the error view with the correct layout based on the failure reason. This is dependent on if/how the app handles custom layouts
	 * for failure reasons.
	 *
	 * @param failureReason
	 * 		The reason for failure.
	 */
	protected boolean updateErrorView(ActionHandler.LoadFailureReason failureReason) {
		// showError may run before onCreateView, so the view is created here with the application
		// context; onCreateView then reuses it.
		if (errorView == null) {
			errorView = new RelativeLayout(TheChurchApp.getAppContext());
			errorView.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
		}

		// Old error content is cleared so repeated errors do not stack layouts.
		errorView.removeAllViews();

		int layoutId = getErrorLayoutResourceId(failureReason);
		ViewUtils.inflate(layoutId, errorView, TheChurchApp.getAppContext());

		// Only the default error layout is filled in; a subclass that returns its own layout must
		// populate it itself.
		if (layoutId == R.layout.error) {
			int errorTitle = R.string.error_default_title;
			int errorText = R.string.error_default_text;
			int image = R.drawable.graphic_lightning;

			// Only AUTH_FAILED changes the defaults: auth-specific title and text, and image 0 in
			// place of the default graphic. Every other reason, including NONE, keeps the
			// defaults.
			switch (failureReason) {
				case AUTH_FAILED: {
					errorTitle = R.string.error_auth_title;
					errorText = R.string.error_auth_text;
					image = 0;
					break;
				}
			}

			View.OnClickListener onTryAgain = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (handler == null) {
						return;
					}

					// The auth retry state is reset and the state is forced to NOT_LOADED so
					// loadData starts a fresh load instead of treating the data as current.
					handler.resetAuthRetryState();
					handler.dataState = ActionHandler.DataState.NOT_LOADED;
					handler.loadData();
				}
			};

			ErrorFragment.populateErrorView(errorView, image, errorTitle, errorText, onTryAgain);
		}

		// Always returns true in this implementation.
		return true;
	}

	protected void updateLoadingView(DisplayOptions displayOptions) {
		// Does nothing without options, before the loading view exists, or when there is no
		// "theme" palette.
		if (displayOptions != null && loadingView != null && displayOptions.getPalette
				("theme") != null) {
			int bgColor = ColorUtils.parseColor(displayOptions.getPalette("theme").primary);
			ColorPalette palette = displayOptions.getPalette("brandableElements");
			String spinnerColor = palette.primaryAccent;

			// The spinner defaults to the brandable palette's primaryAccent. It switches to that
			// palette's primary only when it is a brand palette and its primary contrasts enough
			// with the theme's primary, which serves as the background colour.
			if (displayOptions.isBrandPalette(palette) && ColorUtils.hasSufficientContrast(ColorUtils.parseColor
					(palette.primary), bgColor)) {
				spinnerColor = palette.primary;

			}

			ViewUtils.setSpinnerColor(loadingView.findViewById(R.id.loading_spinner),
					spinnerColor);
		}
	}

	public int getBackgroundResourceId() {
		return R.color.plain_background;
	}

	public String getBackgroundColorHex() {
		return null;
	}

	/**
	 * Only a top-level tab refreshes toolbar elevation and bar styles; nested tabs leave them
	 * unchanged.
	 */
	public void onTabActive(boolean topLevel) {
		if (topLevel) {
			updateActivityElevation();
			updateTopAndBottomBars();
		}
	}

	public boolean isDataRefreshing() {
		return handler != null && handler.dataState == ActionHandler.DataState.REFRESHING;
	}

	public boolean isActivityContextAlive() {
		return getActivity() != null && getActivity() instanceof BaseActivity && ((BaseActivity)
				getActivity()).isAlive();
	}

	/**
	 * Both background setters apply to viewPort and silently do nothing before onCreateView or
	 * after onDestroy.
	 */
	public void setBackgroundColor(int color) {
		if (viewPort == null) {
			return;
		}

		viewPort.setBackgroundColor(color);
	}

	public void setBackgroundResource(int resId) {
		if (viewPort == null) {
			return;
		}

		viewPort.setBackgroundResource(resId);
	}
}
