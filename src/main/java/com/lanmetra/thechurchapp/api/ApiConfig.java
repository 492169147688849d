/*
 * Holds the server base URL and the app-utility switches, and loads app structures and feeds.
 * requestAppLoad builds the structure URL for an app key and attaches a fresh ApplicationStructure
 * to the instance. It loads the structure through loadUrl, whose callbacks fill the structure and
 * then tell the listener. loadUrl resolves paths against getBaseUrl and downloads through the
 * EnvironmentLoader downloader. It turns the bytes into UTF-8 text and the headers into one value
 * per name. The asset, tracking and settings URLs are built from the current instance's app key.
 */
package com.lanmetra.thechurchapp.api;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import com.lanmetra.thechurchapp.ApplicationStructure;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.EnvironmentLoader;
import com.lanmetra.util.StringUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import http.AsyncHttpDownloader;
import http.HttpCallback;
import http.HttpUrlOptions;

/**
 * Server and app configuration, and the loader of app structures and handler feeds.
 *
 * Server paths (relative to the base URL): apps/KEY/structure.xml (the app structure),
 * apps/KEY/assets/ASSETKEY (feeds given by asset key), apps/KEY/play/... and apps/KEY/settings
 * (uploads). Feed URLs without a scheme are resolved against the base URL.
 */
public class ApiConfig
{
	private static final String TAG = "ApiConfig";

	/**
	 * The base URL is a setting: this system property, else this key of the default preferences,
	 * else the local default.
	 */
	public static final String BASE_URL_PROPERTY = "tca.server.url";
	public static final String BASE_URL_PREFERENCE = "api_base_url";
	private static final String DEFAULT_BASE_URL = "http://127.0.0.1:8765/";

	/**
	 * This build opens apps by the code typed on the app utility screen; the app opened sits above
	 * the utility's default instance, as a sub app.
	 */
	private static final boolean APP_UTILITY_BUILD = true;

	/** A custom server chosen at run time; when set it wins over the base URL setting. */
	public static String overrideUrl = null;

	/** Set when the app utility screen is in use (reported with the analytics user properties). */
	public static Boolean debugFlag = APP_UTILITY_BUILD;

	/**
	 * The instance keeps no fields and every method reads statics, so one lazily made object
	 * serves all callers.
	 */
	private static ApiConfig instance = null;

	public static ApiConfig getInstance()
	{
		if (instance == null)
			instance = new ApiConfig();
		return instance;
	}

	/**
	 * Always ends in "/".
	 */
	public static String getBaseUrl()
	{
		// An empty string at any step counts as unset. A setting ending in "/v2" comes back ending
		// in "/v2/".
		String url = overrideUrl;
		if (StringUtils.isEmpty(url))
			url = System.getProperty(BASE_URL_PROPERTY);
		if (StringUtils.isEmpty(url))
			url = TheChurchApp.getDefaultPreferences().getString(BASE_URL_PREFERENCE, null);
		if (StringUtils.isEmpty(url))
			url = DEFAULT_BASE_URL;
		return url.endsWith("/") ? url : url + "/";
	}

	public static boolean getIsSubAppMode()
	{
		return APP_UTILITY_BUILD;
	}

	/**
	 * Preview mode is a run against a custom server.
	 */
	public static boolean isPreviewMode()
	{
		// Here only null means no override, while getBaseUrl also skips an empty string.
		return overrideUrl != null;
	}

	/**
	 * The code screen is needed as long as no app is loaded in this process.
	 */
	public static boolean needsAppUtility()
	{
		// Once any instance exists in the process, the code screen is no longer needed.
		return APP_UTILITY_BUILD && ApplicationInstance.getInstanceCount() == 0;
	}

	/**
	 * The app code last opened from the code screen, or null.
	 */
	public static String getDefaultAppKey()
	{
		String key = TheChurchApp.getDefaultPreferences().getString("apputility_last_code", null);
		// An empty stored code is reported as null.
		return StringUtils.isEmpty(key) ? null : key;
	}

	/**
	 * Non-null only in a build made for store screenshots, where JavaScript renders that app; this is
	 * the app itself.
	 */
	public static String screenshotAppKey()
	{
		return null;
	}

	/**
	 * Non-null only in the embedded SDK; this is the app itself.
	 */
	public static Object getSdkInstance()
	{
		return null;
	}

	public static ArrayList<Pair<String, String>> getDebugItems()
	{
		ArrayList<Pair<String, String>> items = new ArrayList<>();
		items.add(new Pair<>("Server", getBaseUrl()));
		// The current instance is read only when at least one is loaded; otherwise the key shows
		// as an empty string.
		items.add(new Pair<>("App key", ApplicationInstance.getInstanceCount() > 0 ? ApplicationInstance.getCurrentInstance().getAppKey() : ""));
		items.add(new Pair<>("Apps loaded", String.valueOf(ApplicationInstance.getInstanceCount())));
		items.add(new Pair<>("Launch count", String.valueOf(TheChurchApp.getLaunchCount())));
		return items;
	}

	public static String getDebugText()
	{
		StringBuilder text = new StringBuilder();
		for (Pair<String, String> item : getDebugItems())
			text.append(item.first).append(": ").append(item.second).append('\n');
		return text.toString();
	}

	public static String getDebugInfo()
	{
		return getDebugText();
	}

