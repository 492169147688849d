/*
 * Tab strip of a SubtabsFragment, coloured from the theme palette. For each selected tab it swaps
 * that tab's handler fragment into the container, loads the handler's data when it has none, and
 * calls onTabActive(false) on the fragment. Once released, a selection does nothing because the
 * host reference is gone.
 */
package com.lanmetra.thechurchapp.handlers.subtabs

import com.google.android.material.tabs.TabLayout
import com.lanmetra.thechurchapp.R
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.ColorUtils

/**
 * The tab strip of a sub-tabs screen; the selected tab's handler screen is shown below it as a
 * child fragment, and its data is loaded when it has none.
 */
class SubtabsAdapter(private var fragment: SubtabsFragment?) :
    TabsAdapter(fragment?.findViewById(R.id.subtabs_tab_layout) as TabLayout?) {

    init {
        val palette = ApplicationInstance.getThemePalette()
        tabLayout?.setBackgroundColor(ColorUtils.parseColor(palette.primary))
        tabLayout?.setTabTextColors(ColorUtils.parseColor(palette.secondaryAccent), ColorUtils.parseColor(palette.primaryAccent))
        tabLayout?.setSelectedTabIndicatorColor(ColorUtils.parseColor(palette.primaryAccent))
    }

    override fun showTab(index: Int) {
        val host = fragment ?: return
        val handler = items[index].navigationHandler ?: return
        val child = handler.getFragment()
        if (child == null) {
            // A tab without a screen of its own opens it as usual.
            handler.navigate(host.activity)
            return
        }

        // commitAllowingStateLoss lets a selection made after the host saved its state still
        // switch screens, at the cost of that switch not being restored.
        host.childFragmentManager.beginTransaction()
            .replace(R.id.subtabs_container, child)
            .commitAllowingStateLoss()
        if (!handler.hasData()) {
            handler.loadData()
        }
        child.onTabActive(false)
    }

    override fun release() {
        super.release()
        fragment = null
    }
}
