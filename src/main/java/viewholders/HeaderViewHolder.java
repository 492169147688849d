/*
 * Keeps the header's view for RecyclerView to reuse; it adds nothing to the base holder.
 */
package viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder of the header row in a BaseArrayAdapter list.
 */
public class HeaderViewHolder extends RecyclerView.ViewHolder {
    public HeaderViewHolder(View itemView) {
        super(itemView);
    }
}
