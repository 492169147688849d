/*
 * Navigation handler that shows a content URI either inside the app, through BrowserActivity and a
 * lazily built BrowserFragment, or outside it with an ACTION_VIEW intent, as chosen by the style
 * field. navigate picks the route: URIs accepted by isValidSapUri become queued action handlers,
 * universal links are opened through UniversalLinks, external style starts the view intent, and
 * everything else goes through the base navigation. When a content URI is set, loadData skips any
 * download and drives the fragment directly. Parcel state is written and read in one fixed order.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.UniversalLinks;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.NetworkUtils;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Handles navigation to a WebView
 */
public class BrowserHandler extends NavigationHandler {
    private static final String TAG = "BrowserHandler";
    public static final String CALLBACK_HOST = "callback";
    public static final String JSON_VALUE = "browser";
    // -----------------------------------------------
	// ENUMS
	// -----------------------------------------------
	public enum BrowserStyle {
		@SerializedName("internal")
        Internal,
        @SerializedName("external")
        External
	}

    // -----------------------------------------------
	// ACTIVITY/FRAGMENT REFERENCES
	// -----------------------------------------------
	protected HandlerFragment fragment = null;
	
	// -----------------------------------------------
	// JSON FIELDS
	// -----------------------------------------------
	@Expose(serialize=false)
	@SerializedName("actionSheet")
	public SharingData sharingData = null;
	@Expose
	@SerializedName("contentUrl")
	public Uri contentUri;
	@Expose
	public boolean showBrowserControls;
	@Expose
	protected BrowserStyle style = BrowserStyle.Internal;

	// -----------------------------------------------
	// ACCESSORS/MUTATORS
	// -----------------------------------------------

	public Uri getContentUri() {
		return contentUri;
	}

	@Override
	public HandlerFragment getFragment() {
		// The fragment is built once and reused until resetFragment clears it. With External style
		// none is created, so this returns whatever setFragment stored, which may be null.
		if (fragment == null && style == BrowserStyle.Internal)
			fragment = new BrowserFragment(this);
		return fragment;
	}

	@Override
	@Nullable
	public Intent getIntent(Context context) {
		// External style returns null when there is no URI, and navigate answers that with the
		// failure toast.
		if (style == BrowserStyle.External) {
			if (getContentUri() == null) return null;
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(NetworkUtils.normalizeUri(getContentUri()));
			return intent;
		}
			
		return super.getIntent(context);
	}
	
	@Override
	protected Uri getRequestUri() {
		final Uri requestUri = getContentUri();
		// Without a content URI, the base request URI is used instead.
		if (requestUri == null) return super.getRequestUri();
		return requestUri;
	}
	
	@Override
	public Class<?> getTargetActivityClass() {
		if (style == BrowserStyle.Internal)
			return BrowserActivity.class;
		return super.getTargetActivityClass();
	}
	
	@Override
	public boolean loadData() {
		// A set content URI needs no download, so the state is marked complete at once and the
		// fragment loads the page instead.
		if (getContentUri() != null) {
			this.dataState = DataState.DOWNLOAD_COMPLETE;
			if (fragment != null) {
				if (fragment instanceof BrowserFragment) {
					final BrowserFragment browserFragment = (BrowserFragment)fragment;
					browserFragment.setNeedsReload();
					// needsReloadInitialContent additionally resets the fragment's original URL
					// before the reload.
					if (needsReloadInitialContent)
						browserFragment.resetOriginalUrl();
				}
				fragment.showLoading();
				// initializeContent runs only while the fragment is attached to an activity. A
				// detached fragment gets only the reload flag and the loading state here.
				if (fragment.getActivity() != null)
					fragment.initializeContent();
			}
			// Returns true without calling the base loadData.
			return true;
		}
		return super.loadData();
	}

	@Override
	public void navigate(Context context, int failureMessageId, int intentFlags) {
		final Uri uri = getContentUri();
        // The sap path needs an Activity context, so with any other context a sap URI falls
        // through to the universal link and style checks. A sap URI that yields an empty handler
        // list ends navigation with nothing else run.
        if (context instanceof Activity && isValidSapUri(uri)) {
            final List<ActionHandler> handlers = createSapActionItems(uri);
            // only continue if we actually create valid handlers
            if (handlers.size() > 0) {
                queueSapHandlers(handlers);
            }
        } else if(isUniversalLink(uri)) {
            UniversalLinks.Companion.openUniversalLink(uri, "browser_handler");
        } else {
            if (style == BrowserStyle.External) {
                Intent intent = getIntent(context);

                // http(s) URIs are started without checking for a resolving activity. Other
                // schemes, or none, must resolve first, otherwise the failure toast is shown.
                if (intent != null && ((getContentUri() != null && getContentUri().getScheme() != null && getContentUri().getScheme().contains("http")) || (intent.resolveActivity(context.getPackageManager()) != null))) {
                    // Caller flags are added on top of FLAG_ACTIVITY_NEW_TASK, which getIntent
                    // already set.
                    intent.addFlags(intentFlags);
                    context.startActivity(intent);
                } else {
                    AppUtil.showToast(context, context.getString(failureMessageId));
                }
            } else {
                // Internal style uses the base navigation, and getTargetActivityClass returns
                // BrowserActivity for it.
                super.navigate(context, failureMessageId, intentFlags);
            }
        }
	}
	
	@Override
    protected void onAuthRefreshSucceeded(boolean didSucceed) {
		// After an auth refresh the fragment is marked for reload. When browser controls are
		// hidden, the WebView's current URL becomes originalUrl. With controls shown, originalUrl
		// is left as it was.
		if (fragment instanceof BrowserFragment) {
			final BrowserFragment browserFragment = (BrowserFragment)fragment;
			browserFragment.setNeedsReload();
			if (browserFragment.getWebView() != null && browserFragment.getWebView().getUrl() != null && !this.showBrowserControls)
				browserFragment.originalUrl = browserFragment.getWebView().getUrl();
		}
        super.onAuthRefreshSucceeded(didSucceed);
    }

	@Override
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		// Fields are read in exactly the order writeToParcel writes them: the URI string, the
		// style name, the control flag as an int, then the JSON.
		this.contentUri = StringUtils.parseUri(BrowserHandler.class.getSimpleName(), in.readString());
		// valueOf needs a valid constant name, and writeToParcel writes Internal when style is
		// null, so a name is always present.
		this.style = BrowserStyle.valueOf(in.readString());
		this.showBrowserControls = in.readInt() > 0;
		this.safeParseJson(in.readString());
	}
	
	@Override
	public void resetFragment() {
		fragment = null;
	}
	
	public void setFragment(HandlerFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// A null URI is written as a null string, which parseUri receives on read.
		dest.writeString(contentUri == null ? null : contentUri.toString());
		dest.writeString((style == null ? BrowserStyle.Internal : style).name());
		// The boolean travels as 1 or 0, and readFromParcel treats any value above zero as true.
		dest.writeInt(showBrowserControls ? 1 : 0);
		dest.writeString(this.toJson());
	}

    // -----------------------------------------------
    // Helper Methods
    // -----------------------------------------------
    private boolean isUniversalLink(Uri uri) {
        if(uri == null) return false;

        String scheme = uri.getScheme();
        if(scheme ==  null) return false;

        if(!"https".equals(scheme)) {
            return false;
        }

        String host = uri.getHost();
        if(host == null) return false;

        return host.equals("links.example");
    }

    public static class CallbackContent {

    }


	public static final Parcelable.Creator<NavigationHandler> CREATOR =
            new NavigationHandler.NavigationCreator();

}
