package com.lanmetra.util;

import android.content.Intent;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;

/**
 * Push notifications: the permission, and the device's and each app's registration with the push
 * endpoint. Registration events are broadcast locally under REGISTRATION_EVENT with the event in
 * EXTRA_PUSH_REG_EVENT.
 */
public abstract class PushUtil {

   public static final String REGISTRATION_EVENT = "pushRegEvent";
   public static final String EXTRA_PUSH_REG_EVENT = "pushRegEvent";

   public enum PushRegEvent {
      PERMISSION_CHANGE,
      PLATFORM_ENDPOINT_SUCCESS
   }

   /**
    * Whether the system lets this app post notifications.
    */
   public static boolean areNotificationsEnabled() {
      return NotificationManagerCompat.from( TheChurchApp.getAppContext() ).areNotificationsEnabled();
   }

   /**
    * Opens this app's notification settings.
    */
   public static void openSystemSettings() {
      Intent intent = new Intent( Settings.ACTION_APP_NOTIFICATION_SETTINGS )
            .putExtra( Settings.EXTRA_APP_PACKAGE, TheChurchApp.getAppContext().getPackageName() )
            .addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
      TheChurchApp.getAppContext().startActivity( intent );
   }

   public static void promptIfNeeded() {
      // TODO(PUSH): ask for the notification permission when it was never asked.
   }

   public static String getPushToken() {
      // TODO(PUSH): the push service's token of this device.
      return null;
   }

   public static void register( AppHandler app ) {
      // TODO(PUSH): register the app with the push endpoint.
   }

   public static void register( ApplicationInstance instance ) {
      register( new AppHandler( instance.appKey ) );
   }

   public static void registerWithSoftPrompt( ApplicationInstance instance ) {
      // TODO(PUSH): explain, ask for the permission, then register.
   }

   public static boolean isRegistered( AppHandler app ) {
      // TODO(PUSH): whether the app is registered with the push endpoint.
      return false;
   }

   public static boolean isRegistered( ApplicationInstance instance ) {
      return isRegistered( new AppHandler( instance.appKey ) );
   }

   public static boolean isPushEnabledForApp( AppHandler app ) {
      // TODO(PUSH): the app's stored push setting.
      return areNotificationsEnabled();
   }

   public static void registerDevice() {
      // TODO(PUSH): register this device with the push endpoint.
   }

   public static void registerDevice( ApplicationInstance instance ) {
      // TODO(PUSH): register this device for the instance's app.
   }

   public static boolean isDeviceRegistered() {
      // TODO(PUSH): whether the device registration succeeded.
      return false;
   }

   public static void unregister( AppHandler app ) {
      // TODO(PUSH): remove the app's registration.
   }
}
