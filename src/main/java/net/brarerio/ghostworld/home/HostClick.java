/*
 * Lists one reader's albums as a two-column grid and opens a Detail tab for the tapped album. The
 * creator constructs it, then calls setData with the raw JSON response and the reader's name
 * before showing it. The back button returns to the parent tab.
 */
package net.brarerio.ghostworld.home;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;

import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.Tab;
import net.brarerio.ghostworld.account.AccountTab;
import net.brarerio.ghostworld.adapter.HostClickAdapater;
import net.brarerio.ghostworld.bean.HostClickBean;
import net.brarerio.ghostworld.data.Audio;
import net.brarerio.ghostworld.utils.AlbumLoader;
import net.brarerio.ghostworld.utils.GsonUtils;

class HostClick implements Tab, View.OnClickListener {
    private HostClickBean mHostClickBean;

    private HomeActivity mActivity;
    private View mContent;
    /**
     * Heading text, set in setData to the reader's name followed by a fixed suffix.
     */
    private final TextView mTv_name;
    private Tab mParent;


    private final RecyclerView mRecyclerView;
    private final HostClickAdapater mAdapater;

    public HostClick(HomeActivity activity, Tab parent) {
        mActivity = activity;
        mParent=parent;
        LayoutInflater inflater = activity.getLayoutInflater();
        mContent = inflater.inflate(R.layout.tab_home_host_click, activity.getContainerView(), false);
        mTv_name = (TextView) mContent.findViewById(R.id.tv_name);

        mRecyclerView = (RecyclerView) mContent.findViewById(R.id.RecyclerView);
        mAdapater = new HostClickAdapater(R.layout.item_host_click);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(activity, 2);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mRecyclerView.setAdapter(mAdapater);

        mAdapater.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                HostClickBean.DataBean dataBean = (HostClickBean.DataBean) adapter.getItem(position);
                // Item ids arrive as strings and must parse as integers, or Integer.valueOf throws
                // NumberFormatException.
                int albumId = Integer.valueOf(dataBean.getId());

                mActivity.setUserWaiting(true);
                new AlbumLoader(albumId, AccountTab.sAccountId) {
                    @Override
                    public void onFinished(ArrayList<Audio> audios) {
                        mActivity.setUserWaiting(false);
                        // A failed or empty load only clears the waiting state and stays here.
                        if (audios == null || audios.size() == 0) {
                            return;
                        }
                        Detail d = new Detail(mActivity, HostClick.this, audios, false);
                        // Detail tabs opened from here always use the yellow color resource, not a
                        // color passed in from outside.
                        d.setTitleColor(mActivity.getResources().getColor(R.color.yellow));
                        mActivity.setTab(d);
                    }
                }.load();

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Bound only to the back button, so any click returns to the parent.
        mActivity.setTab(mParent);
    }

    @Override
    public void onShow(HomeActivity activity) {
        activity.setPage(mContent, getTitle(), mParent.getTitle());
        activity.getBackButton().setOnClickListener(this);
    }

    @Override
    public void onHide(HomeActivity activity) {
        activity.getBackButton().setOnClickListener(null);
    }

    @Override
    public Tab getParent() {
        return mParent;
    }

    @Override
    public String getTitle() {
        return "主播节目";
    }

    /**
     * Must run before the tab is shown; setNewData replaces whatever items the adapter held
     * before.
     */
    public void setData(String response, String name) {
        mHostClickBean = GsonUtils.parseJsonWithGson(response, HostClickBean.class);
        mTv_name.setText(name+"的节目");
        mAdapater.setNewData(mHostClickBean.getData());
    }
}
