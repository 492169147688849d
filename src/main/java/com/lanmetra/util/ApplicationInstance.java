/*
 * Holds the per-app state of one loaded church app and fronts, through its statics, the instance
 * stack kept by EnvironmentLoader.shared. The static getters choose which instance applies: the
 * current one, the root, the sub app or root, or the one for a key. Each instance keeps its
 * constants map, display options and structure. It creates its auth manager, user handler and
 * local cache on first use. Triggers are read from the constants and run once. The connection bar
 * data is a bindable object that views observe.
 */
package com.lanmetra.util;

import androidx.databinding.BaseObservable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.ApplicationStructure;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.auth.AuthManager;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.ActionHandlerTypeAdapter;
import com.lanmetra.thechurchapp.handlers.user.AppUserHandler;
import com.lanmetra.util.cache.LocalCache;
import com.lanmetra.util.trigger.TriggerItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One loaded church app, keyed by its app key: configuration constants, display options, auth
 * manager, user, structure, local cache, triggers and connection bar. The statics front the
 * instance stack of EnvironmentLoader.shared.
 */
public class ApplicationInstance
{
	/**
	 * State of the connection bar shown on top of handler screens (binding variable
	 * connectionBarData of connection_bar).
	 */
	public static class ConnectionBarData extends BaseObservable
	{
		public boolean visible;
		public boolean busy;
		public boolean limited;
		public String text;
	}

	public String appKey;
	public DisplayOptions displayOptions = new DisplayOptions();
	/**
	 * Final, so bindings that hold this object keep seeing the same one; showConnectionBar changes
	 * its fields in place.
	 */
	public final ConnectionBarData connectionBarData = new ConnectionBarData();
	public ApplicationStructure structure;

	private Map<String, String> constants = new HashMap<>();
	private AuthManager authManager;
	private AppUserHandler appUser;
	private LocalCache localCache;

	public ApplicationInstance(String appKey)
	{
		this.appKey = appKey;
	}

	//-----------------------
	// Instance stack

	private static AppStackManager stack()
	{
		// Every static accessor reads the stack from EnvironmentLoader.shared at call time, so
		// that must be set up before any of them is called.
		return EnvironmentLoader.shared.getStackManager();
	}

	public static ApplicationInstance getCurrentInstance()
	{
		return stack().getCurrent();
	}

	public static ApplicationInstance getRootInstance()
	{
		return stack().getBaseInstance();
	}

	/**
	 * The app the main screen shows: the sub app in sub-app mode, else the root.
	 */
	public static ApplicationInstance getHomeInstance()
	{
		return stack().getSubAppOrRoot();
	}

	public static ApplicationInstance getInstanceForTheming()
	{
		// Theming follows whichever instance is current, not the home or root one.
		return getCurrentInstance();
	}

	/**
	 * Finds the instance of the key (ignoring case) or puts a new one on the stack.
	 */
	public static ApplicationInstance getInstance(String key)
	{
		return stack().findOrCreateInstance(key);
	}

	public static boolean hasInstanceForKey(String key)
	{
		return stack().containsAppKey(key);
	}

	public static int getInstanceCount()
	{
		return stack().getInstanceCount();
	}

	public static ApplicationInstance popInstance()
	{
		return stack().removeCurrentInstance();
	}

	public static ColorPalette getThemePalette()
	{
		DisplayOptions options = getInstanceForTheming().displayOptions;
		return options != null ? options.getPalette("theme") : null;
	}

	/**
	 * Chat is configured on the root app.
	 */
	public static ApplicationInstance getChatProviderInstance()
	{
		return getRootInstance();
	}

	//-----------------------
	// Configuration

	public String getAppKey()
	{
		return appKey;
	}

	/**
	 * Replaces the constants, as the app structure gives them.
	 */
	public void setConstants(Map<String, String> constants)
	{
		// Copies the map, so later changes to the caller's map are not seen here. dispatchTriggers
		// removing "triggers" only touches this copy.
		this.constants = new HashMap<>(constants);
	}

