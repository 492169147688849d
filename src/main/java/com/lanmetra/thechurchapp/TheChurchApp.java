/*
 * Holds the process-wide application object. onCreate stores the instance that the static helpers
 * read, starts a session id and starts connectivity monitoring. The class also supplies the React
 * Native host with the app's native packages. Activity callbacks keep a weak reference to the last
 * started or resumed activity, which getCurrentContext, ensurePermission and onActivityFinished
 * read. The weak reference lets that activity be collected. The helpers that read instance need
 * onCreate to have run first.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.thechurchapp.media.MediaBrowserPackage;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ConnectivityMonitor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import http.HttpHeader;

/**
 * The Application: global context, current-activity tracking, preferences, launch count and
 * session id, deep-link queue and runtime permissions.
 */
public class TheChurchApp extends Application implements ReactApplication
{
	private static final String PREF_LAUNCH_COUNT = "launch_count";
	private static final int PERMISSION_REQUEST_CODE = 1;

	private static TheChurchApp instance = null;
	/**
	 * An empty reference from the start, so getCurrentActivity returns null before any activity
	 * starts.
	 */
	private static WeakReference<Activity> currentActivity = new WeakReference<>(null);
	private static boolean foreground = false;
	private static String sessionId = null;

	private final ReactNativeHost reactNativeHost = new ReactNativeHost(this)
	{
		@Override
		public boolean getUseDeveloperSupport()
		{
			// Developer support is off, so the host runs without React Native's developer tools.
			return false;
		}

		@Override
		protected List<ReactPackage> getPackages()
		{
			List<ReactPackage> packages = new ArrayList<>();
			packages.add(new ReactPackage()
			{
				@Override
				public List<NativeModule> createNativeModules(ReactApplicationContext reactContext)
				{
					List<NativeModule> modules = new ArrayList<>();
					modules.add(new ReactPlatformBridge(reactContext));
					return modules;
				}

				@Override
				public List<ViewManager> createViewManagers(ReactApplicationContext reactContext)
				{
					// The bridge package adds a native module but no views.
					return new ArrayList<>();
				}
			});
			packages.add(new MediaBrowserPackage());
			return packages;
		}
	};

	@Override
	public ReactNativeHost getReactNativeHost()
	{
		return reactNativeHost;
	}

