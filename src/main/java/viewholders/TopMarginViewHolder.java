/*
 * Keeps the spacing row's view for RecyclerView to reuse; it adds nothing to the base holder.
 */
package viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder of the spacing row above the items in a BaseArrayAdapter list.
 */
public class TopMarginViewHolder extends RecyclerView.ViewHolder {
    public TopMarginViewHolder(View itemView) {
        super(itemView);
    }
}
