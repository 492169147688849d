/*
 * Dials instead of showing a screen. param wins when it is set; otherwise a tel: feed URI gives
 * its scheme-specific part, so tel:123 dials 123. Without a context or a number, it falls back to
 * the base navigation with the same message id and flags.
 */
package com.lanmetra.thechurchapp.handlers.system;

import android.content.Context;
import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.AppUtil;

/**
 * Opens the dialer with its number: the "param", else the number of a tel: url.
 */
public class PhoneHandler extends NavigationHandler {

	@Expose
	public String param;

	public PhoneHandler() {
		super();
	}

	@Override
	public HandlerFragment getFragment() {
		return null;
	}

	@Override
	public void navigate(Context context, int failureMessageId, int intentFlags) {
		Uri uri = getFeedUri();
		String number = param != null ? param : (uri != null && "tel".equals(uri.getScheme()) ? uri.getSchemeSpecificPart() : null);
		if (context != null && number != null) {
			AppUtil.dialPhoneNumber(context, number);
		} else {
			super.navigate(context, failureMessageId, intentFlags);
		}
	}
}
