/*
 * Manages consent to push notifications and each app's registration with a push endpoint, keeping
 * the results in the default SharedPreferences. promptIfNeeded asks for the Android 13
 * notification permission at most once, remembering that it asked; registerWithSoftPrompt
 * registers right away when notifications are already allowed. register and unregister both go
 * through post. post stores the requested setting at once, queues a JSON body with the device
 * token on AsyncDataUploader and, only when the upload succeeds, marks the app and device as
 * registered and announces it. Per-app keys are a prefix followed by the app key, e.g.
 * "push_registered_abc".
 */
package com.lanmetra.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;

import stubs.push.PushService;

/**
 * Push notifications: the permission, and the device's and each app's registration with the push
 * endpoint. Registration events are broadcast locally under REGISTRATION_EVENT with the event in
 * EXTRA_PUSH_REG_EVENT.
 */
public abstract class PushUtil {

   public static final String REGISTRATION_EVENT = "pushRegEvent";
   public static final String EXTRA_PUSH_REG_EVENT = "pushRegEvent";

   /** BaseActivity's request code for the notification permission. */
   public static final int PERMISSION_REQUEST = 3;
   /**
    * Set before the dialog is shown, so a dismissed dialog is never shown again.
    */
   private static final String KEY_PERMISSION_ASKED = "push_permission_asked";
   private static final String KEY_REGISTERED = "push_registered_";
   private static final String KEY_ENABLED = "push_enabled_";
   private static final String KEY_DEVICE_REGISTERED = "push_device_registered";

   public enum PushRegEvent {
      PERMISSION_CHANGE,
      PLATFORM_ENDPOINT_SUCCESS
   }

   /**
    * Whether the system lets this app post notifications.
    */
   public static boolean areNotificationsEnabled() {
      // False both when the runtime permission is missing and when the user has turned this app's
      // notifications off.
      return NotificationManagerCompat.from( TheChurchApp.getAppContext() ).areNotificationsEnabled();
   }

   /**
    * Opens this app's notification settings.
    */
   public static void openSystemSettings() {
      // NEW_TASK is needed because the activity is started from the application context, which has
      // no task of its own.
      Intent intent = new Intent( Settings.ACTION_APP_NOTIFICATION_SETTINGS )
            .putExtra( Settings.EXTRA_APP_PACKAGE, TheChurchApp.getAppContext().getPackageName() )
            .addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
      TheChurchApp.getAppContext().startActivity( intent );
   }

   public static void promptIfNeeded() {
      // Android 13 asks for the permission once; BaseActivity registers the device when it is granted (request 3).
      SharedPreferences prefs = TheChurchApp.getDefaultPreferences();
      Activity activity = TheChurchApp.getCurrentActivity();
      // Below Android 13 there is no runtime permission to ask for, and without a current activity
      // no dialog can be shown. Notifications that are already allowed, or a question already
      // asked, also end here.
      if( Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || activity == null || areNotificationsEnabled()
            || prefs.getBoolean( KEY_PERMISSION_ASKED, false ) ) {
         return;
      }
      // commit writes synchronously, so the flag is on disk before the dialog appears.
      prefs.edit().putBoolean( KEY_PERMISSION_ASKED, true ).commit();
      ActivityCompat.requestPermissions( activity, new String[] { Manifest.permission.POST_NOTIFICATIONS }, PERMISSION_REQUEST );
   }

   /**
    * The push service's token of this device.
    */
   public static String getPushToken() {
      return PushService.getToken( TheChurchApp.getAppContext() );
   }

   /**
    * Registers the device's token for the app with its push endpoint.
    */
   public static void register( AppHandler app ) {
      // true marks the app as wanting its notifications.
      post( app, true );
   }

   public static void register( ApplicationInstance instance ) {
      register( new AppHandler( instance.appKey ) );
   }

   /**
    * Registers at once when notifications are allowed; otherwise asks for the permission, and the grant registers.
    */
   public static void registerWithSoftPrompt( ApplicationInstance instance ) {
      if( areNotificationsEnabled() ) {
         registerDevice( instance );
      } else {
         promptIfNeeded();
      }
   }

