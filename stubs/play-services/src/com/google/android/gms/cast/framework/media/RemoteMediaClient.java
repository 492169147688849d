package com.google.android.gms.cast.framework.media;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastOptions;

/**
 * Stand-in for the Cast framework's {@code RemoteMediaClient} (play-services-cast-framework): the
 * media channel of a cast session. The pretend device plays nothing: each load is recorded (logged
 * under the tag "CastDevice", and the last one is kept as {@link #getMediaInfo()} and
 * {@link #getApproximateStreamPosition()}), and the cast
 * notification is shown as the framework shows it, opening the activity the notification options
 * name. Only the members the app calls.
 */
public class RemoteMediaClient {
    private static final String TAG = "CastDevice";
    private static final String CHANNEL_ID = "cast_media";
    private static final int NOTIFICATION_ID = 0xCA57;

    private final Context context;
    private final CastOptions options;
    private final CastDevice device;
    private MediaInfo mediaInfo;
    private long streamPosition;

    public RemoteMediaClient(Context context, CastOptions options, CastDevice device) {
        this.context = context;
        this.options = options;
        this.device = device;
    }

    /**
     * Sends nothing to a device and returns nothing, unlike the Cast framework's load, which
     * returns a PendingResult for the request; here it only records the load and posts the
     * notification.
     */
    public void load(MediaLoadRequestData request) {
        mediaInfo = request.getMediaInfo();
        streamPosition = request.getCurrentTime();
        MediaMetadata metadata = mediaInfo.getMetadata();
        String title = metadata != null ? metadata.getString(MediaMetadata.KEY_TITLE) : null;
        Log.i(TAG, device.getFriendlyName() + " loads " + mediaInfo.getContentId() + " (" + mediaInfo.getContentType()
                + ", \"" + title + "\", images " + (metadata != null ? metadata.getImages() : "none") + "), autoplay "
                + request.getAutoplay() + " at " + request.getCurrentTime() + " ms");
        showNotification(title);
    }

    /**
     * The media last loaded, or null.
     */
    public @Nullable MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    /**
     * Milliseconds: where the last load started (the pretend device does not advance).
     */
    public long getApproximateStreamPosition() {
        return streamPosition;
    }

    /**
     * Called by the session as it ends: the notification goes.
     */
    public void release() {
        context.getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
    }

    /**
     * Only the icon, title, device name and target activity are used: the options' actions and
     * skip step are ignored, so the notification has no buttons, unlike the Cast framework's media
     * notification.
     */
    private void showNotification(String title) {
        NotificationOptions notificationOptions = options.getCastMediaOptions() != null
                ? options.getCastMediaOptions().getNotificationOptions() : null;
        if (notificationOptions == null) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Cast", NotificationManager.IMPORTANCE_LOW));
        }
        Intent intent = new Intent().setClassName(context, notificationOptions.getTargetActivityClassName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(notificationOptions.getSmallIconDrawableResId())
                .setContentTitle(title)
                .setContentText("Casting to " + device.getFriendlyName())
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build());
    }
}
