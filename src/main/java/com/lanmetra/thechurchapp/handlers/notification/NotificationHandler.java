/*
 * Turns a push payload into a displayed system notification and reports metrics about it. navigate
 * uses content already present in body, or else loads the feed. onParseCompleted uploads a
 * "received" metric and builds the notification in a background AsyncTask. generateNotification
 * blocks while loading an optional icon, makes sure the high-importance channel exists, and builds
 * a click intent to SplashActivity carrying the actions as JSON plus id, metrics URL and subtype.
 * It then posts the notification under a content-derived request code and uploads a "displayed"
 * metric. Only metricsUrl and subtype are added to the parcel beyond the base fields.
 */
package com.lanmetra.thechurchapp.handlers.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MetricData;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.UriTypeAdapter;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.StringUtils;

import java.util.List;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.lanmetra.util.ImageLoader;
import http.HttpUrlOptions;
import com.lanmetra.thechurchapp.R;
import transformations.RoundedTransform;

public class NotificationHandler extends NavigationHandler {
    public static final String TAG = "NotificationHandler";
    /**
     * Reuses the base class's NavigationCreator for unparcelling.
     */
    public static final Parcelable.Creator<NavigationHandler> CREATOR = new NavigationHandler.NavigationCreator();
    /**
     * Used both to choose the image URL and as the bitmap target size.
     */
    public static final int IMAGE_SIZE = 256;
    private static final String NOTIFICATION_CHANNEL_NAME = "Push Notifications";
    /**
     * The same id is used when creating the channel and when building each notification, so both
     * refer to one channel.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "sapPushNotifications";

    @Expose public String title;
    @Expose public String subtitle;
    @Expose public String body;
    @Expose public String subtype;
    @Expose public ImageSet images;
    /**
     * Read from the JSON key metrics_url, and also used as the upload target for both notification
     * metrics.
     */
    @Expose @SerializedName("metrics_url") public String metricsUrl;
    @Expose public String conversationId;
    @Expose public String conversationName;
    @Expose public String conversationSenderName;
    @Expose public String conversationMessage;
    /**
     * Serialized back to JSON and attached to the click intent.
     */
    @Expose public List<ActionHandler> actions;

    @Override
    public HttpUrlOptions getHttpURLConnectionOptions(Uri source) {
        HttpUrlOptions options = super.getHttpURLConnectionOptions(source);
        // Turns off useCache for this handler's feed requests.
        options.useCache = false;
        return options;
    }

    @Override
    public void navigate(Context context, int requestCode, int callingItemHash) {
        // Content already in the payload is handled directly. loadData runs only when there is
        // no content but a feed URI to load it from.
        if ((StringUtils.isUriNotEmpty(feedUri)) || (hasContent())) {
            // The state is reset before either path, so a handler that is navigated again starts
            // from not-loaded.
            dataState = ActionHandler.DataState.NOT_LOADED;

            if (hasContent()) {
                onParseCompleted();
            } else {
                if (StringUtils.isUriNotEmpty(feedUri)) {
                    loadData();
                }
            }
        }
    }

    @Override
    protected void onParseCompleted() {
        super.onParseCompleted();

        // Track the receipt of the notification
        if (StringUtils.isNotEmpty(identifier)) {
            // The "received" metric carries command as its context, which the later "displayed"
            // metric omits.
            MetricData data = new MetricData();
            data.type = "notification_event";
            data.subtype = subtype;
            data.action = "received";
            data.context = command;
            data.id = identifier;
            AsyncDataUploader.getInstance().uploadMetric(data, metricsUrl);
        }

        // Generate the actual notification to display
        generateNotificationAsync(TheChurchApp.getAppContext());
    }

    @Override
    public void readFromParcel(Parcel source) {
        super.readFromParcel(source);
        // Must read in the same order writeToParcel writes: the base fields, then metricsUrl, then
        // subtype.
        metricsUrl = source.readString();
        subtype = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(metricsUrl);
        dest.writeString(subtype);
    }

    @Override
    protected boolean shouldLogFeedLoadError() {
        // Returning true asks the base class to log feed load failures for notifications.
        return true;
    }

    private void generateNotification(Context context) {
        // Without a body, nothing is shown and no "displayed" metric is sent.
        if (!hasContent()) {
            return;
        }

        // Load the large icon image; conversation images get rounded
        Bitmap iconBitmap = null;
        if (images != null) {
            String iconUrl = images.getOptimalUrlString(IMAGE_SIZE, IMAGE_SIZE, null);
            try {
                // submit(...).get() blocks until the bitmap is ready, which is why this runs
                // inside the background task. Any failure is logged and leaves iconBitmap null,
                // and the notification is still posted without a large icon.
                RequestBuilder<Bitmap> request = ImageLoader.loadBitmap(iconUrl, Glide.with(context));
                iconBitmap = (conversationId != null
                        ? request.transform(new RoundedTransform(context, 128.0F, 0))
                        : request)
                        .submit(IMAGE_SIZE, IMAGE_SIZE).get();
            } catch (Exception ex) {
                Log.e(TAG, "Failed to load notification icon: " + ex.getLocalizedMessage());
            }
        }

        // Delete any/all stale notification channels
        AppUtil.deleteStaleNotificationChannels();

        // Create the notification channel on api 26+
        NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotificationChannel exists only on API 26+, so the version test must come first. Once
        // created, the channel is found on later calls and not recreated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null)) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        // Create an intent which is triggered when the notification is clicked
        Intent clickedIntent = new Intent(context, SplashActivity.class);
        // Needed because the activity is started from the application context, not from an
        // activity.
        clickedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String actionsJson = getActionsJsonData();
        if (actionsJson != null) {
            clickedIntent.putExtra("actions", actionsJson);
        }

        if (StringUtils.isNotEmpty(identifier)) {
            clickedIntent.putExtra("id", identifier);
        }

        if (StringUtils.isNotEmpty(metricsUrl)) {
            clickedIntent.putExtra("metrics_url", metricsUrl);
        }

        if (StringUtils.isNotEmpty(subtype)) {
            clickedIntent.putExtra("subtype", subtype);
        }

        // Create a calculated request code based on the content of the notification
        int requestCode = getRequestHash();
        // Android 12 (api 31) requires you to now set a flag on how the intent is mutable
        int pendingIntentFlags =
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT |
                ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ?
                PendingIntent.FLAG_MUTABLE : 0);
        // A PendingIntent with the same request code has its extras replaced (FLAG_UPDATE_CURRENT)
        // and can be sent once (FLAG_ONE_SHOT). On API 31+ it is also marked mutable.
        PendingIntent activityStarter = PendingIntent.getActivity(
                context, requestCode, clickedIntent, pendingIntentFlags);

