/*
 * Keeps one item's view for RecyclerView to reuse; it adds nothing to the base holder.
 */
package viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder of a data item in a BaseArrayAdapter list.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder {
    public ItemViewHolder(View itemView) {
        super(itemView);
    }
}
