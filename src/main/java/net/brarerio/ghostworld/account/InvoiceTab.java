/*
 * Shows a two-section history page of coin recharges and coin exchanges, with one RecyclerView
 * switching between two adapters. The first onShow inflates the layout, selects the first section
 * and calls refresh once; the network callback then flattens the "purchased" and "exchanged"
 * arrays into the two adapters' lists. Each list mixes date header strings with item JSONObjects,
 * and the shared Adapter base picks the view type from the element's class. onClick swaps the
 * attached adapter and the section highlight, and updates the empty view from the newly attached
 * adapter's count.
 */
package net.brarerio.ghostworld.account;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.norroro.network.volley.Callback;
import com.norroro.network.volley.Network;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.Tab;
import net.brarerio.ghostworld.view.recyclerView.DividerDecor;
import net.brarerio.ghostworld.view.recyclerView.SimpleViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class InvoiceTab implements Tab, View.OnClickListener {

    private HomeActivity mActivity;
    private Tab mParent;

    private View mView;
    private RecyclerView mRecyclerView;
    private LinearLayout mTab1;
    private LinearLayout mTab2;
    private View mEmptyView;

    private RechargeAdapter mRechargeAdapter;
    private ExchangeAdapter mExchangeAdapter;
    /**
     * Holds whichever of mTab1 or mTab2 is selected; onClick compares it by reference with the
     * tapped view, and refresh switches on its id.
     */
    private LinearLayout mActiveTab;


    public InvoiceTab(HomeActivity activity, Tab parent) {
        mActivity = activity;
        mParent = parent;

        // Both adapters exist before any view does, so refresh can fill both lists at once and
        // switching sections only reattaches an adapter, with no new request.
        mRechargeAdapter = new RechargeAdapter();
        mExchangeAdapter = new ExchangeAdapter();
    }

    @Override
    public void onShow(HomeActivity activity) {
        // The view is built only on the first show; later shows reuse it, so the initial selection
        // and refresh each happen once per instance.
        if (mView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();

            mView = inflater.inflate(R.layout.tab_account_invoice, activity.getContainerView(), false);
            RecyclerView rv = mView.findViewById(R.id.rv);
            rv.addItemDecoration(new DividerDecor(true));
            rv.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
            mRecyclerView = rv;


            mEmptyView = mView.findViewById(R.id.tv_empty);

            mTab1 = mView.findViewById(R.id.ll_tab1);
            mTab1.setOnClickListener(this);

            mTab2 = mView.findViewById(R.id.ll_tab2);
            mTab2.setOnClickListener(this);

            // mActiveTab must be set here because onClick and refresh read it; the first section
            // starts selected with the recharge adapter attached.
            mActiveTab = mTab1;
            setTab(mTab1, true);
            rv.setAdapter(mRechargeAdapter);

            refresh();
        }
        // This runs on every show, so the page is reinstalled and the back button's listener is
        // replaced each time this tab becomes visible.
        activity.setPage(mView, getTitle(), getParent().getTitle());
        activity.getBackButton().setOnClickListener(this);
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
        return "充值和兑换记录";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title_button:
                mActivity.setTab(mParent);
                break;
            case R.id.ll_tab1:
                // Reference comparison, so tapping the section that is already selected does
                // nothing.
                if (mActiveTab != v) {
                    mRecyclerView.setAdapter(mRechargeAdapter);

                    setTab(mActiveTab, false);
                    setTab(mTab1, true);
                    mActiveTab = mTab1;

                    // The empty view follows whichever adapter was just attached: shown for an
                    // empty list, hidden otherwise.
                    if (mRechargeAdapter.getItemCount() == 0) {
                        mEmptyView.setVisibility(View.VISIBLE);
                    } else {
                        mEmptyView.setVisibility(View.GONE);
                    }
                }
                break;
            case R.id.ll_tab2:
                if (mActiveTab != v) {
                    mRecyclerView.setAdapter(mExchangeAdapter);

                    setTab(mActiveTab, false);
                    setTab(mTab2, true);
                    mActiveTab = mTab2;

                    if (mExchangeAdapter.getItemCount() == 0) {
                        mEmptyView.setVisibility(View.VISIBLE);
                    } else {
                        mEmptyView.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }


    /**
     * Clears the waiting state as soon as any response arrives; on error it returns with both
     * lists untouched.
     */
    private void refresh() {
        mActivity.setUserWaiting(true);
        Network.request("https://app3.ghostworld.example/api/v3/coins/history", new Callback() {

            @Override
            public void onResponse(JSONObject json, Map<String, String> headers, VolleyError error) {
                Log.e("json","result:" + json);
                mActivity.setUserWaiting(false);
                if (error != null) {
                    return;
                }
                // Each entry with a non-empty "items" array adds one date header string, then its
                // items. For example, entries with 2 and 3 items give 7 rows: header, 2 items,
                // header, 3 items. Entries whose items are missing or empty add nothing, so no
                // header appears without rows under it.
                JSONArray array = json.optJSONArray("purchased");
                if (array != null) {
                    ArrayList<Object> list = mRechargeAdapter.mList;
                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject e = array.optJSONObject(i);
                        JSONArray items = e.optJSONArray("items");
                        if (items != null && items.length() > 0) {
                            String date = e.optString("date");
                            // "%.11s" keeps at most the first 11 characters: a 20-character value
                            // becomes its first 11, and a shorter one is unchanged.
                            date = String.format("%.11s", date);
                            list.add(date);

                            for (int j = 0; j < items.length(); ++j) {
                                list.add(items.optJSONObject(j));
                            }
                        }
                    }
                }

                // The same flattening as above, into the exchange adapter's list.
                array = json.optJSONArray("exchanged");
                if (array != null) {
                    ArrayList<Object> list = mExchangeAdapter.mList;
                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject e = array.optJSONObject(i);
                        JSONArray items = e.optJSONArray("items");
                        if (items != null && items.length() > 0) {
                            String date = e.optString("date");
                            date = String.format("%.11s", date);
                            list.add(date);

                            for (int j = 0; j < items.length(); ++j) {
                                list.add(items.optJSONObject(j));
                            }
                        }
                    }
                }

                // Both lists are filled, but only the attached adapter is notified. The other one
                // is read afresh when onClick attaches it. This branch only ever hides the empty
                // view; it never shows it.
                switch (mActiveTab.getId()) {
                    case R.id.ll_tab1:
                        mRechargeAdapter.notifyDataSetChanged();
                        if (mRechargeAdapter.getItemCount() > 0) {
                            mEmptyView.setVisibility(View.GONE);
                        }
                        break;
                    case R.id.ll_tab2:
                        mExchangeAdapter.notifyDataSetChanged();
                        if (mExchangeAdapter.getItemCount() > 0) {
                            mEmptyView.setVisibility(View.GONE);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Child 0 is the label, toggled through its enabled state; child 1 is the underline. INVISIBLE
     * rather than GONE keeps the underline's space, so the section's height stays the same.
     */
    private void setTab(LinearLayout tab, boolean active) {
        View label = tab.getChildAt(0);
        View line = tab.getChildAt(1);
        if (active) {
            label.setEnabled(true);
            line.setVisibility(View.VISIBLE);
        } else {
            label.setEnabled(false);
            line.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Shared list adapter: the base class handles date header strings, and subclasses supply the
     * row layout and binding for JSONObject items.
     */
    class Adapter extends RecyclerView.Adapter<SimpleViewHolder> {

        ArrayList<Object> mList;

        Adapter() {
            mList = new ArrayList<>();
        }


        @Override
        public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // Type 1 is a header inflated from item_date; onBindViewHolder casts its root to a
            // TextView.
            if (viewType == 1) {
                View v = inflater.inflate(R.layout.item_date, parent, false);
                return new SimpleViewHolder(v);
            } else {
                View v = createView(inflater, parent);
                return new SimpleViewHolder(v);
            }
        }

        @Override
        public void onBindViewHolder(SimpleViewHolder holder, int position) {
            Object o = mList.get(position);
            // An element that is not a JSONObject, including a null from optJSONObject, is bound
            // as header text; a null element shows the text "null".
            if (o instanceof JSONObject) {
                bindView((JSONObject) o, holder.itemView);
            } else {
                TextView tv = (TextView) holder.itemView;
                tv.setText(String.valueOf(o));
            }
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        @Override
        public int getItemViewType(int position) {
            Object o = mList.get(position);
            // 0 marks an item row and 1 a header, which matches the branch in onCreateViewHolder.
            return o instanceof JSONObject ? 0 : 1;
        }

        /**
         * The base returns no view; only the two subclasses, which override this, are
         * instantiated.
         */
        protected View createView(LayoutInflater inflater, ViewGroup parent) {
            return null;
        }

        protected void bindView(JSONObject item, View view) {

        }
    }


    class RechargeAdapter extends Adapter {

        RechargeAdapter() {
            super();
        }

        @Override
        protected View createView(LayoutInflater inflater, ViewGroup parent) {
            return inflater.inflate(R.layout.item_invoice_recharge, parent, false);
        }

        @Override
        protected void bindView(JSONObject item, View view) {
            TextView price = view.findViewById(R.id.tv_price);
            // For a coin_count of 30 this shows "30 x"; a missing key gives an empty string and so
            // " x".
            price.setText(item.optString("coin_count") + " x");
        }
    }


    class ExchangeAdapter extends Adapter {

        ExchangeAdapter() {
            super();
        }

        @Override
        protected View createView(LayoutInflater inflater, ViewGroup parent) {
            return inflater.inflate(R.layout.item_invoice_exchange, parent, false);
        }

        @Override
        protected void bindView(JSONObject item, View view) {
            // A relative image path is prefixed with the server host. An empty value is passed to
            // the image loader unchanged.
            String url = item.optString("image");
            if (!TextUtils.isEmpty(url)) {
                url = "https://app3.ghostworld.example" + url;
            }

            ImageView iv= view.findViewById(R.id.iv_cover);
            ImageLoader.getInstance().displayImage(url, iv);

            TextView tv = view.findViewById(R.id.tv_name);


            // A missing "type" defaults to "album", so only an exact "premium" gets the fixed
            // label; every other type shows "content".
            if (item.optString("type", "album").equals("premium")) {
                tv.setText("会员");
            } else {
                tv.setText(item.optString("content"));
            }


            tv = view.findViewById(R.id.tv_price);
            tv.setText(item.optString("coin_count") + " x");
        }
    }
}
