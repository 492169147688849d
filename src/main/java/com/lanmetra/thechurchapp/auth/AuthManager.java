/*
 * Parses the provider list lazily from the instance's "auth_providers" constant, using Gson with
 * AuthProviderTypeAdapter, and caches the result. Lookups by id, by preference or by current id
 * all go through getProviders. startLogin records the provider id and sap id, then hands off to
 * the provider's browser login. Later, completeLogin finds the provider again by id, stores the
 * new credentials on it and broadcasts success. The pending and retry action strings are static,
 * so every instance shares them.
 */
package com.lanmetra.thechurchapp.auth;

import android.app.Activity;
import android.content.Context;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one app's login providers (the "auth_providers" constant of its structure, a JSON array),
 * the current provider id, the sap id and the pending auth action; starts and completes logins.
 */
public class AuthManager
{
	/** Handler JSON of the action waiting for a login, and the one to run again after it. */
	public static String pendingAuthAction = null;
	/**
	 * Static, unlike the fields below, so any code can reach it without holding this manager.
	 */
	public static String retryAuthAction = null;

	public String authProviderId = null;
	public String sapId = null;

	private final ApplicationInstance instance;
	/**
	 * Null until the first successful parse; when the constant is blank it stays null and is read
	 * again on every call.
	 */
	private List<AuthProvider> providers = null;
	private NavigationHandler currentHandler = null;

	public AuthManager(ApplicationInstance instance)
	{
		this.instance = instance;
	}

	/**
	 * Null when the app has no providers.
	 */
	public List<AuthProvider> getProviders()
	{
		if (providers == null)
		{
			String json = instance.getConstant("auth_providers");
			if (StringUtils.isNotBlank(json))
			{
				providers = new GsonBuilder().registerTypeAdapterFactory(AuthProviderTypeAdapter.FACTORY).create()
						.fromJson(json, new TypeToken<ArrayList<AuthProvider>>() {}.getType());
			}
		}
		return providers;
	}

	/**
	 * A null id gives the default provider.
	 */
	public AuthProvider getAuthProvider(String id)
	{
		if (id == null)
			return getDefaultProvider();
		if (getProviders() != null)
		{
			// Safe to iterate the field directly, because getProviders has just filled it and
			// returned it non-null.
			for (AuthProvider provider : providers)
			{
				if (id.equals(provider.authProviderId))
					return provider;
			}
		}
		return null;
	}

	/**
	 * The preferred provider, else the first one.
	 */
	public AuthProvider getDefaultProvider()
	{
		// An empty parsed array also gives null here rather than throwing on get(0).
		if (!StringUtils.hasItems(getProviders()))
			return null;
		for (AuthProvider provider : providers)
		{
			if (provider.preferred)
				return provider;
		}
		// With no provider marked preferred, the first one in the JSON order wins. When several
		// are marked, the first marked one wins.
		return providers.get(0);
	}

	public AuthProvider getCurrentAuthProvider()
	{
		return authProviderId != null ? getAuthProvider(authProviderId) : null;
	}

	/**
	 * True without a provider id; else when that provider holds an Authorization value.
	 */
	public boolean isAuthorized(String authProviderId)
	{
		// Actions that name no provider need no login, so null or empty counts as authorized.
		if (StringUtils.isEmpty(authProviderId))
			return true;
		AuthProvider provider = getAuthProvider(authProviderId);
		return provider != null && provider.getAuthorizationValue() != null;
	}

	/**
	 * The handler whose screen is in front.
	 */
	public void setCurrentHandler(NavigationHandler handler)
	{
		currentHandler = handler;
	}

	public void startLogin(Activity activity, String providerId, String sapId, String source, AuthProvider provider)
	{
		// An explicit id wins over the provider's own id. The provider must not be null, because
		// it is used in the next steps as well.
		this.authProviderId = providerId != null ? providerId : provider.authProviderId;
		this.sapId = sapId;
		// Falls back to the application context when no activity is given.
		Context context = activity != null ? activity : TheChurchApp.getAppContext();
		provider.launchBrowserLogin(context, source);
	}

	/**
	 * Stores the credentials on the provider and reports the finished login.
	 */
	public void completeLogin(String providerId, Credentials credentials, String source, Object extra)
	{
		AuthProvider provider = getAuthProvider(providerId);
		// An id that matches no provider ends here, with no credentials stored and no broadcast.
		if (provider == null)
			return;
		// Makes the finished provider the current one even if another id was recorded when the
		// login started.
		authProviderId = provider.authProviderId;
		provider.updateCredentials(credentials);
		provider.broadcastFinished(true, source);
	}

	/**
	 * The default provider's credentials.
	 */
	public Credentials getCredentials()
	{
		// Uses the default provider, not the one in authProviderId.
		AuthProvider provider = getDefaultProvider();
		return provider != null ? provider.getCredentials() : null;
	}
}
