/*
 * Hosts a WebView inside a handler fragment and loads the handler's URL, inline HTML from the
 * intent, or a saved web archive of the page. initializeContent reads handler and intent data,
 * applies modifiers and calls loadContent. WebViewClient and WebChromeClient callbacks reach the
 * fragment through weak references and land in onPageStarted, onPageFinished,
 * shouldOverrideUrlLoading and onReceivedError. Back and forward use an app-kept history list
 * rather than the WebView's own. The flags initialLoadComplete, webArchiveLoadComplete,
 * isErrorActive and needsReload decide whether loadContent shows the cache, loads the network, or
 * does nothing. setupWebView (run from onCreateView) must come before initializeContent, because
 * loadContent returns false while webView is null.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.gson.GsonBuilder;
import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.GestureManager;
import com.lanmetra.thechurchapp.api.JsManagerCompat;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.NetworkUtils;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.TextUtil;
import com.lanmetra.util.UriHelper;
import com.lanmetra.util.UrlUtils;
import com.lanmetra.util.AnalyticsTracker;
import com.lanmetra.util.ConnectivityMonitor;
import com.lanmetra.util.Utils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.FileUtil;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BrowserFragment extends HandlerFragment implements GestureManager.GestureListener
{
	private static final String TAG = "BrowserFragment";

	private static final int FILECHOOSER_RESULTCODE = 1;
	/**
	 * Default for a missing link parameter, which launchLink ignores; it is also loaded when back
	 * falls through, and it is never used as a title or saved as an archive.
	 */
	private static final String WEBVIEW_BLANK = "about:blank";
	/**
	 * Substring searched for in the handler's name to turn the browser bar on.
	 */
	private static final String SHOW_BROWSER_BAR = "showBrowserBar";
	/**
	 * Request code passed to startActivityForResult by onShowFileChooser and checked again in
	 * onActivityResult.
	 */
	public static final int REQUEST_SELECT_FILE = 100;

	/**
	 * Created at the end of setupWebView with the subclass's delegate, and destroyed in onDestroy.
	 */
	protected JsManagerCompat jsManagerCompat = null;

	private ValueCallback<Uri> mUploadMessage;
	private GestureManager gestureManager = null;
	private WebView webView;
	private boolean hideNavBar = false;
	private boolean showBrowserBar = false;
	/**
	 * When true, launchLink sends links to the external browser handler instead of a new internal
	 * browser.
	 */
	private boolean clickOpensExternalBrowser = false;
	private boolean isErrorActive = false;
	/**
	 * Set from the interceptBackButton parameter; when true the back key finishes the hosting
	 * activity instead of walking the history.
	 */
	private boolean isInterceptingBack = false;
	private String pageTitle;
	/**
	 * HTML from the intent's "content" extra; when it is not blank, loadContent shows it as a
	 * base64 data URL and ignores both the URL and the cache.
	 */
	private String pageContent;

	/**
	 * Set once a network (non-archive) load finishes; loadContent then refuses to reload and
	 * showLoading stops showing the loading view.
	 */
	protected boolean initialLoadComplete = false;
	/**
	 * Forces the next loadContent past its already-loaded guard; it is cleared as soon as a
	 * network load starts.
	 */
	private boolean needsReload = false;
	protected String pageUrl;
	/**
	 * The URL that loadContent loads and that history stores; it is replaced on main-frame
	 * navigation and on back or forward.
	 */
	protected String originalUrl;
	protected boolean suppressWebViewTitle = false;
	/**
	 * Held while a page shows a fullscreen custom view, so that the back key can dismiss it.
	 */
	private WebChromeClient.CustomViewCallback fullscreenCallback = null;
	/**
	 * Key for looking up and saving the page's archive in webArchiveDiskCache; it tracks
	 * originalUrl on every navigation.
	 */
	private String currentCacheUrl = null;
    private WebArchiveCache webArchiveDiskCache = new WebArchiveCache();
    /**
     * Becomes true when the page loaded from the archive finishes, so the next onPageFinished is
     * treated as the network load.
     */
    private boolean webArchiveLoadComplete = false;

    // History management
    private ArrayList<String> history = new ArrayList<>();
    /**
     * Position of the current page in history; it stays 0 when the list is empty or holds one
     * entry.
     */
    private int historyIndex = 0;

	public BrowserFragment() {
		super();
	}

	public BrowserFragment(NavigationHandler navigationHandler) {
		super(navigationHandler);
	}

    /**
     * Keeps a linear history like a browser's. If url equals the entry just after the current one,
     * only the index moves; otherwise the forward entries are dropped and url is appended.
     * Example: with [A,B,C] at index 0, B moves the index to 1; D at index 0 gives [A,D] at index
     * 1.
     */
    private void addToHistory(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        if (history.isEmpty()) {
            history.add(url);
            historyIndex = 0;
        } else if (!(historyIndex >= 0 && historyIndex < history.size() - 1 && url.equals(history.get(historyIndex + 1)))) {
            // If this is not a forward navigation, we should remove any items after the current index
            // and add the new URL at the end of the list.
            history.subList(historyIndex + 1, history.size()).clear();
            history.add(url);
            historyIndex = history.size() - 1;
        } else {
            // If this IS a forward navigation, we don't need to add a new entry - it's already there.
            historyIndex++;
        }
    }

	/**
	 * Returns true after finishing the activity, so callers can tell that back was consumed by
	 * closing.
	 */
	private boolean closeIfInterceptingBack() {
		if (isInterceptingBack) {
			getActivity().finish();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Builds a navigation item whose handler comes from the handler name and URL, then copies each
	 * extras pair onto that handler as a string extra.
	 */
	private NavigationItem createNavigationItem(String id,
	                                            String handler,
	                                            String url,
	                                            HashMap<String, String> extras)
	{
		NavigationItem item = new NavigationItem(false);
		item.setName(id);
		item.setNavigationHandler(NavigationHandler.CreateHandler(handler, url));
		if (extras != null) {
			Iterator it = extras.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pair = (Map.Entry)it.next();
				item.getNavigationHandler().setExtra((String)pair.getKey(), (String)pair.getValue());
			}
		}
		return item;
	}

	/**
	 * The anonymous client holds the fragment only weakly, so the WebView does not keep it alive.
	 * Once the fragment is gone every callback does nothing, and URL overriding returns false,
	 * which leaves the load to the WebView.
	 */
	private WebViewClient createWebViewClient() {
		final WeakReference<BrowserFragment> fragmentRef = new WeakReference<BrowserFragment>(this);
		return new WebViewClient() {
			@Override
			public void onPageFinished(final WebView webView, final String url) {
				BrowserFragment fragment = fragmentRef.get();
				if(fragment == null) {return;}
				fragment.onPageFinished(webView, url);
			}

			@Override
			public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
				BrowserFragment fragment = fragmentRef.get();
				if(fragment == null) {return;}
				fragment.onPageStarted(view, url);
			}

			@Override
			@TargetApi(Build.VERSION_CODES.M)
			public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
				BrowserFragment fragment = fragmentRef.get();
				if(fragment == null) {return;}
				fragment.onReceivedHttpAuthRequest(view, handler, host, realm);
			}

			@Override
			@TargetApi(Build.VERSION_CODES.M)
			public void onReceivedHttpError(final WebView view, final WebResourceRequest request, final WebResourceResponse response) {
				BrowserFragment fragment = fragmentRef.get();
				if(fragment == null) {return;}
				// HTTP error responses go to the fragment's onReceivedError, which only acts on
				// main-frame requests.
				fragment.onReceivedError(view, request, response);
			}

			@Override
			public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
				// Every SSL error cancels the load, and the user is never prompted.
				handler.cancel();
			}

			@Override
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			public boolean shouldOverrideUrlLoading(final WebView webView, final WebResourceRequest request) {
				BrowserFragment fragment = fragmentRef.get();
				if(fragment == null) {return false;}
				return fragment.shouldOverrideUrlLoading(webView, request);
			}
		};
	}


	private View.OnClickListener getActionsOnClickListener() {
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				showActionsDialog();
			}
		};
	}

	/**
	 * Back steps through the app's history list and then re-derives which toolbar buttons are
	 * enabled.
	 */
	private View.OnClickListener getBackOnClickListener() {
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				webViewGoBack();
				refreshToolbar();
			}
		};
	}

	/**
	 * The default is turned into "1" or "0" and used as the fallback string, so an unmatched URL
	 * yields defaultValue. Example: "x?close=1&y=2" with ".+close=([0-1])&*.*" captures "1" and
	 * gives true.
	 */
	private boolean getBooleanParameterValue(String url, String expression, boolean defaultValue) {
		int result;
		try {
			String defaultString = defaultValue ? "1" : "0";
			String value = getParameterValue(url, expression, defaultString);
			result = new Integer(value);
		} catch (NumberFormatException e) {
			Log.e(TAG, e.toString());
			return defaultValue;
		}

		return result != 0;
	}

	private boolean getClickOpensExternalBrowserParameter(String url) {
		return getBooleanParameterValue(url, ".+clickOpensExternalBrowser=([0-1])&*.*", clickOpensExternalBrowser);
	}

	private boolean getCloseParameter(String url) {
		return getBooleanParameterValue(url, ".+close=([0-1])&*.*", false);
	}

	private View.OnClickListener getForwardOnClickListener() {
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				webViewGoForward();
				refreshToolbar();
			}
		};
	}

	/**
	 * The handler's URI is only read while originalUrl is null, which is why resetOriginalUrl
	 * exists; later calls keep the URL that is current.
	 */
	private void getHandlerData() {		
		BrowserHandler handler = (BrowserHandler) this.handler;

		//get the url
		if (originalUrl == null && handler != null && handler.getContentUri() != null) {
			originalUrl = handler.getContentUri().toString();
		}

		// Set the current url for cache retrieval.
		if (!StringUtils.isEmpty(originalUrl)) {
			currentCacheUrl = originalUrl;
		}

		//check for valid url
		if (originalUrl == null) {
			// With no URL there is nothing to load, so the error view is shown and the extras are
			// left unread.
			showError();
			return;
		}

		if (isActivityContextAlive()) {
			//is it a short link
			if (NetworkUtils.isShortLink(originalUrl)) {
				originalUrl = NetworkUtils.resolveShortLink(originalUrl).toString();
			}

			Log.d(TAG, "Original URL: " + originalUrl);
			
			//get the extras
			Bundle extras = getActivity().getIntent().getExtras();
			if (extras != null) {
				pageTitle = extras.getString("title");
				pageContent = extras.getString("content");
			}	
			// The browser bar is turned on by either the handler name containing the marker or the
			// handler's showBrowserControls flag; setupModifiers and later parameters can still
			// change it.
			showBrowserBar = (this.handler != null && this.handler.getHandlerName() != null && this.handler.getHandlerName().contains(SHOW_BROWSER_BAR)) || handler.showBrowserControls;
		}		
	}

	/**
	 * Splits a query string into key and value pairs. Example: "a=1&b" gives {a:"1", b:""}, and
	 * "a=1=2" keeps only "1" for a, because only the second piece after "=" is used.
	 */
	private HashMap<String, String> getHashMapFromUrlParameters(String query) {
		HashMap<String, String> parameters = new HashMap<>();
		if (!TextUtil.isEmpty(query)) {
			String[] segments = query.split("&");
			for (int jj = 0; jj < segments.length; ++jj) {
				String[] components = segments[jj].split("=");
				parameters.put(components[0], components.length > 1 ? components[1] : "");
			}
		}
		return parameters;
	}

	private boolean getHideNavBarParameter(String url) {
		return getBooleanParameterValue(url, ".+hideNavBar=([0-1])&*.*", hideNavBar);
	}

	private boolean getIsInterceptingBackParameter(String url) {
		return getBooleanParameterValue(url, ".+interceptBackButton=([0-1])&*.*", isInterceptingBack);
	}

	/**
	 * The class "[.[^&]]" matches any character except "&", so the link runs up to the next "&"
	 * and stays URL-encoded until launchLink decodes it.
	 */
	private String getLinkParameter(String url) {
		return getParameterValue(url, ".+link=([.[^&]]+)&*.*", WEBVIEW_BLANK);
	}

	/**
	 * The whole URL must match the expression, case-insensitively, and the first group is
	 * returned; with no match, defaultValue is returned. The pattern is compiled again on every
	 * call.
	 */
	protected String getParameterValue(String url, String expression, String defaultValue) {
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(url);
		if (matcher.matches()) {
			if (matcher.groupCount() > 0) {
				return matcher.group(1);
			}
		}
		return defaultValue;
	}

	private View.OnClickListener getRefreshOnClickListener() {
		return new View.OnClickListener()
        {
            @Override
            public void onClick(final View v) {
                webView.reload();
            }
        };

	}

	private boolean getShowBrowserBarParameter(String url) {
		return getBooleanParameterValue(url, ".+showBrowserBar=([0-1])&*.*", showBrowserBar);
	}

	/**
	 * The captured title is URL-decoded, so "title=Hello%20World" gives "Hello World"; an empty
	 * default decodes to an empty title.
	 */
	private String getTitleParameter(String url) {
		return URLDecoder.decode(getParameterValue(url, ".+title=([.[^&]]+)&*.*", ""));
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.browser;
	}

	/**
	 * From API 28 on, rotation follows the user's rotation setting; before that it follows the
	 * sensor.
	 */
	@Override
	public int getSupportedOrientations() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			return ActivityInfo.SCREEN_ORIENTATION_USER;
		}
		return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
	}

	protected WebView getWebView() {
		return webView;
	}

	/**
	 * Any URL in the app's custom scheme counts as handled, so shouldOverrideUrlLoading stops the
	 * WebView from loading it even when no launcher matched.
	 */
	private boolean isLanmetraURI(String url) {
		Pattern pattern = Pattern.compile("lanmetra://(.*)", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(url);
		if (matcher.matches()) {
			return true;
		}
		return false;
	}

	/**
	 * Handler data is read before the modifiers so that the intent modifiers can override
	 * showBrowserBar. History is reset to a single entry only when loadContent actually started a
	 * load.
	 */
	@Override
	public void initializeContent() {
		super.initializeContent();		

		getHandlerData();
		setupModifiers();
		
		//update the layout
		updatePageTitle();
		setupListeners();
		updateInternalBrowser();

		// Load content and add to history.
		if (loadContent()) {
		    history.clear();
		    historyIndex = 0;
		    addToHistory(originalUrl);
		}
	}

	protected String currentPageTitle() {
		return pageTitle;
	}

	/**
	 * Returns true if the url was handled natively instead of being loaded in the web view.
	 * @param url
	 * @return boolean
	 */
	protected boolean didLaunchNatively(String url) {
		return launchedMP3(url)
				|| launchedMP4(url)
				|| launched3GP(url)
				|| launchedChromeIntent(url)
				|| launchedTelephoneHandler(url)
				|| launchedEmailHandler(url)
				|| launchedPDFHandler(url)
				|| launchedInternalBrowserHandler(url)
				|| launchedHandler(url)
				|| launchedYouTubeUrl(url)
				|| launchedSapURI(url)
				|| launchedCallbackUri(url)
				|| launchedMailToScheme(url)
				|| launchedSmsScheme(url)
				|| launchedTelScheme(url);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// parseResult turns the chooser's result into a Uri array, or null when cancelled. The
		// callback is cleared so that the next chooser starts fresh.
		if (requestCode == REQUEST_SELECT_FILE) {
			if (uploadMessage != null) {
				uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
				uploadMessage = null;
			}
		}
	}

	/**
	 * Order matters: a fullscreen video is closed first, then interception, then history. When
	 * interception finishes the activity, closeIfInterceptingBack returns true, so the code falls
	 * through to load the blank page and returns false. False with the blank page also happens
	 * when history has no earlier entry.
	 */
	@Override
	public boolean onBackKeyPressed() {
		if (fullscreenCallback != null) {
			fullscreenCallback.onCustomViewHidden();
			fullscreenCallback = null;
			return true;

		} else if (!closeIfInterceptingBack() && webViewCanGoBack()) {
			webViewGoBack();
			return true;
		}
		webView.loadUrl(WEBVIEW_BLANK);
		return false;
	}

	@Override
	public void onContentScrollFast() {
		// no implementation necessary
	}

	@Override
	public void onContentScrollVertical(boolean up) {
		// no implementation necessary
	}

	@Override
	public void onContentTapped() {
		// no implementation necessary
	}

	/**
	 * Any touch on the content re-checks the back and forward button states.
	 */
	@Override
	public void onContentTouch(View v, MotionEvent event) {
		refreshToolbar();
	}

	/**
	 * The view is only built once, while viewPort is null. The colours come from the bottom bar
	 * theme, falling back to the light palette, and tint the toolbar buttons and backgrounds
	 * before the WebView is set up.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView()");
		if (viewPort == null) {
			super.onCreateView(inflater, container, savedInstanceState);

			// Get palette from the bottom bar theme.
			ColorPalette palette = getThemeBuilderForBottomBar().setPalette(null).apply();
			if (palette == null) {
				palette = DisplayOptions.getLightThemePalette();
			}
			int bgColor = palette.getPrimaryColor();
			int tintColor = palette.getPrimaryAccentColor();
			int dividerColor = palette.getBlockColor();

			setBackgroundColor(bgColor);
			View modalParent = getActivity().findViewById(R.id.fragment_container);
			if(modalParent != null) { modalParent.setBackgroundColor(bgColor); }
			ViewUtils.setTintColor(contentRootView.findViewById(R.id.browser_forward), tintColor);
			ViewUtils.setTintColor(contentRootView.findViewById(R.id.browser_back), tintColor);
			ViewUtils.setTintColor(contentRootView.findViewById(R.id.browser_refresh), tintColor);
			ViewUtils.setTintColor(contentRootView.findViewById(R.id.browser_actions), tintColor);

			// Apply background color and divider color to the navigation toolbar.
			View navigationToolbar = contentRootView.findViewById(R.id.browser_bar);
			if (navigationToolbar != null) {
				navigationToolbar.setBackgroundColor(bgColor);
			}
			View navigationToolbarDivider = contentRootView.findViewById(R.id.browser_bar_top_divider);
			if (navigationToolbarDivider != null) {
				navigationToolbarDivider.setBackgroundColor(dividerColor);
			}

			setupWebView();
		}
		return viewPort;
	}

	/**
	 * Hook for subclasses; the null default is passed to JsManagerCompat in setupWebView.
	 */
	protected JsManagerCompat.Delegate getJSManagerCompatDelegate() {
		return null;
	}

	/**
	 * Releases the gesture manager and the button listeners, destroys the JS bridge and drops the
	 * WebView reference, so that later calls to loadContent return false.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		removeListeners();

		if (jsManagerCompat != null) {
			jsManagerCompat.destroy();
		}
		jsManagerCompat = null;

		webView = null;

		// Clear navigation history.
		history.clear();
		historyIndex = 0;
	}

	/**
	 * Returning null, as here, makes launchedCallbackUri ignore every URL; subclasses opt in by
	 * returning a CallbackContent type.
	 */
	protected Class getCallbackClass(Uri uri) {
		return null;
	}

	/**
	 * Receives the decoded callback, which may be null after a decode failure; the return value
	 * becomes the result of shouldOverrideUrlLoading.
	 */
	protected boolean handleCallbackWithContent(BrowserHandler.CallbackContent content) {
		return false;
	}

	/**
	 * The WebView's title is used only when none was supplied and it is not suppressed, and never
	 * when it is the blank page or a URL whose host contains the app's own name. The cache runs in
	 * two passes. When an archive exists, the first finish only marks it loaded and, if online,
	 * calls loadContent, which now skips the archive and fetches the network. The second finish
	 * sets initialLoadComplete and saves a fresh archive under currentCacheUrl.
	 */
	@SuppressLint("NewApi")
	protected void onPageFinished(WebView webView, String url) {
		Log.i(TAG, "onPageFinished()");
		
		//check for page title
		if (TextUtil.isBlank(currentPageTitle()) && !suppressWebViewTitle) {
			String tempTitle = webView.getTitle();					
			Uri uri = StringUtils.parseUri(TAG, tempTitle); 
			//validate title isn't a url
			if (!UrlUtils.sameUrl(tempTitle, WEBVIEW_BLANK) && (uri == null || uri.getHost() == null || !uri.getHost().contains("lanmetra"))) {
				setTitle(tempTitle);
			}
		}

		//show the content
		showContent();
		refreshToolbar();

		//make the webview focused
		webView.requestFocus(View.FOCUS_DOWN);

		// Save page if enabled.
        boolean pageCached = (handler != null && handler.enableCache && webArchiveDiskCache.getArchivePath(currentCacheUrl) != null);
		boolean isNetworkAvailable = ConnectivityMonitor.INSTANCE.isNetworkAvailable();
        if (!webArchiveLoadComplete && pageCached) {
			// Cache restored. Now reload based on network state.
            webArchiveLoadComplete = true;
            if (isNetworkAvailable) {
                loadContent();
            }
        } else {
            // Network load finished (or not cacheable). Update status and save page.
            initialLoadComplete = true;
            if (handler != null && handler.enableCache && isNetworkAvailable) {
                if (url != null && !StringUtils.isEmpty(url) && !WEBVIEW_BLANK.equalsIgnoreCase(url)) {
                    webArchiveDiskCache.saveArchive(this.webView, currentCacheUrl);
                }
            }

        }
	}

	/**
	 * Only updates the tracked page URL; loading state is handled in onPageFinished.
	 */
	protected void onPageStarted(WebView view, String url) {
		updatePageUrl(url);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (webView != null) {
			webView.onPause();
		}
	}

	/**
	 * Resumes the web view and dispatches a pageshow event to the loaded page.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (webView != null) {
			webView.onResume();
			// A javascript: URL runs the script in the current page instead of navigating, so the
			// page receives a pageshow event on every resume.
			webView.loadUrl("javascript:dispatchEvent(new Event('pageshow'));");
		}
	}

	/**
	 * The enabled states come from the app's history list, not from the WebView's own back and
	 * forward stack.
	 */
	protected void refreshToolbar() {
		if (contentRootView != null) {
			ImageButton backButton = (ImageButton) contentRootView.findViewById(R.id.browser_back);
			ImageButton forwardButton = (ImageButton) contentRootView.findViewById(R.id.browser_forward);
			if (backButton != null) {
				backButton.setEnabled(webViewCanGoBack());
			}
			if (forwardButton != null) {
				forwardButton.setEnabled(webViewCanGoForward());
			}
		}
	}

	/**
	 * Clears the click listeners so that the toolbar buttons stop referring to this fragment after
	 * destruction.
	 */
	private void removeListeners() {
		if (gestureManager != null) {
			gestureManager.release();
		}
		gestureManager = null;
		View navbar = findViewById(R.id.browser_bar);
		if(navbar != null) {
			ImageButton backButton = (ImageButton) navbar.findViewById(R.id.browser_back);
			ImageButton forwardButton = (ImageButton) navbar.findViewById(R.id.browser_forward);
			ImageButton refreshButton = (ImageButton) navbar.findViewById(R.id.browser_refresh);
			ImageButton actionButton = (ImageButton) navbar.findViewById(R.id.browser_actions);
			if(backButton != null) {
				backButton.setOnClickListener(null);
			}
			if(forwardButton != null) {
				forwardButton.setOnClickListener(null);
			}
			if(refreshButton != null) {
				refreshButton.setOnClickListener(null);
			}
			if(actionButton != null) {
				actionButton.setOnClickListener(null);
			}
		}
	}

	/**
	 * Returns true when a native launcher or the custom scheme took the URL, which stops the
	 * WebView. Otherwise, main-frame navigations reset the load flags so that loadContent passes
	 * its guard, and only loads triggered by a user gesture are added to history. Sub-frame
	 * navigations are left to the WebView untouched.
	 */
	protected boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
		String url = request.getUrl().toString();
		boolean launchedNatively = didLaunchNatively(url) || isLanmetraURI(url);

		if (!launchedNatively) {
			if (request.isForMainFrame()) {
				updatePageUrl(url);
				if (!StringUtils.isEmpty(url)) {
					originalUrl = url;
					currentCacheUrl = url;
					initialLoadComplete = false;
					webArchiveLoadComplete = false;

					if (loadContent() && request.hasGesture()) {
					    addToHistory(originalUrl);
					}
				}
			}
		}
		
		return launchedNatively;
	}

	protected void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		// Implemented in subclasses.
	}

	/**
	 * Auth status codes always mark the page for reload. The handler decides whether a retry may
	 * work, but a Content-Length of 5 or less is treated as a failed auth. Example: a header value
	 * of "3" reports AUTH_FAILED even when the handler asks for a reload. A body longer than 5
	 * bytes with a reload request skips all of the error handling below.
	 */
	private void onReceivedError(WebView view, WebResourceRequest request, WebResourceResponse response) {
		// Only handle errors in the main frame, and only when there's a handler to notify.
		if (handler != null && request.isForMainFrame()) {
			// Check for auth errors and take appropriate action.
			int statusCode = response.getStatusCode();
			boolean attemptAuthReload = false;
			if (UriHelper.isAuthErrorStatus(statusCode)) {
				setNeedsReload();
				Map<String, String> headers = response.getResponseHeaders();
				// Ask the handler to attempt a re-load of the page if necessary response headers
				// indicate the request may succeed.
				boolean shouldReload = handler.handleAuthErrorResponse(headers);
				String contentLengthInHeaders = Utils.getHeader("Content-Length", headers);
				int contentLength = StringUtils.parseInt(TAG, contentLengthInHeaders);
				// A content length of 5 bytes or less is treated as a failed auth.
				if (contentLength > 5 && shouldReload) {
					attemptAuthReload = true;
				} else {
					setErrorActive(ActionHandler.LoadFailureReason.AUTH_FAILED);
					return;
				}
			}

			// If not attempting auth re-load, show error and end.
			if (!attemptAuthReload) {
				// Don't try to reload or show an error view if offline caching was successful, even in
				// an error case.
				boolean pageCached = (this.handler != null && this
                        .handler.enableCache && webArchiveDiskCache.getArchivePath(currentCacheUrl) != null);
				// A cached archive already covers the failure, so no error is shown.
				if (pageCached) {
					return;
				}

				// If necessary, prime handler to reload page on next visit.
				if (this.handler.isValidatingAuth) {
					// While the handler is validating auth, the page is only marked to reload
					// later.
					setNeedsReload();
					return;
				}


				// Show an error view if available.
				if (isActivityContextAlive()) {
					// Template the error message.
					if (statusCode == -2) {
						// Status -2 is reported to the handler with LoadFailureReason.NONE; every
						// other status gets a log entry and a toast that includes the server's
						// reason phrase.
						setErrorActive(ActionHandler.LoadFailureReason.NONE);
					} else {
						String expressiveErrorPhrase = response.getReasonPhrase();
						Log.e(TAG, String.format(Locale.US,
								"Loading page: %s failed with error code: %d. %s",
								request.getUrl().toString(), statusCode, expressiveErrorPhrase));
						String errorString = getActivity().getString(R.string.error_sorry);
						int toastDuration = Toast.LENGTH_SHORT;

						Toast toast = Toast.makeText(getActivity(), errorString + " " + expressiveErrorPhrase, toastDuration);
						toast.show();
					}
				}
			}
		}
	}

	/**
	 * Lets the next getHandlerData read the URL from the handler again.
	 */
	public void resetOriginalUrl() {
		originalUrl = null;
	}

	/**
	 * The next loadContent will reload even if the page already finished loading.
	 */
	public void setNeedsReload() {
		needsReload = true;
	}

	/**
	 * Matches ".mp3" anywhere in the URL, including the query, and hands the URL to an audio/mp3
	 * view intent.
	 */
	private boolean launchedMP3(String url) {
		if (url.contains(".mp3")) {
			launchUsingNativeIntent(url, "audio/mp3");
			return true;
		}
		return false;
	}

	private boolean launchedMP4(String url) {
		if (url.contains(".mp4")) {
			launchUsingNativeIntent(url, "video/mp4");
			return true;
		}
		return false;
	}

	/**
	 * The fields of a mailto: URL are copied into a plain-text send intent. Without a context it
	 * returns false, so the WebView handles the URL itself.
	 */
	private boolean launchedMailToScheme(String url) {
		if(url.startsWith("mailto:")) {
			MailTo item = MailTo.parse(url);
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{item.getTo()});
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, item.getSubject());
			emailIntent.putExtra(Intent.EXTRA_CC, item.getCc());
			emailIntent.putExtra(Intent.EXTRA_TEXT, item.getBody());

			Context context = getContext();
			if(context != null) {
				context.startActivity(emailIntent);
				return true;
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * sms: URLs open a send-to intent; without a context the URL is left to the WebView.
	 */
	private boolean launchedSmsScheme(String url) {
		if(url.startsWith("sms:")) {
			Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse(url));

			Context context = getContext();
			if(context != null) {
				context.startActivity(intent);
				return true;
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * tel: URLs open the dialler with the number filled in, without calling it.
	 */
	private boolean launchedTelScheme(String url) {
		if(url.startsWith("tel:")) {
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));

			Context context = getContext();
			if(context != null) {
				context.startActivity(intent);
				return true;
			}
			return false;
		} else {
			return false;
		}
	}

	private boolean launched3GP(String url) {
		if (url.contains(".3gp")) {
			launchUsingNativeIntent(url, "video/3gp");
			return true;
		}
		return false;
	}

	/**
	 * Returns true for any PDF URL, even when the activity is gone, so the WebView never loads it.
	 */
	private boolean launchedPDFHandler(String url) {
		if (NavigationHandler.isPDF(Uri.parse(url))) {
			if (isActivityContextAlive()) {
				NavigationHandler.navigate("pdf", url, getActivity());
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Only digits are accepted after "number=". Example: "…phone?number=5551234" dials "5551234"
	 * after the prefix is stripped.
	 */
	private boolean launchedTelephoneHandler(String url) {
		//define the regular expression
		Pattern pattern = Pattern.compile("lanmetra://phone\\?number=[0-9]+", Pattern.CASE_INSENSITIVE);

		//find matches in the url
		Matcher matcher = pattern.matcher(url);

		//check for a match
		if (matcher.matches()) {
			if (isActivityContextAlive()) {
				String number = url.replace("lanmetra://phone?number=", "");

				AppUtil.dialPhoneNumber(getActivity(), number);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The parameters must come in the order subject, address, body; the address must contain "@"
	 * and a dot. Each group is URL-decoded and the send intent is wrapped in a chooser.
	 */
	private boolean launchedEmailHandler(String url) {
		//define the regular expression
		Pattern pattern = Pattern.compile("lanmetra://email\\?subject=(.+)&address=(.+@.+\\..+)&body=(.+)", Pattern.CASE_INSENSITIVE);

		//find matches in the url
		Matcher matcher = pattern.matcher(url);

		//check for a match
		if (matcher.matches()) {
			Intent send = new Intent(Intent.ACTION_SEND);		

			String[] to = { URLDecoder.decode(matcher.group(2)) };
			send.putExtra(Intent.EXTRA_EMAIL, to);

			send.putExtra(Intent.EXTRA_SUBJECT, URLDecoder.decode(matcher.group(1)));
			send.putExtra(Intent.EXTRA_TEXT, URLDecoder.decode(matcher.group(3)));
			send.setType("text/plain");

			String chooserTitle = getString(R.string.email_chooser);
			
			if (isActivityContextAlive()) {
				getActivity().startActivity(Intent.createChooser(send, chooserTitle));
			}

			return true;
		} else {
			return false;
		}
	}	
	
	private boolean launchedHandler(String url) {
		boolean launched = false;
		
		//define the regular expression		
		Pattern pattern = Pattern.compile("lanmetra://([a-zA-Z 0-9]+)\\?link=([.[^&]]+)&?(.*)", Pattern.CASE_INSENSITIVE);
		
		//find matches in the url
		Matcher matcher = pattern.matcher(url);
		
		//check for a match
		if (matcher.matches()) {
			if (isActivityContextAlive()) {
				String name = matcher.group(1); 			
				NavigationItem item = createNavigationItem(name, name, URLDecoder.decode(matcher.group(2)), getHashMapFromUrlParameters(matcher.group(3)));
				NavigationHandler.loadHandler(TAG, item.getNavigationHandler(), getActivity());
			}
			launched = true;
		}
		
		return launched;
	}

	/**
	 * close=1 finishes the activity. Otherwise each flag is read with its current value as
	 * default, so omitted parameters keep the earlier setting. The action bar is toggled only when
	 * its shown state differs from the requested one; hiding also turns the top bar black with
	 * white tint. The link then opens in a new handler.
	 */
	private boolean launchedInternalBrowserHandler(String url) {
		boolean launched = false;

		//define the regular expression
		Pattern pattern = Pattern.compile("lanmetra://internalBrowser\\?(.*)", Pattern.CASE_INSENSITIVE);

		//find matches in the url
		Matcher matcher = pattern.matcher(url);

		//check for a match
		if (matcher.matches()) {
			if (isActivityContextAlive()) {
				if (getCloseParameter(url)) {
					getActivity().finish();
				} else {
					String link = getLinkParameter(url);

					hideNavBar = getHideNavBarParameter(url);
					if (!hideNavBar != ((AppCompatActivity) getActivity()).getSupportActionBar().isShowing()) {
						Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.main_toolbar);
						if (!hideNavBar) {
							getThemeBuilderForTopBar().apply();
							((AppCompatActivity) getActivity()).getSupportActionBar().show();
						} else {
							getThemeBuilderForTopBar().setBackgroundImage(null).setBackgroundColor(Color.BLACK).setTintColor(Color.WHITE).apply();
							((AppCompatActivity) getActivity()).getSupportActionBar().hide();
						}

					}

					showBrowserBar = getShowBrowserBarParameter(url);
					clickOpensExternalBrowser = getClickOpensExternalBrowserParameter(url);
					isInterceptingBack = getIsInterceptingBackParameter(url);

					String title = getTitleParameter(url);
					updateInternalBrowser(title);
					launchLink(link);
				}
			}
			launched = true;
		}

		return launched;
	}

	private boolean launchedChromeIntent(String url) {
		String fallbackLink = null;

		//define the regular expression
		Pattern pattern = Pattern.compile("intent://(.+);S.browser_fallback_url=(.+?);(.*)", Pattern.CASE_INSENSITIVE);

		//find matches in the url
		Matcher matcher = pattern.matcher(url);

		if (matcher.matches() && matcher.groupCount() >= 2) {
			fallbackLink = URLDecoder.decode(matcher.group(2));
		}

		if (fallbackLink != null && !fallbackLink.equals(webView.getUrl()) && URLUtil.isNetworkUrl(fallbackLink)) {
			webView.loadUrl(fallbackLink);
		}

		return (fallbackLink != null);
	}

	/**
	 * vnd.youtube: URLs are passed to a view intent as they are.
	 */
	private boolean launchedYouTubeUrl(String url) {
		//define the regular expression
		Pattern pattern = Pattern.compile("vnd.youtube:([^\\?]+)?.*", Pattern.CASE_INSENSITIVE);

		//find matches in the url
		Matcher matcher = pattern.matcher(url);

		if (matcher.matches()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));

			if (isActivityContextAlive()) {
				getActivity().startActivity(intent);
			}

			return true;
		}

		return false;
	}

	/**
	 * When the first handler from createSapActionItems is an internal-browser handler with a
	 * content URI, it becomes this fragment's handler, the handler data is re-read and loadContent
	 * runs with history recorded. Any other non-empty list is queued for navigation. An empty
	 * list, or a URL for which isSapUri and isSapHttpUri are both false, returns false.
	 */
	private boolean launchedSapURI(String url) {
		Uri uri = Uri.parse(url);
		if (UriHelper.isSapUri(uri) || UriHelper.isSapHttpUri(uri)) {
			//if SAP Uri then set Handler
			List<ActionHandler> actionHandlers = ActionHandler.createSapActionItems(uri);

			if (actionHandlers.size() > 0) {

				ActionHandler actionHandler = actionHandlers.get(0);

				if (actionHandler instanceof BrowserHandler) {
					BrowserHandler browserHandler = (BrowserHandler) actionHandler;

					if (browserHandler.style == BrowserHandler.BrowserStyle.Internal
							&& browserHandler.contentUri != null) {

						handler = browserHandler;
						((BrowserHandler) handler).setFragment(this);
						getHandlerData();
						initialLoadComplete = false;
						webArchiveLoadComplete = false;
						pageUrl = originalUrl;
						// Set the current url for cache retrieval.
                        if (!StringUtils.isEmpty(originalUrl)) {
                            currentCacheUrl = originalUrl;
                        }

                        // Load new first frame.
                        if (loadContent()) {
                            addToHistory(originalUrl);
                        }
                        return true;
					}
				}

				// Otherwise queue up all handlers
				if (isActivityContextAlive()) {
					NavigationHandler.queueSapHandlers(actionHandlers);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * The last path segment is URL-safe Base64 JSON, decoded with Gson into the subclass's
	 * callback type. Any decode or parse failure leaves the content null, which is still passed
	 * on; a blank segment returns false.
	 */
	private boolean launchedCallbackUri(String url) {
		Uri uri = Uri.parse(url);

		Class callbackClass = getCallbackClass(uri);

		if (callbackClass != null) {
			String jsonEncoded = uri.getLastPathSegment();
			if(TextUtil.isBlank(jsonEncoded))
			{
				return false;
			}

			BrowserHandler.CallbackContent callbackContent = null;
			try {
				String contentString = new String(Base64.decode(jsonEncoded, Base64.URL_SAFE));
				callbackContent = (BrowserHandler.CallbackContent) new GsonBuilder().create().fromJson(contentString, callbackClass);
			} catch (Exception ignore) {
			}

			return handleCallbackWithContent(callbackContent);
		}

		return false;
	}

	/**
	 * The link is decoded first; an empty link or the blank page opens nothing. Otherwise
	 * clickOpensExternalBrowser picks between the external and internal browser handlers.
	 */
	private void launchLink(String link) {
		String url = URLDecoder.decode(link);

		if (!TextUtil.isEmpty(url) && !url.toLowerCase().equals(WEBVIEW_BLANK)) {
			String id;
			if (clickOpensExternalBrowser) {
				id = "externalBrowser";
			} else {
				id = "internalBrowser";
			}
			NavigationItem item = createNavigationItem(id, id, url, null);

			if (isActivityContextAlive()) {
				NavigationHandler.loadHandler(TAG, item.getNavigationHandler(), getActivity());
			}
		}
	}

	/**
	 * The URI is normalized before the intent is given the caller's MIME type; nothing happens
	 * once the activity context is gone.
	 */
	private void launchUsingNativeIntent(String url, String type) {
		if(!isActivityContextAlive()) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse(url);
		uri = NetworkUtils.normalizeUri(uri);
		intent.setDataAndType(uri, type);
		getActivity().startActivity(intent);
	}
	
	/**
	 * The gesture manager routes touches on the WebView to this fragment's GestureListener
	 * callbacks. Button states are refreshed before the click listeners are attached.
	 */
	protected void setupListeners() {
		if (isActivityContextAlive()) {
			gestureManager = new GestureManager(getActivity(), webView, this);
			View navbar = findViewById(R.id.browser_bar);
			if (navbar != null) {
				ImageButton backButton = (ImageButton) navbar.findViewById(R.id.browser_back);
				ImageButton forwardButton = (ImageButton) navbar.findViewById(R.id.browser_forward);
				ImageButton refreshButton = (ImageButton) navbar.findViewById(R.id.browser_refresh);
				ImageButton actionButton = (ImageButton) navbar.findViewById(R.id.browser_actions);

				refreshToolbar();
				if (backButton != null) {
					backButton.setOnClickListener(getBackOnClickListener());
				}
				if (forwardButton != null) {
					forwardButton.setOnClickListener(getForwardOnClickListener());
				}
				if (refreshButton != null) {
					refreshButton.setOnClickListener(getRefreshOnClickListener());
				}
				if (actionButton != null) {
					actionButton.setOnClickListener(getActionsOnClickListener());
				}
			}
		}
	}

	/**
	 * Runs only while webView is null. Remote debugging is turned on only for debuggable builds.
	 * jsManagerCompat is created last because getWebView must already return the configured
	 * WebView.
	 */
	protected void setupWebView() {
		if (webView == null) {

			if ((0 != (TheChurchApp.getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
				// Only enable for debug builds
				WebView.setWebContentsDebuggingEnabled(true);
			}

			webView = (WebView) contentRootView.findViewById(R.id.browser_webview);
			webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			webView.setWebViewClient(createWebViewClient());
			final WeakReference<BrowserFragment> fragmentRef = new WeakReference<BrowserFragment>(this);
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
					if (uploadMessage != null) {
						uploadMessage.onReceiveValue(null);
						uploadMessage = null;
					}

					uploadMessage = filePathCallback;

					Intent intent = fileChooserParams.createIntent();
					try {
						startActivityForResult(intent, REQUEST_SELECT_FILE);
					} catch (ActivityNotFoundException e) {
						uploadMessage = null;
						return false;
					}
					return true;
				}

				// Returns null when the fragment has been collected or has no root view, and
				// callers then skip fullscreen handling.
				private ConstraintLayout getFullscreenViewHolder() {
					BrowserFragment fragment = fragmentRef.get();
					View view = null;
					if(fragment != null) {
						if(fragment.contentRootView != null) {
							view = fragment.contentRootView;
						}
					}
					if(view != null) {
						return (ConstraintLayout)view.findViewById(R.id.browser_fullscreen_view_holder);
					}
					return null;
				}

				private void storeFullscreenCallback(WebChromeClient.CustomViewCallback callback) {
					BrowserFragment fragment = fragmentRef.get();
					if(fragment != null) {
						fragment.fullscreenCallback = callback;
					}
				}

				// Only acts when hosted by FullscreenFragmentActivity. It toggles the system bars
				// and the back action, and moves the container's top edge below toolbar_container
				// when bars show, or to the parent's top when they are hidden.
				private void setFullscreenLayout(boolean showToolbarAndActionBar) {
					BrowserFragment fragment = fragmentRef.get();
					View view = null;
					if(fragment != null) {
						if(fragment.contentRootView != null) {
							view = fragment.contentRootView;
						}
					}
					Context context = null;
					if(view != null) {
						context = view.getContext();
					}
					if(context instanceof FullscreenFragmentActivity) {
						FullscreenFragmentActivity fullscreenFragmentActivity = ((FullscreenFragmentActivity)context);
						fullscreenFragmentActivity.setSystemBarsVisible(showToolbarAndActionBar);
						fullscreenFragmentActivity.setActionBarBackEnabled(showToolbarAndActionBar);

						ConstraintLayout modalContainer = (ConstraintLayout) fullscreenFragmentActivity.findViewById(R.id.fragment_container_window_fitter);
						ConstraintLayout.LayoutParams params = null;
						if(modalContainer != null && modalContainer.getLayoutParams() instanceof ConstraintLayout.LayoutParams) {
							params = (ConstraintLayout.LayoutParams) modalContainer.getLayoutParams();
						}
						if(params != null) {
							if (showToolbarAndActionBar) {
								params.topToTop = ConstraintLayout.LayoutParams.UNSET;
								params.topToBottom = R.id.toolbar_container;
							} else {
								params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
								params.topToBottom = ConstraintLayout.LayoutParams.UNSET;
							}
							modalContainer.setLayoutParams(params);
						}
					}
				}

				@Override
				public void onShowCustomView(View view, CustomViewCallback callback) {
					super.onShowCustomView(view, callback);
					ViewGroup fullscreenViewHolder = getFullscreenViewHolder();
					if(fullscreenViewHolder != null) {
						fullscreenViewHolder.removeAllViews();
						setFullscreenLayout(false);
						ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
						// Constrain all edges to the parent.
						params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
						params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
						params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
						params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
						fullscreenViewHolder.addView(view, params);
						storeFullscreenCallback(callback);
					}
				}

				@Override
				public void onHideCustomView() {
					super.onHideCustomView();
					ViewGroup fullscreenViewHolder = getFullscreenViewHolder();
					if(fullscreenViewHolder != null) {
						fullscreenViewHolder.removeAllViews();
						setFullscreenLayout(true);
						storeFullscreenCallback(null);
					}
				}

				@Override
				public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
					if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
						final String msg = consoleMessage.message();
						AnalyticsTracker.INSTANCE.trackEvent("javascript_error", new HashMap<String, Object>() {{
							put("error_js_exception", msg);
							put("context", getClass().toString());
						}});
						return true;
					}
					return super.onConsoleMessage(consoleMessage);
				}
			});
			
			// JavaScript and DOM storage are on for pages; the wide viewport with overview mode
			// fits pages to the screen, and zoom works by gesture without on-screen controls.
			WebSettings webSettings = webView.getSettings();
			webSettings.setBuiltInZoomControls(true);
			webSettings.setDefaultTextEncodingName("utf-8");
			webSettings.setDisplayZoomControls(false);
			webSettings.setDomStorageEnabled(true);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setSupportZoom(true);
			webSettings.setUseWideViewPort(true);
			webSettings.setAllowFileAccess(true);

			webView.requestFocus(View.FOCUS_DOWN);

			jsManagerCompat = new JsManagerCompat(getWebView(), getJSManagerCompatDelegate());

		}
	}
	
	/**
	 * The "modifier" extra is split on whitespace and compared in lower case. Example: "HideNavBar
	 * showBrowserBar" sets both flags. Modifiers can only turn flags on.
	 */
	private void setupModifiers() {
		if (isActivityContextAlive()) {
			String modifier = getActivity().getIntent().getStringExtra("modifier");
			if (modifier != null && !modifier.equals("")) {
				String[] modifiers = modifier.split("\\s+");
				for (int index = 0; index < modifiers.length; index++) {
					String m = modifiers[index].toLowerCase();
					if (m.equals("hidenavbar")) {
						hideNavBar = true;
					} else if (m.equals("showbrowserbar")) {
						showBrowserBar = true;
					}
				}			
				
				updateInternalBrowser();
			}
		}		
	}
	
	/**
	 * The content view stays hidden while an error is active; only loadContent clears that state.
	 */
	@Override
	public void showContent() {
		//only show if there isn't an error
		if (!isErrorActive) {
			super.showContent();
		}
	}

	/**
	 * With a cached archive, the loading view is never shown. Otherwise it appears only when
	 * online and either the first load is not done or an error is active.
	 */
	@Override
	public void showLoading() {
		boolean pageCached = (handler != null && handler.enableCache && webArchiveDiskCache.getArchivePath(currentCacheUrl) != null);
		if (pageCached) {
			// Allow automatic load of cache, no need to reset
			// the loading screen.
			return;
		}

		boolean isNetworkAvailable = ConnectivityMonitor.INSTANCE.isNetworkAvailable();
		if (isNetworkAvailable && (!initialLoadComplete || isErrorActive)) {
			// Decide whether or not to show loading based on whether initial load happened or not
			// or if there was an error in the current context.
			super.showLoading();
		}
	}

	/**
	 * Clears the WebView's own history and reports the reason to the handler. isErrorActive stays
	 * set until loadContent starts a network load.
	 */
	private void setErrorActive(ActionHandler.LoadFailureReason failureReason) {
		isErrorActive = true;
		webView.clearHistory();
		if (handler != null) {
			handler.loadDataFailed(failureReason);
		}
	}	
	
	/**
	 * Item 0 opens the current URL in a browser and item 1 emails it. The listener reaches the
	 * fragment weakly, so the dialog does not keep it alive.
	 */
	private void showActionsDialog() {
		String[] items = {
				"Open in Browser", 
				"Mail Link to this Page"};
		
		final WeakReference<BrowserFragment> fragmentRef = new WeakReference<BrowserFragment>(this);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Actions");
		builder.setItems(items, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {
				BrowserFragment fragment = fragmentRef.get();
				if(fragment == null) {return;}

				Context activity = fragment.getActivity();
                if (which == 0) {
                    // Open in Browser
					AppUtil.openUrl(activity, fragment.getWebView().getUrl());
                } else if (which == 1) {
                    // Mail Link to this Page
					AppUtil.sendEmail(activity, activity.getString(R.string.email_share_subject), fragment.getWebView().getUrl());
                }
            }
        });
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {}
        });
		builder.show();
	}

	protected void updateInternalBrowser() {
		updateInternalBrowser(null);
	}

	public void updatePageTitle() {
		String title = currentPageTitle();

		if (TextUtil.isNotBlank(title)) {
			setTitle(title); 
		}
	}

	/**
	 * The bar is shown or removed from the layout purely from showBrowserBar.
	 */
	private void updateInternalBrowser(String pageTitle) {
		View navbar = findViewById(R.id.browser_bar);
		if (navbar != null) {
			navbar.setVisibility(showBrowserBar ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Acts only when the URL changes. It stores the normalized form and clears the handler's
	 * hasAttemptedAuthRefresh flag for each new non-empty URL.
	 */
	private void updatePageUrl(String url) {
		if (!UrlUtils.sameUrl(this.pageUrl, url)) {
			pageUrl = UrlUtils.normalizeUrl(url);
			if (handler != null && !StringUtils.isEmpty(url)) {
				handler.hasAttemptedAuthRefresh = false;
			}
		}
	}

	/**
	 * Pending file-chooser callback, set by onShowFileChooser and answered in onActivityResult.
	 */
	public ValueCallback<Uri[]> uploadMessage;

	/**
	 * Example: history [A,B] at index 1 can go back but not forward.
	 */
	private boolean webViewCanGoBack() {
        return (history.size() > 1 && historyIndex > 0);
	}

	private boolean webViewCanGoForward() {
        return (history.size() > 0 && historyIndex < history.size() - 1);
	}

	/**
	 * The load flags are reset so that loadContent passes its guard, and the index moves only if a
	 * load actually started. The history entries themselves are left unchanged.
	 */
	private void webViewGoBack() {
		if (history.size() > 1) {
			if (historyIndex > 0) {
                originalUrl = history.get(historyIndex - 1);
                currentCacheUrl = originalUrl;
                initialLoadComplete = false;
                webArchiveLoadComplete = false;

                // Load new first frame.
                if (loadContent()) {
                    historyIndex--;
                }
			}
		}
	}

	private void webViewGoForward() {
		if (history.size() > 1) {
			if (historyIndex < history.size() - 1) {
                originalUrl = history.get(historyIndex + 1);
                currentCacheUrl = originalUrl;
                initialLoadComplete = false;
                webArchiveLoadComplete = false;

				// Load new first frame.
				if (loadContent()) {
					historyIndex++;
				}
			}
		}
	}

	/**
	 * Sources are tried in order: inline content, then the cached archive (once per navigation),
	 * then a no-op when the page is already loaded, then the network. It returns true only when a
	 * load was started. Offline, it returns false either because the archive is already showing or
	 * after showing the error view.
	 */
	private boolean loadContent() {
		if (webView == null) {
			return false;
		}

		String cacheURL = this.webArchiveDiskCache.getArchivePath(currentCacheUrl);

        if (TextUtil.isNotBlank(pageContent)) {
            // Use page content, if it exists, and don't cache
            String data = String.format("data:text/html;charset=utf-8;base64,%s", Base64.encodeToString(pageContent.getBytes(), android.util.Base64.DEFAULT));
            webView.loadUrl(data);
            showContent();
            return true;
        } else if (handler != null && handler.enableCache && !webArchiveLoadComplete && cacheURL != null) {
			// Load archive if cache is enabled and and it hasn't already been loaded, and if an
			// archive path is found.
            webView.loadUrl(cacheURL);
            showContent();
            return true;
        } else if (initialLoadComplete && !isErrorActive && !needsReload && webView.getUrl() != null) {
			// Don't attempt to re-load content if the initial load has already been completed, the
			// first frame is not an error, nor has the needsReload flag been set.
            return false;
        }

		// Clearing these before a fresh load lets showContent work again and stops a repeat forced
		// reload.
		isErrorActive = false;
		needsReload = false;
		boolean isNetworkAvailable = ConnectivityMonitor.INSTANCE.isNetworkAvailable();
		if (StringUtils.isEmpty(originalUrl)) {
			webView.loadUrl(originalUrl);
			return true;
		} else if (isNetworkAvailable) {
			Log.i(TAG, "Loading url in webView: " + originalUrl);
			// Request headers come from the handler's connection options, so pages that need auth
			// headers receive them on every load.
			Map headers = handler != null ? UriHelper.toHeaderMap(handler.getHttpURLConnectionOptions()) : null;
			webView.loadUrl(originalUrl, headers);
			return true;
		} else {
			if (handler != null && handler.enableCache && cacheURL != null) {
				// already loaded cache.
				return false;
			} else {
                showError();
            }
            return false;
		}
	}
}
