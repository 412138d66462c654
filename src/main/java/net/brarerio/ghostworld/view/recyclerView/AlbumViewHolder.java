/*
 * Bare RecyclerView holder that only wraps the given item view, with no fields or binding.
 */
package net.brarerio.ghostworld.view.recyclerView;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class AlbumViewHolder extends RecyclerView.ViewHolder {
    public AlbumViewHolder(View itemView) {
        super(itemView);
    }
}
