/*
 * Declares the three outcomes of a feed load: content with its HTTP status and headers, a failure
 * with its exception, or a not-modified answer that still carries content.
 */
package com.lanmetra.thechurchapp.api;

import java.util.Map;

/**
 * Result of a feed load started with ApiConfig.loadUrl or loadAsset.
 */
public interface FeedCallback
{
	/**
	 * isRefresh is true when a cached copy is delivered while the network refresh still runs.
	 */
	void FeedLoaded(String content, int status, Map<String, String> headers, boolean isRefresh);

	void FeedLoadError(Exception e);

	void FeedNotModified(String content, Map<String, String> headers);
}
