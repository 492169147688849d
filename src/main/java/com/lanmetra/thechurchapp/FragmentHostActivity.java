/*
 * Shows the fragment of one NavigationHandler in the container under the toolbar. onCreate
 * restores the handler, from saved state first and then the intent. It places the handler's
 * fragment unless the fragment manager already restored it, and starts the handler's data load
 * when the handler has none. onSaveInstanceState parcels the handler under the same key, so a
 * recreated activity finds it again.
 */
package com.lanmetra.thechurchapp;

import android.os.Bundle;
import android.view.WindowManager;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.TitleSettable;

/**
 * Hosts one handler's fragment under the toolbar. The handler comes parcelled in the intent
 * (extra NavigationHandler.EXTRA_HANDLER, as NavigationHandler.getIntent puts it) or in the saved state.
 */
public class FragmentHostActivity extends BaseActivity implements TitleSettable
{
	/** Tag of the hosted fragment (the bar builders look it up by this tag). */
	public static final String FRAGMENT_TAG = "FragmentContent";

	/** The hosted handler; null when the intent carried none. */
	protected NavigationHandler navigationHandler = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Restored before super.onCreate, so subclasses can pick a theme from the handler.
		boolean restored = restoreHandler(savedInstanceState);

		super.onCreate(savedInstanceState);

		setContentView(getLayoutResId());
		setupToolbar();

		// With no handler in the state or the intent, the screen stays empty: no fragment is
		// placed and nothing loads.
		if (restored)
		{
			HandlerFragment fragment = navigationHandler.getFragment();
			// A retained fragment is put back by the fragment manager after a recreation.
			if (fragment != null && getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG) == null)
				showFragment(fragment);
			// The load runs only after the fragment is placed, and only when the handler has no
			// data, so a recreation that kept its data does not reload.
			if (!navigationHandler.hasData())
				navigationHandler.loadData();
		}
	}

	/**
	 * Reads the handler from the saved state, else from the intent. True when one was restored.
	 */
	public boolean restoreHandler(Bundle savedInstanceState)
	{
		// Saved state wins over the intent, so a handler that changed since launch comes back as
		// saved, not as first passed.
		Bundle source = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
		if (source != null)
		{
			// The app's class loader is set so the bundle can rebuild the app's parcelable handler
			// class.
			source.setClassLoader(getClassLoader());
			NavigationHandler handler = source.getParcelable(NavigationHandler.EXTRA_HANDLER);
			// A bundle without the key keeps the handler already set, which is null on first
			// creation.
			if (handler != null)
				navigationHandler = handler;
		}
		return navigationHandler != null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (navigationHandler != null)
			outState.putParcelable(NavigationHandler.EXTRA_HANDLER, navigationHandler);
	}

	protected int getLayoutResId()
	{
		return R.layout.fragment_host_activity;
	}

	public void showFragment(HandlerFragment fragment)
	{
		// Replacing under the fixed tag keeps one hosted fragment, the one found by FRAGMENT_TAG.
		// commit only schedules the change, so the fragment is attached after this call returns.
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, FRAGMENT_TAG).commit();
	}

	@Override
	public NavigationHandler getNavigationHandler()
	{
		return navigationHandler;
	}

	public void setKeepScreenOn(boolean keepScreenOn)
	{
		if (keepScreenOn)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void setTitleText(String title)
	{
		setTitle(title);
	}
}
