/*
 * Declares the callbacks for an app instance load: loaded, failed with the context and exception,
 * or unloaded. The default empty onInstanceLoaded lets a listener handle only the failure and
 * unload cases.
 */
package com.lanmetra.thechurchapp.api;

import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.util.ApplicationInstance;

/**
 * Callback of ApiConfig.requestAppLoad.
 */
public interface InstanceLoadListener
{
	/**
	 * The app's structure is loaded and has tabs.
	 */
	default void onInstanceLoaded(ApplicationInstance instance)
	{
	}

	void onInstanceLoadFailed(ApplicationInstance instance, AppLoadContext appLoadContext, Exception e);

	void onInstanceUnloaded(ApplicationInstance instance);
}
