/*
 * Wraps an item view in a ViewHolder with no extra fields or binding logic.
 */
package net.brarerio.ghostworld.view.recyclerView;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SimpleViewHolder extends RecyclerView.ViewHolder {

    public SimpleViewHolder(View itemView) {
        super(itemView);
    }
}
