/*
 * Shows one content group as a two-column grid of albums or seasons read from a JSON object, and
 * acts as a tab inside HomeActivity. The constructor fills the adapter's list from that JSON. For
 * groups that are not free, it also adds a full-width header showing the price and purchase state.
 * Tapping a grid item either loads an album's audios and opens a Detail tab, or fetches a
 * sub-group and opens another Group with this one as parent. The purchase button posts a coin
 * exchange and then refetches the group JSON to redraw the header, and mTitleColor is handed down
 * to every tab opened from here.
 */
package net.brarerio.ghostworld.home;

import android.app.Dialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.norroro.network.volley.Callback;
import com.norroro.network.volley.ErrorHandler;
import com.norroro.network.volley.Network;
import com.norroro.network.volley.ProtocolError;

import java.util.ArrayList;
import java.util.Map;

import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.Tab;
import net.brarerio.ghostworld.account.AccountTab;
import net.brarerio.ghostworld.data.Audio;
import net.brarerio.ghostworld.utils.AlbumLoader;
import net.brarerio.ghostworld.utils.MyLogger;
import net.brarerio.ghostworld.utils.ToastUtil;
import net.brarerio.ghostworld.utils.Utils;
import net.brarerio.ghostworld.view.recyclerView.DividerDecor;
import net.brarerio.ghostworld.view.recyclerView.GroupRvAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class Group implements Tab, View.OnClickListener {

    private HomeActivity mActivity;
    private View mContent;
    private String mTitle;
    private Tab mParent;
    /**
     * Latest group JSON; replaced after a successful exchange so the header matches the new
     * purchase state.
     */
    private JSONObject mGroup;
    /**
     * Zero means no custom title color: onShow and onHide only touch the activity's title color
     * when this is non-zero.
     */
    private int mTitleColor;
    /**
     * Read from the nested group object; used as ref_id in the exchange and to refetch the group,
     * and stays 0 when that object is absent.
     */
    private int mGroupId;
    /**
     * Inflated only for paid groups; the purchase and info clicks, and therefore setupHeader after
     * an exchange, can only happen when it exists.
     */
    private View mHeaderView;

    public Group(HomeActivity activity, Tab parent, String title, JSONObject group) {
        mGroup = group;
        mActivity = activity;
        mParent = parent;
        LayoutInflater inflater = activity.getLayoutInflater();
        mContent = inflater.inflate(R.layout.tab_home_group, activity.getContainerView(), false);
        mTitle = title;
        GroupRvAdapter adapter = new GroupRvAdapter();
        adapter.setClickListener(this);
        RecyclerView rv = (RecyclerView) mContent.findViewById(R.id.rv);
        // Two columns; for paid groups the span lookup below lets the header take both.
        GridLayoutManager lm = new GridLayoutManager(activity, 2, GridLayoutManager.VERTICAL, false);
        rv.setLayoutManager(lm);
        rv.addItemDecoration(new DividerDecor(true));
        rv.setAdapter(adapter);
        ArrayList<JSONObject> list = adapter.getList();

        //专辑列表
        JSONArray data = group.optJSONArray("albums");
        // Items come under either albums or seasons; albums wins when both keys exist.
        if (data == null) {
            data = group.optJSONArray("seasons");
        }
        for (int i = 0; i < data.length(); i++) {
            list.add(data.optJSONObject(i));
        }

        //兑换信息
        JSONObject g = group.optJSONObject("group");
        if (g != null) {
            mGroupId = g.optInt("id");
            boolean free = g.optBoolean("is_free");
            // Free groups get no header, so every position is an item with the default span of 1.
            if (!free) {
                // With 2 columns, position 0 (the header) spans 2 and fills a row; items at
                // positions 1 and 2 share the next row, 3 and 4 the one after, and so on.
                lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        //Header占2份，Item占一份
                        return position == 0 ? 2 : 1;
                    }
                });
                //兑换信息作为Header
                mHeaderView = inflater.inflate(R.layout.item_group_head, rv, false);
                adapter.addHeaderView(mHeaderView);

                //点击事件
                mHeaderView.findViewById(R.id.tv_purchase).setOnClickListener(this);
                mHeaderView.findViewById(R.id.iv_info).setOnClickListener(this);
                //设置头部信息
                setupHeader(g, group.optJSONObject("purchase_status"));
            }
        }

        // Items and header were put into the adapter without notification, so one refresh is
        // needed once all of them are in place.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onShow(HomeActivity activity) {
        // The subtitle is the parent tab's title, and the back button is rebound to this tab every
        // time it is shown.
        activity.setPage(mContent, getTitle(), mParent.getTitle());
        activity.getBackButton().setOnClickListener(this);
        if (mTitleColor != 0) {
            activity.setTitleColor(mTitleColor);
        }
    }

    @Override
    public void onHide(HomeActivity activity) {
        // Unbinding keeps a hidden tab from receiving back clicks meant for the tab shown next.
        activity.getBackButton().setOnClickListener(null);
        if (mTitleColor != 0) {
            activity.setTitleColor(0);
        }
    }

    @Override
    public Tab getParent() {
        return mParent;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public void onClick(View v) {
        // One listener serves the back button, the header's purchase and info views, and the grid
        // items, which are recognised by having no id.
        switch (v.getId()) {
            case R.id.tv_title_button:
                mActivity.setTab(mParent);
                break;
            case R.id.tv_purchase:
                // -1 is the logged-out account id, so the exchange is only sent for a logged-in
                // listener.
                if (AccountTab.sAccountId == -1) {
                    Utils.toast(mActivity, "请登录后再兑换");
                } else {
                    // The waiting state set here is cleared on error below, or on success only
                    // when updatePurchasingState's refetch answers.
                    mActivity.setUserWaiting(true);

                    //兑换全季
                    Network.postSilently("https://app3.audioapp.example/api/v3/coins/exchange",
                            Utils.createParams("type", 0, "ref_id", mGroupId),
                            new Callback() {
                                @Override
                                public void onResponse(JSONObject json, Map<String, String> headers, VolleyError error) {

                                    MyLogger.e("兑换全季","兑换全季=="+json);

                                    if (error != null) {
                                        mActivity.setUserWaiting(false);
                                        if (error instanceof ProtocolError) {
                                            ProtocolError e = (ProtocolError) error;
                                            final String msg = e.msg;
                                            // The recharge dialog appears only when the server
                                            // message mentions both a shortfall and recharging.
                                            if (msg.contains("不足") && msg.contains("充值")) {
                                                //余额不足时的充值Dialog
                                                Utils.createRechargeDialog(mActivity, Group.this, msg).show();
                                            }
                                        } else {
                                            // Non-protocol failures, such as network errors, go to
                                            // the shared ErrorHandler.
                                            new ErrorHandler().onErrorResponse(error);
                                        }
                                    } else {
                                        ToastUtil.showToast("兑换成功,可以收听节目了");
                                        // Refetches the group so the header switches from the buy
                                        // button to the purchased note.
                                        updatePurchasingState();
                                    }
                                }
                            });
                }

                break;
            case R.id.iv_info:
                promptInfo();
                break;
            case View.NO_ID:
                // The clicked view's tag is read as the item's JSON object.
                JSONObject item = (JSONObject) v.getTag();
                launch(item);
                break;
        }
    }

    private void launch(JSONObject item) {
        // An item with group_id is treated as an album and opens as a Detail; any other item is
        // treated as a sub-group and opens as a nested Group.
        if (item.has("group_id")) {
            mActivity.setUserWaiting(true);
            final int albumId = item.optInt("id");
            new AlbumLoader(albumId, AccountTab.sAccountId) {
                @Override
                public void onFinished(ArrayList<Audio> audios) {
                    mActivity.setUserWaiting(false);
                    // A failed or empty load only clears the waiting state and stays on this tab.
                    if (audios == null || audios.size() == 0) {
                        return;
                    }
                    Detail d = new Detail(mActivity, Group.this, audios, false);
                    d.setTitleColor(mTitleColor);
                    mActivity.setTab(d);
                }
            }.load();
        } else {
            mActivity.setUserWaiting(true);
            final int groupId = item.optInt("id");
            final String name = item.optString("name");
            // Logged-out users (-1) get the plain group path; logged-in users get the listener
            // path, which is formatted with the group id first and the account id second.
            Network.request(AccountTab.sAccountId == -1 ?
                            String.format("https://app3.audioapp.example/api/v3/contents/group/%d/albums", groupId) :
                            String.format("https://app3.audioapp.example/api/v3/contents/group/%d/albums/listener/%d", groupId, AccountTab.sAccountId),
                    new Callback() {
                        @Override
                        public void onResponse(JSONObject json, Map<String, String> headers, VolleyError error) {
                            mActivity.setUserWaiting(false);
                            // On error the user stays on this tab and sees no message.
                            if (error != null) {
                                return;
                            }
                            //存储当前页面的JSON数据，方便刷新重新获得
                            Group group = new Group(mActivity, Group.this, name, json);
                            group.setTitleColor(mTitleColor);
                            mActivity.setTab(group);
                        }
                    });
        }
    }

    public void setTitleColor(int color) {
        mTitleColor = color;
    }

    /**
     * Switches the header between the unpaid view (buy and info shown, state hidden) and the paid
     * view (state note shown).
     */
    private void setupHeader(JSONObject group, JSONObject state) {

        //设置Price
        TextView tv = (TextView) mHeaderView.findViewById(R.id.tv_price);
        int price = group.optInt("iap_price");
        // A price of 30 shows as "30 x"; a missing iap_price shows as "0 x".
        tv.setText(String.format("%d x", price));

        boolean purchased = state != null && state.optBoolean("purchased");
        boolean is_all_albums_purchased = state != null && state.optBoolean("is_all_albums_purchased");
        boolean is_finished = group.optBoolean("is_finished");

        // Either flag counts as owned; a null state always gives the unpaid view.
        if (state != null && (purchased || is_all_albums_purchased)) {
            //已经购买
            mHeaderView.findViewById(R.id.tv_purchase).setVisibility(View.GONE);
            mHeaderView.findViewById(R.id.iv_info).setVisibility(View.GONE);
            TextView tv1 = (TextView) mHeaderView.findViewById(R.id.tv_state);
            tv1.setVisibility(View.VISIBLE);
            tv1.setText(state.optString("note"));
        } else {
            //尚未购买
            mHeaderView.findViewById(R.id.tv_purchase).setVisibility(View.VISIBLE);
            mHeaderView.findViewById(R.id.iv_info).setVisibility(View.VISIBLE);
            mHeaderView.findViewById(R.id.tv_state).setVisibility(View.GONE);
        }

    }

    //提示信息
    private void promptInfo() {
        // A new dialog is built on every info click, and its OK button dismisses it.
        final Dialog d = new Dialog(mActivity);
        d.setContentView(R.layout.dialog_notify);
        ((TextView) d.findViewById(R.id.tv_title)).setText("全季售价");
        ((TextView) d.findViewById(R.id.tv_message)).setText("该售价为整季所有节目售价，购买全季之后您将获得该季已经发布和之后更新的所有节目");
        d.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        d.show();
    }

    /**
     * Always uses the listener path because it only runs after a logged-in exchange; it also
     * clears the waiting state set by the purchase click.
     */
    private void updatePurchasingState() {
        Network.request(String.format("https://app3.audioapp.example/api/v3/contents/group/%d/albums/listener/%d", mGroupId, AccountTab.sAccountId),
                new Callback() {
                    @Override
                    public void onResponse(JSONObject json, Map<String, String> headers, VolleyError error) {
                        mActivity.setUserWaiting(false);
                        if (error != null) {
                            return;
                        }
                        //存储当前页面的JSON数据，方便刷新重新获得
                        mGroup = json;
                        // Only the header is redrawn; the grid keeps the items added at
                        // construction.
                        setupHeader(mGroup.optJSONObject("group"), mGroup.optJSONObject("purchase_status"));

                    }
                });
    }
}
