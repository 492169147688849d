/*
 * Mirrors a list of navigation items as tabs and routes selections to showTab. setItems rebuilds
 * the strip with the listener detached and then shows the chosen tab itself, while later user
 * selections arrive through onTabSelected. release detaches the listener and forgets strip and
 * items, after which setItems does nothing.
 */
package com.lanmetra.thechurchapp.handlers.subtabs

import com.google.android.material.tabs.TabLayout
import com.lanmetra.thechurchapp.handlers.common.NavigationItem

/**
 * Keeps a tab strip in step with a list of navigation items and reports the selected one to
 * [showTab]. Subclasses show the selected item's content.
 */
open class TabsAdapter(protected var tabLayout: TabLayout?) : TabLayout.OnTabSelectedListener {

    protected var items: List<NavigationItem> = emptyList()

    var selectedIndex: Int = 0
        private set

    init {
        tabLayout?.addOnTabSelectedListener(this)
    }

    /**
     * Rebuilds the strip from the tabs and shows the one at selectedIndex (the first when out of
     * range).
     */
    fun setItems(tabs: List<NavigationItem>, selectedIndex: Int) {
        val strip = tabLayout ?: return
        items = ArrayList(tabs)
        // An index outside the list falls back to 0. With 3 tabs, 5 gives 0, and with no tabs any
        // index gives 0.
        this.selectedIndex = if (selectedIndex in items.indices) selectedIndex else 0

        // The listener is off while rebuilding, since adding the first tab selects it.
        strip.removeOnTabSelectedListener(this)
        strip.removeAllTabs()
        for (item in items) {
            strip.addTab(strip.newTab().setText(item.name), false)
        }
        // Selecting before the listener is re-added keeps onTabSelected from firing, so the
        // explicit showTab below shows the tab exactly once.
        strip.getTabAt(this.selectedIndex)?.select()
        strip.addOnTabSelectedListener(this)

        if (items.isNotEmpty()) {
            showTab(this.selectedIndex)
        }
    }

    /**
     * Shows the content of the item at the index; the base shows nothing.
     */
    protected open fun showTab(index: Int) {
    }

    open fun release() {
        tabLayout?.removeOnTabSelectedListener(this)
        tabLayout = null
        items = emptyList()
    }

    override fun onTabSelected(tab: TabLayout.Tab) {
        selectedIndex = tab.position
        showTab(selectedIndex)
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {
    }

    override fun onTabReselected(tab: TabLayout.Tab) {
    }
}
