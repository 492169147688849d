/*
 * Shared base for the app's activities: it installs the main toolbar as the support action bar,
 * caches top-bar helpers, and routes bar style changes through the activity's NavigationHandler
 * when a subclass supplies one, or through its own bar builders when not. Lifecycle callbacks
 * report to TheChurchApp when the activity is created or started, resumed, paused and finishing.
 * Activity results and permission results each go to one registered listener or callback, and a
 * newer registration replaces the older one. setupToolbar looks views up by id, so it needs the
 * layout with main_toolbar in place first, and configureTitle stores the listener that
 * setTitleClickable later attaches.
 */
package com.lanmetra.thechurchapp

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.lanmetra.thechurchapp.dataObjects.Constants
import com.lanmetra.thechurchapp.handlers.common.BarStyle
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.media.PlaybackController
import com.lanmetra.util.ActivityController
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.AppUtil
import com.lanmetra.util.BarBuilders
import com.lanmetra.util.PushUtil
import com.lanmetra.util.TitleSettable
import com.lanmetra.widgets.FadingTextView
import com.lanmetra.widgets.topBar.TopBarManager
import com.lanmetra.widgets.topBar.TopBarMenuBuilder
import com.lanmetra.widgets.topBar.TopBarMenuManager
import host.ActivityHost
import host.PermissionRequester
import host.PermissionResultCallback

/**
 * Base activity with toolbar handling, using NavigationHandler
 */
open class BaseActivity : AppCompatActivity(), ActivityHost, ActivityController, PermissionRequester, TitleSettable {

    /**
     * Single-slot hook for onActivityResult; the boolean it returns is not read by that method.
     */
    interface ActivityResultListener {
        /**
         * Respond to an activity result.  Return true if you've handled it,
         * false otherwise.
         */
        fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }

    /**
     * Only one listener is held; a new call to setActivityResultListener replaces it, and passing
     * null removes it.
     */
    private var activityResultListener: ActivityResultListener? = null

    /**
     * The callback from the latest three-argument requestPermissions call; it stays set after a
     * result is delivered.
     */
    private var permissionCallback: PermissionResultCallback? = null

    /**
     * Both helpers are built on first use by their getters and dropped in onDestroy by
     * clearTopBarHelpers, so a later getter call builds a fresh one.
     */
    private var topBarManager: TopBarManager? = null
    private var topBarMenuManager: TopBarMenuManager? = null
    /**
     * Set by configureTitle from createTitleClickListener; with the default null,
     * setTitleClickable(true) makes the title clickable but attaches no listener.
     */
    private var titleClickListener: View.OnClickListener? = null

    /**
     * Lazy getter: the first call creates the manager and caches it, and later calls return the
     * same instance until clearTopBarHelpers runs.
     */
    fun getTopBarManager(): TopBarManager {
        return topBarManager ?: TopBarManager(this).also {
            topBarManager = it
        }
    }

    fun getTopBarMenuManager(): TopBarMenuManager {
        return topBarMenuManager ?: TopBarMenuManager(this).also {
            topBarMenuManager = it
        }
    }

    /**
     * An override returning null makes applyBottomBarStyle do nothing.
     */
    open fun getBottomBarBuilder(): BarBuilders.BarBuilder? = BarBuilders.BarBuilder(this).setBarName("bottomBar").setGravity(Gravity.BOTTOM)

    open fun getTopBarBuilder(): BarBuilders.BarBuilder? = BarBuilders.BarBuilder(this).setBarName("topBar").setGravity(Gravity.TOP)

    /**
     * When a subclass returns a handler, applyTopBarStyle stores styles on it and uses its
     * fragment's top bar builder; with null, the activity's own top bar builder is used and
     * nothing is persisted.
     */
    open fun getNavigationHandler(): NavigationHandler? = null

    /**
     * The mode from super, which may be null, is handed to the top bar builder, and the builder is
     * applied so the bar is updated for it.
     */
    override fun startSupportActionMode(callback: ActionMode.Callback): ActionMode? {
        val actionMode = super.startSupportActionMode(callback)

        getTopBarBuilder()?.setActionMode(actionMode)?.apply()

        return actionMode
    }

