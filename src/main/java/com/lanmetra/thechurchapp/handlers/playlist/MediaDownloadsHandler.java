/*
 * Opens the downloads screen. getFragment creates one MediaDownloadsFragment bound to this handler
 * on the first call and returns that same instance on every later call, so repeated navigation
 * reuses one fragment.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.media.MediaDownloadsFragment;

/**
 * The downloads screen ("mediaDownloads"): the items PlaylistLibrary keeps for offline listening.
 * It has no feed; the fragment reads the library.
 */
public class MediaDownloadsHandler extends NavigationHandler
{
	public MediaDownloadsHandler()
	{
		super();
	}

	@Override
	public HandlerFragment getFragment()
	{
		if (fragment == null)
			fragment = new MediaDownloadsFragment(this);
		return fragment;
	}
}
