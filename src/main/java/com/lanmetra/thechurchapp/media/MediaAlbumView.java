/*
 * Shows the current track's artwork as a rounded image over a tinted background with a faint logo
 * watermark, plus an indicator of the track's download state. refreshPlaybackState, called at init
 * and available to callers, uses the same Idle/Preparing gate as the media activity before
 * updating the artwork and indicator. Image loading waits for the first pre-draw with a non-zero
 * width. While attached, the view listens to PlaylistLibrary so the download indicator follows
 * library changes.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;

import com.bumptech.glide.request.RequestOptions;
import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.LogoLoaderUtil;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.ViewUtils;

import com.lanmetra.util.ImageLoader;
import com.bumptech.glide.Glide;
import com.lanmetra.thechurchapp.R;
import transformations.RoundedTransform;

public class MediaAlbumView extends ConstraintLayout implements PlaylistLibrary.Listener {
    /**
     * Starts as Idle so the refresh in commonInit always loads the artwork.
     */
    private PlayerState playbackState = PlayerState.Idle;

    public MediaAlbumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    private void commonInit() {
        if (isInEditMode()) {
            // The layout editor gets a static preview, with no data binding and no playback
            // access.
            ViewUtils.inflatePreview(R.layout.media_album_view, this, getContext());
            return;
        }
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        DataBindingUtil.inflate(inflater, R.layout.media_album_view, this, true);
        // Clipping is turned off so children can draw outside their bounds and this view's
        // padding.
        setClipChildren(false);
        setClipToPadding(false);

        refreshPlaybackState();
    }

    private void updateArtwork() {
        ImageView artwork = (ImageView) findViewById(R.id.artwork);
        if (artwork != null) {
            // Set background tint
            int backgroundColor = ColorUtils.parseColor(PlaybackController.getInstance().getBackgroundColor());
            // Use the dark default when there is no color or it matches white, which would hide the
            // white watermark
            if (backgroundColor == 0 || ColorUtils.isSimilarColor(backgroundColor, Color.WHITE)) {
                // The dark fallback is used when the colour parses to 0 or is close to white, so
                // the white watermark stays visible.
                backgroundColor = ColorUtils.parseColor("#141414");
            }
            View backgroundView = findViewById(R.id.background_view_tintable);
            ViewUtils.setBackgroundTint(backgroundView, backgroundColor);

            // The image loads are deferred until the view is laid out. Pre-draws with zero width
            // keep the listener and let drawing go on.
            getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (getWidth() > 0) {

                        Context context = getContext();
                        // Glide is used only while the host is a live BaseActivity; otherwise the
                        // watermark and artwork loads are skipped.
                        if (context instanceof BaseActivity
                                && ((BaseActivity) context).isAlive()) {
                            int width = getWidth();
                            int height = getHeight();
                            // White at 0.2 alpha and a size of 0.6 are passed as-is to
                            // LogoLoaderUtil, along with the measured width and height.
                            int watermarkColor = ColorUtils.withAlpha(Color.WHITE, 0.2f);
                            float watermarkSize = 0.6f;
                            LogoLoaderUtil.setupLogoLoader(Glide.with(context), MediaAlbumView.this, width, height, watermarkColor, watermarkSize, false);
                        }

                        // Load the artwork with rounded corners
                        if (context instanceof BaseActivity
                                && ((BaseActivity) context).isAlive()) {

                            // Corners are rounded by 8 dp, converted to pixels, with no margin.
                            int radius = ViewUtils.dpToPx(8.0);
                            int margin = 0;

                            RequestOptions transform = ImageLoader.getDefaultOptions()
                                    .transform(new RoundedTransform(context, radius, margin));
                            ImageLoader.load(PlaybackController.getInstance().getImageUrl(), Glide.with(context), transform, null).into(artwork);
                        }

                        // The listener removes itself after the first pass with a width, so each
                        // updateArtwork call loads once. Each call adds a new listener.
                        ViewTreeObserver observer = getViewTreeObserver();
                        if (observer.isAlive()) {
                            observer.removeOnPreDrawListener(this);
                        }
                    }
                    // Returning true lets the current frame draw.
                    return true;
                }
            });
        }
    }

    private void updateDownloadIndicator() {
        ImageView downloadIndicator = (ImageView) findViewById(R.id.download_indicator);
        if (downloadIndicator != null) {
            boolean visible = false;
            // A null current item id gives a null item, which is treated as UNKNOWN and hides the
            // indicator.
            PlaylistItem currentItem = PlaybackController.getInstance().getCurrentItemId() != null ?
                    PlaylistLibrary.getItem(PlaybackController.getInstance().getCurrentItemId()) : null;
            PlaylistItem.DownloadState downloadState = currentItem != null ?
                    currentItem.downloadState : PlaylistItem.DownloadState.UNKNOWN;
            // Only DOWNLOAD_COMPLETE, DOWNLOAD_PENDING and DOWNLOAD_IN_PROGRESS make the indicator
            // visible; every other state hides it.
            switch (downloadState) {
                case DOWNLOAD_COMPLETE:
                    visible = true;
                    downloadIndicator.setImageResource(R.drawable.indicator_overlay_trackdownloadstate_downloaded);
                    break;
                case DOWNLOAD_PENDING:
                case DOWNLOAD_IN_PROGRESS:
                    visible = true;
                    downloadIndicator.setImageResource(R.drawable.indicator_overlay_trackdownloadstate_downloading);
                    break;
            }
            ViewUtils.setVisible(downloadIndicator, visible);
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

        updateArtwork();
        updateDownloadIndicator();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isInEditMode()) {
            return;
        }
        // Paired with the removal in onDetachedFromWindow, so the library never holds a listener
        // for a detached view.
        PlaylistLibrary.addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (isInEditMode()) {
            return;
        }
        PlaylistLibrary.removeListener(this);
    }

    @Override
    public void onItemUpdated(PlaylistItem item) {
        // Ignores updates for items other than the current one.
        if (item.matches(PlaybackController.getInstance().getCurrentItem())) {
            updateDownloadIndicator();
        }
    }

    @Override
    public void onLibraryChanged() {
        // Any library change re-reads the current item's download state.
        updateDownloadIndicator();
    }

}
