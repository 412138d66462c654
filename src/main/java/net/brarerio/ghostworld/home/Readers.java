/*
 * Shows a grid of readers with name and avatar, and on a tap fetches that reader's albums and
 * opens them in a HostClick tab. setData stores the readers array in the inner adapter, which
 * reads it on every getCount and getView call. The fetch posts the reader id as a form parameter
 * and hands the raw response string and the reader's name to HostClick.
 */
package net.brarerio.ghostworld.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.android.volley.VolleyError;
import com.norroro.network.volley.Network;

import java.util.HashMap;
import java.util.Map;

import net.brarerio.ghostworld.App;
import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.Tab;
import net.brarerio.ghostworld.utils.MyLogger;
import net.brarerio.ghostworld.utils.ToastUtil;
import net.brarerio.ghostworld.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class Readers implements Tab, View.OnClickListener {

    private HomeActivity mActivity;
    private View mContent;
    private Tab mParent;
    private Adapter mAdapter;

    public Readers(HomeActivity activity, Tab parent) {
        mActivity = activity;
        mParent = parent;

        LayoutInflater inflater = activity.getLayoutInflater();
        mContent = inflater.inflate(R.layout.tab_home_readers, activity.getContainerView(), false);

        GridView gv = (GridView) mContent.findViewById(R.id.gv);
        mAdapter = new Adapter();
        gv.setAdapter(mAdapter);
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
        return "主播";
    }

    public void setData(JSONObject data) {
        // Replaces the array the grid reads from; a missing readers key leaves it null, which the
        // adapter treats as empty.
        mAdapter.mArray = data.optJSONArray("readers");
    }

    @Override
    public void onClick(View v) {
        mActivity.setTab(mParent);
    }

    /**
     * Backed directly by a JSONArray, so each position is an array index and also serves as the
     * item id.
     */
    class Adapter extends BaseAdapter {

        JSONArray mArray;

        @Override
        public int getCount() {
            // A null array yields 0 items, so the grid can be attached before setData runs.
            return mArray == null ? 0 : mArray.length();
        }

        @Override
        public Object getItem(int position) {
            return mArray.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final JSONObject item = mArray.optJSONObject(position);
            // Recycled rows are reused, so name, avatar and click listener are set again on every
            // call to match the current position.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_reader, parent, false);
            }
            Utils.setText(convertView, R.id.tv_name, item.optString("name"));
            Utils.setAvatar(convertView, R.id.iv_avatar, item.optJSONObject("avatar"));
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the id and name of the item captured for this row.
                    hostClick(item.optString("id"),item.optString("name"));
                }
            });
            return convertView;
        }
    }

    /**
     * Puts the activity in the waiting state until the post finishes, whether it succeeds or
     * fails.
     */
    private void hostClick(String id, final String name) {
        mActivity.setUserWaiting(true);
        Map<String, String> params = new HashMap<>();
        params.put("readers_id", id);
        Network.postNewComment(App.sApp, "http://api.audioapp.example/index.php?s=/Api/App/getReadersAlbums", params, new Network.PostCommentResponseListener() {
            @Override
            public void requestStarted() {
            }

            @Override
            public void requestCompleted(String response) {
                MyLogger.i("response", "requestCompleted: " + response);
                mActivity.setUserWaiting(false);
                // The new tab has this one as parent, so its back button returns to the reader
                // grid.
                HostClick hostClick = new HostClick(mActivity, Readers.this);
                hostClick.setData(response, name);
                mActivity.setTab(hostClick);
            }

            @Override
            public void requestEndedWithError(VolleyError error) {
                mActivity.setUserWaiting(false);
                // Every failure shows the same network-check toast, whatever the error.
                ToastUtil.showToast("请检查网络！");

            }


        });
    }

}
