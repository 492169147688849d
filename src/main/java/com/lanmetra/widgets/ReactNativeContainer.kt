package com.lanmetra.widgets

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import com.facebook.react.ReactApplication
import com.facebook.react.ReactDelegate
import com.lanmetra.thechurchapp.BaseActivity
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler
import com.lanmetra.util.JsonBridge
import java.lang.ref.WeakReference

/**
 * A frame layout that holds a RN Root View. It keeps a weak reference to the activity
 * displaying it. Just pass in the context (which is an Activity) when you create it and
 * it will take care of the rest for your.
 */
abstract class ReactNativeContainer
/**
 * Constructor.
 * @param context calling context
 */
    (context: Context) : FrameLayout(context) {

    // Held weakly so the container never keeps its activity alive. It is cleared on destroy.
    private var activityRef: WeakReference<Context>? = null
    private var delegate: ReactDelegate? = null
    private var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null

    init {
        attachContext(context)
    }

    /**
     * Attaches to the specified context and loads or resumes the RN view.
     */
    private fun attachContext(context: Context) {
        activityRef = WeakReference(context)
        loadReactView()
    }

    private fun loadReactView() {
        // A child means the root view already exists. Later calls, such as the one from
        // onAttachedToWindow after the constructor, only resume it instead of building a second
        // delegate.
        if (childCount < 1) {
            // Loads nothing if the context is not an Activity or has already been collected.
            val activity = activityRef?.get() as? Activity ?: return
            val application = activity.application
            // Only a ReactApplication can supply the host. Otherwise no view is added
            // and no callbacks are registered.
            if (application is ReactApplication) {
                val reactNativeHost = application.reactNativeHost
                val props = props

                delegate = ReactDelegate(
                    activity,
                    reactNativeHost,
                    getReactMainComponentName(),
                    props
                )
                // If reactRootView is null, loadApp() runs before it is read again. If it is still null,
                // no view is added, but callbacks are still registered.
                if (delegate?.reactRootView == null) {
                    delegate?.loadApp()
                }

                val rootView = delegate?.reactRootView
                if (rootView != null) {
                    addView(rootView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                }

                registerLifecycleCallbacks()
            }
        } else {
            resumeReactView()
        }
    }

    /**
     * Provides the name of the RN component to be rendered in the RN container.
     */
    abstract fun getReactMainComponentName(): String?

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Runs on every attach. Once a child exists, this only resumes the view.
        loadReactView()
    }

    /**
     * Use this to remove/destroy the RN View and free up memory. This is called
     * from the lifecycle callbacks when the activity has been destroyed.
     */
    private fun destroyReactView() {
        // Returns early when neither a view nor a delegate was ever made.
        if (childCount <= 0 && delegate == null) {
            return
        }

        removeAllViews()
        delegate?.onHostDestroy()
        delegate = null
        // With the reference cleared, a later attach cannot rebuild the view, because
        // loadReactView returns when it has no activity.
        activityRef = null

        unregisterLifecycleCallbacks()
    }

    /**
     * Use this to pause the react view's activity when its activity is paused.
     */
    private fun pauseReactView() {
        if (activityRef?.get() as Activity? != null) {
            JsonBridge.pauseQuietly(delegate)
        }
    }

    /**
     * Use this to resume the react view when its activity is the current one
     */
    private fun resumeReactView() {
        // Resumes only while the stored activity is the foreground one, so attaching behind
        // another activity does not resume.
        if (activityRef?.get() == TheChurchApp.getCurrentActivity()) {
            delegate?.onHostResume()
        }
    }

    /**
     * Registers ActivityLifecycleCallbacks and saves a reference to the callbacks so that
     * they can be unregistered later.
     */
    private fun registerLifecycleCallbacks() {
        // Keeps at most one set of callbacks registered per container.
        if (lifecycleCallbacks != null) {
            unregisterLifecycleCallbacks()
        }

        // The callbacks hold the container weakly, so the application's registry does not keep
        // this view alive. Once it is collected, every callback does nothing.
        val reactViewRef = WeakReference(this)
        val callbacks = ReactViewLifecycleCallbacks(reactViewRef)

        lifecycleCallbacks = callbacks
        TheChurchApp.getInstance().registerActivityLifecycleCallbacks(callbacks)
    }

    /**
     * Unregisters whatever lifecycleCallbacks we have registered with the application
     */
    private fun unregisterLifecycleCallbacks() {
        lifecycleCallbacks?.let {
            TheChurchApp.getInstance().unregisterActivityLifecycleCallbacks(it)
        }
        lifecycleCallbacks = null
    }

    /**
     * A set of ActivityLifecycleCallbacks that will pause, resume and destroy the react view
     * along with it's activity.
     */
    private class ReactViewLifecycleCallbacks internal constructor(private val containerRef: WeakReference<ReactNativeContainer>) : Application.ActivityLifecycleCallbacks {

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivityStarted(activity: Activity) {}

        override fun onActivityResumed(activity: Activity) {
            val container = containerRef.get()
            val activityRef = container?.activityRef
            val activityReferenced = activityRef?.get()

            //we only care about this activity if it's the same one that this container is attached to
            if (activityReferenced == activity) {
                containerRef.get()?.resumeReactView()
            }
        }

        override fun onActivityPaused(activity: Activity) {
            val container = containerRef.get()
            val activityRef = container?.activityRef
            val activityReferenced = activityRef?.get()

            //we only care about this activity if it's the same one that this container is attached to
            if (activityReferenced == activity) {
                containerRef.get()?.pauseReactView()
            }
        }

        override fun onActivityStopped(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {
            val container = containerRef.get()
            val activityRef = container?.activityRef
            val activityReferenced = activityRef?.get()

            //we only care about this activity if it's the same one that this container is attached to
            if (activityReferenced == activity) {
                containerRef.get()?.destroyReactView()
            }
        }
    }

    protected open val props: Bundle
        get() {
            val context = context
            if (context is BaseActivity &&
                context.getNavigationHandler() is ReactNativeHandler) {
                val rnHandler = context.getNavigationHandler() as ReactNativeHandler
                val props = rnHandler.getProps()
                // Returns a copy so that changing keys on it does not alter the handler's own
                // bundle.
                return Bundle(props)
            }

            // By default this reads from a new ReactNativeHandler on every access.
            return reactNativeHandler.getProps()
        }

    protected open val reactNativeHandler: ReactNativeHandler
        get() = ReactNativeHandler()
}
