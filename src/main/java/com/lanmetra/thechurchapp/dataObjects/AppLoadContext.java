/*
 * Immutable pair recording which app key and URL a load was for, reported with load failures.
 */
package com.lanmetra.thechurchapp.dataObjects;

/**
 * What was being loaded when an app instance load ran: the app key and the URL asked for.
 */
public class AppLoadContext
{
	public final String appKey;
	public final String url;

	public AppLoadContext(String appKey, String url)
	{
		this.appKey = appKey;
		this.url = url;
	}
}
