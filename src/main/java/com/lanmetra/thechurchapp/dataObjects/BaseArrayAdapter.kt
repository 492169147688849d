/*
 * A RecyclerView adapter that lays a list of data rows between an optional header row plus top
 * margin row at the start and an optional footer row at the end. getItemViewType picks each row's
 * kind from its position, onCreateViewHolder wraps the view from the matching create hook in a
 * holder class for that kind, and onBindViewHolder dispatches on that holder class. Data rows are
 * mapped back to list indexes by subtracting itemIndexOffset. Subclasses change which rows appear
 * by overriding the enabled checks, and change their look by overriding the create and bind hooks.
 */
package com.lanmetra.thechurchapp.dataObjects

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import viewholders.FooterViewHolder
import viewholders.HeaderViewHolder
import viewholders.ItemViewHolder
import viewholders.TopMarginViewHolder

open class BaseArrayAdapter<T>(
    protected open val context: Context,
    protected val onItemClickListener: View.OnClickListener?,
    protected val itemLayoutResourceId: Int,
    objects: List<T>,
    var header: Header?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Row kinds returned by getItemViewType; onCreateViewHolder treats any value other than the
     * header, top margin and footer codes as a data row and passes it on to createItemView.
     */
    companion object {
        const val VIEW_TYPE_DEFAULT = 0
        const val VIEW_TYPE_HEADER = 1
        const val VIEW_TYPE_TOP_MARGIN = 2
        const val VIEW_TYPE_FOOTER = 3
    }

    private var items: List<T>? = null

    init {
        this.items = objects
    }

    protected open fun bindFooterView(footerView: View) {}

    protected open fun bindHeaderView(headerView: View, header: Header?) {}

    /**
     * Holder-level hook that forwards to the view-level overload below, so a subclass can override
     * whichever form it needs.
     */
    protected open fun bindItemView(position: Int, holder: RecyclerView.ViewHolder, item: T) {
        bindItemView(position, holder.itemView, item)
    }

    protected open fun bindTopMarginView(marginView: View) {}

    protected open fun createFooterView(parent: ViewGroup): View {
        return View(context)
    }

    protected open fun createHeaderView(parent: ViewGroup, headerStyle: Header.HeaderStyle): View {
        return View(context)
    }

    protected open fun createItemView(parent: ViewGroup, viewType: Int): View {
        return LayoutInflater.from(context).inflate(itemLayoutResourceId, parent, false)
    }

    protected open fun createTopMarginView(parent: ViewGroup): View {
        return View(context)
    }

    /**
     * Takes a data index, not an adapter position: callers must first subtract itemIndexOffset.
     */
    fun getItem(position: Int): T? {
        return items?.get(position)
    }

    /**
     * With 5 items, a header and a top margin (offset 2) and a footer, the count is 5 + 2 + 1 = 8.
     */
    override fun getItemCount(): Int {
        return (items?.size ?: 0) + itemIndexOffset() + if (footerViewEnabled()) 1 else 0
    }

    /**
     * The checks run in order: a header always takes position 0, and the top margin takes 0 only
     * when there is no header, otherwise 1; with both, data rows start at position 2.
     */
    override fun getItemViewType(position: Int): Int {
        if (headerViewEnabled() && position == 0) return VIEW_TYPE_HEADER
        if (topMarginViewEnabled() && !headerViewEnabled() && position == 0) return VIEW_TYPE_TOP_MARGIN
        if (topMarginViewEnabled() && headerViewEnabled() && position == 1) return VIEW_TYPE_TOP_MARGIN
        if (footerViewEnabled() && position == itemCount - 1) return VIEW_TYPE_FOOTER
        return VIEW_TYPE_DEFAULT
    }

    fun getPosition(item: T): Int {
        return items?.indexOf(item) ?: -1
    }

    protected open fun headerViewEnabled(): Boolean {
        // A header whose style is NONE counts as no header row at all.
        return header != null && header!!.style != Header.HeaderStyle.NONE
    }

    /**
     * Number of leading non-data rows, from 0 to 2; it shifts every data index and removal notice.
     */
    protected open fun itemIndexOffset(): Int {
        var indexOffset = if (headerViewEnabled()) 1 else 0
        if (topMarginViewEnabled()) indexOffset++
        return indexOffset
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            bindHeaderView(holder.itemView, header)
        } else if (holder is TopMarginViewHolder) {
            bindTopMarginView(holder.itemView)
        } else if (holder is FooterViewHolder) {
            bindFooterView(holder.itemView)
        } else {
            // Shift data index past the header and top margin rows
            if (itemIndexOffset() <= position) {
                // With a header and a top margin (offset 2), adapter position 2 binds list index
                // 0.
                val dataIndex = position - itemIndexOffset()
                val item = if ((items?.size ?: 0) > 0) items?.get(dataIndex) else null
                @Suppress("UNCHECKED_CAST")
                bindItemView(dataIndex, holder, item as T)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_HEADER -> {
                // Falls back to NONE when the header was cleared after the row kind was chosen.
                val headerStyle = header?.style ?: Header.HeaderStyle.NONE
                HeaderViewHolder(createHeaderView(parent, headerStyle))
            }
            VIEW_TYPE_TOP_MARGIN -> TopMarginViewHolder(createTopMarginView(parent))
            VIEW_TYPE_FOOTER -> FooterViewHolder(createFooterView(parent))
            else -> ItemViewHolder(createItemView(parent, viewType))
        }
    }

    /**
     * Works on a copy, since the held list may be read-only.
     */
    open fun removeItem(item: T) {
        val position = items?.indexOf(item) ?: -1
        if (position >= 0 && items != null) {
            val newList = ArrayList(items!!)
            newList.removeAt(position)
            // The full refresh is suppressed so that only the single removal is announced, at
            // its row past the header and top margin.
            setItems(newList, false)
            // The list index is shifted back to an adapter position: with an offset of 1, removing
            // index 3 announces position 4.
            notifyItemRemoved(position + itemIndexOffset())
        }
    }

    protected open fun bindItemView(position: Int, itemView: View, item: T) {
        // The clicked item is stored in the view's tag, so one shared listener can recover which
        // row was tapped.
        itemView.setOnClickListener(onItemClickListener)
        itemView.tag = item
    }

    /**
     * Off by default; a subclass turns on the trailing row by overriding this.
     */
    protected open fun footerViewEnabled(): Boolean {
        return false
    }

    @JvmOverloads
    open fun setItems(newItems: List<T>?, notifyDataChanged: Boolean = true) {
        // Compares references only; passing the same list keeps it, and a refresh is still sent
        // when requested.
        if (newItems !== items) {
            items = newItems
        }

        if (notifyDataChanged) {
            notifyDataSetChanged()
        }
    }

    /**
     * Off by default; when overridden to true, the margin row follows the header or, with no
     * header, comes first.
     */
    protected open fun topMarginViewEnabled(): Boolean {
        return false
    }
}
