/*
 * Builds the error screen from fragment arguments: a background image, title and text resource
 * ids, and an optional retry button. onCreateView reads those keys, with the lightning graphic and
 * default title and text as fallbacks, and passes them to the static populateErrorView. Any screen
 * can fill an error layout that way. Colors come from the "theme" palette of the theming instance;
 * without one the views keep their layout colors.
 */
package com.lanmetra.thechurchapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.KitButton;


public class ErrorFragment extends HandlerFragment
{
    public static final String KEY_ERROR_TITLE_ID = "errorTitleId";
    public static final String KEY_ERROR_TEXT_ID = "errorTextId";
    public static final String KEY_ERROR_BACKGROUND_IMAGE = "errorBackgroundImage";
    public static final String KEY_ERROR_SHOW_DEFAULT_RETRY_ACTION = "showDefaultRetryAction";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.error, null);

        // Populate the error view based on fragment arguments
        Bundle extras = getArguments();

        // With no arguments the inflated layout is returned untouched: no text is set and no retry
        // button appears.
        if (extras != null)
        {
            int imageId = extras.getInt(KEY_ERROR_BACKGROUND_IMAGE, R.drawable.graphic_lightning);
            int titleId = extras.getInt(KEY_ERROR_TITLE_ID, R.string.error_default_title);
            int textId = extras.getInt(KEY_ERROR_TEXT_ID, R.string.error_default_text);
            // Defaults to false, which leaves clickListener null so the retry button is never made
            // visible.
            boolean showRetryBtn = extras.getBoolean(KEY_ERROR_SHOW_DEFAULT_RETRY_ACTION, false);

            View.OnClickListener clickListener = showRetryBtn ? new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Retry relaunches MainActivity with the current instance's key, uppercased
                    // like hand-entered codes, and clears the task so the error screen is dropped.
                    MainActivity.launchWithKey(ApplicationInstance.getCurrentInstance().getAppKey().toUpperCase(), getContext(), Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
            } : null;

            populateErrorView(view, imageId, titleId, textId, clickListener);
            // The same key ErrorActivity reads to decide whether its action bar shows.
            boolean showOptionsMenu = extras.getBoolean("showOptionsMenu", true);
            setHasOptionsMenu(showOptionsMenu);
        }

        return view;
    }

    public static void populateErrorView(View view, int imageId, int titleId, int textId)
    {
        populateErrorView(view, imageId, titleId, textId, null);
    }

    public static void populateErrorView(View view, int imageId, int titleId, int textId, View.OnClickListener buttonListener)
    {
        ApplicationInstance instance = ApplicationInstance.getInstanceForTheming();
        ColorPalette palette = instance != null && instance.displayOptions != null ? instance.displayOptions.getPalette("theme") : null;

        // Background
        if (palette != null)
            view.setBackgroundColor(palette.getPrimaryColor());

        // High impact image
        ImageView imageView = (ImageView) view.findViewById(R.id.error_background_image);

        // An id of 0 or less skips this step, so callers can pass 0 to leave the image out; title
        // and text below follow the same rule.
        if (imageId > 0 && imageView != null)
        {
            imageView.setImageResource(imageId);
            imageView.setVisibility(View.VISIBLE);
            if (palette != null)
                ViewUtils.setTintColor(imageView, ColorUtils.parseColor(palette.primaryAccent));
        }

        if (titleId > 0)
        {
            String title = TheChurchApp.getAppContext().getResources().getString(titleId);
            ViewUtils.setText(view, R.id.error_title, title, true);
            if (palette != null)
                ViewUtils.setTextColor(view, R.id.error_title, palette.getPrimaryAccentColor());
        }

        if (textId > 0)
        {
            String text = TheChurchApp.getAppContext().getResources().getString(textId);
            ViewUtils.setText(view, R.id.error_text, text, true);
            if (palette != null)
                ViewUtils.setTextColor(view, R.id.error_text, palette.getSecondaryAccentColor());
        }

        // The four-argument overload passes null, so its callers never get the button.
        if (buttonListener != null)
        {
            KitButton button = (KitButton) view.findViewById(R.id.error_button);
            button.setVisibility(View.VISIBLE);
            button.setText(TheChurchApp.getAppContext().getResources().getString(R.string.error_try_again));
            button.setOnClickListener(buttonListener);
            if (palette != null)
            {
                ViewUtils.setBackgroundColor(button, palette.getBlockColor());
                ViewUtils.setTintColor(button, palette.getPrimaryAccentColor());
            }
        }
    }
}
