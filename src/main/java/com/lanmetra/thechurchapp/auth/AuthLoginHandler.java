/*
 * Collects the providers that have login enabled, optionally limited to authProviderIds, and lists
 * them in an AlertDialog. Choosing one marks it selected and passes it, with sapId and the
 * inherited source, to the current instance's AuthManager.startLogin. Cancelling the dialog,
 * having no Activity, or having no enabled provider ends the login as failed at once.
 */
package com.lanmetra.thechurchapp.auth;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Login provider chooser, shown when more than one provider is enabled.
 */
public class AuthLoginHandler extends NavigationHandler
{
	/**
	 * Passed on to AuthManager.startLogin with the chosen provider, which stores it as the
	 * manager's sap id.
	 */
	public String sapId;

	/**
	 * Lets the person pick one of the enabled providers and starts its login; cancelling ends the
	 * login as failed. Without an activity to show the choice in, the login fails at once.
	 */
	@Override
	public void navigate(Context context, int failureMessageId, int intentFlags)
	{
		final List<AuthProvider> providers = getEnabledProviders();
		// A dialog needs an Activity; a plain Context, such as the application context, cannot
		// show one.
		if (!(context instanceof Activity) || providers.isEmpty())
		{
			// With providers available, the first provider's finishLogin(false) reports the
			// failure; with none there is no provider to report through, so only the in-progress
			// flag is cleared.
			if (!providers.isEmpty())
				providers.get(0).finishLogin(false);
			else
				AuthProvider.inProgress = false;
			return;
		}

		final Activity activity = (Activity) context;
		String[] titles = new String[providers.size()];
		for (int i = 0; i < titles.length; i++)
		{
			AuthProvider provider = providers.get(i);
			// The list shows the provider's login title, or its general title when the login title
			// is empty.
			titles[i] = StringUtils.isNotEmpty(provider.loginTitle) ? provider.loginTitle : provider.title;
		}

		new AlertDialog.Builder(activity)
				.setItems(titles, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						AuthProvider provider = providers.get(which);
						provider.selected = true;
						// The dialog items are in the same order as providers, so which indexes
						// straight into that list.
						ApplicationInstance.getCurrentInstance().getAuthManager().startLogin(activity, provider.authProviderId, sapId, source, provider);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling always reports the failure through the first provider,
						// whichever one would have been chosen.
						providers.get(0).finishLogin(false);
					}
				})
				.show();
	}

	/**
	 * Providers with enable_login, limited to authProviderIds when that is set; never null.
	 */
	public List<AuthProvider> getEnabledProviders()
	{
		List<AuthProvider> enabled = new ArrayList<>();
		List<AuthProvider> providers = ApplicationInstance.getCurrentInstance().getAuthManager().getProviders();
		if (providers != null)
		{
			for (AuthProvider provider : providers)
			{
				// A null authProviderIds lets every login-enabled provider through, while an empty
				// list lets none through.
				if (provider.enableLogin && (authProviderIds == null || authProviderIds.contains(provider.authProviderId)))
					enabled.add(provider);
			}
		}
		return enabled;
	}
}
