/*
 * Turns a navigation request into audio or video playback through the shared PlaybackController.
 * The playlist comes either from the handler itself or from feedUri, which is parsed by
 * PlaylistParser. navigate chooses between loading silently (download command or background mode)
 * and opening MediaActivity. loadData either starts a feed fetch, answered through FeedLoaded or
 * FeedLoadError, or acts on the playlist it already holds. loadPlayer passes the playlist, start
 * index and video flag to the controller and then clears playlist and feedUri. Parcelling writes
 * the two flags and positionMsec directly, followed by the string from toJson.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.BarStyle;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.media.MediaActivity;
import com.lanmetra.thechurchapp.media.MediaFragment;
import com.lanmetra.thechurchapp.media.PlaybackController;
import com.lanmetra.util.AnalyticsTracker;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.TextUtil;

import java.util.ArrayList;
import java.util.Map;

import com.lanmetra.thechurchapp.R;

public class PlaylistHandler extends NavigationHandler
{
	private static final String TAG = "PlaylistHandler";
	private static final String COMMAND_DOWNLOAD = "download";
	private static final String MODE_BACKGROUND = "background";

	protected HandlerFragment fragment = null;

	public boolean requestsVideo;
	@Expose
	public ArrayList<PlaylistItem> playlist;
	public boolean autoPlay = true;
	public boolean autoPlaySavedPlaylist = false;

	@Expose @SerializedName("selectedIndex")
	public int playlistPosition = -1;

	@Expose
	public int positionMsec = -1;

	@Expose
	public String mode;

	public static PlaylistHandler createHandlerForLoadedPlaylist(){
		// The handler name is picked from the controller's current video mode, with no URI. The
		// cast relies on the factory returning a PlaylistHandler for "video" and "audio".
		return (PlaylistHandler)NavigationHandler.CreateHandler(PlaybackController.getInstance().videoMode ? "video" : "audio", (Uri)null);
	}

	public PlaylistHandler(){
	}

	public PlaylistHandler(HandlerType type){
		this.type = type;
	}

	@Override
	public HandlerFragment getFragment() {
		if(fragment == null) {
			fragment = new MediaFragment(this);
		}
		return fragment;
	}

	@Override
	public void resetFragment() {
		fragment = null;
	}

	@Override
	public Intent getIntent(Context context){
		Intent intent = super.getIntent(context);

		if(intent != null){
			// These flags bring an existing player activity to the front instead of stacking a new
			// copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		}
		return intent;
	}

	@Override
	public ContentParser getParser() {
		return new PlaylistParser();
	}

	@Override
	public Class<?> getTargetActivityClass() {
		return MediaActivity.class;
	}
	
	private int getOriginalPlaylistPosition(){
		// First, look for direct selectedIndex value
		if(playlistPosition >= 0){
			return playlistPosition;
		}
		
		String name = getHandlerName();
		if(name == null || name.equals("")){
			return 0;
		}
		else {
			// The second space-separated word is the index: a name "Item 3" splits into ["Item",
			// "3"] and gives 3, while a single-word name gives 0.
			String[] parts = name.split(" ");
			if(parts != null && parts.length > 1){
				return TextUtil.parseIntOrZero(parts[1].trim());
			}
		}
		
		return 0;
	}

	@Override
	public void navigate(Context context, int enterAnimation, int exitAnimation) {
		// In download or background mode with a feed source or playlist, load without launching;
		// otherwise, launch the player
		if((COMMAND_DOWNLOAD.equals(command) || MODE_BACKGROUND.equals(mode)) && 
		   (getFeedSource() != null || playlist != null))
		{
			loadData();
		}
		else {
			topBarStyle = BarStyle.TRANSPARENT;
			super.navigate(context, enterAnimation, exitAnimation);
		}
	}

	@Override
	public boolean loadData() {
		// While downloading or after completion this returns true without acting, so repeated
		// calls do not reload. Only a failed state returns false.
		if(this.dataState != DataState.DOWNLOADING && this.dataState != DataState.DOWNLOAD_COMPLETE) {
			if(this.dataState == DataState.DOWNLOAD_FAILED) {
				return false;
			}
			else {
				playlistPosition = getOriginalPlaylistPosition();

				if(feedUri != null) {
					// Without a command, reset the playback state and mark the playlist as loading
					if(command == null) {
						PlaybackController.getInstance().resetPlaybackState();
						PlaybackController.getInstance().playlistLoading = true;
						PlaybackController.getInstance().notifyChange();
					}
					// The result comes back later through FeedLoaded or FeedLoadError.
					this.loadData(feedUri.toString());
				}
				else {
					// No fetch is needed, so the state is marked complete at once and any later
					// loadData call does nothing.
					dataState = DataState.DOWNLOAD_COMPLETE;
					// If this is a download request
					if(COMMAND_DOWNLOAD.equals(command) && playlist != null) {
						download();
					}
					// Otherwise, launch the playback activity
					else {
						loadPlayer();
                        // Background mode starts playback without refreshing the player screen.
                        if(!MODE_BACKGROUND.equals(mode)) {
                            HandlerFragment fragment = getFragment();
                            if (fragment != null && fragment.getView() != null) {
                                fragment.initializeContent();
                            }
                        }
					}
				}
			}
		}

		return true;
	}

	@Override
	public void FeedLoaded(String feedJson, int statusCode, Map<String, String> headers, boolean fromCache)
	{
		// A playlist already carried by the handler wins, and the fetched feed is ignored.
		if(playlist != null) {
			dataState = DataState.DOWNLOAD_COMPLETE;
			return;
		}

		// The download check below reads playlist only after the base handling has run.
		super.FeedLoaded(feedJson, statusCode, headers, fromCache);

		// If this is a download request
		if(COMMAND_DOWNLOAD.equals(command) && playlist != null) {
			download();
		}
		// Otherwise, launch the playback activity
		else {
			// This clears the loading flag set in loadData before playback starts.
			PlaybackController.getInstance().playlistLoading = false;
			PlaybackController.getInstance().notifyChange();
			loadPlayer();
		}
	}
	
	@Override
	public void FeedLoadError(Exception exception) {
		super.FeedLoadError(exception);
		// Clear the playback controller's loading state
		PlaybackController.getInstance().clearLoadingState();
		AppUtil.showAppToast(TheChurchApp.getAppContext().getResources().getString(R.string.error_default_title));
	}

	public void loadPlayer(){
		PlaybackController pc = PlaybackController.getInstance();

		if(pc != null) {
			// A local copy lets the saved-playlist case override autoPlay without changing the
			// field.
			boolean autoPlay = this.autoPlay;
			// A PlayVideo type forces video; otherwise any earlier request is kept.
			requestsVideo = type == HandlerType.PlayVideo || requestsVideo;

			// Without a requested playlist, fall back to the current or saved playlist
			if(playlist == null){
				// With no current playlist there is nothing to play, apart from optionally
				// resuming the saved one.
				if(!StringUtils.hasItems(PlaybackController.getInstance().getCurrentPlaylist())) {
					if(autoPlaySavedPlaylist) {
						PlaybackController.getInstance().resumeSavedPlaylist();
					}
					return;
				}
				else {
					playlist = PlaybackController.getInstance().getSavedPlaylist();
					if (StringUtils.hasItems(playlist)) {
						playlistPosition = pc.getSavedPlaylistPosition();
						requestsVideo = pc.isSavedPlaylistVideo();

						// Use the saved sharing data for a single item that has none
						if (playlist.size() == 1 && playlist.get(0).sharingData == null) {
                            playlist.get(0).sharingData = PlaylistLibrary.getSavedSharingData(PlaylistLibrary.SHARING_KEY_MEDIA_PLAYER);
                        }

						autoPlay = autoPlaySavedPlaylist;
					}
				}
			}

			pc.autoPlay = autoPlay;
			// Every item's saved position is reset to 0 and only the selected one gets the offset.
			// For example, positionMsec 30000 with index 2 starts item 2 at 30 s and every other
			// item from the beginning. playlistPosition must be a valid index here.
			if(this.positionMsec >= 0) {
				if(playlist != null){
					for(PlaylistItem item: playlist){
						PlaybackController.getInstance().setSavedPosition(item.getSavedStateKey(), 0);
					}

					PlaylistItem item = playlist.get(playlistPosition);
					PlaybackController.getInstance().setItemPosition(item, positionMsec);
				}
			}

			pc.loadPlaylist(this.playlist, this.playlistPosition, this.requestsVideo);
			pc.startPlayback();
			
			// Clearing these makes a later call fall back to the controller's current or saved
			// playlist, rather than replaying this request.
			this.playlist = null;
			this.feedUri = null;
		}
	}

	private void download() {
		if(playlist != null) {
			AnalyticsTracker.INSTANCE.trackEvent("download_started_from_playlist_command", null);
			for(PlaylistItem item: playlist) {
				// Each item is queued separately through PlaylistLibrary.
				PlaylistLibrary.downloadItem(item);
			}
		}
	}

	@Override
	public void readFromParcel(Parcel source) {
		super.readFromParcel(source);
		// The read order must mirror writeToParcel exactly: two flag bytes, the int offset, then
		// the JSON string.
		this.autoPlay = source.readByte() == 1;
		this.autoPlaySavedPlaylist = source.readByte() == 1;
		this.positionMsec = source.readInt();
		String json = source.readString();
		// The JSON string written by toJson is parsed back here.
		safeParseJson(json);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeByte((byte)(this.autoPlay ? 1 : 0));
		dest.writeByte((byte)(this.autoPlaySavedPlaylist ? 1 : 0));
		dest.writeInt(this.positionMsec);
		dest.writeString(toJson());
	}
}
