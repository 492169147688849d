/*
 * Shows the items an RssHandler holds as a list and opens a tapped item in an in-app page.
 * initializeContent loads the handler's messages, header and title into an RssItemAdapter. The
 * fragment keeps that adapter between calls on phones and rebuilds it on tablets. A tap records
 * the item's key in the rss_history preferences, which the adapter reads when it binds rows to
 * show or hide the unread flag. The tap then starts a browser intent that carries the item
 * rendered as HTML.
 */
package com.lanmetra.thechurchapp.handlers.rss;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableFragment;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.StringUtils;

import java.util.List;

import com.lanmetra.thechurchapp.R;

public class RssFragment extends TableFragment {
    private RssItemAdapter adapter;

    public RssFragment() {
    }

    @SuppressLint("ValidFragment")
    public RssFragment(RssHandler handler) {
        super(handler);
    }

    @Override
    public int getRowLayoutResourceId() {
        return R.layout.rss_row;
    }

    @Override
    public void initializeContent() {
        RssHandler rssHandler = (RssHandler) handler;
        List<RssItem> messages = rssHandler.messages;

        // An empty feed shows the error view and leaves the adapter, list and title as they were.
        if (messages.size() == 0) {
            this.showError();
            return;
        }

        if (DeviceUtils.isTablet(getActivity())) {
            // Recreate the adapter from scratch
            adapter = null;
        }

        // A kept adapter takes the new header and items instead of being rebuilt.
        if (adapter != null) {
            adapter.setHeader(rssHandler.header);
            adapter.setItems(messages);
        } else {
            adapter = new RssItemAdapter(getActivity(), this, getRowLayoutResourceId(), messages, rssHandler.header);
        }

        this.setRecyclerViewAdapter(adapter);

        // A null or blank feed title becomes an empty title rather than keeping the title shown
        // before.
        String title = "";
        if (StringUtils.isNotBlank(rssHandler.title)) {
            title = rssHandler.title;
        }
        this.setTitle(title);

        this.showContent();
    }

    @Override
    public void onClick(View v) {
        RssItem feedItem = (RssItem) v.getTag();

        // Update history
        SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.rss_history), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(feedItem.getKey(), true);
        // commit writes synchronously, so the rebind just below already finds the item marked as
        // viewed and hides its flag.
        editor.commit();

        // Mark the item visually
        adapter.notifyDataSetChanged();

        NavigationHandler navHandler = NavigationHandler.CreateHandler("internalBrowser", feedItem.getLink());
        Intent intent = navHandler.getIntent(getActivity());
        if (intent != null) {
            intent.putExtra("title", feedItem.getTitle());
            // The content extra carries the whole item filled into the HTML template by toHtml,
            // while the link goes to the navigation handler itself.
            intent.putExtra("content", feedItem.toHtml());
            startActivity(intent);
        } else {
            Log.e(RssFragment.TAG, "Could not create intent for rss item");
            AppUtil.showToast(getActivity(), getString(R.string.error_generic));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With the adapter dropped, the next initializeContent builds a fresh one.
        adapter = null;
    }

    private static final String TAG = "RssFragment";
}
