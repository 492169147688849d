/*
 * Loads a feed from a URL or a cached asset, parses it into this same instance and tracks progress
 * in dataState. loadData hands the request to ApiConfig, which answers through FeedLoaded,
 * FeedLoadError or FeedNotModified; FeedLoaded parses XML with getParser or JSON with Gson, sets
 * dataState and calls notifyChange. Auth error responses set authProviderId, register a local
 * broadcast receiver and start a login, and a FINISHED auth event runs loadData again through
 * onAuthRefreshSucceeded. Static factories build handlers from JSON arrays or from base64 JSON
 * carried in the first path segment of a sap URI, keeping at most five NavigationHandler results.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;
import android.util.Log;

import androidx.databinding.BaseObservable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.ReactPlatformBridge;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.api.FeedCallback;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.NetworkUtils;
import com.lanmetra.util.UriHelper;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.Utils;
import com.lanmetra.util.AnalyticsTracker;
import com.lanmetra.util.EnvironmentLoader;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import adapters.ExtraTypeAdapter;
import http.HttpUrlOptions;

public abstract class ActionHandler extends BaseObservable implements FeedCallback
{
	public static final String TAG = "ActionHandler";

	/**
	 * Caps how many deep link actions createSapActionItemsFromJsonString keeps: an array of 8
	 * elements keeps elements 0 through 4 and logs a warning.
	 */
	private static final int MAX_ACTIONS_PER_DEEP_LINK = 5;

	//-----------------------
	// REST adapter JSON keys
	public static final String JSON_KEY_HANDLER = "handler";
	public static final String JSON_KEY_URL = "url";
	public static final String JSON_KEY_ID = "id";
	public static final String JSON_KEY_CONTENTURL = "contentUrl";

	@Expose
	public String command = null;

	/**
	 * getHttpURLConnectionOptions ANDs this into HttpUrlOptions.useCache, so false turns caching
	 * off for every request this handler builds; parcels store it as 1 or 0.
	 */
	@Expose
	public boolean enableCache = true;

	@Expose
	@SerializedName(value = JSON_KEY_ID)
	public String identifier;

	/**
	 * Read from the JSON "url" key through the registered Uri adapter. loadData needs either this
	 * or feedCacheKey, and when both are set the cache key wins.
	 */
	@Expose
	@SerializedName(value = JSON_KEY_URL)
	protected Uri feedUri = null;

	@Expose
	@SerializedName(value = JSON_KEY_HANDLER)
	protected String handlerName = null;

	/**
	 * When set, loadData(String) calls ApiConfig.loadAsset with this key and builds no HTTP
	 * options, even if feedUri is also set.
	 */
	@Expose
	@SerializedName(value = "assetKey")
	public String feedCacheKey = null;

	@Expose
	public JsonElement initData;

	@Expose
	public HashMap<String, String> headers = null;

	/**
	 * loadData moves the state to DOWNLOADING, and the feed callbacks move it on to
	 * DOWNLOAD_COMPLETE, REFRESHING or DOWNLOAD_FAILED. loadData starts no request while the state
	 * is DOWNLOADING, DOWNLOAD_COMPLETE or REFRESHING.
	 */
	public DataState dataState = DataState.NOT_LOADED;


	/**
	 * Passed to loadDataFailed; the code in this class only ever passes AUTH_FAILED or NONE.
	 */
	public enum LoadFailureReason
	{
		AUTH_FAILED, DISABLED, EMPTY, NONE
	}


	/**
	 * Cleared by clearData before each parse, so an error value from an earlier response does not
	 * survive into the next one.
	 */
	@Expose
	@SuppressWarnings("unused")
	public JsonElement errors = null;

	/**
	 * A "type" of "content" makes CreateHandler(JsonObject) try ContentHandler before
	 * NavigationHandler.
	 */
	private static final String JSON_KEY_TYPE = "type";
	private static final String JSON_VALUE_CONTENT = "content";


	/**
	 * Comes from JSON or from the sap_auth_provider_id response header. It selects the provider
	 * used for request headers, login and broadcast matching, and it gates receiver registration.
	 */
	@Expose
	public String authProviderId;

	/**
	 * Parcels restore an empty list as null.
	 */
	@Expose
	public List<String> authProviderIds;

	/**
	 * Set when authenticateWithFilteredLoginProviderIds chooses a full login. While it is true,
	 * later auth attempts return true without calling the provider, until resetAuthRetryState
	 * clears it.
	 */
	public boolean hasAttemptedAuthLogin = false;

	/**
	 * Becomes true on the first auth attempt, so the next attempt does a full login instead of
	 * relying on an existing token.
	 */
	public boolean hasAttemptedAuthRefresh = false;

	/**
	 * True from the login request until onReceiveAuthEvent handles the provider's FINISHED event.
	 */
	public boolean isValidatingAuth = false;

	/**
	 * Passed through to AuthProvider.login.
	 */
	@Expose
	public String source;

	// set while reloadInitialContent() runs loadData()
	protected boolean needsReloadInitialContent = false;


	public void destroy()
	{
	}


	/**
	 * The reason is not used in this class; only the state changes.
	 */
	public void loadDataFailed(LoadFailureReason reason)
	{
		this.dataState = DataState.DOWNLOAD_FAILED;
	}


	public void clearData()
	{
		this.errors = null;
	}


	/**
	 * Handles a finished fetch. An auth error first updates auth state and may start a login. Any
	 * error status is reported when shouldLogFeedLoadError allows it. An error whose body is null
	 * or at most MIN_RESPONSE_CONTENT_LENGTH (5) characters ends the load here. Longer bodies are
	 * parsed even when the status is an error.
	 */
	@Override
	public void FeedLoaded(String content, int resultCode, Map<String, String> metadata, boolean isRefresh)
	{
		// The return value of handleAuthErrorResponse is ignored; the login, if started, finishes
		// asynchronously.
		if (UriHelper.isAuthErrorStatus(resultCode))
			handleAuthErrorResponse(metadata);
		if (UriHelper.isErrorStatus(resultCode))
		{
			if(shouldLogFeedLoadError())
			{
				HashMap<String, Object> eventParams = getParamsForLogEvent();
				eventParams.put("error_description", content != null ? content : "");
				eventParams.put("status_code", resultCode);
				AnalyticsTracker.INSTANCE.trackEvent("feed_load_error", eventParams);
			}
		}

		// Example: status 500 with body "err" (3 characters) stops here, while the same status
		// with a 40-character JSON body goes on to be parsed.
		if (UriHelper.isErrorStatus(resultCode) && (content == null || content.length() <= MIN_RESPONSE_CONTENT_LENGTH))
		{
			LoadFailureReason reason = UriHelper.isAuthErrorStatus(resultCode) ? LoadFailureReason.AUTH_FAILED : LoadFailureReason.NONE;
			// During a refresh the data parsed earlier is still valid, so a non-auth failure falls
			// back to DOWNLOAD_COMPLETE. An auth failure always goes to
			// loadDataFailed(AUTH_FAILED).
			if (dataState == DataState.REFRESHING && reason != LoadFailureReason.AUTH_FAILED)
				dataState = DataState.DOWNLOAD_COMPLETE;
			else
				loadDataFailed(reason);
			return;
		}

		boolean success = false;
		Exception ex = null;
		try
		{
			// XML with no parser leaves success false and so ends in FeedLoadError.
			if (StringUtils.isXml(content))
			{
				final ContentParser parser = getParser();
				if (parser != null)
				{
					clearData();
					parser.parse(content, this);
					success = true; // parse was started successfully. Not necessarily completed, though.
				}
			}
			else
			{
				clearData();
				success = parseJson(content); // parse was completed successfully
			}
		}
		catch (Exception e)
		{
			success = false;
			ex = e;
		}

		if (success)
		{
			// A refresh stays REFRESHING instead of DOWNLOAD_COMPLETE; hasData counts both states
			// as holding data.
			dataState = isRefresh ? DataState.REFRESHING : DataState.DOWNLOAD_COMPLETE;
			onParseCompleted();
		}
		else
		{
			// ex is null when nothing threw, such as XML with no parser, so a bare Exception keeps
			// the error path the same.
			this.FeedLoadError(ex == null ? new Exception() : ex);
		}
		// Notifies data-binding observers after either outcome; the short-error return above exits
		// before this line.
		notifyChange();
	}


	/**
	 * Runs after a successful parse, once dataState is set and before notifyChange; it is empty
	 * here.
	 */
	protected void onParseCompleted()
	{
	}


	/**
	 * Logs and optionally reports the exception. Like FeedLoaded, it keeps existing data by
	 * falling back to DOWNLOAD_COMPLETE when REFRESHING, and otherwise fails with NONE.
	 */
	@Override
	public void FeedLoadError(Exception e)
	{
		if (e != null)
		{
			e.printStackTrace();
			Log.e(TAG, "Feed Load Error: " + e.toString());
		}

		if (shouldLogFeedLoadError())
		{
			HashMap<String, Object> eventParams = getParamsForLogEvent();
			eventParams.put("error_description", e != null ? e.getLocalizedMessage() : "");
			AnalyticsTracker.INSTANCE.trackEvent("feed_load_error", eventParams);
		}
		if (dataState == DataState.REFRESHING)
			dataState = DataState.DOWNLOAD_COMPLETE;
		else
			loadDataFailed(LoadFailureReason.NONE);
	}

	protected boolean shouldLogFeedLoadError()
	{
		//Child classes can override this if they want to log feed load errors
		//Returning false by default disables this for all but chosen ones
		return false;
	}

	/**
	 * Builds a new mutable map on each call so callers can add error_description and status_code.
	 * The anonymous HashMap subclass with an instance initializer holds a reference to this
	 * handler.
	 */
	protected HashMap<String, Object> getParamsForLogEvent()
	{
		return new HashMap<String, Object>() {{
			put("event_type", handlerName != null ? handlerName : "");
			put("url", getFeedSource() != null ? getFeedSource() : "");
			put("has_internet_connection", NetworkUtils.isNetworkAvailable());
		}};
	}


	/**
	 * A not-modified response means the cached data is current, so the state becomes
	 * DOWNLOAD_COMPLETE without parsing anything.
	 */
	@Override
	public void FeedNotModified(String content, Map<String, String> metadata)
	{
		dataState = DataState.DOWNLOAD_COMPLETE;
	}


	/**
	 * Null here, which makes any XML body fail in FeedLoaded; returning a parser is what lets XML
	 * feeds load.
	 */
	public ContentParser getParser()
	{
		return null;
	}


	/**
	 * Indicates whether or not this handler has data available to it.
	 */
	public boolean hasData()
	{
		return dataState == DataState.DOWNLOAD_COMPLETE || dataState == DataState.REFRESHING;
	}


	public String getFeedSource()
	{
		return getFeedUri() == null ? "" : getFeedUri().toString();
	}


	/**
	 * Kept apart from getFeedUri so the URI that is requested, and that picks the auth headers,
	 * can differ from the stored feed URI. Here both return feedUri.
	 */
	protected Uri getRequestUri()
	{
		return feedUri;
	}


	/**
	 * Never null: a missing URI gives "", which is what equals compares.
	 */
	public String getRequestSource()
	{
		return getRequestUri() == null ? "" : getRequestUri().toString();
	}


	public Uri getFeedUri()
	{
		return feedUri;
	}


	public void setFeedUri(Uri feedUri)
	{
		this.feedUri = feedUri;
	}


	public String getHandlerName()
	{
		return handlerName;
	}


	public void setHandlerName(String handlerName)
	{
		// Trims surrounding whitespace, so "  list " becomes "list"; null stays null.
		this.handlerName = handlerName == null ? null : handlerName.trim();
	}


	/**
	 * Fails at once with DOWNLOAD_FAILED when there is neither a URL nor a cache key. Otherwise it
	 * passes on the URL string, which is null when only the cache key exists.
	 */
	public boolean loadData()
	{
		if (feedUri == null && feedCacheKey == null)
		{
			dataState = DataState.DOWNLOAD_FAILED;
			return false;
		}

		return loadData(feedUri != null ? feedUri.toString() : null);
	}


	/**
	 * Starts a request only from NOT_LOADED, DOWNLOAD_FAILED or INVALIDATED, and the results
	 * arrive later through the FeedCallback methods.
	 */
	protected boolean loadData(String url)
	{
		boolean success = (url != null || feedCacheKey != null);

		// check for failure conditions
		if (!success)
		{
			dataState = DataState.DOWNLOAD_FAILED;
		}
		// make sure this handler is not currently downloading or already has data. If it does, kick it back anyway. The caller
		// can check hasData/dataState to know if there's actually a download occurring or not.
		else if (dataState != DataState.DOWNLOADING && dataState != DataState.DOWNLOAD_COMPLETE && dataState != DataState.REFRESHING)
		{
			// INVALIDATED means the data must be fetched again: the request skips the cache
			// through forceRefresh, and a successful parse then sets REFRESHING.
			final boolean isRefresh = (dataState == DataState.INVALIDATED);
			// Set before the request is issued, so another loadData call during the fetch does
			// nothing.
			dataState = DataState.DOWNLOADING;
			final ApiConfig api = ApiConfig.getInstance();
			if (feedCacheKey != null)
			{
				api.loadAsset(feedCacheKey, getHandlerName(), this);
			}
			else
			{
				final HttpUrlOptions options = getHttpURLConnectionOptions();
				options.forceRefresh = isRefresh;
				api.loadUrl(url, getHandlerName(), this, options);
			}
		}
		return success;
	}


	/**
	 * createGsonBuilder's InstanceCreator returns this, so fromJson fills the exposed fields of
	 * this handler in place, and its return value is dropped. Malformed JSON throws: FeedLoaded
	 * catches that as a failure, and safeParseJson logs it.
	 */
	public boolean parseJson(String json)
	{
		GsonBuilder gsonBuilder = createGsonBuilder().registerTypeAdapterFactory(ActionHandlerTypeAdapter.FACTORY);
		Gson gson = gsonBuilder.create();
		gson.fromJson(json, getClass());
		return true;
	}


	/**
	 * Same as parseJson, except that any exception becomes false plus a debug log.
	 */
	public boolean safeParseJson(String json)
	{
		boolean success;
		try
		{
			parseJson(json);
			success = true;
		}
		catch (Exception e)
		{
			success = false;
			Log.d(TAG, "Unable to parse json: " + e.getLocalizedMessage());
		}

		return success;
	}


	/**
	 * The InstanceCreator is registered for the runtime class and returns this, so Gson fills this
	 * handler instead of making a new one. toJson uses the same builder.
	 */
	public GsonBuilder createGsonBuilder()
	{
		// Captured because inside the anonymous class, this would refer to the InstanceCreator.
		final ActionHandler This = this;
		GsonBuilder gsonBuilder = createBaseGsonBuilder().registerTypeAdapter(getClass(), new InstanceCreator()
		{
			public Object createInstance(Type type)
			{
				return This;
			}
		});

		return gsonBuilder;
	}


	public GsonBuilder createBaseGsonBuilder()
	{
		return ( new GsonBuilder() )
				.excludeFieldsWithoutExposeAnnotation()
				.registerTypeAdapterFactory(BooleanTypeAdapter.FACTORY)
				.registerTypeAdapterFactory(ColorPaletteMapAdapter.FACTORY)
				.registerTypeAdapterFactory(DateTypeAdapter.FACTORY)
				.registerTypeAdapterFactory(UriTypeAdapter.FACTORY)
				.registerTypeAdapterFactory(UrlTypeAdapter.FACTORY)
				.registerTypeAdapterFactory(ExtraTypeAdapter.FACTORY);
	}


	/**
	 * Called for auth error responses. A sap_auth_provider_id header replaces authProviderId, and
	 * the receiver is registered only when there was no id before, so repeated auth errors do not
	 * register it again. With an id set, login is attempted with the providers listed in
	 * sap_login_provider_ids. Without one, it returns true and does nothing.
	 */
	public boolean handleAuthErrorResponse(Map<String, String> headers)
	{
		String responseAuthProviderId = Utils.getHeader("sap_auth_provider_id", headers);
		if (StringUtils.isNotEmpty(responseAuthProviderId))
		{
			boolean hadAuthProviderId = StringUtils.isNotEmpty(authProviderId);
			authProviderId = responseAuthProviderId;
			if (!hadAuthProviderId)
				registerAuthReceiver();
		}

		if (StringUtils.isNotEmpty(authProviderId))
		{
			String responseAuthProviderIds = Utils.getHeader("sap_login_provider_ids", headers);
			// The header is split on commas, so "a,b" gives [a, b]; a missing header gives null,
			// meaning no filter.
			List<String> authProviderIds = StringUtils.isNotEmpty(responseAuthProviderIds) ? Arrays.asList(responseAuthProviderIds.split(",")) : null;

			String wwwHeader = Utils.getHeader("WWW-Authenticate", headers);

			Map<String, String> fields = Utils.parseAuthenticateHeader(wwwHeader);
			// Clears the provider's stored credentials when the WWW-Authenticate header reports
			// error invalid_token.
			if ("invalid_token".equals(fields.get("error")))
			{
				AuthProvider auth = EnvironmentLoader.shared.getStackManager().getCurrent().getAuthManager().getAuthProvider(authProviderId);
				if (auth != null)
					auth.clearCredentials();
			}

			return authenticateWithFilteredLoginProviderIds(authProviderIds, false);
		}
		else
		{
			return true;
		}
	}

	/**
	 * Authorize using the authProviderId. Returns true without authorizing if there is no authProviderId or a login was
	 * already attempted.
	 *
	 * @param authProviderIds optional array of providers to filter by
	 *
	 * @return true if the authorize call has successfully been initiated, false otherwise.
	 */
	public boolean authenticateWithFilteredLoginProviderIds(List<String> authProviderIds, boolean bypassAuthLoginAllowed)
	{
		boolean success;

		if (!StringUtils.isNotEmpty(authProviderId))
			success = true;
		else if (hasAttemptedAuthLogin)
			success = true;
		else
		{
			AuthProvider authProvider = EnvironmentLoader.shared.getStackManager().getCurrent().getAuthManager().getAuthProvider(authProviderId);
			if (authProvider == null)
			{
				success = false;
			}
			else
			{
				//Only log in if there's no SAP token or a refresh was already attempted
				String sapToken = EnvironmentLoader.shared.getStackManager().getCurrent().getAppUser().getSapToken();
				// Trace with a stored token: the first call sees no earlier refresh, so
				// shouldLogin is false and only hasAttemptedAuthRefresh becomes true. The second
				// call logs in and sets hasAttemptedAuthLogin. The third call returns true at the
				// check above without calling the provider.
				boolean shouldLogin = hasAttemptedAuthRefresh || !StringUtils.isNotEmpty(sapToken);
				hasAttemptedAuthLogin = shouldLogin;
				hasAttemptedAuthRefresh = true;
				isValidatingAuth = true;

				if (!bypassAuthLoginAllowed)
				{
					//Show the login prompt only when logging in and this handler allows it
					bypassAuthLoginAllowed = shouldLogin && authLoginPromptAllowed();
				}

				// The result only says whether login started; the outcome is handled in
				// onReceiveAuthEvent when a matching authProviderEvent broadcast arrives.
				success = authProvider.login(null, authProviderIds, bypassAuthLoginAllowed, source, EnvironmentLoader.shared.getStackManager().getCurrent());
			}
		}

		return success;
	}

	//Whether the login prompt may be shown when authenticating
	public boolean authLoginPromptAllowed()
	{
		return true;
	}

	/**
	 * Ignores broadcasts whose hash_code extra differs from the hashCode of this handler's current
	 * provider and returns NONE for them. A FINISHED event clears isValidatingAuth, reports a
	 * failure when logging is enabled and retries through onAuthRefreshSucceeded. Other event
	 * types are returned without action.
	 */
	protected AuthProvider.EventType onReceiveAuthEvent(Intent intent)
	{
		AuthProvider authProvider = EnvironmentLoader.shared.getStackManager().getCurrent().getAuthManager().getAuthProvider(authProviderId);

		int hashCode = intent.getIntExtra("hash_code", -1);
		if (authProvider == null || authProvider.hashCode() != hashCode)
			return AuthProvider.EventType.NONE;

		AuthProvider.EventType eventType = (AuthProvider.EventType) intent.getSerializableExtra("eventType");
		switch (eventType)
		{
			case FINISHED:
				boolean success = intent.getBooleanExtra("success", false);
				isValidatingAuth = false;

				if (success)
				{
					onAuthRefreshSucceeded(true);
				}
				else
				{
					onAuthRefreshSucceeded(false);

					//Log this error if this is set up to log error events for this class
					if(shouldLogFeedLoadError())
					{
						HashMap<String, Object> eventParams = getParamsForLogEvent();
						eventParams.put("error_description", "Failed to refresh auth credentials for request");
						AnalyticsTracker.INSTANCE.trackEvent("feed_load_error", eventParams);
					}
				}

				break;
		}

		return eventType;
	}


	/**
	 * Lets the next auth error try a login again; because hasAttemptedAuthRefresh stays true, that
	 * attempt does a full login instead of only a refresh.
	 */
	public void resetAuthRetryState()
	{
		hasAttemptedAuthLogin = false;
		//hasAttemptedAuthRefresh is intentionally left as it is
	}


	/**
	 * Callback when refreshing credentials for this request is finished.
	 */
	protected void onAuthRefreshSucceeded(boolean didSucceed)
	{
		// Resetting to NOT_LOADED is needed because loadData skips DOWNLOAD_COMPLETE and
		// REFRESHING. In this class both branches leave a state that loadData does not skip, so
		// the call below issues a new request.
		if (!didSucceed && dataState != DataState.DOWNLOAD_COMPLETE && dataState != DataState.REFRESHING)
			loadDataFailed(LoadFailureReason.AUTH_FAILED);
		else
			dataState = DataState.NOT_LOADED;

		loadData();
	}

	/**
	 * The flag is true only while loadData runs synchronously; callbacks that arrive later see
	 * false.
	 */
	public void reloadInitialContent()
	{
		needsReloadInitialContent = true;
		loadData();
		needsReloadInitialContent = false;
	}

	public void readFromParcel(Parcel parcel)
	{
		// MUST read from the parcel IN THE SAME ORDER WE WROTE IT
		this.authProviderId = parcel.readString();
		List<String> authProviderIds = new ArrayList<String>();
		parcel.readStringList(authProviderIds);
		this.authProviderIds = (authProviderIds.size() > 0) ? (authProviderIds) : null; // an empty list is stored as null

		this.feedCacheKey = parcel.readString();

		// valueOf throws IllegalArgumentException if the string is not a DataState name.
		this.dataState = DataState.valueOf(parcel.readString());
		this.source = parcel.readString();
		// 1 means true and anything else false, matching the 1/0 written for each flag.
		this.enableCache = (parcel.readInt() == 1);

		this.isValidatingAuth = (parcel.readInt() == 1);
		this.hasAttemptedAuthLogin = (parcel.readInt() == 1);
		this.hasAttemptedAuthRefresh = (parcel.readInt() == 1);
	}


	/**
	 * 0 means the parcel holds no file descriptors.
	 */
	public int describeContents()
	{
		return 0;
	}


	public void writeToParcel(Parcel parcel, int flags)
	{
		// MUST write to the parcel IN THE SAME ORDER AS WE READ IT
		String feedUriStr = feedUri != null ? feedUri.toString() : null;
		parcel.writeString(this.handlerName);
		parcel.writeString(feedUriStr);
		parcel.writeString(authProviderId);
		parcel.writeStringList(authProviderIds);
		parcel.writeString(feedCacheKey);

		// A null dataState is written as NOT_LOADED, so a name read back with DataState.valueOf is
		// always valid.
		DataState ds = this.dataState != null ? this.dataState : DataState.NOT_LOADED;
		parcel.writeString(ds.name());
		parcel.writeString(source);
		parcel.writeInt(enableCache ? 1 : 0);

		parcel.writeInt(isValidatingAuth ? 1 : 0);
		parcel.writeInt(hasAttemptedAuthLogin ? 1 : 0);
		parcel.writeInt(hasAttemptedAuthRefresh ? 1 : 0);
	}


	public String toJson()
	{
		return createGsonBuilder().create().toJson(this);
	}


	/**
	 * Expects a JSON array and returns the handler for the first element that yields one. For
	 * example, if element 0 gives null and element 1 gives a handler, element 1 is used and the
	 * loop stops. Any exception, including input that is not an array, gives null.
	 */
	public static ActionHandler CreateHandler(String json)
	{
		ActionHandler actionHandler = null;

		try
		{
			final JsonArray jArray = new JsonParser().parse(json).getAsJsonArray();

			for (int idx = 0; idx < jArray.size() && actionHandler == null; idx++)
			{
				final JsonObject jsonObject = jArray.get(idx).getAsJsonObject();
				actionHandler = CreateHandler(jsonObject);
				if (actionHandler != null)
				{
					String handlerName = actionHandler.getHandlerName();

					GsonBuilder gsonBuilder = actionHandler.createGsonBuilder().registerTypeAdapterFactory(ActionHandlerTypeAdapter.FACTORY);
					Gson gson = gsonBuilder.create();
					// Fills the created instance from the same object; its return value is dropped
					// because the InstanceCreator returns that instance.
					gson.fromJson(jsonObject, actionHandler.getClass());

					// Restores the name chosen at creation, which Gson may have replaced from the
					// "handler" key.
					actionHandler.setHandlerName(handlerName);
				}
			}
		}
		catch (Exception e)
		{ // a handler that failed to parse is not returned
			actionHandler = null;
		}

		return actionHandler;
	}


	/**
	 * Null input gives null. An element whose type is not "content", or that ContentHandler
	 * rejects, goes to NavigationHandler.
	 */
	public static ActionHandler CreateHandler(JsonObject jObj)
	{
		ActionHandler actionHandler = null;

		if (jObj != null)
		{
			String type = StringUtils.getJsonString(jObj, JSON_KEY_TYPE);
			if (JSON_VALUE_CONTENT.equals(type))
			{
				actionHandler = ContentHandler.CreateHandler(jObj);
				if (actionHandler == null)
				{
					actionHandler = NavigationHandler.CreateHandler(jObj);
				}
			}
			else
			{
				actionHandler = NavigationHandler.CreateHandler(jObj);
			}
		}

		return actionHandler;
	}

	/**
	 * Returns the first parsed action, or null when the URI yields none.
	 */
	public static ActionHandler createSapActionItem(Uri uri)
	{
		ActionHandler sapActionItem = null;
		List<ActionHandler> sapActionItems = createSapActionItems(uri);
		if (sapActionItems.size() > 0)
			sapActionItem = sapActionItems.get(0);
		return sapActionItem;
	}

	/**
	 * Returns an empty list, never null, when the URI fails isValidSapUri or has no path segments.
	 */
	public static List<ActionHandler> createSapActionItems(Uri sapUri)
	{
		List<ActionHandler> sapActionItems = new ArrayList<>();
		if (!isValidSapUri(sapUri))
			return sapActionItems;
		String encodedAction = extractBase64FromSapUri(sapUri);
		if (encodedAction == null)
			return sapActionItems;
		return createSapActionItemsFromBase64String(encodedAction);
	}

	/**
	 * The payload is the first decoded path segment; for the path /abc/def this returns "abc".
	 */
	public static String extractBase64FromSapUri(Uri sapUri)
	{
		if (sapUri == null)
			return null;
		List<String> pathSegments = sapUri.getPathSegments();
		if (pathSegments == null || pathSegments.size() == 0)
			return null;
		return pathSegments.get(0);
	}

	/**
	 * Decodes URL-safe base64, which uses - and _ in place of + and /, with the platform default
	 * charset. A decode error is sent through ReactPlatformBridge as a "sentry" log command and
	 * yields an empty list.
	 */
	public static List<ActionHandler> createSapActionItemsFromBase64String(String base64JsonString)
	{
		List<ActionHandler> sapActionItems = new ArrayList<>();
		if (!StringUtils.isNotEmpty(base64JsonString))
			return sapActionItems;
		String jsonActionString;
		try
		{
			jsonActionString = new String(Base64.decode(base64JsonString, Base64.URL_SAFE));
		}
		catch (Exception e)
		{
			Bundle logErrorBundle = new Bundle();
			logErrorBundle.putString("name", "sentry");
			logErrorBundle.putString("error", String.format(
					"error: %s when attempting to parse encoded action for " +
							"deep link base64: %s", e.getMessage(), base64JsonString));
			logErrorBundle.putString("appKey", ApplicationInstance.getCurrentInstance().appKey);
			ReactPlatformBridge.dispatchCommonModuleCommand(logErrorBundle);
			return sapActionItems;
		}
		if (!StringUtils.isNotEmpty(jsonActionString))
			return sapActionItems;
		return createSapActionItemsFromJsonString(jsonActionString);
	}

	/**
	 * Wraps a single object in brackets, so {...} and [...] are both handled as arrays. Text that
	 * does not parse is wrapped as well, fails again below and is reported there. Only
	 * NavigationHandler results are kept, so content handlers are dropped.
	 */
	public static List<ActionHandler> createSapActionItemsFromJsonString(String jsonActionString)
	{
		List<ActionHandler> sapActionItems = new ArrayList<>();
		String jsonActionArrayString;
		try
		{
			JsonParser parser = new JsonParser();
			jsonActionArrayString = parser.parse(jsonActionString).isJsonArray() ?
					jsonActionString :
					String.format("[%s]", jsonActionString);
		}
		catch (Exception e)
		{
			//Attempt to coerce String into array
			jsonActionArrayString = String.format("[%s]", jsonActionString);
		}

		try
		{
			JsonParser parser = new JsonParser();
			JsonArray jsonActionArray = parser.parse(jsonActionArrayString).getAsJsonArray();
			// Example: 7 actions are cut to elements 0 through 4 before any handler is built.
			if (jsonActionArray.size() > MAX_ACTIONS_PER_DEEP_LINK)
			{
				Log.w(TAG, "Deep link contains too many actions (" + jsonActionArray.size() + "), limiting to " + MAX_ACTIONS_PER_DEEP_LINK);
				JsonArray shrunkenJsonActionArray = new JsonArray();
				for (int i = 0; i < MAX_ACTIONS_PER_DEEP_LINK; i++)
				{
					shrunkenJsonActionArray.add(jsonActionArray.get(i));
				}
				jsonActionArray = shrunkenJsonActionArray;
			}
			for (int i = 0; i < jsonActionArray.size(); i++)
			{
				// An element that is not an object throws and stops the loop; items collected
				// before it are still returned after the error is reported.
				JsonObject jsonObject = jsonActionArray.get(i).getAsJsonObject();
				ActionHandler actionHandler = ActionHandler.CreateHandler(String.format("[%s]", jsonObject.toString()));
				if (actionHandler != null && actionHandler instanceof NavigationHandler)
					sapActionItems.add(actionHandler);
			}
		}
		catch (Exception e)
		{
			Bundle logErrorBundle = new Bundle();
			logErrorBundle.putString("name", "sentry");
			logErrorBundle.putString("error", String.format(
					"error: %s when attempting to create handler for " +
							"deep link JSON: %s", e.getMessage(), jsonActionString));
			logErrorBundle.putString("appKey", ApplicationInstance.getCurrentInstance().appKey);
			ReactPlatformBridge.dispatchCommonModuleCommand(logErrorBundle);
		}

		return sapActionItems;
	}

	public static boolean isValidSapUri(Uri uri)
	{
		return (UriHelper.isSapUri(uri) || UriHelper.isSapHttpUri(uri));
	}

	/**
	 * Supply custom options to use for this handler when making a network request to a given uri.
	 */
	public HttpUrlOptions getHttpURLConnectionOptions(Uri uri)
	{
		HttpUrlOptions options = new HttpUrlOptions();
		// Boolean &: useCache stays true only when both the default and enableCache are true.
		options.useCache = options.useCache & enableCache;

		AuthProvider auth = EnvironmentLoader.shared.getStackManager().getCurrent().getAuthManager().getAuthProvider(authProviderId);
		if (auth != null && auth.isUriAllowed(uri))
		{
			options.headers = auth.getHeaders();
			if (auth.getHeaders() == null)
			{
				// without an auth header, don't use the cache
				options.useCache = false;
			}
		}

		// add the default provider's token when this handler has an authProviderId
		AuthProvider defaultAuth = EnvironmentLoader.shared.getStackManager().getBaseInstance().getAuthManager().getDefaultProvider();

		// The default provider comes from getBaseInstance, while the handler's own provider above
		// comes from getCurrent.
		if (authProviderId != null && defaultAuth != null && defaultAuth.isUriAllowed(uri) && (uri == null || !uri.toString().contains("simpleauth")))
		{
			options.headers = TheChurchApp.addAuthorizationHeader(options.headers);
		}

		return options;
	}


	/**
	 * Supply custom options to use for this handler when making a network request to this handler's feed URI.
	 */
	public HttpUrlOptions getHttpURLConnectionOptions()
	{
		return getHttpURLConnectionOptions(getRequestUri());
	}


	public boolean isAuthorized()
	{
		return EnvironmentLoader.shared.getStackManager().getCurrent().getAuthManager().isAuthorized(authProviderId);
	}


	/**
	 * Overloads equals instead of overriding equals(Object), so collections and calls through an
	 * Object reference still compare identity.
	 */
	public boolean equals(ActionHandler obj)
	{
		return (
				obj != null && (getClass().equals(obj.getClass())) && enableCache == obj.enableCache &&
					StringUtils.areEqual(authProviderId, obj.authProviderId) &&
					StringUtils.areEqual(command, obj.command) &&
					StringUtils.areEqual(identifier, obj.identifier) &&
					StringUtils.areEqual(feedCacheKey, obj.feedCacheKey) &&
					StringUtils.areEqual(getHandlerName(), obj.getHandlerName()) &&
					StringUtils.areEqual(getRequestSource(), obj.getRequestSource()) &&
					StringUtils.areEqual(feedCacheKey, obj.feedCacheKey));
	}


	public boolean shouldPopToMainTabsBeforeDeepLink()
	{
		// Whether to pop the navigation stack to the main tabs before handling a deep link; subclasses may override.
		return true;
	}


	/**
	 * Returning false makes registerAuthReceiver and unregisterAuthReceiver do nothing.
	 */
	public boolean usesNativeAuthListeners()
	{
		return true;
	}


	/**
	 * Listens for authProviderEvent local broadcasts only when authProviderId is set;
	 * handleAuthErrorResponse calls this when the id first appears.
	 */
	protected void registerAuthReceiver()
	{
		if (!StringUtils.isNotEmpty(authProviderId))
			return ;
		if (!usesNativeAuthListeners())
			return ;
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(TheChurchApp.getAppContext());
		localBroadcastManager.registerReceiver(AUTH_PROVIDER_RECEIVER, new IntentFilter("authProviderEvent"));
	}


	/**
	 * Uses the same two guards as registerAuthReceiver.
	 */
	protected void unregisterAuthReceiver()
	{
		if (!StringUtils.isNotEmpty(authProviderId))
			return ;
		if (!usesNativeAuthListeners())
			return ;
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(TheChurchApp.getAppContext());
		localBroadcastManager.unregisterReceiver(AUTH_PROVIDER_RECEIVER);
	}

	/**
	 * One receiver per instance, so registration and unregistration pair up per handler; it drops
	 * the event type returned by onReceiveAuthEvent.
	 */
	private BroadcastReceiver AUTH_PROVIDER_RECEIVER = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			onReceiveAuthEvent(intent);
		}
	};


	/**
	 * hasData treats DOWNLOAD_COMPLETE and REFRESHING as holding data; INVALIDATED makes the next
	 * loadData a forced refresh.
	 */
	public enum DataState
	{
		NOT_LOADED, DOWNLOADING, DOWNLOAD_COMPLETE, DOWNLOAD_FAILED, INVALIDATED, REFRESHING
	}

	/**
	 * An error body this short or shorter, or a null body, is treated as having nothing to parse.
	 */
	public static final int MIN_RESPONSE_CONTENT_LENGTH = 5;


}
