/*
 * Picks the app from the intent's key, or the home instance when there is no key, and makes it
 * current. It then shows the app at once, or asks ApiConfig to load its structure with this
 * activity as listener. showInstance rebuilds the bottom tab bar from the structure's navigation
 * items, using each tab's index in tabs as its menu item id, then shows the selected tab and runs
 * the queued handlers. selectedTab survives recreation through saved state but resets to 0 on a
 * new intent.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.api.InstanceLoadListener;
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.EnvironmentLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The main tabbed screen of one app key: loads the app's structure and shows its navigation
 * items as tabs, each tab showing its handler's fragment.
 */
public class MainActivity extends BaseActivity implements InstanceLoadListener
{
	private static final String EXTRA_APP_KEY = "appKey";
	private static final String STATE_SELECTED_TAB = "selectedTab";

	private ApplicationInstance instance = null;
	private final List<NavigationItem> tabs = new ArrayList<>();
	private NavigationHandler currentHandler = null;
	private int selectedTab = 0;

	/**
	 * Opens the main screen of the app with the given key.
	 */
	public static void launchWithKey(String appKey, Context context, int intentFlags)
	{
		// A context that is not an activity has no task to start in, so FLAG_ACTIVITY_NEW_TASK is
		// added.
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra(EXTRA_APP_KEY, appKey);
		intent.addFlags(intentFlags);
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_activity);
		setupToolbar();

		// The saved index is kept only if the rebuilt tab list is long enough; showInstance resets
		// it otherwise.
		if (savedInstanceState != null)
			selectedTab = savedInstanceState.getInt(STATE_SELECTED_TAB, 0);

		openApp(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		// A new intent always starts on the first tab, even for the same app key.
		selectedTab = 0;
		openApp(intent);
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_TAB, selectedTab);
	}

	/**
	 * Makes the intent's app current and shows it, loading its structure first when it has none.
	 */
	private void openApp(Intent intent)
	{
		String appKey = intent.getStringExtra(EXTRA_APP_KEY);
		ApplicationInstance app = appKey != null ? ApplicationInstance.getInstance(appKey) : ApplicationInstance.getHomeInstance();
		EnvironmentLoader.shared.getStackManager().setCurrentInstance(app);

		// A structure with content is shown right away. Otherwise a fresh load starts, and its
		// result comes back through onInstanceLoaded or onInstanceLoadFailed.
		if (app.structure != null && app.structure.hasContent())
			showInstance(app);
		else
			ApiConfig.getInstance().requestAppLoad(this, app.getAppKey(), this);
	}

	@Override
	public void onInstanceLoaded(ApplicationInstance app)
	{
		if (isAlive())
			showInstance(app);
	}

	/**
	 * A failed load shows the error screen, whose "try again" opens this screen anew.
	 */
	@Override
	public void onInstanceLoadFailed(ApplicationInstance app, AppLoadContext appLoadContext, Exception e)
	{
		if (!isAlive())
			return;
		Intent intent = new Intent(this, ErrorActivity.class);
		intent.putExtra(ErrorFragment.KEY_ERROR_SHOW_DEFAULT_RETRY_ACTION, true);
		startActivity(intent);
		finish();
	}

	@Override
	public void onInstanceUnloaded(ApplicationInstance app)
	{
		// Only the instance shown here is cleared. requestAppLoad calls this before replacing a
		// structure that had content, so the old tabs are gone before the new ones arrive.
		if (app == instance)
		{
			tabs.clear();
			getTabBar().getMenu().clear();
		}
	}

	/**
	 * Shows the instance's navigation items as tabs (as many as the tab bar takes) and the
	 * selected tab's screen, then runs the queued deep-link handlers.
	 */
	public void showInstance(ApplicationInstance app)
	{
		instance = app;
		tabs.clear();

		BottomNavigationView tabBar = getTabBar();
		Menu menu = tabBar.getMenu();
		menu.clear();
		if (app.structure != null && app.structure.navigationItems != null)
		{
			for (NavigationItem item : app.structure.navigationItems)
			{
				// Hidden items, items without a handler and items past the bar's limit are
				// skipped. With a limit of 5 and seven usable items, only the first five become
				// tabs.
				if (item.hideItem() || item.getNavigationHandler() == null || tabs.size() >= tabBar.getMaxItemCount())
					continue;
				// Item id and order are both the index in tabs, so the selection listener passes
				// getItemId() straight to showTab.
				menu.add(Menu.NONE, tabs.size(), tabs.size(), item.getName());
				tabs.add(item);
			}
		}

		tabBar.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener()
		{
			@Override
			public boolean onNavigationItemSelected(@NonNull MenuItem menuItem)
			{
				showTab(menuItem.getItemId());
				return true;
			}
		});

		// For example, a saved tab 3 with only two tabs now falls back to tab 0.
		if (selectedTab >= tabs.size())
			selectedTab = 0;
		if (tabs.size() > 0)
		{
			// setChecked only marks the item, so showTab is called here to show it.
			tabBar.getMenu().getItem(selectedTab).setChecked(true);
			showTab(selectedTab);
		}

		applyBottomBarStyle();
		// Queued requests run only after the tabs are set up, each time showInstance runs.
		runPendingRequests();
		AppUtil.dispatchTriggersWhenReady();
	}

	/**
	 * Puts the tab's handler fragment in the fragment container and starts its load. A handler
	 * without a fragment (one that opens elsewhere) is navigated to instead.
	 */
	private void showTab(int index)
	{
		NavigationItem item = tabs.get(index);
		NavigationHandler handler = item.getNavigationHandler();
		HandlerFragment fragment = handler.getFragment();
		// A handler without a fragment opens on its own, and selectedTab, currentHandler and the
		// title stay as they were.
		if (fragment == null)
		{
			handler.navigate(this);
			return;
		}

		selectedTab = index;
		currentHandler = handler;
		setTitle(item.getName());
		// commitNow attaches the fragment before onTabActive runs below, which a plain commit
		// would not.
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, FragmentHostActivity.FRAGMENT_TAG).commitNow();
		if (!handler.hasData())
			handler.loadData();
		fragment.onTabActive(true);
	}

	/**
	 * Opens the deep-link and cast handlers queued while no app was shown.
	 */
	private void runPendingRequests()
	{
		// The queue is copied and cleared first, so a request queued during navigation waits for
		// the next showInstance instead of changing the list being walked.
		List<ActionHandler> pending = new ArrayList<>(TheChurchApp.pendingRequests);
		TheChurchApp.pendingRequests.clear();
		for (ActionHandler handler : pending)
		{
			// Only navigation handlers are opened; other queued action handlers are dropped with
			// the cleared queue.
			if (handler instanceof NavigationHandler)
				NavigationHandler.navigate((NavigationHandler) handler, this);
		}
	}

	private BottomNavigationView getTabBar()
	{
		return (BottomNavigationView) findViewById(R.id.bottom_tabbar);
	}

	@Override
	public NavigationHandler getNavigationHandler()
	{
		return currentHandler;
	}

	@Override
	public boolean isBackNavigationSuppressed()
	{
		return true;
	}
}
