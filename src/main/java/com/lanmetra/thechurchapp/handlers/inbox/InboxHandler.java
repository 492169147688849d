package com.lanmetra.thechurchapp.handlers.inbox;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.PushUtil;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import http.HttpUrlOptions;

/**
 * A table handler specifically for use with an inbox.
 */
public class InboxHandler extends TableHandler
{
    /**
     * Preferences key that holds the last read time across launches.
     */
    private static final String INBOX_LAST_READ_TIME_KEY = "inbox_last_read_time";
    private static final int INITIAL_PAGE_COUNT = 1;
    public static final String JSON_VALUE = "inbox";
    private static final String TAG = "InboxHandler";

    /**
     * Static, so this value is shared by every inbox handler and adapter. 0 means nothing has been
     * read yet.
     */
    private static long lastReadTime;

    protected HandlerFragment fragment = null;
    /**
     * One-based page number sent in the request body. loadMore increments it before each further
     * request.
     */
    private int pageCount = INITIAL_PAGE_COUNT;
    public boolean inboxEnabled = false;
    public boolean canLoadMore = false;

    @Expose
    public String settingsUrl = null;

    /**
     * Instantiates a new inbox handler
     */
    public InboxHandler()
    {
        super();

        type = HandlerType.Inbox;
        handlerName = JSON_VALUE;
    }

    /**
     * Gets the inbox last read time
     * 
     * @return the inbox last read time
     */
    public static long getLastReadTime()
    {
        return lastReadTime;
    }

    /**
     * Loads the saved read time
     */
    public static void loadSavedReadTime()
    {
        // Defaults to 0 when nothing is stored, which makes every row render as unread.
        lastReadTime = TheChurchApp.getDefaultPreferences().getLong(INBOX_LAST_READ_TIME_KEY, 0);
    }

    /**
     * Saves the current time as the inbox read time
     */
    public static void saveReadTime()
    {
        // Writes synchronously with commit, so the time is stored before the detail view is shown.
        lastReadTime = (AppUtil.getCurrentDate()).getTime();
        SharedPreferences.Editor editor = TheChurchApp.getDefaultPreferences().edit();
        editor.putLong(INBOX_LAST_READ_TIME_KEY, lastReadTime);
        editor.commit();
    }

    @Override
    public void FeedLoaded(String content, int resultCode, Map<String, String> metadata, boolean isRefresh)
    {
        // Only the first page goes through the full load path, including the EMPTY check. Later
        // pages just append rows and refresh the list.
        if (pageCount == INITIAL_PAGE_COUNT)
        {
            super.FeedLoaded(content, resultCode, metadata, isRefresh);
        }
        else
        {
            //update the table rows
            safeParseJson(content);

            //update the adapter
            InboxFragment fragment = (InboxFragment) getFragment();
            // The fragment may have lost its view while the page was loading. The rows are still
            // kept.
            if (fragment != null && fragment.getView() != null)
            {
                fragment.refreshList();
            }
        }
    }

    @Override
    public HandlerFragment getFragment()
    {
        if (fragment == null)
        {
            fragment = new InboxFragment(this);
        }
        return fragment;
    }

    @Override
    public HttpUrlOptions getHttpURLConnectionOptions(Uri feedSource)
    {
        HttpUrlOptions options = super.getHttpURLConnectionOptions(feedSource);
        options.contentType = "application/json";
        // Locale.US keeps the digits ASCII. Example: pageCount 3 gives {"items":{"page":3}}.
        options.body = String.format(Locale.US, "{\"items\":{\"page\":%d}}", pageCount).getBytes();
        return options;
    }

    @Override
    public Class<?> getTargetActivityClass()
    {
        return InboxActivity.class;
    }

    @Override
    public Intent getIntent(Context context)
    {
        Intent intent = super.getIntent(context);
        if (intent != null)
        {
            //make sure to suppress the custom back button behavior
            intent.putExtra("suppress_custom_back_navigation", true);
        }
        return intent;
    }

    @Override
    public boolean loadData()
    {
        //see if inbox is enabled for the device
        inboxEnabled = PushUtil.areNotificationsEnabled();
        if (!inboxEnabled)
        {
            // Record the state for the resume check, show the DISABLED error, and send no request.
            getFragment().showError(ActionHandler.LoadFailureReason.DISABLED);
            return false;
        }

        // A load that sends a request (none while the handler has data) starts again from page one.
        if (!hasData())
        {
            pageCount = INITIAL_PAGE_COUNT;
        }
        return super.loadData(getFeedSource());
    }

    @Override
    public void loadDataFailed(ActionHandler.LoadFailureReason reasonCode)
    {
        // Failures on later pages are not reported, so rows already shown are not replaced by an
        // error view. The page is asked for again by the next show more, and the list is
        // refreshed so its footer gives back the button.
        if (pageCount == INITIAL_PAGE_COUNT)
        {
            super.loadDataFailed(reasonCode);
        }
        else
        {
            pageCount--;
            InboxFragment fragment = (InboxFragment) getFragment();
            if (fragment != null && fragment.getView() != null)
            {
                fragment.refreshList();
            }
        }
    }

    /**
     * Loads more inbox entries (uses the pageCount to differentiate items)
     */
    public void loadMore()
    {
        pageCount++;
        ApiConfig.getInstance()
                .loadUrl(getFeedSource(), getHandlerName(), this, getHttpURLConnectionOptions());
    }

    @Override
    protected void onParseCompleted()
    {
        //check to make sure we have rows
        if (tableRows == null || tableRows.size() <= 0)
        {
            //show error
            getFragment().showError(ActionHandler.LoadFailureReason.EMPTY);
        }
        else
        {
            super.onParseCompleted();
        }
    }

    @Override
    public boolean parseJson(String jsonString)
    {
        //keep the rows loaded so far and append the newly parsed page (page one replaces them)
        ArrayList<TableRow> previousRows = new ArrayList<>();
        if (pageCount != INITIAL_PAGE_COUNT && StringUtils.hasItems(tableRows))
        {
            previousRows.addAll(tableRows);
        }

        // Cleared so that after the parse, tableRows holds only the new page. The rows kept above
        // are added back in front of it.
        tableRows = null;

        boolean parsed = super.parseJson(jsonString);
        if (parsed)
        {
            // Example: 20 rows loaded and page 2 returns 5 gives 25 rows, and more can load. An
            // empty page keeps 25 rows and ends paging.
            canLoadMore = StringUtils.hasItems(tableRows);
            if (tableRows != null)
            {
                previousRows.addAll(tableRows);
            }
        }

        // If parsing fails, the rows kept above are restored and canLoadMore is left unchanged.
        tableRows = previousRows;

        return parsed;
    }

    @Override
    public void readFromParcel(Parcel parcel)
    {
        super.readFromParcel(parcel);

        // Must be read after the superclass fields, matching the order in writeToParcel.
        settingsUrl = parcel.readString();
    }

    @Override
    public void resetFragment()
    {
        // The next getFragment call creates a new fragment for this handler.
        fragment = null;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        super.writeToParcel(parcel, flags);

        parcel.writeString(settingsUrl);
    }

}
