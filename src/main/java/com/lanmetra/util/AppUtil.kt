/*
 * Static helpers in a companion object for Android tasks that many screens share. They bring the
 * launcher task forward, hand calls, mail and links to other apps, show and hide the keyboard, and
 * show toasts. They also read or create install ids in shared preferences, prune notification
 * channels and update the security provider through Google Play services.
 * dispatchTriggersWhenReady runs the current instance's triggers at once when MainActivity is in
 * front. Otherwise it waits for MainActivity's next resume through a lifecycle listener that
 * removes itself. Most helpers use TheChurchApp's application context rather than a passed-in one.
 */
package com.lanmetra.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.EditText
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.security.ProviderInstaller
import com.lanmetra.thechurchapp.MainActivity
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import java.net.MalformedURLException
import java.util.Calendar
import java.util.UUID
import com.lanmetra.thechurchapp.R

abstract class AppUtil {
    companion object AppUtilImpl {

        @JvmStatic
        fun restoreLauncherTask(){
            // Without an ActivityManager there is no task list to search, so this only logs.
            val am = TheChurchApp.getAppContext().getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager?
            if (am == null) {
                android.util.Log.e("AppUtil", "ActivityManager unavailable")
                return
            }
            try {
                val tasks = am.appTasks
                // The first task in appTasks order whose base intent has the launcher category is
                // moved to the front. If none matches, it is logged.
                for (task in tasks) {
                    val baseIntent = task.taskInfo.baseIntent
                    val categories = baseIntent.categories
                    if (categories != null && categories!!.contains(Intent.CATEGORY_LAUNCHER)) {
                        task.moveToFront()
                        return
                    }
                }
                android.util.Log.e("AppUtil", "Could not restore launcher task")
            } catch (ex: Exception) {
                android.util.Log.e("AppUtil", ex.getLocalizedMessage() ?: "Could not restore launcher task")
            }
        }

        /**
         * Home/up on a screen that is the root of its own task (opened from a notification or a
         * link) brings the launcher task back, so finishing the screen returns to the app.
         */
        @JvmStatic
        fun handleHomePressed(activity: Activity) {
            if (activity.isTaskRoot) {
                restoreLauncherTask()
            }
        }

        @JvmStatic
        fun dialPhoneNumber(context: Context, number: String) {
            // \D matches every non-digit. "+1 (555) 010-0199" becomes "15550100199", so a leading
            // plus is dropped too.
            val stripper = Regex("\\D")
            val stripped = stripper.replace(number, "")
            try {
                // ACTION_DIAL opens the dialer with the number filled in, and the user places the
                // call.
                val intent = Intent(Intent.ACTION_DIAL)
                intent.setData(Uri.parse("tel:$stripped"))
                context.startActivity(intent)
            } catch (e: Exception) {
                // Reached when, for example, no app can handle the dial intent. The user sees a
                // toast and the call is logged.
                AppUtil.showToast(context, context.getString(R.string.error_cannot_place_call))
                android.util.Log.e("AppUtil", "Call failed to $stripped", e)
            }
        }

        fun logMessage(text: String?) {
            // Goes through logToContext, which does nothing, so these messages are dropped.
            logToContext(TheChurchApp.getAppContext(), text)
        }

        fun logToContext(context: Context?, text: String?) {
            // no-op
        }

        fun hideKeyboard(context: Context?){
            // Only an Activity has a window to take the token from. Other contexts, and null, are
            // ignored.
            if (context is Activity) {
                val view = context.getWindow()?.getDecorView()
                if (view == null){
                    return
                }
                val imm = AppUtil.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
                imm!!.hideSoftInputFromWindow(view!!.getWindowToken(), 0)
            }
        }

        fun openChatScreen() {
            // Nothing happens while chat is disabled or when no "chat" handler is created. Both
            // association extras are set before navigating from the current activity.
            if (ApplicationInstance.getChatProviderInstance().isChatEnabled()) {
                val handler = NavigationHandler.CreateHandler("chat", null as String?)
                if (handler != null) {
                    handler!!.setExtraWithRootAppAssociation()
                    handler!!.setExtraWithChatAssociation()
                    handler!!.navigate(TheChurchApp.getCurrentActivity())
                }
            }
        }

        @JvmStatic
        fun dispatchTriggersWhenReady() {
            // If MainActivity is already current, triggers dispatch right away. Otherwise they
            // wait for the listener below.
            if (TheChurchApp.getCurrentActivity() is MainActivity) {
                ApplicationInstance.getCurrentInstance().dispatchTriggers()
            } else {
                // Each call made away from MainActivity registers its own listener, and each one
                // dispatches once.
                TheChurchApp.getInstance().registerActivityLifecycleCallbacks(ActivityLifecycleListener())
            }
        }

        private class ActivityLifecycleListener : android.app.Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            }

