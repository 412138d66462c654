/*
 * Fills each row of a BaseQuickAdapter list from a HostClickBean.DataBean. The name goes to a text
 * view, and the image path becomes an absolute URL on a fixed host, which the shared ImageLoader
 * loads into the row's image view.
 */
package net.brarerio.ghostworld.adapter;

import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.nostra13.universalimageloader.core.ImageLoader;

import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.bean.HostClickBean;
import net.brarerio.ghostworld.utils.MyLogger;

public class HostClickAdapater extends BaseQuickAdapter<HostClickBean.DataBean, BaseViewHolder> {
    public HostClickAdapater(int layoutId) {
        super(layoutId, null);
    }

    @Override
    protected void convert(BaseViewHolder helper, HostClickBean.DataBean item) {
        helper.setText(R.id.item_tv_name, item.getName());

        ImageView imageView = helper.getView(R.id.item_iv_img);

        String img_url = item.getImg_url();

        // Either form of path gets exactly one slash after the host: "/a.jpg" and "a.jpg" both end
        // as host + "/a.jpg".
        if (img_url.startsWith("/")) {
            img_url = "https://media.example" + img_url;
        } else {
            img_url = "https://media.example/" + img_url;

        }

        MyLogger.i(TAG, "convert: ==" + img_url);
        ImageLoader.getInstance().displayImage(img_url, imageView);
    }
}
