/*
 * Tracks one media playback and reports it through AsyncDataUploader to paths appended to the
 * configured callback URL. The first valid position report sends the item description once to
 * play/track. After that, each change of five-minute segment sends the exposed fields to
 * play/position under playId, and trackEvent sends play and pause events to play/event. Only the
 * @Expose fields go into toJson and come back from fromJson.
 */
package com.lanmetra.thechurchapp.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.media.PlaybackController;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Locale;

public class PlayTrackingData {

	public static final String	EVENT_PLAY					= "play";
	public static final String	EVENT_PAUSE					= "pause";

	@Expose public String		playId;

	@Expose public long			segmentLength;

	@Expose public ArrayList<Integer>	segmentLog;

	@Expose public boolean				isOffline;
	
	/**
	 * Set only by the PlaylistItem constructor, then sent once and cleared by trackPlayPosition.
	 */
	private PlayInstance		playInstance				= null;
	
	private String				callbackUrl					= null;
	
	public static PlayTrackingData fromJson(String json) {
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		return gson.fromJson(json, PlayTrackingData.class);
	}
	
	private String getCallbackUrl() {
		if (callbackUrl == null) {
			// A null result is not kept, so it is fetched again on the next call.
			callbackUrl = ApiConfig.getInstance().getCallbackUrl();
		}
		
		return callbackUrl;
	}
	
	private void initialize() {		
		// The install id, a dot and the current milliseconds; this id names the play in every
		// payload and serves as its queue id.
		playId = AppUtil.getUserInstallId() + "." + String.valueOf(System.currentTimeMillis());
		segmentLength = 300000; // 5-minute segments
		segmentLog = new ArrayList<Integer>();
		
		playInstance = new PlayInstance();
		playInstance.playId = playId;
	}
	
	public PlayTrackingData() {
		
	}
	
	public PlayTrackingData(PlaylistItem item) {
		initialize();
		
		playInstance.sapId = item.getActiveMediaItemSapId();
		playInstance.customId = item.getActiveMediaItemCustomId();
		playInstance.url = item.getActiveMediaItemUrlString();
		
		playInstance.format = (PlaybackController.getInstance().isVideo) ? "video" : "audio";
	}
	
	private void trackPlayInstance() {
		String url = getCallbackUrl();
		if (url != null) {
			url = String.format("%splay/track", url);
			Gson gson = new GsonBuilder().create();
			String json = gson.toJson(playInstance);
			
			String id = String.format("NewPlay.%s", this.playId);
			// The queueId "NewPlay.<playId>" lets the request wait in the queue while offline;
			// with retryable false, a failed send is not queued again.
			AsyncDataUploader.upload(url, json, id, false, true);
		}
	}
	
	public String toJson() {
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		return gson.toJson(this);
	}
	
	/**
	 * Use this to track a state of play or pause in the media at the given position.
	 */
	public void trackEvent(String event, long position) {		
		String url = getCallbackUrl();
		
		if (url != null) {
			url = String.format("%splay/event", url);
			// For playId p, event "pause" and position 42000 this gives
			// {"playId":"p","event":"pause", "position":42000}; with a null id the event is
			// dropped while offline.
			String json = String.format(Locale.US, "{\"playId\":\"%s\",\"event\":\"%s\", \"position\":%d}", this.playId, event, position);
			// We do not include the play ID in this case, so that it doesn't overwrite data.
			AsyncDataUploader.upload(url, json, null, false, true);			
		}
	}

	/**
	 * Records the segment of the given position and uploads the segment log when the segment changes.
	 */
	public void trackPlayPosition(long ms) {
		String url = getCallbackUrl();

		if (ms < 0) {
			return;
		}
		
		if (url != null) {
			if (playInstance != null) {
				trackPlayInstance();
				playInstance = null;
			}
			
			// With 300000 ms segments, 650000 ms gives segment 2; a seek back to 0 after [0, 1, 2]
			// appends 0 again, since only the last entry is compared.
			int segment = (int) (ms / segmentLength);
			
			// Don't track the same segment twice in a row.
			if (segmentLog.size() == 0 || segment != segmentLog.get(segmentLog.size() - 1)) {
				segmentLog.add(segment);
				
				isOffline = !NetworkUtils.isNetworkAvailable();
				
				url = String.format("%splay/position", url);
				// Using playId as queueId keeps one queued copy of the log while offline, and each
				// newer report replaces the queued body.
				AsyncDataUploader.upload(url, this.toJson(), playId, false, true);
			}
		}
	}
	
	/**
	 * Serialized with a plain Gson, so every field is sent, with sapId and customId under the
	 * names sapid and customid.
	 */
	private class PlayInstance {
		public String	playId;
		@SerializedName("sapid")
		public String	sapId;
		@SerializedName("customid")
		public String	customId;
		public String	url;
		public String	format;
	}
}
