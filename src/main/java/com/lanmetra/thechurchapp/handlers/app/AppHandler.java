package com.lanmetra.thechurchapp.handlers.app;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * Stands for another app, by its key: the app a deep link switches to, and the app whose push
 * registration is managed.
 */
public class AppHandler extends NavigationHandler
{
	@Expose
	@SerializedName("appkey")
	public String appKey;

	public AppHandler()
	{
	}

	public AppHandler(String appKey)
	{
		this.appKey = appKey;
	}
}