            override fun onActivityStarted(activity: Activity) {
            }

            override fun onActivityResumed(activity: Activity) {
                // Only a MainActivity resume counts. The listener unregisters itself straight
                // after, so it fires once.
                if (activity is MainActivity) {
                    ApplicationInstance.getCurrentInstance().dispatchTriggers()
                    TheChurchApp.getInstance().unregisterActivityLifecycleCallbacks(this)
                }
            }

            override fun onActivityPaused(activity: Activity) {
            }

            override fun onActivityStopped(activity: Activity) {
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            override fun onActivityDestroyed(activity: Activity) {
            }
        }

        @JvmStatic
        fun getInstanceFromIntent(context: Context?): ApplicationInstance? {
            var instance: ApplicationInstance? = null
            // Returns null for non-Activity contexts, for a missing or empty "associated_appkey"
            // extra, and for a key with no instance.
            if (context is Activity) {
                val intent = context.getIntent()
                val associatedKey = intent.getStringExtra("associated_appkey")
                if (StringUtils.isNotEmpty(associatedKey) &&
                    ApplicationInstance.hasInstanceForKey(associatedKey)
                ) {
                    instance = ApplicationInstance.getInstance(associatedKey)
                }
            }
            return instance
        }

        @JvmStatic
        fun isPlayServicesAvailable(context: Context?): Boolean {
            if (context == null) {
                return false
            }
            // A null context, or any result other than SUCCESS, counts as unavailable.
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        }

        /**
         * Asks Play services to install or update the security provider. It skips when Play
         * services is unavailable and logs any exception without rethrowing.
         */
        fun updateSecurityProvider(context: Context?) {
            if (context == null) {
                return
            }
            if(AppUtil.isPlayServicesAvailable(context)){
                try{
                    ProviderInstaller.installIfNeeded(context)
                } catch (ex: Exception) {
                    android.util.Log.e("SecurityException", "Could not update Security Provider.")
                }
            }
        }

