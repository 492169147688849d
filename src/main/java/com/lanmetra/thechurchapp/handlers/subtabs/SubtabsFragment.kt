/*
 * Fills a tabs adapter with the handler's tab list and keeps the selected tab index across
 * recreation. onCreateView reads any saved index and replaces the adapter with a new
 * SubtabsAdapter. initializeContent then pushes the handler's tabs and that index into the
 * adapter, but only while isReadyForContent is true. onStart sets that flag, and onStop and
 * onSaveInstanceState clear it. onSaveInstanceState copies the adapter's current index out, so the
 * next onCreateView can restore it.
 */
package com.lanmetra.thechurchapp.handlers.subtabs

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanmetra.thechurchapp.ErrorFragment
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.ColorUtils
import com.lanmetra.thechurchapp.R

/**
 * The adapter persists across configuration changes until the new view is created, which releases
 * it and makes its own; otherwise it is released when the fragment view is destroyed for good.
 */
@SuppressLint("ValidFragment")
open class SubtabsFragment : HandlerFragment {

    constructor() : super()

    constructor(handler: NavigationHandler) : super(handler)

    protected var adapter: TabsAdapter? = null
    private var errorFragment: ErrorFragment? = null
    private var initializing: Boolean = false
    private var isReadyForContent: Boolean = false
    private var selectedIndex: Int = 0

    override fun getLayoutResourceId(): Int {
        return R.layout.fragment_subtabs
    }

    override fun initializeContent() {
        // Content is filled only between onStart and the next onStop or onSaveInstanceState; a
        // call outside that window returns without touching the adapter or calling showContent.
        if (!isReadyForContent) return

        initializing = true

        handler?.let { h ->
            val tabs = (h as SubtabsHandler).tabs
            // With no adapter yet, the tabs are not set. Example: a restored index of 2 gives
            // setItems(tabs, 2), so the third tab is selected after rotation.
            adapter?.setItems(tabs, selectedIndex)
        }

        showContent()
        initializing = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        initializing = true

        if (savedInstanceState != null) {
            // getInt returns 0 for a missing key, so a bundle without the index selects the first
            // tab.
            selectedIndex = savedInstanceState.getInt("selected_index")
        }

        val view = super.onCreateView(inflater, container, savedInstanceState)

        setBackgroundColor(ColorUtils.parseColor(ApplicationInstance.getThemePalette().primary))
        // Releases the adapter kept through a configuration change by onDestroyView before its
        // replacement is made.
        adapter?.release()
        adapter = SubtabsAdapter(this)

        return view
    }

    override fun onDestroyView() {
        val activity = getActivity()
        // During a rotation the adapter is kept until onCreateView, so only a real teardown releases
        // it here.
        if (activity != null && !activity.isChangingConfigurations) {
            adapter?.release()
            adapter = null
        }
        errorFragment = null
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // With no adapter the saved index falls back to 0.
        selectedIndex = adapter?.selectedIndex ?: 0
        outState.putInt("selected_index", selectedIndex)

        // After state is saved, initializeContent is refused until the next onStart.
        isReadyForContent = false
    }

    override fun onStart() {
        isReadyForContent = true
        super.onStart()
    }

    override fun onStop() {
        isReadyForContent = false
        super.onStop()
    }

    protected override fun supportsConnectionBar(): Boolean {
        return false
    }

    override fun suppressesMainToolbarElevation(): Boolean {
        return true
    }

}
