/*
 * Shows the downloaded playlist library as rows and starts local playback when a finished download
 * is tapped. onCreateView builds the adapter through initializeContent and registers for library
 * changes. onResume registers for player events and restarts pending downloads, and onDestroyView
 * removes both registrations. Library and player callbacks all lead to adapter.refreshFromLibrary,
 * so row states follow downloads and playback. The adapter is created in setupTableRowAdapter and
 * cleared in onDestroy, which is why onItemUpdated checks it for null.
 */
package com.lanmetra.thechurchapp.media;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.grid.GridFragment;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.util.BarBuilders;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.ViewUtils;
import com.bumptech.glide.Glide;
import com.lanmetra.thechurchapp.R;

import java.util.List;

public class MediaDownloadsFragment extends GridFragment implements PlaylistLibrary.Listener, PlaybackController.AudioPlayerListener
{
    public static final String TAG = "MediaDownloadsFragment";

    private MediaDownloadsAdapter adapter;

    /**
     * No-argument constructor that Android uses when it re-creates the fragment from saved state.
     */
    public MediaDownloadsFragment()
    {

    }

    @Override
    public BarBuilders.BarBuilder getThemeBuilderForBottomBar()
    {
        // Reuses the parent's bar builder but drops its background image, giving a plain white bar
        // with black content.
        return super.getThemeBuilderForBottomBar().setBackgroundImage(null).setBackgroundColor(Color.WHITE).setForegroundColor(Color.BLACK);
    }

    @Override
    public void initializeContent()
    {
        setupTableRowAdapter();

        showContent();
    }

    @Override
    public int getBackgroundResourceId()
    {
        return R.color.transparent;
    }

    @Override
    public int getLayoutResourceId()
    {
        return R.layout.now_playing_downloads_grid;
    }

    @Override
    public void onClick(View view)
    {
        //handle batch edit click
        if(adapter.isSelectionMode())
        {
            // In batch selection mode a tap only toggles that row's selection and never starts
            // playback.
            adapter.toggleItemSelection(view);
            return;
        }

        if(!canClickItem(view))
            return;

        // Rows carry their PlaylistItem as the view tag; untagged rows and items whose download
        // has not completed are ignored.
        PlaylistItem item = (PlaylistItem)view.getTag();
        if(item==null || item.downloadState!= PlaylistItem.DownloadState.DOWNLOAD_COMPLETE)
            return;

        String currentPlayingId;
        PlaylistItem current = PlaybackController.getInstance().getCurrentItem();
        currentPlayingId = (current != null) ? current.getIdentifier() : null;
        // Tapping the item already loaded in the controller just resumes it; any other item
        // replaces the controller's playlist with the whole library, starting at that item's
        // position.
        if(currentPlayingId!=null && currentPlayingId.equals(item.getIdentifier()))
            PlaybackController.getInstance().play();
        else {
            // The flag is set before loadPlaylist, so the controller already sees it when the
            // library list is loaded.
            PlaybackController.getInstance().isLocalPlaylistCopy = true;
            // indexOf finds the item by equals; if it is no longer in the library (-1) nothing is
            // loaded, yet the player is still shown below.
            int index = PlaylistLibrary.getItems().indexOf(item);
            if(index!=-1)
                PlaybackController.getInstance().loadPlaylist(PlaylistLibrary.getItems(), index,false);
        }
        PlaybackController.getInstance().showPlayer(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The adapter is built here, before the library listener is added, so onLibraryChanged
        // finds an adapter.
        initializeContent();

        //listen for playlist changes
        PlaylistLibrary.addListener(this);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With the adapter gone, onItemUpdated ignores any later library callbacks.
        adapter = null;
    }

    @Override
    public void onDestroyView() {
        PlaylistLibrary.removeListener(MediaDownloadsFragment.this);
        PlaybackController.removeAudioPlayerListener(this);
        super.onDestroyView();
    }

    @Override
    public void onItemUpdated(PlaylistItem item)
    {
        if(null == adapter) {
            return;
        }
        adapter.refreshFromLibrary();
    }

    @Override
    public void onLibraryChanged()
    {
        //refresh display
        ViewUtils.setVisibleOnUiThread(findViewById(R.id.downloads_background), PlaylistLibrary.getItems().size()==0, getActivity());
        adapter.refreshFromLibrary();
    }

    @Override
    protected boolean supportsConnectionBar()
    {
        return false;
    }

    @Override
    public void onLocalAudioItemDeleted(PlaylistItem item, PlaybackController playbackController)
    {

    }

    public void onPlaybackComplete(PlaylistItem item)
    {
        adapter.refreshFromLibrary();
    }

    @Override
	public void onSeekComplete(PlaybackController playbackController)
    {
    }

    @Override
	public void onBufferedChanged(int percent)
    {
    }

    @Override
	public void onPositionChanged(PlaylistItem item, int pos, int duration)
    {
        // Refreshes on every position update, but only while the playing item is a completed
        // download.
        if(item != null && item.isDownloadComplete()) {
            adapter.refreshFromLibrary();
        }
    }

    @Override
	public void onPlayerStateChanged(PlayerState state)
    {
        // Only the Prepared and Idle states refresh the rows; other states such as Preparing are
        // ignored.
        if(state != PlayerState.Prepared && state != PlayerState.Idle) {
            return;
        }

        adapter.refreshFromLibrary();
    }

    @Override
	public void onScan(PlaybackController playbackController)
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();

        PlaybackController.addAudioPlayerListener(this);
        // Each resume re-registers the player listener, matching its removal in onDestroyView, and
        // asks the library to resume downloads.
        PlaylistLibrary.restartDownloads();
    }

    /**
     * The lint check for fragment constructors with arguments is suppressed; this constructor
     * passes the navigation handler to GridFragment.
     */
    @SuppressLint("ValidFragment")
    public MediaDownloadsFragment(NavigationHandler handler)
    {
        super(handler);
    }

    @Override
    protected void setupTableRowAdapter()
    {
        List<PlaylistItem> items = PlaylistLibrary.getItems();

        Log.d(TAG, "Setting up adapter with " + items.size() + "items");

        ListDisplayOptions options = new ListDisplayOptions();
        options.style = DisplayOptions.Style.Rows;
        // About 16:9 width to height for each row's indicator.
        options.itemOptions.indicatorAspectRatio = 1.7777778f;
        options.applyLightTheme();
        options.validate();
        // Glide is bound to this fragment, so its image loads follow the fragment's lifecycle.
        adapter = new MediaDownloadsAdapter(getActivity(), getRecyclerView(), MediaDownloadsFragment.this, options, Glide.with(this), items);
        setRecyclerViewAdapter(adapter);

        //toggle empty content display
        ViewUtils.setVisible(findViewById(R.id.downloads_background), PlaylistLibrary.getItems().size()==0);
    }
}
