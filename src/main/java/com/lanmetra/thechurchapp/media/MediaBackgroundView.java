/*
 * Fills the media screen background with a blurred copy of the current artwork under a colour
 * layer taken from the PlaybackController. refreshPlaybackState, run at init and callable by
 * others, reloads both only when the previous state was Idle or the new state is Preparing, like
 * the other media views.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.databinding.DataBindingUtil;

import com.bumptech.glide.request.RequestOptions;
import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.ViewUtils;

import com.lanmetra.util.ImageLoader;
import com.bumptech.glide.Glide;
import com.lanmetra.thechurchapp.R;
import transformations.BlurTransform;

public class MediaBackgroundView extends RelativeLayout {
    /**
     * Starts as Idle so the refresh in initView always loads.
     */
    private PlayerState playbackState = PlayerState.Idle;

    public MediaBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {

        if (isInEditMode()) {
            ViewUtils.inflatePreview(R.layout.media_background_view, this, getContext());
            return;
        }
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        DataBindingUtil.inflate(inflater, R.layout.media_background_view, this, true);

        refreshPlaybackState();
    }

    private void loadBackgroundImage() {
        ImageView backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            RequestOptions transform = ImageLoader.getDefaultOptions()
                    .transform(new BlurTransform(getContext(), 20, 128));
            String url = PlaybackController.getInstance().getImageUrl();
            if (getContext() instanceof BaseActivity
                    && ((BaseActivity) getContext()).isAlive()) {
                // The load is skipped unless the host is a live BaseActivity.
                ImageLoader.load(url, Glide.with(getContext()), transform, null).into(backgroundImage);
            }
        }
    }

    private void updateColorView() {
        View colorView = findViewById(R.id.color_view);
        if (colorView != null) {
            int targetColor = Color.TRANSPARENT;
            String backgroundColor = PlaybackController.getInstance().getBackgroundColor();
            // With no colour, the layer stays transparent.
            if (backgroundColor != null) {
                targetColor = ColorUtils.parseColor(backgroundColor);
            }
            targetColor = PlaybackController.getInstance().getImageUrl() != null ?
                    ColorUtils.withAlpha(targetColor, 0.7f) : targetColor;
            colorView.setBackgroundColor(targetColor);
        }
    }

    public void refreshPlaybackState() {
        PlayerState lastPlaybackState = playbackState;
        playbackState = PlaybackController.getInstance().getState();

        // Ignore changes when playback is active, since playback always starts from Idle or Preparing.
        if (lastPlaybackState != PlayerState.Idle &&
                playbackState != PlayerState.Preparing) {
            return;
        }

        // Refresh the background image and color
        loadBackgroundImage();
        updateColorView();
    }
}