	/**
	 * Deep-link and cast handlers waiting for an app to be shown.
	 */
	public static ArrayList<ActionHandler> pendingRequests = new ArrayList<>();

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		// A session id exists from process start; clearAnalyticsSession sets it to null until
		// refreshSessionId runs again.
		refreshSessionId();
		ConnectivityMonitor.INSTANCE.startMonitoring();
	}

	public static Context getAppContext()
	{
		return instance;
	}

	public static TheChurchApp getInstance()
	{
		return instance;
	}

	/**
	 * The activity last started or resumed, or null.
	 */
	public static Activity getCurrentActivity()
	{
		return currentActivity.get();
	}

	/**
	 * The current activity, else the application context.
	 */
	public static Context getCurrentContext()
	{
		Activity activity = getCurrentActivity();
		return activity != null ? activity : getAppContext();
	}

	//-----------------------
	// Preferences

	public static SharedPreferences getDefaultPreferences()
	{
		// The file name is packageName + "_preferences", the same one PreferenceManager uses for
		// default preferences, so both APIs share values.
		return instance.getSharedPreferences(instance.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	/**
	 * Values that must not be restored on another device (install ids, upload queues).
	 */
	public static SharedPreferences getNoBackupPreferences()
	{
		return instance.getSharedPreferences("no_backup", Context.MODE_PRIVATE);
	}

	public static SharedPreferences getPlaylistPreferences()
	{
		return instance.getSharedPreferences("playlists", Context.MODE_PRIVATE);
	}

	/**
	 * Preferences of the current app (by app key).
	 */
	public static SharedPreferences getAppPreferences()
	{
		// The file is chosen from the current instance at call time, so key abc reads "app_abc",
		// and switching apps switches the file.
		return instance.getSharedPreferences("app_" + ApplicationInstance.getCurrentInstance().getAppKey(), Context.MODE_PRIVATE);
	}

	//-----------------------
	// Launch and session

	public static void incrementLaunchCount()
	{
		// apply() writes to disk in the background but updates memory at once, so a following
		// getLaunchCount sees the new count.
		getDefaultPreferences().edit().putInt(PREF_LAUNCH_COUNT, getLaunchCount() + 1).apply();
	}

	public static int getLaunchCount()
	{
		return getDefaultPreferences().getInt(PREF_LAUNCH_COUNT, 0);
	}

	public static void clearAnalyticsSession()
	{
		sessionId = null;
	}

	public static void refreshSessionId()
	{
		sessionId = UUID.randomUUID().toString();
	}

	public static String getSessionId()
	{
		return sessionId;
	}

	/**
	 * An activity finished: it stops being the current one.
	 */
	public static void onActivityFinished()
	{
		// Only a current activity that is finishing is cleared; an activity that has already
		// become current stays.
		Activity activity = getCurrentActivity();
		if (activity != null && activity.isFinishing())
			currentActivity = new WeakReference<>(null);
	}

	//-----------------------
	// Activity tracking

	public static void onActivityStarted(Activity activity)
	{
		// Each start replaces the reference, so the last activity to start wins.
		currentActivity = new WeakReference<>(activity);
	}

	/**
	 * The app is in the foreground from an activity's resume until its pause (onAppBackgrounded).
	 */
	public static void onActivityResumed(Activity activity)
	{
		onActivityStarted(activity);
		// foreground stays true until onAppBackgrounded; resuming another activity does not change
		// it.
		foreground = true;
	}

	public static void onAppBackgrounded()
	{
		foreground = false;
	}

	public static boolean isForeground()
	{
		return foreground;
	}

	//-----------------------
	// Authorization

	/**
	 * Adds the Authorization header of the root app's default provider, when it has one and the
	 * list does not.
	 */
	public static List<HttpHeader> addAuthorizationHeader(List<HttpHeader> headers)
	{
		// A null list is replaced by a new one. A given list is changed in place and returned, so
		// callers see the header in their own list.
		List<HttpHeader> result = headers != null ? headers : new ArrayList<HttpHeader>();
		// The provider always comes from the root instance, not the current one, so a sub app
		// sends the root app's authorization.
		AuthProvider provider = ApplicationInstance.getRootInstance().getAuthManager().getDefaultProvider();
		String value = provider != null ? provider.getAuthorizationValue() : null;
		if (value != null && !hasAuthorizationHeader(result))
			result.add(new HttpHeader("Authorization", value));
		return result;
	}

	public static boolean hasAuthorizationHeader(List<HttpHeader> headers)
	{
		if (headers != null)
		{
			for (HttpHeader header : headers)
			{
				// The match ignores case, so an existing "authorization" header in any case keeps
				// a second one from being added.
				if ("Authorization".equalsIgnoreCase(header.getName()))
					return true;
			}
		}
		return false;
	}

	//-----------------------
	// Permissions

	public static boolean isPermissionGranted(String permission)
	{
		return instance.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Asks the current activity for the permission when it is not granted yet.
	 */
	public static void ensurePermission(String permission)
	{
		Activity activity = getCurrentActivity();
		if (activity != null && !isPermissionGranted(permission))
			activity.requestPermissions(new String[] { permission }, PERMISSION_REQUEST_CODE);
	}

	/**
	 * Starts the app again from its launcher, in a new task.
	 */
	public static void restartApp(Context context)
	{
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (intent == null)
			return;
		// NEW_TASK with CLEAR_TASK ends the current task's activities, so the launcher activity
		// starts afresh.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}
}
