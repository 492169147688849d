/*
 * Binds RssItem rows for the feed list on top of BaseArrayAdapter's own binding. Each row gets the
 * title, the plain-text summary, a relative date label and an unread flag. The flag is read from
 * the same rss_history preferences that RssFragment writes when a row is tapped, keyed by the
 * item's getKey.
 */
package com.lanmetra.thechurchapp.handlers.rss;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.BaseArrayAdapter;
import com.lanmetra.thechurchapp.dataObjects.Header;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import com.lanmetra.thechurchapp.R;

public class RssItemAdapter extends BaseArrayAdapter {
    public RssItemAdapter(Context context, View.OnClickListener clickListener, int rowLayoutResource, List items, Header header) {
        super(context, clickListener, rowLayoutResource, items, header);
    }

    @Override
    protected void bindItemView(int position, View rowView, Object item) {
        bindRssItem(position, rowView, (RssItem) item);
    }

    protected void bindRssItem(int position, View convertView, RssItem rssItem) {
        // The base binding runs first, then the RSS fields are set on the same row view.
        super.bindItemView(position, convertView, rssItem);

        TextView titleView = (TextView) convertView.findViewById(R.id.item_title);
        TextView summaryView = (TextView) convertView.findViewById(R.id.item_summary);
        TextView dateView = (TextView) convertView.findViewById(R.id.item_date);
        ImageView viewedFlag = (ImageView) convertView.findViewById(R.id.item_viewed_flag);

        titleView.setText(rssItem.getTitle());
        summaryView.setText(rssItem.getPlainSummary());

        // Both limits count back from the current moment in whole days, not from midnight. At
        // 10:00, an item from 11:00 the day before falls after yesterdayDate and reads "Today",
        // while one from 09:00 that day reads "Yesterday".
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        Date yesterdayDate = yesterday.getTime();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        Date twoDaysAgoDate = yesterday.getTime();

        if (rssItem.getDate() != null && rssItem.getDate().compareTo(yesterdayDate) > 0) {
            dateView.setText("Today");
        } else if (rssItem.getDate() != null && rssItem.getDate().compareTo(twoDaysAgoDate) > 0) {
            dateView.setText("Yesterday");
        } else if (rssItem.getDate() != null) {
            // Older items show the month and day only, with no year.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d");
            dateView.setText(dateFormat.format(rssItem.getDate()));
        } else {
            // A recycled row keeps no date of the item it showed before.
            dateView.setText("");
        }

        Context context = this.getContext();
        SharedPreferences prefs = context.getSharedPreferences(TheChurchApp.getAppContext().getString(R.string.rss_history), Context.MODE_PRIVATE);
        boolean hasBeenViewed = prefs.getBoolean(rssItem.getKey(), false);

        // INVISIBLE rather than GONE keeps the flag's space in the row layout whether or not the
        // item was viewed.
        if (hasBeenViewed) {
            viewedFlag.setVisibility(View.INVISIBLE);
        } else {
            viewedFlag.setVisibility(View.VISIBLE);
        }
    }
}