	/**
	 * Loads the structure of the app with the given key into its instance (created on the stack
	 * when new). The listener hears onInstanceLoaded when the structure has tabs, and
	 * onInstanceLoadFailed otherwise.
	 */
	public void requestAppLoad(Context context, final String appKey, final InstanceLoadListener listener)
	{
		final ApplicationInstance appInstance = ApplicationInstance.getInstance(appKey);
		// A structure that already had content is announced as unloaded before it is replaced, so
		// a listener such as MainActivity clears its tabs first.
		if (appInstance.structure != null && appInstance.structure.hasContent())
			listener.onInstanceUnloaded(appInstance);

		// The key is URL-encoded into the path, so key "my app" gives apps/my%20app/structure.xml.
		final String url = getBaseUrl() + "apps/" + Uri.encode(appKey) + "/structure.xml";
		final ApplicationStructure structure = new ApplicationStructure();
		structure.setFeedUri(Uri.parse(url));
		// The empty structure replaces the old one at once, so readers see DOWNLOADING and no
		// content until the load ends.
		appInstance.structure = structure;
		structure.dataState = ApplicationStructure.DataState.DOWNLOADING;

		loadUrl(url, structure.getHandlerName(), new FeedCallback()
		{
			@Override
			public void FeedLoaded(String content, int status, Map<String, String> headers, boolean isRefresh)
			{
				structure.FeedLoaded(content, status, headers, isRefresh);
				finish(null);
			}

			@Override
			public void FeedLoadError(Exception e)
			{
				structure.FeedLoadError(e);
				finish(e);
			}

			@Override
			public void FeedNotModified(String content, Map<String, String> headers)
			{
				// A not-modified response counts as a fresh status-200 load of the cached content,
				// not as a refresh.
				structure.FeedLoaded(content, 200, headers, false);
				finish(null);
			}

			private void finish(Exception e)
			{
				// A load that succeeds but leaves the structure without content still fails, with
				// an exception naming the key.
				if (e == null && structure.hasContent())
					listener.onInstanceLoaded(appInstance);
				else
					listener.onInstanceLoadFailed(appInstance, new AppLoadContext(appKey, url), e != null ? e : new Exception("No app structure for " + appKey));
			}
		}, new HttpUrlOptions());
	}

	public void loadUrl(String url, String handlerName, FeedCallback callback)
	{
		loadUrl(url, handlerName, callback, new HttpUrlOptions());
	}

	/**
	 * Loads a feed asynchronously; the callback runs on the main thread.
	 */
	public void loadUrl(String url, String handlerName, final FeedCallback callback, HttpUrlOptions options)
	{
		final String absoluteUrl;
		try
		{
			// Resolution follows java.net.URI. "feeds/a.xml" is appended to the base, a path
			// starting with "/" replaces the base's path, and a url with its own scheme stays as
			// it is. A null or unparsable url reports FeedLoadError at once, with no download.
			absoluteUrl = URI.create(getBaseUrl()).resolve(url.trim()).toString();
		}
		catch (Exception e)
		{
			callback.FeedLoadError(e);
			return;
		}

		AsyncHttpDownloader downloader = EnvironmentLoader.createDownloader(new HttpCallback()
		{
			@Override
			public void onResponse(byte[] data, int status, Map<String, List<String>> headers, boolean cacheHit, boolean notModified)
			{
				// The body is always decoded as UTF-8, whatever charset the response declares; a
				// null body gives null content.
				String content = data != null ? new String(data, java.nio.charset.StandardCharsets.UTF_8) : null;
				if (notModified)
					callback.FeedNotModified(content, toFeedHeaders(headers));
				else
					callback.FeedLoaded(content, status, toFeedHeaders(headers), cacheHit);
			}

			@Override
			public void onCancelled()
			{
				// A cancelled download reaches the callback as an error naming the absolute URL.
				callback.FeedLoadError(new Exception("Cancelled: " + absoluteUrl));
			}

			@Override
			public void onError(Exception error)
			{
				callback.FeedLoadError(error);
			}
		});
		downloader.download(absoluteUrl, null, options != null ? options : new HttpUrlOptions());
	}

	/**
	 * Loads a feed that a handler names by asset key, from the current app's assets.
	 */
	public void loadAsset(String assetKey, String handlerName, FeedCallback callback)
	{
		// The asset key is URL-encoded, and the URL is built from whichever app is current at call
		// time.
		loadUrl(getAppUrl() + "assets/" + Uri.encode(assetKey), handlerName, callback);
	}

	/**
	 * Base of the play tracking uploads ("play/track", "play/event" are appended).
	 */
	public String getCallbackUrl()
	{
		return getAppUrl();
	}

	public String getSettingsUpdateUrl()
	{
		return getAppUrl() + "settings";
	}

	private String getAppUrl()
	{
		// Ends in "/", so callers can append paths such as "settings" or "assets/".
		return getBaseUrl() + "apps/" + Uri.encode(ApplicationInstance.getCurrentInstance().getAppKey()) + "/";
	}

	/**
	 * One value per header name (the first); the status line's null name is left out.
	 */
	private static Map<String, String> toFeedHeaders(Map<String, List<String>> headers)
	{
		Map<String, String> result = new HashMap<>();
		if (headers != null)
		{
			for (Map.Entry<String, List<String>> entry : headers.entrySet())
			{
				// Headers {null: [status line], Content-Type: [text/xml]} keep only Content-Type.
				// A header with several values, such as two Set-Cookie lines, keeps the first.
				if (entry.getKey() != null && entry.getValue() != null && !entry.getValue().isEmpty())
					result.put(entry.getKey(), entry.getValue().get(0));
			}
		}
		return result;
	}
}
