/*
 * Makes AudioTrack's playback head advance with SystemClock while the track plays, capped at the
 * frames Robolectric has recorded as written.
 */
package com.lanmetra.thechurchapp.host;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The host's audio output as a phone's plays it: while a track plays, its playback head moves with the clock at the
 * track's sample rate, up to what was written (Robolectric's own AudioTrack counts everything written as played at
 * once, so a player would reach an item's end as soon as it is loaded).
 */
@Implements(AudioTrack.class)
public class ShadowAudioOutput extends ShadowAudioTrack {

    @RealObject
    private AudioTrack track;
    private double played;
    private long lastTime = -1;

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        long now = SystemClock.uptimeMillis();
        if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING && lastTime >= 0)
            played += (now - lastTime) * track.getSampleRate() / 1000.0;
        lastTime = now;
        // Capped at the superclass's position, which counts everything written, so the head never
        // passes the end of the written data.
        played = Math.min(played, super.getPlaybackHeadPosition());
        return (int) played;
    }

    @Override
    @Implementation
    protected void flush() {
        super.flush();
        // After a flush the written data is gone, so the head starts again from 0.
        played = 0;
    }
}
