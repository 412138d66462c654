/*
 * Shows a notification list page with a back button to its parent tab. The layout and layout
 * manager are created once, but every onShow builds a new MessageAdapter with nine identical "1"
 * entries. It attaches that adapter to the RecyclerView and sets its empty view from
 * R.layout.empty_view.
 */
package net.brarerio.ghostworld.account;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;

import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.Tab;
import net.brarerio.ghostworld.adapter.MessageAdapter;

public class MessageTab implements Tab, View.OnClickListener {

    private HomeActivity mActivity;
    private Tab mParent;

    private View mView;
    private RecyclerView mRecyclerViews;
    private MessageAdapter mAdapter;

    public MessageTab(HomeActivity activity, Tab parent) {
        mActivity = activity;
        mParent = parent;
    }


    @Override
    public void onShow(HomeActivity activity) {
        if (mView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            mView = inflater.inflate(R.layout.tab_message, activity.getContainerView(), false);

            mRecyclerViews = mView.findViewById(R.id.mRecyclerView);
            // Uses the activity passed to the constructor, not the one handed to onShow.
            mRecyclerViews.setLayoutManager(new LinearLayoutManager(mActivity));
        }
        activity.setPage(mView, getTitle(), getParent().getTitle());
        activity.getBackButton().setOnClickListener(this);

        // A fresh adapter on every show: the previous adapter and its data are dropped and
        // replaced.
        mAdapter = new MessageAdapter();
        ArrayList<String> list=new ArrayList<>();
        list.add("1");
        list.add("1");
        list.add("1");
        list.add("1");
        list.add("1");
        list.add("1");
        list.add("1");
        list.add("1");
        list.add("1");

        mAdapter.setNewData(list);
        mRecyclerViews.setAdapter(mAdapter);
        // The adapter is bound to the RecyclerView before setEmptyView is called with a layout id.
        mAdapter.bindToRecyclerView(mRecyclerViews);
        mAdapter.setEmptyView(R.layout.empty_view);


    }

    @Override
    public void onHide(HomeActivity activity) {

    }

    @Override
    public Tab getParent() {
        return mParent;
    }

    @Override
    public String getTitle() {
        return "通知";
    }

    @Override
    public void onClick(View v) {
        // The title button returns to the parent tab; any other id is ignored.
        switch (v.getId()) {
            case R.id.tv_title_button:
                mActivity.setTab(mParent);
                break;
        }
    }
}
