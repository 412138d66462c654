/*
 * Reserves fixed spacing around each RecyclerView item through item offsets.
 */
package net.brarerio.ghostworld.view.recyclerView;

import android.content.res.Resources;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerDecor extends RecyclerView.ItemDecoration {

    /**
     * Ten dp converted to pixels and truncated, e.g. 10 × 2.75 = 27 px.
     */
    private int mDividerHeight = (int) (10 * Resources.getSystem().getDisplayMetrics().density);
    private int mDividerWidth;

    public DividerDecor() {

    }

    public DividerDecor(boolean width) {
        if (width) {
            // Horizontal insets stay 0 unless true is passed.
            mDividerWidth = mDividerHeight;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(mDividerWidth, mDividerHeight, mDividerWidth, mDividerHeight);
    }
}
