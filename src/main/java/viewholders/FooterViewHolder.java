/*
 * Keeps the footer's view for RecyclerView to reuse; it adds nothing to the base holder.
 */
package viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder of the footer row in a BaseArrayAdapter list.
 */
public class FooterViewHolder extends RecyclerView.ViewHolder {
    public FooterViewHolder(View itemView) {
        super(itemView);
    }
}