	public String getConstant(String name)
	{
		return constants.get(name);
	}

	public String getChatUrl()
	{
		return getConstant("chat_url");
	}

	public boolean isChatEnabled()
	{
		return StringUtils.isNotEmpty(getChatUrl());
	}

	/**
	 * The "captcha_config" constant as JSON, or null.
	 */
	public JsonElement getCaptchaConfig()
	{
		String json = getConstant("captcha_config");
		// Blank or missing text gives null without parsing. Non-blank but malformed JSON makes
		// Gson's parser throw.
		return StringUtils.isNotBlank(json) ? JsonParser.parseString(json) : null;
	}

	/**
	 * The structure's top bar style by its JSON name ("dark", "light" ...), or null.
	 */
	public String getPrimaryTopBarStyle()
	{
		if (structure == null || structure.topBarStyle == null)
			return null;
		return new Gson().toJsonTree(structure.topBarStyle).getAsString();
	}

	/**
	 * Primary colour of the "brand" palette; 0 when unset.
	 */
	public int getTintColor()
	{
		ColorPalette brand = displayOptions != null ? displayOptions.getPalette("brand") : null;
		// Checks brand.primary before calling getPrimaryColor, so a palette without a primary
		// value also yields 0 rather than a parsed colour.
		return brand != null && brand.primary != null ? brand.getPrimaryColor() : 0;
	}

	public boolean getIsSubApp()
	{
		// With only one instance on the stack this is false even for a non-root object. With two
		// or more it is true for every instance except the root.
		return stack().getInstanceCount() > 1 && this != getRootInstance();
	}

	public boolean isContainerApp()
	{
		return "true".equals(getConstant("container_app"));
	}

	public String getGuestToken()
	{
		return EnvironmentLoader.shared.getGuestToken();
	}

	public String getSessionId()
	{
		return TheChurchApp.getSessionId();
	}

	//-----------------------
	// Services

	public AuthManager getAuthManager()
	{
		// Created on first call and then reused for the lifetime of this instance, so each app key
		// has its own auth manager bound to it.
		if (authManager == null)
			authManager = new AuthManager(this);
		return authManager;
	}

	public AppUserHandler getAppUser()
	{
		if (appUser == null)
			appUser = new AppUserHandler();
		return appUser;
	}

	public LocalCache getLocalCache()
	{
		// The cache is built with this instance's appKey, keeping each app's cached data under its
		// own key.
		if (localCache == null)
			localCache = new LocalCache(appKey);
		return localCache;
	}

	/**
	 * Runs the triggers of the "triggers" constant (a JSON array of TriggerItem) once each.
	 */
	public void dispatchTriggers()
	{
		String json = getConstant("triggers");
		if (StringUtils.isBlank(json))
			return;
		// The constant is removed before parsing, so a repeated call returns early at the blank
		// check. This also holds when parsing throws. Only a new setConstants carrying "triggers"
		// makes them run again.
		constants.remove("triggers");
		// Only fields marked @Expose are read from each TriggerItem, and the registered factory
		// lets Gson build the action handler objects the triggers hold.
		List<TriggerItem> triggers = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
				.registerTypeAdapterFactory(ActionHandlerTypeAdapter.FACTORY).create()
				.fromJson(json, new TypeToken<List<TriggerItem>>() {}.getType());
		for (TriggerItem trigger : triggers)
			trigger.execute(TheChurchApp.getCurrentContext());
	}

	public void showConnectionBar(boolean visible, boolean busy, boolean limited, String text)
	{
		connectionBarData.visible = visible;
		connectionBarData.busy = busy;
		connectionBarData.limited = limited;
		connectionBarData.text = text;
		// The fields are plain public fields. Without notifyChange the bound connection bar would
		// not refresh after they are set.
		connectionBarData.notifyChange();
	}
}
