/*
 * Registers a pass-through MPEG-4 video decoder with Robolectric, which is enough for the sample's
 * video to be played on the host.
 */
package com.lanmetra.thechurchapp.host;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The phone's media decoders that a JVM host lacks, given to it through Robolectric's media shadows: a decoder for
 * the sample's video (MPEG-4 part 2) that passes the frames through. (Its audio is PCM, which needs none.)
 */
public final class MediaHost {

    private MediaHost() {
    }

    /** Registers the decoder; Robolectric forgets it after each test. */
    public static void addVideoDecoder() {
        // The 16x16 size only fills in the format; the codec's description needs a format that
        // carries the video MIME type.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_MPEG4, 16, 16);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.video.mpeg4.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
        // Input and output buffers of 1024 bytes; each input buffer is copied into the output
        // unchanged, so every frame comes out as it went in.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_MPEG4, new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
    }
}