        @JvmStatic
        fun deleteStaleNotificationChannels() {
            // Notification channels exist only from Android O (API 26), so older devices skip
            // this.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                val notificationManager = TheChurchApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
                // The "sap" channel is deleted on every call, whether or not it exists.
                notificationManager!!.deleteNotificationChannel("sap")

                val pushChannel = notificationManager!!.getNotificationChannel("sapPushNotifications")
                // The push channel is kept only at high importance. An app cannot raise an
                // existing channel's importance, so removing the channel lets a later creation
                // with that id set importance again.
                if (pushChannel != null && pushChannel!!.getImportance() != android.app.NotificationManager.IMPORTANCE_HIGH) {
                    notificationManager!!.deleteNotificationChannel("sapPushNotifications")
                }
            }
        }

        @JvmStatic
        fun getAppContext(): Context {
            return TheChurchApp.getAppContext()
        }

        /**
         * Returns the value only for float-typed resources, following references. Any other type,
         * such as a dimension or integer, gives 1.0f.
         */
        @JvmStatic
        fun getFloatResource(resId: Int): Float {
            val typedValue = TypedValue()
            TheChurchApp.getAppContext().getResources().getValue(resId, typedValue, true)
            return if (typedValue.type == TypedValue.TYPE_FLOAT) typedValue.float else 1.0f
        }

        @JvmStatic
        fun getAppInstallUid(): String? {
            val prefs = TheChurchApp.getDefaultPreferences()
            // 0 is the default for a missing key. It and any negative value give null.
            val appUid = prefs!!.getLong("app_install_uid", 0)
            return if (appUid > 0) appUid.toString() else null
        }

        @JvmStatic
        fun getUserInstallId(): String? {
            // Lookup order: the no-backup preferences, then a one-time move from the default
            // preferences, then a new random UUID.
            val noBackSharedPrefs = TheChurchApp.getNoBackupPreferences()
            var userInstallId = noBackSharedPrefs!!.getString("user_install_id", null)
            if (userInstallId == null) {
                // move the id over from the default preferences
                val defaultPrefs = TheChurchApp.getDefaultPreferences()
                userInstallId = defaultPrefs!!.getString("user_install_id", null)
                // The default-preferences key is removed even when it held nothing. Writing a null
                // id then leaves the no-backup key absent, so the UUID branch runs.
                defaultPrefs!!.edit().remove("user_install_id").apply()
                noBackSharedPrefs!!.edit().putString("user_install_id", userInstallId).apply()
            }

            if (userInstallId == null) {
                // Created once and stored, so later calls return the same id.
                val guid = UUID.randomUUID().toString()
                val editor = noBackSharedPrefs!!.edit()
                editor!!.putString("user_install_id", guid)
                editor!!.apply()
                userInstallId = guid!!
            }

            return userInstallId
        }

        @JvmStatic
        fun getCurrentTimeMillis(): Long {
            // Milliseconds since the epoch, read from a Calendar for the default time zone and
            // locale.
            return AppUtil.getCurrentDate().getTime()
        }

        @JvmStatic
        fun isNetworkAvailable(): Boolean{
            // always reports the network as available
            return true
        }

        @JvmStatic
        fun openUrl(context: Context?, urlString: String?) {
            var urlObject: java.net.URL? = null
            // A malformed URL is only logged. Null is then passed on, and openUrlInBrowser shows
            // the failure toast.
            try {
                urlObject = java.net.URL(urlString)
            } catch (ex: MalformedURLException) {
                android.util.Log.e("AppUtil", "Malformed URL", ex)
            }
            AppUtil.openUrlInBrowser(context, urlObject)
        }

        fun openUrlInBrowser(context: Context?, url: java.net.URL?) {
            // A null context or URL, or an intent no app can handle, ends in a "Could not launch
            // browser" toast.
            if (context != null && url != null) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setData(Uri.parse(url.toExternalForm()))
                    context.startActivity(intent)
                } catch (e: Exception) {
                    AppUtil.showToast(context, "Could not launch browser")
                    android.util.Log.e("AppUtil", "Intent calling external browser failed", e)
                }
            } else {
                AppUtil.showToast(context, "Could not launch browser")
            }
        }

        @JvmStatic
        fun getCurrentDate(): java.util.Date{
            return Calendar.getInstance().getTime()
        }

        @JvmStatic
        fun showKeyboard(editText: EditText?, context: Context) {
            if (editText == null) {
                return
            }
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
            imm!!.showSoftInput(editText, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
        }

        @JvmStatic
        fun setMarginEnd(params: ViewGroup.MarginLayoutParams?, value: Int) {
            if (params == null) {
                return
            }
            params.setMarginEnd(value)
        }

        @JvmStatic
        fun setMarginStart(params: ViewGroup.MarginLayoutParams?, value: Int) {
            if (params == null) {
                return
            }
            params.setMarginStart(value)
        }

        @JvmStatic
        fun sendEmail(context: Context, subject: String?, body: String?) {
            try {
                val intent = Intent(Intent.ACTION_SEND)
                if (subject != null) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject)
                }
                if (body != null) {
                    intent.putExtra(Intent.EXTRA_TEXT, body)
                }
                intent.setType("text/plain")
                (context as Activity).startActivity(Intent.createChooser(intent, context.getString(R.string.email_chooser)))
            } catch (e: Exception) {
                AppUtil.showToast(context, "Could not launch email application")
                android.util.Log.e("AppUtil", "Could not send email", e)
            }
        }

        @JvmStatic
        fun showToast(context: Context?, message: String?) {
            android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_SHORT).show()
        }

        @JvmStatic
        fun showAppToast(message: String?) {
            showToast(TheChurchApp.getAppContext()!!.applicationContext, message)
        }

    }
}
