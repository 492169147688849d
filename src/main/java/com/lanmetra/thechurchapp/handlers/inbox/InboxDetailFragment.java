package com.lanmetra.thechurchapp.handlers.inbox;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.DateFormatUtil;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.LogoLoaderUtil;
import com.lanmetra.util.ViewUtils;

import java.net.URL;
import java.util.List;

import com.lanmetra.thechurchapp.R;

import com.lanmetra.util.ImageLoader;
import com.bumptech.glide.Glide;

/**
 * The fragment for a particular inbox item
 */
public class InboxDetailFragment extends HandlerFragment
{
    /**
     * Set only by the handler constructor. The methods below use it without a null check, so this
     * fragment must be built with an InboxDetailHandler.
     */
    private InboxDetailHandler inboxDetailHandler = null;

    /**
     * default constructor
     */
    public InboxDetailFragment()
    {
    }

    /**
     * Instantiates a new inbox detail fragment
     * 
     * @param handler
     *            the inbox detail handler for initialization
     */
    public InboxDetailFragment(NavigationHandler handler)
    {
        super(handler);
        inboxDetailHandler = (InboxDetailHandler) this.handler;
    }

    @Override
    public int getBackgroundResourceId()
    {
        return R.color.white;
    }

    @Override
    public int getLayoutResourceId()
    {
        return R.layout.inbox_detail;
    }

    @Override
    public void initializeContent()
    {
        //make sure the content root view is initialized
        if (contentRootView == null)
        {
            // Views are not inflated yet, so there is nothing to fill. Nothing is marked read
            // either.
            return;
        }

        //save the read time, for NEW badging
        InboxHandler.saveReadTime();

        // Opening any detail marks the whole inbox read. Rows dated at or before this moment lose
        // the unread style once the saved time is reloaded.
        setupPosterImage();
        setupTitleImage();

        ViewUtils.setText(contentRootView, R.id.inbox_detail_text, inboxDetailHandler.title, true);
        setupDetailButton();
        ViewUtils.setChildHtml(contentRootView, R.id.inbox_detail_more_information,
                inboxDetailHandler.description, true);
        ViewUtils.setText(contentRootView, R.id.inbox_detail_channel, inboxDetailHandler.subtitle, true);
        ViewUtils.setText(contentRootView, R.id.inbox_detail_date,
                DateFormatUtil.formatDate(inboxDetailHandler.date, true), true);

        // Reveal the content only after every child view has been populated.
        showContent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState)
    {
        View v = super.onCreateView(inflater, parent, savedState);

        // The root view exists only after super.onCreateView, so the background is set here.
        setBackgroundResource(getBackgroundResourceId());

        return v;
    }

    /**
     * Sets up the detail button
     */
    private void setupDetailButton()
    {
        //get the detail button details
        List<NavigationItem> buttons = inboxDetailHandler.getButtons(0);
        // Only the first item of button group 0 is used. A null or empty list leaves buttonItem
        // null, and the button is hidden.
        final NavigationItem buttonItem = (buttons != null && !buttons.isEmpty()) ? buttons.get(0) : null;

        //make sure there is a button item
        Button btn = (Button) findViewById(R.id.inbox_detail_button);
        if (buttonItem != null)
        {
            //set up the button title
            btn.setText(buttonItem.getName());

            //get the navigation handler for the button action
            btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The handler is taken from the captured item at click time, not when the
                    // button is set up.
                    NavigationHandler.navigateOrShowError(buttonItem.getNavigationHandler(), getActivity());
                }
            });

        }
        else
        {
            //no action to perform on click, so hide
            btn.setVisibility(View.GONE);
        }

    }

    /**
     * Sets up the detail poster image
     */
    private void setupPosterImage()
    {
        //make sure the handler has images
        if (inboxDetailHandler.images != null)
        {
            //calculate the width / height for the image
            final int horizontalMargins = (int) (getResources().getDimension(R.dimen.inbox_detail_poster_margin_horizontal) * 2);
            // This is the poster width inside both side margins. Example: a 1080 px screen with 32
            // px margins gives horizontalMargins 64 and displayWidth 1016.
            final int displayWidth = DeviceUtils.getDisplayMetrics().widthPixels - horizontalMargins;
            // Use a 16:9 height with float division, truncated to whole pixels. Example: 1016 * 9
            // / 16 = 571.5, which becomes 571.
            final int height = (int) (displayWidth * 9 / 16f);
            ImageSet.ImageSpec spec = inboxDetailHandler.images
                    .getOptimalImageSpec(displayWidth, 0, null);
            if (spec != null)
            {
                //set up the container layout params
                ViewGroup container = (ViewGroup) findViewById(R.id.inbox_detail_poster_container);
                ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
                // The container gets only the height, so its background colour spans the full
                // width. The content below is narrowed to displayWidth.
                layoutParams.height = height;
                container.setLayoutParams(layoutParams);

                //set up the content layout params (this fits within the margins)
                ViewGroup content = (ViewGroup) findViewById(R.id.inbox_detail_poster_content);
                layoutParams = content.getLayoutParams();
                layoutParams.width = displayWidth;
                content.setLayoutParams(layoutParams);

                //initialize the logo loader
                LogoLoaderUtil.createLogoLoader(Glide.with(this), contentRootView, displayWidth,
                        height);

                //set the poster image
                if (spec.url != null)
                {
                    // Without a URL no image is requested, and only the background colour is
                    // applied.
                    ImageLoader.load(spec.url.toString(), Glide.with(this))
                            .into((ImageView) findViewById(R.id.poster_image));
                }

                //set the background color of the poster container
                if (spec.color != null)
                {
                    int colorInt = ColorUtils.parseColor(spec.color);
                    container.setBackgroundColor(colorInt);
                }
            }
        }
    }

    /**
     * Sets up the title image
     */
    private void setupTitleImage()
    {
        //make sure the layout has a title image view
        ImageView imageView = (ImageView) findViewById(R.id.title_icon);
        if (imageView != null)
        {
            //get the image url for the title image
            String titleImageUrl = null;
            // The title icon is requested in pixels, using the same square size for width and
            // height.
            int size = TheChurchApp.getInstance().getResources()
                    .getDimensionPixelSize(R.dimen.inbox_icon_size_small);

            URL url = inboxDetailHandler.images != null ? inboxDetailHandler.images.getOptimalUrl(size, size, "title")
                    : null;
            if (url != null)
            {
                titleImageUrl = url.toString();
            }

            //set the title image
            if (titleImageUrl != null)
            {
                ImageLoader.load(titleImageUrl, Glide.with(this)).into(imageView);
            }

            //hide image view if needed
            ViewUtils.setVisible(imageView, titleImageUrl != null);
        }
    }
}