        // Create the notification builder
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context, NOTIFICATION_CHANNEL_ID)
                .setAutoCancel(true)
                .setContentIntent(activityStarter)
                .setContentText(body)
                .setContentTitle(title)
                .setSubText(subtitle)
                .setSmallIcon(R.drawable.icon_notification)
                .setLargeIcon(iconBitmap)
                .setOnlyAlertOnce(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body).setBigContentTitle(title))
                .setTicker(body)
                .setWhen(System.currentTimeMillis());

        // The conversation style is used only on API 30+ and only when the conversation id, name
        // and sender name are all non-null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // If we have enough information to make a conversation style
            // notification display properly, do so
            if (conversationId != null &&
                    conversationName != null &&
                    conversationSenderName != null) {
                ShortcutPublisher publisher = new ShortcutPublisher(
                        conversationId, conversationName, conversationSenderName, iconBitmap);
                // The intent gets ACTION_VIEW before the shortcut publisher receives it. This
                // happens after the PendingIntent above was already built from it.
                clickedIntent.setAction(Intent.ACTION_VIEW);
                String shortcutId = publisher.publishShortcut(context, clickedIntent);

                // Replaces the BigTextStyle set above with a single message from the
                // conversation's sender.
                builder.setStyle(new NotificationCompat.MessagingStyle(
                        publisher.getCompatPerson())
                        .addMessage(
                                new NotificationCompat.MessagingStyle.Message(
                                        conversationMessage,
                                        System.currentTimeMillis(),
                                        publisher.getCompatPerson())
                        ));
                builder.setShortcutId(shortcutId);
            }
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Below API 26 there are no channels, so the priority on the notification stands in
            // for the channel's high importance.
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        // Ask the builder to create the final notification
        notificationManager.notify(requestCode, builder.build());

        // Need to advertise the notification we are showing
        if (StringUtils.isNotEmpty(identifier)) {
            // Sent only after notify returns. Unlike the "received" metric, it carries no context.
            MetricData data = new MetricData();
            data.type = "notification_event";
            data.subtype = subtype;
            data.action = "displayed";
            data.id = identifier;
            AsyncDataUploader.getInstance().uploadMetric(data, metricsUrl);
        }
    }

    private void generateNotificationAsync(Context context) {
        // Runs generateNotification off the main thread. Any exception is caught and logged, so a
        // failure only drops the notification.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    generateNotification(context);
                } catch (Exception ex) {
                    Log.e(TAG, "Failed to generate notification: " + ex.getLocalizedMessage());
                }

                return null;
            }
        }.execute();
    }

    private String getActionsJsonData() {
        // Returns null when there are no actions, so the intent gets no "actions" extra and the
        // hash receives null.
        if (actions == null || actions.isEmpty()) {
            return null;
        }

        // Only @Expose fields of each action are written, and Uri values go through
        // UriTypeAdapter.
        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapterFactory(UriTypeAdapter.FACTORY)
                .create();
        return gson.toJson(actions);
    }

    /**
     * Derives the request code from the conversation if there is one, else from the
     * identifier, else from the body combined with the actions.
     */
    private int getRequestHash() {
        // Always will be based on the conversation if it exists
        if (StringUtils.isNotEmpty(conversationId)) {
            // Every message in a conversation reuses one id, so a new message replaces that
            // conversation's notification instead of adding another.
            return StringUtils.hashOf(conversationId);
        }

        // Start with the identifier if available
        int identifierHash = StringUtils.hashOf(identifier);
        // A hash of 0 is treated as having no identifier. Otherwise the result is 31 plus the
        // hash.
        if (identifierHash != 0) {
            return 31 + identifierHash;
        }

        // Fall back to some other content
        int bodyHash = StringUtils.hashOf(body);
        int actionDataHash = StringUtils.hashOf(getActionsJsonData());
        // Example: a bodyHash of 10 and an actionDataHash of 2 give (31 + 10) * 31 + 2 = 1273.
        // Larger hashes wrap around in int arithmetic.
        return (31 + bodyHash) * 31 + actionDataHash;
    }

    private boolean hasContent() {
        // Content means a non-empty body. Title and images alone do not count.
        return StringUtils.isNotEmpty(body);
    }
}