   /**
    * Whether the push endpoint accepted the app's registration (and it was not removed since).
    */
   public static boolean isRegistered( AppHandler app ) {
      return TheChurchApp.getDefaultPreferences().getBoolean( KEY_REGISTERED + app.appKey, false );
   }

   public static boolean isRegistered( ApplicationInstance instance ) {
      return isRegistered( new AppHandler( instance.appKey ) );
   }

   /**
    * The app's push setting: on while notifications are allowed, unless the app was unregistered.
    */
   public static boolean isPushEnabledForApp( AppHandler app ) {
      // The stored flag defaults to true, so an app that was never registered counts as enabled
      // while notifications are allowed; only an unregister stores false.
      return areNotificationsEnabled() && TheChurchApp.getDefaultPreferences().getBoolean( KEY_ENABLED + app.appKey, true );
   }

   public static void registerDevice() {
      ApplicationInstance instance = ApplicationInstance.getCurrentInstance();
      // Without a current app there is nothing to register.
      if( instance != null ) {
         registerDevice( instance );
      }
   }

   public static void registerDevice( ApplicationInstance instance ) {
      register( instance );
   }

   /**
    * Whether the push endpoint has accepted this device's token.
    */
   public static boolean isDeviceRegistered() {
      return TheChurchApp.getDefaultPreferences().getBoolean( KEY_DEVICE_REGISTERED, false );
   }

   public static void unregister( AppHandler app ) {
      post( app, false );
   }

   /**
    * Posts the device's token and whether the app wants its notifications to the app's push endpoint (its
    * push_token_url, else the current app's constant of that name); the answer records the state and is announced.
    */
   private static void post( final AppHandler app, final boolean enabled ) {
      ApplicationInstance instance = ApplicationInstance.getCurrentInstance();
      // The app's own url wins; the current app's "push_token_url" constant is used only when the
      // app has none.
      String url = app.getPushTokenUrl() != null ? app.getPushTokenUrl()
            : instance != null ? instance.getConstant( "push_token_url" ) : null;
      // Without an app key or a url nothing is stored or sent, so isPushEnabledForApp keeps giving
      // its previous answer.
      if( app.appKey == null || !StringUtils.isNotEmpty( url ) ) {
         return;
      }
      // The setting is stored before the upload, so it follows the user's choice even if the
      // request fails. KEY_REGISTERED changes only on success.
      TheChurchApp.getDefaultPreferences().edit().putBoolean( KEY_ENABLED + app.appKey, enabled ).commit();

      JsonObject body = new JsonObject();
      body.addProperty( "appKey", app.appKey );
      body.addProperty( "token", getPushToken() );
      body.addProperty( "platform", "android" );
      body.addProperty( "enabled", enabled );
      AsyncDataUploader.QueueItem item = new AsyncDataUploader.QueueItem( url, body.toString(), "push_" + app.appKey, true, false );
      item.listener = new AsyncDataUploader.QueueItem.QueueItemListener() {
         @Override
         public void onQueueItemComplete( AsyncDataUploader.QueueItem queueItem, byte[] output ) {
            // After a successful unregister, the app's registered flag becomes false while the
            // device flag stays true.
            TheChurchApp.getDefaultPreferences().edit().putBoolean( KEY_REGISTERED + app.appKey, enabled )
                  .putBoolean( KEY_DEVICE_REGISTERED, true ).commit();
            Intent event = new Intent( REGISTRATION_EVENT ).putExtra( EXTRA_PUSH_REG_EVENT, PushRegEvent.PLATFORM_ENDPOINT_SUCCESS );
            // The local broadcast reaches only receivers in this process.
            LocalBroadcastManager.getInstance( TheChurchApp.getAppContext() ).sendBroadcast( event );
         }

         // A failed upload changes no preference and sends no event.
         @Override
         public void onQueueItemFailed( AsyncDataUploader.QueueItem queueItem, byte[] data ) {
         }
      };
      AsyncDataUploader.getInstance().queueItem( item );
      // Queuing alone does not send; transmission starts right away.
      AsyncDataUploader.transmitQueuedItems();
   }
}
