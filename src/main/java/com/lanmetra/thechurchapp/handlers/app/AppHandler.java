/*
 * Holds the key of another app, serialised under the JSON key "appkey", and the endpoint its push
 * registration goes to. That endpoint is set separately through setPushTokenUrl, and push support
 * is reported only while it is a non-empty string.
 */
package com.lanmetra.thechurchapp.handlers.app;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.StringUtils;

/**
 * Stands for another app, by its key: the app a deep link switches to, and the app whose push
 * registration is managed.
 */
public class AppHandler extends NavigationHandler
{
	@Expose
	@SerializedName("appkey")
	public String appKey;

	private String pushTokenUrl;

	public AppHandler()
	{
	}

	public AppHandler(String appKey)
	{
		this.appKey = appKey;
	}

	/**
	 * The endpoint the app's push registration goes to (a settings feed's push_token_url).
	 */
	public void setPushTokenUrl(String pushTokenUrl)
	{
		this.pushTokenUrl = pushTokenUrl;
	}

	public String getPushTokenUrl()
	{
		return pushTokenUrl;
	}

	/**
	 * Whether the app has an endpoint to register for push with.
	 */
	public boolean supportsPushNotifications()
	{
		return StringUtils.isNotEmpty(pushTokenUrl);
	}
}
