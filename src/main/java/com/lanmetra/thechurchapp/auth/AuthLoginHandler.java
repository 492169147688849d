package com.lanmetra.thechurchapp.auth;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ApplicationInstance;

import java.util.ArrayList;
import java.util.List;

/**
 * Login provider chooser, shown when more than one provider is enabled.
 */
public class AuthLoginHandler extends NavigationHandler
{
	public String sapId;

	// TODO(ACCOUNT): the chooser screen (fragment) that navigate opens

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
				if (provider.enableLogin && (authProviderIds == null || authProviderIds.contains(provider.authProviderId)))
					enabled.add(provider);
			}
		}
		return enabled;
	}
}
