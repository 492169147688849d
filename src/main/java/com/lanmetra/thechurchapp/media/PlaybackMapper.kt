/*
 * Converts PlaybackController state into React Native bridge values: toPlaybackMap describes the
 * current item and the player status, and toPlaylistArray describes each item in the current
 * playlist. Both read the controller singleton at call time, so each result is a snapshot. When
 * play tracking is disabled, a newly created play id replaces the item's own.
 */
package com.lanmetra.thechurchapp.media

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.PlayerState
import helpers.MediaHelper

/**
 * Playback mapper
 *
 * Maps audio/video player property values to react native format.
 *
 * @constructor
 */
abstract class PlaybackMapper {
    companion object {
        /**
         * To playback map
         *
         * Gets a map of React Native usable audio/video player values.
         *
         * @return the map
         */
        fun toPlaybackMap(): WritableMap {
            val playbackController = PlaybackController.getInstance()
            val playlistItem = playbackController?.getCurrentItem()

            val map = Arguments.createMap()
            // With tracking off, every call makes a new id from MediaHelper, so two calls return
            // different ids; with tracking on, the item's id is used, and a missing one becomes an
            // empty string.
            var playId = playlistItem?.playTrackingData?.playId

            if (!playbackController.isPlayTrackingEnabled()) {
                playId = MediaHelper.createPlayId()
            }

            map.putString("appKey", ApplicationInstance.getCurrentInstance().appKey)
            map.putString("playId", playId ?: "")
            map.putString("mediaItemShortCode", playlistItem?.activeMediaItemSapId)
            map.putString("customid", playlistItem?.getActiveMediaItemCustomId())
            // Duration, position and index are passed through as the controller reports them, with
            // duration and position keyed as milliseconds.
            map.putInt("durationMsec", playbackController.getDuration())
            map.putInt("positionMsec", playbackController.getPosition())
            map.putInt("playlistIndex", playbackController.getCurrentIndex())
            // isComplete, isLoading and isSeeking each test one PlayerState value:
            // PlaybackCompleted, Preparing and Seeking.
            map.putBoolean("isComplete", playbackController.state == PlayerState.PlaybackCompleted)
            map.putBoolean("isLiveStream", playbackController.isLiveStream())
            map.putBoolean("isLoading", playbackController.state == PlayerState.Preparing)
            map.putBoolean("isPlaying", playbackController.isPlaying)
            map.putBoolean("isSeekable", playbackController.isSeekable())
            map.putBoolean("isSeeking", playbackController.state == PlayerState.Seeking)
            map.putBoolean("isBuffering", playbackController.isBuffering())
            map.putBoolean("isVideo", playbackController.isVideo)
            map.putString("savedStateKey", playlistItem?.getSavedStateKey())
            map.putBoolean("isAudioVideoSwitchEnabled", playbackController.isAudioVideoSwitchEnabled())

            return map
        }

        fun toPlaylistArray(): WritableArray {
            val playbackController = PlaybackController.getInstance()
            val playlistItems: ArrayList<PlaylistItem>? = playbackController?.getCurrentPlaylist()

            val array = Arguments.createArray()

            // A null or empty playlist gives an empty array.
            if (playlistItems != null && playlistItems.size > 0) {
                for (item in playlistItems) {
                    val map = Arguments.createMap()
                    var playId = item.playTrackingData?.playId

                    // With tracking off, each item gets its own new id, so ids differ between
                    // items and between calls.
                    if (!playbackController.isPlayTrackingEnabled()) {
                        playId = MediaHelper.createPlayId()
                    }

                    map.putString("customid", item.getActiveMediaItemCustomId())
                    map.putString("mediaItemShortCode", item.activeMediaItemSapId)
                    // A missing id is sent as an empty string, matching toPlaybackMap.
                    map.putString("playId", if (playId != null) playId else "")
                    map.putString("savedStateKey", item.savedStateKey)

                    array.pushMap(map)
                }
            }

            return array
        }
    }
}
