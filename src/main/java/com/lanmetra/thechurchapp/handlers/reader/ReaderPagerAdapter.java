/*
 * Shows one page per reader row, with each page's content in its own WebView. instantiateItem
 * inflates a page and hooks up the shared gesture manager. It then either shows an error, loads
 * the row's content URL directly, or first fetches and parses the row's feed and loads the content
 * once parsing succeeds. The handler's dataState stores fetch progress on the row itself, so a row
 * that is recreated later skips the fetch. Listener callbacks fire only for the row at
 * readerHandler.selectedIndex.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.viewpager.widget.PagerAdapter;

import com.lanmetra.thechurchapp.ErrorFragment;
import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.api.FeedCallback;
import com.lanmetra.thechurchapp.api.GestureManager;
import com.lanmetra.thechurchapp.handlers.browser.BrowserContentHandler;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.UriHelper;
import com.lanmetra.util.ViewUtils;

import java.util.Map;

import com.lanmetra.thechurchapp.R;

public class ReaderPagerAdapter extends PagerAdapter
{
	/////////////
	// Classes //
	/////////////
	
	public interface ContentListener extends GestureManager.GestureListener
	{
		/**
		 * Fired from loadContent and from setPrimaryItem whenever the row is at selectedIndex, so
		 * it can repeat for the same row.
		 */
		void onSelectedItemContentLoaded(TableRow selectedRow);
		
		/**
		 * Fired once per page, on its first finished load, and only when the finished URL string
		 * equals the selected row's content URL.
		 */
		void onSelectedItemContentPageLoaded();
	}
	
	
	///////////////
	// Constants //
	///////////////
	
	private static final String TAG = "ReaderItemContentAdapter";
	
	
	///////////////
	// Variables //
	///////////////
	
	private Context context = null;
	
	/**
	 * Supplies the row list and selected index. Both are read on every call, so the page count and
	 * lookups follow its current contents.
	 */
	private ReaderHandler readerHandler = null;
	
	/**
	 * A single gesture manager, created with the first page's WebView and then attached to each new
	 * one. It keeps the listener given at creation, so setContentListener must be called before
	 * the first page is instantiated.
	 */
	private GestureManager gestureManager = null;
	
	/**
	 * Also handed to the GestureManager when the first page is created.
	 */
	private ContentListener contentListener = null;
	
	
	//////////////////
	// Constructors //
	//////////////////
	
	public ReaderPagerAdapter(Context context, ReaderHandler readerHandler)
	{
		this.context = context;
		this.readerHandler = readerHandler;
	}
	
	
	//////////////////////////
	// Public methods       //
	//////////////////////////
	
	public void setContentListener(ContentListener listener)
	{
		contentListener = listener;
	}
	
	
	///////////////////////////
	// Private methods       //
	///////////////////////////
	
	private void notifySelected(TableRow tableRow)
	{
		if(contentListener != null)
		{
			// indexOf returns -1 for a row no longer in the list, and -1 never matches a valid
			// selectedIndex. For example, with selectedIndex 2, the row at index 2 notifies and
			// the row at index 3 does not.
			int tableRowIndex = readerHandler.tableRows.indexOf(tableRow);
			if(tableRowIndex == readerHandler.selectedIndex)
				contentListener.onSelectedItemContentLoaded(tableRow);
		}
	}
	
	private void notifyPageFinished(String url)
	{
		if(contentListener != null)
		{
			// Requires selectedIndex to be inside tableRows and the row's handler to be a
			// BrowserContentHandler; otherwise get or the cast throws.
			TableRow selectedRow = readerHandler.tableRows.get(readerHandler.selectedIndex);
			BrowserContentHandler contentHandler = (BrowserContentHandler)selectedRow.getHandler();
			if(contentHandler.hasData() && contentHandler.getContentUrl() != null && contentHandler.getContentUrl().toExternalForm().equals(url))
				contentListener.onSelectedItemContentPageLoaded();
		}
	}
	
	private void loadContent(TableRow tableRow, WebView webView)
	{
		BrowserContentHandler contentHandler = (BrowserContentHandler)tableRow.getHandler();
		// Nothing is loaded until the feed has been parsed and gives a URL. The handler's
		// connection options become request headers on the WebView load.
		if(contentHandler.hasData() && contentHandler.getContentUrl() != null)
		{
			Map<String, String> headers = UriHelper.toHeaderMap(contentHandler.getHttpURLConnectionOptions());
			webView.loadUrl(contentHandler.getContentUrl().toExternalForm(), headers);
		}
		
		// Runs even when nothing was loaded, so the listener hears about the row as soon as this
		// is reached.
		notifySelected(tableRow);
	}
	
	/**
	 * Each call adds another full-size error view on top of the page; nothing removes them.
	 */
	private void showError(ViewGroup containerView)
	{
		ProgressBar spinnerView = (ProgressBar)containerView.findViewById(R.id.reader_spinner_large);
		if(spinnerView != null)
			spinnerView.setVisibility(View.GONE);
		
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		View errorView = ViewUtils.inflate(R.layout.error, null, context);
		errorView.setLayoutParams(params);
		ErrorFragment.populateErrorView(errorView, R.drawable.graphic_lightning, R.string.error_default_title, R.string.error_default_text);
		containerView.addView(errorView);
	}
	
	
	//////////////////////////////
	// Private class methods    //
	//////////////////////////////
	
	private FeedCallback createFeedCallback(TableRow tableRow, final WebView webView)
	{
		return new FeedCallback()
		{
			@Override
			public void FeedLoadError(Exception ex)
			{
				if(tableRow != null && tableRow.getHandler() != null)
				{
					// A failure while refreshing keeps the content already shown and marks it
					// complete. Only a failed first download marks the row failed and shows the
					// error on the WebView's page.
					if(tableRow.getHandler().dataState == ActionHandler.DataState.REFRESHING)
						tableRow.getHandler().dataState = ActionHandler.DataState.DOWNLOAD_COMPLETE;
					else
					{
						tableRow.getHandler().dataState = ActionHandler.DataState.DOWNLOAD_FAILED;
						showError((ViewGroup)webView.getParent());
					}
	
					ex.printStackTrace();
					Log.e(TAG, "Feed Load Error: " + ex.toString());
				}
			}
			
			@Override
			public void FeedLoaded(String json, int statusCode, Map headerFields, boolean isRefresh)
			{
				try
				{
					if(tableRow.getHandler().parseJson(json))
					{
						// Records whether this load was a refresh, so a later failure can tell the
						// two cases apart.
						tableRow.getHandler().dataState = (isRefresh ? ActionHandler.DataState.REFRESHING : ActionHandler.DataState.DOWNLOAD_COMPLETE);
						loadContent(tableRow, webView);
					}
					else
					{
						if(tableRow.getHandler().dataState == ActionHandler.DataState.REFRESHING)
							tableRow.getHandler().dataState = ActionHandler.DataState.DOWNLOAD_COMPLETE;
						else
						{
							// Goes through FeedLoadError to mark the row failed, show the error view and log.
							FeedLoadError(new Exception());
						}
					}
				}
				catch(Exception ex)
				{
					// Any exception, including one from a null row or handler, ends up in
					// FeedLoadError, which logs only when both are present.
					FeedLoadError(ex);
				}
			}
			
			@Override
			public void FeedNotModified(String etag, Map headerFields)
			{
				if(tableRow != null && tableRow.getHandler() != null)
				{
					// Only the state changes here; no content is loaded into the WebView.
					tableRow.getHandler().dataState = ActionHandler.DataState.DOWNLOAD_COMPLETE;
				}
			}
		};
	}
	
	private WebViewClient createWebViewClient()
	{
		return new WebViewClient()
		{
			// Kept per page because each page gets a new client. After the first finish, later
			// finishes neither hide the spinner nor notify.
			private boolean pageLoaded = false;
			
			@Override
			public void onPageFinished(WebView webView, String url)
			{
				if(!pageLoaded)
				{
					pageLoaded = true;
					
					ViewGroup containerView = (ViewGroup)webView.getParent();
					ProgressBar spinnerView = (ProgressBar)containerView.findViewById(R.id.reader_spinner_large);
					if(spinnerView != null)
						spinnerView.setVisibility(View.GONE);

					notifyPageFinished(url);
				}
			}
			
			@Override
			public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl)
			{
				// Only show the error view while the first page hasn't finished loading
				if(pageLoaded == false)
					showError((ViewGroup)webView.getParent());
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request)
            {
	            // Always returns true, so the WebView never navigates away from the content
	            // itself. Links tapped before the first load finishes are dropped; after that they
	            // open through an ACTION_VIEW intent.
	            if(pageLoaded)
	            {
            		Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
            		context.startActivity(intent);
	            }
	            
	            return true;
            }
		};
	}
	
	
	//////////////////////////////
	// PagerAdapter methods     //
	//////////////////////////////
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		// object is the ViewGroup that instantiateItem returned.
		container.removeView((ViewGroup)object);
	}
	
	@Override
	public int getCount()
	{
		return readerHandler.tableRows.size();
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		ViewGroup viewGroup = (ViewGroup)ViewUtils.inflate(R.layout.reader_post_item_content, null, context);
		container.addView(viewGroup, 0);
		
		WebView webView = (WebView)viewGroup.findViewById(R.id.webview);
		webView.setWebViewClient(createWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		
		// The first page creates the manager with the current contentListener; every later page
		// only attaches its WebView.
		if(gestureManager != null)
			gestureManager.attachWebView(webView);
		else
			gestureManager = new GestureManager(context, webView, contentListener);
		
		TableRow tableRow = readerHandler.tableRows.get(position);
		BrowserContentHandler handler = (BrowserContentHandler)tableRow.getHandler();
		// For example, a row whose earlier page started a download is in DOWNLOADING, so it goes
		// to loadContent. With no parsed data yet, that only notifies; the pending callback still
		// targets the earlier page's WebView.
		if(handler == null)
			showError(viewGroup);
		else if(handler.getContentUrl() == null)
		{
			handler.dataState = ActionHandler.DataState.DOWNLOAD_FAILED;
			showError(viewGroup);
		}
		else if(handler.dataState == ActionHandler.DataState.DOWNLOADING || handler.dataState == ActionHandler.DataState.DOWNLOAD_COMPLETE || handler.dataState == ActionHandler.DataState.REFRESHING)
			loadContent(tableRow, webView);
		else
		{
			// Set before the request, so a page created for this row while it is pending does not
			// start a second fetch.
			handler.dataState = ActionHandler.DataState.DOWNLOADING;
			
			ApiConfig.getInstance().loadUrl(handler.getFeedSource(), handler.getHandlerName(), createFeedCallback(tableRow, webView));
		}
		
		return viewGroup;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view == object;
	}
	
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object)
	{
		// ViewPager may call this many times for the same position, and each call can notify
		// again.
		TableRow tableRow = readerHandler.tableRows.get(position);
		notifySelected(tableRow);
	}
}