    fun clearTopBarHelpers() {
        topBarManager = null
        topBarMenuManager = null
    }

    /**
     * False as soon as finish() has been called, not only after destruction.
     */
    fun isAlive(): Boolean {

        return !isFinishing && !isDestroyed
    }

    open fun isBackNavigationSuppressed(): Boolean = false

    /** Notifies of a change in desired style for the top bar. Override to respond. */
    open fun onTopBarStyleChanged() {
    }

    /**
     * Calls the superclass back handling directly, so an onBackPressed override in a subclass is
     * not run.
     */
    override fun goBack() {
        super.onBackPressed()
    }

    fun setTitleClickable( clickable : Boolean ) {

        // The listener is attached only while clickable and removed otherwise; if the title view
        // is absent, nothing changes.
        findViewById<FadingTextView>(Constants.ACTIONBAR_TITLE_ID)?.run {
            isClickable = clickable
            setOnClickListener( if ( clickable ) titleClickListener else null )
        }
    }

    fun setActivityResultListener( listener : ActivityResultListener? ) {
        activityResultListener = listener
    }

    /**
     * Without persist, the style only becomes the handler's customTopBarStyle and is pushed to the
     * builder (forced when force is true); the broadcast is sent in both cases.
     */
    open fun applyTopBarStyle(style: BarStyle, persist: Boolean, force: Boolean) {
        val navHandler = getNavigationHandler()
        navHandler?.customTopBarStyle = style

        // Forward the new bar style to the top bar builder
        val topBarBuilder = if (navHandler != null) navHandler.fragment.themeBuilderForTopBar else getTopBarBuilder()
        topBarBuilder?.setForced(force)?.apply()
        // React Native screens hear of it (ReactPlatformBridge) by the style's JSON name
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            Intent("TopBarStyleChanged").putExtra("style", Gson().toJsonTree(style).asString))

