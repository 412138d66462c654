/*
 * Shows each message string in R.id.tv_message of an R.layout.item_message row.
 */
package net.brarerio.ghostworld.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import net.brarerio.ghostworld.R;

/**
 * Rows of the notice list, one message text each.
 */
public class MessageAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
    public MessageAdapter() {
        // Starts with no rows; BaseQuickAdapter takes a null list as empty.
        super(R.layout.item_message, null);
    }

    @Override
    protected void convert(BaseViewHolder helper, String item) {
        helper.setText(R.id.tv_message, item);
    }
}
