/*
 * Compound view that shows the title and subtitle of the item loaded in the shared
 * PlaybackController, next to its album view. commonInit inflates the data-bound layout against
 * the controller and calls refresh, which callers invoke again on player changes. refresh keeps
 * the last seen PlayerState, so the text is rewritten only around the start of a load.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import casting.CastHelper;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.ViewUtils;
import androidx.core.content.ContextCompat;
import com.lanmetra.thechurchapp.BR;
import com.lanmetra.thechurchapp.R;

public class MediaInfoView extends ConstraintLayout
{
    /**
     * Last state read by refresh; starting at Idle guarantees that the first refresh writes the
     * text.
     */
    private PlayerState playerState = PlayerState.Idle;

    public MediaInfoView(Context context, AttributeSet ats)
    {
        super(context, ats);

        commonInit();
    }

    private void commonInit()
    {
        // In the layout editor only a preview is inflated, and no controller binding is made.
        if(isInEditMode())
        {
            ViewUtils.inflatePreview(R.layout.media_info_view, this, getContext());
            return;
        }

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewDataBinding binding = DataBindingUtil.inflate(inflater, R.layout.media_info_view, this, true);
        binding.setVariable(BR.mediaPlayback, PlaybackController.getInstance());

        ViewUtils.applyMarginPercent(binding, R.dimen.sdw_margin_percent_default);

        // Children may draw outside this view's bounds and padding.
        setClipChildren(false);
        setClipToPadding(false);

        //set initial states
        refresh();
    }

    private void updateText()
    {
        PlaylistItem playlistItem = PlaybackController.getInstance().getCurrentItem();

        //set title
        String title = playlistItem!=null ? playlistItem.title : null;
        ViewUtils.setText((TextView) findViewById(R.id.title), title, true);

        //set subtitle
        String subtitle = playlistItem!=null ? playlistItem.getSubtitle() : null;
        Drawable icon = null;
        // When playback runs on a cast device rather than locally and a device name is known, the
        // subtitle shows that name with the connected cast icon instead of the item's subtitle.
        if(!PlaybackController.getInstance().isLocalPlayback() && CastHelper.getConnectedDeviceName() !=null)
        {
            subtitle = CastHelper.getConnectedDeviceName();
            icon = ContextCompat.getDrawable(TheChurchApp.getAppContext(), androidx.mediarouter.R.drawable.ic_mr_button_connected_30_dark);
        }
        Button subtitleView = ((Button)findViewById(R.id.subtitle));
        // The icon is null when not casting, so any earlier cast icon is cleared.
        if(subtitleView !=null)
            subtitleView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        ViewUtils.setText(subtitleView, subtitle, true);
    }

    public void refresh()
    {
        //refresh album view
        MediaAlbumView albumView = (MediaAlbumView) findViewById(R.id.album_view);
        if(albumView!=null)
            albumView.refreshPlaybackState();

        //set text
        PlayerState prevState = playerState;
        playerState = PlaybackController.getInstance().getState();

        // Text updates only when the previous state was Idle or the new state is Preparing; for
        // example, Started to Paused skips it, while Idle to anything, or any state to Preparing,
        // rewrites title and subtitle.
        if(prevState!=PlayerState.Idle && playerState!=PlayerState.Preparing)
            return;
        updateText();
    }
}