        // Persisting also saves the style as the handler's topBarStyle and calls
        // onTopBarStyleChanged, which FullscreenFragmentActivity uses to re-anchor its content;
        // without a handler, only the callback runs.
        if (persist) {
            navHandler?.topBarStyle = style
            onTopBarStyleChanged()
        }
    }

    /**
     * Any value for the suppress_actionbar extra hides the bar; only a missing extra counts as
     * visible.
     */
    open fun isActionBarVisible(): Boolean = intent?.getStringExtra("suppress_actionbar") == null

    /**
     * Default gives no listener; subclasses override it to make the title respond to taps.
     */
    protected open fun createTitleClickListener(titleView: FadingTextView?): View.OnClickListener? = null

    /** Installs the main toolbar as the support action bar and sets up its back button. */
    fun setupToolbar() {
        (findViewById<View>(R.id.main_toolbar) as? Toolbar)?.run {
            setSupportActionBar(this)
            configureTitle(this)
            supportActionBar?.run {
                val actionBarVisible = isActionBarVisible()
                // A suppressed action bar is hidden as a whole, and the up arrow is shown only
                // when the bar is visible and back navigation is not suppressed.
                setActionBarBackEnabled(actionBarVisible)

                if (actionBarVisible && !isBackNavigationSuppressed()) {
                    setDisplayHomeAsUpEnabled(true)
                    setHomeActionContentDescription(TheChurchApp.getAppContext().resources.getString(R.string.accessibility_navigate_back))

                } else {
                    setDisplayHomeAsUpEnabled(false)
                    setDisplayShowHomeEnabled(false)
                }
            }
        }
    }

    /**
     * The title starts out not clickable; setTitleClickable(true) turns it on later with the
     * listener stored here.
     */
    protected open fun configureTitle(inViewGroup: ViewGroup) {

        val titleView = inViewGroup.findViewById<FadingTextView>(Constants.ACTIONBAR_TITLE_ID)?.apply {
            isClickable   = false
        }
        titleClickListener = createTitleClickListener(titleView)
    }

    fun setActionBarBackEnabled( backEnabled : Boolean ) {

        if (backEnabled) {
            supportActionBar?.show()

        } else {
            supportActionBar?.hide()
        }
    }

    /**
     * Elevation comes from the toolbar_elevation dimension when elevated, and is set to zero
     * otherwise.
     */
    fun setToolbarElevation(elevated: Boolean) {
        findViewById<View>(R.id.main_toolbar)?.run {
            ViewCompat.setElevation(this, if (elevated) TheChurchApp.getAppContext().resources.getDimension(R.dimen.toolbar_elevation) else 0f)
        }
    }

    open fun applyBottomBarStyle() {
        getBottomBarBuilder()?.apply()
    }

    /**
     * Writes only to the custom title view, not the action bar title; if that view is missing, the
     * call does nothing.
     */
    override fun setTitle(title: String) {
        findViewById<FadingTextView>(Constants.ACTIONBAR_TITLE_ID)?.text = title
    }

    override fun setTitleText(title: String) = setTitle(title)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        activityResultListener?.handleActivityResult(requestCode, resultCode, data)
    }

    /**
     * onActivityStarted is also called from onStart, so on first creation TheChurchApp is notified
     * twice.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        TheChurchApp.onActivityStarted(this)
    }

    /**
     * The menu is filled both here and in onPrepareOptionsMenu, so it is rebuilt each time it is
     * invalidated.
     */
    public override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        menu?.let {
            TopBarMenuBuilder.prepareMenu(it, this)
        }

        return true
    }

    /**
     * onActivityFinished runs only when the activity is really finishing, not when it is destroyed
     * for a configuration change.
     */
    public override fun onDestroy() {
        // Top bar helpers are dropped on every destroy, including configuration changes.
        super.onDestroy()

        clearTopBarHelpers()

        if (isFinishing) {
            TheChurchApp.onActivityFinished()
        }
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Items handled here return true; unknown ids fall through to the superclass.
        when (item.itemId) {

            android.R.id.home   -> {
                // The up button runs the shared home handling and then closes this activity.
                AppUtil.handleHomePressed(this)
                finish()
            }

            R.id.menuitem_chat  -> {
                AppUtil.openChatScreen()
            }

            R.id.nowPlayingButton -> {
                PlaybackController.getInstance().showPlayer(this)
            }

            else                -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    /**
     * Reported on every pause, including when the user moves to another activity of the app.
     */
    override fun onPause() {
        super.onPause()

        TheChurchApp.onAppBackgrounded()
    }

    public override fun onPrepareOptionsMenu(menu: Menu): Boolean {

        TopBarMenuBuilder.prepareMenu(menu, this)

        return true
    }

    /**
     * The stored callback receives every permission result, whatever the request code; push
     * permission results are also handled below.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        permissionCallback?.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Push notification permission request
        if (PushUtil.PERMISSION_REQUEST == requestCode) {
            val intent = Intent(PushUtil.REGISTRATION_EVENT).apply {
                putExtra(PushUtil.EXTRA_PUSH_REG_EVENT, PushUtil.PushRegEvent.PERMISSION_CHANGE)
            }

            // The permission-change event is broadcast whether or not the permission was granted.
            LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(intent)

            // Only the first result is checked; an empty array, which Android delivers when the
            // request is interrupted, skips registration.
            if (grantResults.isNotEmpty() && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                PushUtil.registerDevice(ApplicationInstance.getCurrentInstance())
            }
        }
    }

    override fun onResume() {
        super.onResume()

        TheChurchApp.onActivityResumed(this)
    }

    override fun onStart() {

        TheChurchApp.onActivityStarted(this)

        super.onStart()
    }

    /**
     * The three-argument form records the callback and then uses the platform's two-argument
     * request, so the result comes back through onRequestPermissionsResult.
     */
    override fun requestPermissions(permissions: Array<String>, requestCode: Int, callback: PermissionResultCallback) {
        //  Keep the callback so the result can be forwarded to it.
        permissionCallback = callback
        requestPermissions(permissions, requestCode)
    }
}
