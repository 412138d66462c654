/*
 * Shows a list of help titles and opens the chosen entry as a web page. The first onShow builds
 * the RecyclerView and requests all titles with this tab as the callback, so later shows reuse the
 * list already loaded. Each row carries its JSON entry as a tag. A click passes that entry to
 * showHelp, which fetches its detail by id, wraps the content in the HTML template and switches to
 * a WebPageTab.
 */
package net.brarerio.ghostworld.account;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.norroro.network.volley.Callback;
import com.norroro.network.volley.Network;

import java.util.ArrayList;
import java.util.Map;

import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.Tab;
import net.brarerio.ghostworld.utils.Constants;
import net.brarerio.ghostworld.utils.WebPageTab;
import net.brarerio.ghostworld.view.recyclerView.DividerDecor;
import net.brarerio.ghostworld.view.recyclerView.SimpleViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 帮助中心
 */
public class HelpTab implements Tab, View.OnClickListener, Callback {
    private HomeActivity mActivity;
    private Tab mParent;

    private View mView;
    private Adapter mAdapter;
    private View mEmptyView;


    public HelpTab(HomeActivity activity, Tab parent) {
        mActivity = activity;
        mParent = parent;
    }


    @Override
    public void onShow(HomeActivity activity) {
        // The title request is sent only together with the first inflation, so the list loads once
        // per tab instance.
        if (mView == null) {
            mView = activity.getLayoutInflater().inflate(R.layout.tab_account_help, activity.getContainerView(), false);

            RecyclerView rv = (RecyclerView) mView.findViewById(R.id.rv);
            rv.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
            rv.addItemDecoration(new DividerDecor());

            mAdapter = new Adapter();
            rv.setAdapter(mAdapter);


            mEmptyView = mView.findViewById(R.id.tv_empty);

            activity.setUserWaiting(true);
            Network.request("https://app3.api-host.example/api/v3/helps/all_titles", this);
        }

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
        return "帮助中心";
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {


            // Clicks from views without an id are treated as help rows. Their tag is the JSON set
            // in onBindViewHolder, and a row with no tag is ignored.
            case View.NO_ID: {
                JSONObject json = (JSONObject) v.getTag();

                if (json != null) {
                    showHelp(json);
                }

                break;
            }


            case R.id.tv_title_button: {


                mActivity.setTab(mParent);
                break;
            }

        }


    }

    @Override
    public void onResponse(JSONObject json, Map<String, String> headers, VolleyError error) {
        mActivity.setUserWaiting(false);

        // A failure while nothing is loaded yet just shows the empty view.
        if ((error != null) && (mAdapter.getItemCount() == 0)) {
            mEmptyView.setVisibility(View.VISIBLE);

        } else {
            // The helps array replaces the whole list. If it is absent, the list ends up empty and
            // the empty view is shown.
            JSONArray array = json.optJSONArray("helps");
            mAdapter.mList.clear();

            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    mAdapter.mList.add(array.optJSONObject(i));
                }
            }

            if (mAdapter.getItemCount() != 0) {
                mEmptyView.setVisibility(View.GONE);
            } else {
                mEmptyView.setVisibility(View.VISIBLE);
            }


            mAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Title and id come from the row's entry, and a missing id becomes 0 through optInt. If the
     * request fails or returns no help object, only the waiting state is cleared and no page
     * opens.
     */
    private void showHelp(JSONObject item) {
        final String title = item.optString("title");
        final int id = item.optInt("id");

        mActivity.setUserWaiting(true);
        Network.request(String.format("https://app3.api-host.example/api/v3/helps/%d/detail", id), new Callback() {
                    @Override
                    public void onResponse(JSONObject json, Map<String, String> headers, VolleyError error) {
                        mActivity.setUserWaiting(false);

                        if (error == null) {
                            JSONObject help = json.optJSONObject("help");
                            if (help != null) {
                                String content = help.optString("content");
                                content = String.format(Constants.HTML_TEMPLATE, content);


                                mActivity.setTab(new WebPageTab(mActivity, HelpTab.this, title, content));


                            }
                        }
                    }
                }

        );

    }


    /**
     * Rows are kept as raw JSON objects, and HelpTab fills mList directly before calling
     * notifyDataSetChanged.
     */
    class Adapter extends RecyclerView.Adapter<SimpleViewHolder> {
        ArrayList<JSONObject> mList = new ArrayList<JSONObject>();


        @Override
        public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row reports clicks to HelpTab, which routes views without an id to showHelp.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_help, parent, false);
            v.setOnClickListener(HelpTab.this);
            return new SimpleViewHolder(v);
        }


        @Override
        public void onBindViewHolder(SimpleViewHolder holder, int position) {
            JSONObject item = mList.get(position);

            // The root of item_help is cast to TextView, so that layout needs a TextView as its
            // root.
            TextView tv = (TextView) holder.itemView;
            tv.setText(item.optString("title"));

            tv.setTag(item);
        }


        @Override
        public int getItemCount() {
            return mList.size();
        }
    }


}
