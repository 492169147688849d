/*
 * Binds inbox rows in the table list. Each row gets a title icon from its images, an unread or
 * read title style based on the last read time, a line limit for the title, a formatted date and a
 * thumbnail with an item indicator. When the handler is an InboxHandler whose last parsed page had
 * rows, a footer with a show-more button is added. Tapping the button asks the handler for the
 * next page and swaps the button for a progress bar, which stays until the footer is bound again.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.table.TableAdapter;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.DateFormatUtil;
import com.lanmetra.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.net.URL;

import com.lanmetra.thechurchapp.R;

import com.lanmetra.util.ImageLoader;
import com.bumptech.glide.RequestManager;

/**
 * The row adapter for inbox rows
 */
public class InboxRowAdapter extends TableAdapter
{
    /**
     * Held so the adapter can read canLoadMore and call loadMore. The rows and header are only
     * handed to the superclass at construction.
     */
    private TableHandler tableHandler;

    /**
     * Instantiates a new inbox row adapter
     * 
     * @param context            The context associated with the adapter
     * @param itemClickListener  The item click listener for the rows
     * @param requestManager     The Glide request manager used internally for the adapter
     * @param resourceId         The resource id associated with the rows
     * @param tableHandler       The table handler associated with the adapter
     */
    public InboxRowAdapter(Context context, View.OnClickListener itemClickListener, RequestManager requestManager,
            int resourceId, TableHandler tableHandler)
    {
        super(context, itemClickListener, requestManager, resourceId, tableHandler.tableRows, tableHandler.header);
        this.tableHandler = tableHandler;
    }

    @Override
    protected void bindFooterView(View footerView)
    {
        // get views
        final Button showMoreButton = (Button) footerView.findViewById(R.id.show_more_button);
        final ProgressBar showMoreLoading = (ProgressBar) footerView.findViewById(R.id.show_more_loading);

        // make sure progress is hidden and the button shown (a rebound footer had swapped them)
        ViewUtils.setVisibility(showMoreLoading, false, View.INVISIBLE, false);
        ViewUtils.setVisibility(showMoreButton, true, View.GONE, false);

        // set click behavior for button
        if (tableHandler instanceof InboxHandler)
        {
            // create weak references
            final WeakReference<Context> contextReference = new WeakReference<Context>(getContext());
            // Weak references keep the listener held by the footer view from holding the context
            // and handler reachable. Either one may be gone by the time of the click.
            final WeakReference<InboxHandler> handlerReference = new WeakReference<InboxHandler>(
                    (InboxHandler) tableHandler);

            // set click listener
            showMoreButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // get the context and inbox handler references - they may be null
                    Context context = contextReference.get();
                    InboxHandler inboxHandler = handlerReference.get();

                    // load more
                    if (inboxHandler != null)
                    {
                        // loadMore raises the page count and sends the request. If that page
                        // fails, the handler lowers the count again and refreshes the list, which
                        // brings back the button.
                        inboxHandler.loadMore();
                    }

                    // hide button and show progress bar if context exists
                    if (context != null)
                    {
                        // The swap runs even when the handler is gone, but only if a context is
                        // still available to animate with.
                        ViewUtils.animateVisibility(showMoreButton, false, context);
                        ViewUtils.animateVisibility(showMoreLoading, true, context);
                    }
                }
            });
        }
    }

    @Override
    protected void bindItemView(int position, View view, Object item)
    {
        // The superclass binds the shared row fields first. The rest applies only to TableRow
        // items.
        super.bindItemView(position, view, item);

        if (!(item instanceof TableRow))
        {
            return;
        }

        TableRow tableRow = (TableRow) item;

        ImageView imageView = (ImageView) view.findViewById(R.id.title_icon);
        if (imageView != null)
        {
            String titleImageUrl = null;
            // The same small icon size is used on the detail screen, so both pick the same "title"
            // image.
            int size = getContext().getResources().getDimensionPixelSize(R.dimen.inbox_icon_size_small);
            URL url = tableRow.getOptimalUrl(size, size, "title");
            if (url != null)
            {
                titleImageUrl = url.toString();
            }
            
            if (titleImageUrl != null)
            {
                ImageLoader.load(titleImageUrl, requestManager).into(imageView);
            }
            // Hiding the view when there is no URL keeps a reused row view from showing another
            // row's icon.
            ViewUtils.setVisible(imageView, titleImageUrl != null);
        }
        
        // set layout
        TextView name = ((TextView) view.findViewById(R.id.row_name));
        if (name != null)
        {
            // A row without a date counts as time 0, so it only shows unread when no read time is
            // saved.
            long itemDate = (tableRow.getDate() != null) ?
                tableRow.getDate().getTime() : 0;
            
            long lastReadTime = InboxHandler.getLastReadTime();
            // The row is unread when no read time is saved or the row is newer. Example: with a
            // read time of 1000, a row dated 1500 is unread, one dated 900 is read, and an undated
            // row (0) is read.
            if (lastReadTime <= 0 || lastReadTime < itemDate)
            {
                TextViewCompat.setTextAppearance(name, R.style.InboxRowTitle_Unread);
            }
            else
            {
                TextViewCompat.setTextAppearance(name, R.style.InboxRowTitle);
            }
            
            // The title gets two lines when the row has both a date and an alternative, and three
            // lines otherwise.
            name.setMaxLines(((tableRow.getDate() != null && tableRow.getAlternative() != null) ? 2 : 3));
        }
                
        ViewUtils.setText(view, R.id.row_date, DateFormatUtil.formatDate(tableRow.getDate(), true), true);
    }

    @Override
    protected View createFooterView(ViewGroup parent)
    {
        return LayoutInflater.from(getContext()).inflate(R.layout.inbox_list_footer, parent, false);
    }

    @Override
    protected boolean footerViewEnabled()
    {
        // canLoadMore is set by parseJson when the last parsed page had rows, so an empty page
        // removes the footer.
        return tableHandler instanceof InboxHandler && ((InboxHandler) tableHandler).canLoadMore;
    }

    @Override
    protected int getThumbnailWidth()
    {
        return getDimensionPixelSize(R.dimen.inbox_row_thumbnail_width);
    }

    @Override
    protected int getThumbnailHeight()
    {
        // The width dimension is used here as well, which makes the thumbnails square.
        return getDimensionPixelSize(R.dimen.inbox_row_thumbnail_width);
    }

    @Override
    protected boolean thumbnailsEnabled()
    {
        return true;
    }

    @Override
    protected void bindThumbnail(int position, final View view, ImageView imageView,
            ImageSet.ImageSpec imageSpec, boolean indicatorVisible)
    {
        // The superclass decides indicatorVisible, and here it also shows or hides the
        // inbox-specific indicator view.
        super.bindThumbnail(position, view, imageView, imageSpec, indicatorVisible);

        //show the item indicator as requested
        ViewUtils.setVisible(view.findViewById(R.id.inbox_item_indicator), indicatorVisible);
    }
}
