/*
 * Implements the seasonal-stories page, which shows a grid of album cards built from the "seasons"
 * array of a JSON object handed in through setData. The back button returns to the parent tab,
 * whose title is shown as the back label.
 */
package net.brarerio.ghostworld.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.Tab;
import net.brarerio.ghostworld.utils.MyLogger;
import net.brarerio.ghostworld.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class Season implements Tab, View.OnClickListener {

    private View mContent;
    private HomeActivity mActivity;
    private Tab mParent;
    private Adapter mAdapter;

    private JSONObject mData;

    public Season(HomeActivity activity, Tab parent) {
        mActivity = activity;
        mParent = parent;

        // The layout and the grid are inflated in the constructor, so a Season tab is ready to
        // show before any data arrives.
        LayoutInflater inflater = activity.getLayoutInflater();
        mContent = inflater.inflate(R.layout.tab_home_season, activity.getContainerView(), false);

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
        return "季播故事";
    }

    /**
     * Only the array reference is swapped here. A missing "seasons" key sets it to null, which
     * getCount reports as zero items.
     */
    public void setData(JSONObject data) {
        mAdapter.mArray = data.optJSONArray("seasons");
    }

    /**
     * This listener is attached only to the back button in onShow, so every click it receives
     * returns to the parent.
     */
    @Override
    public void onClick(View v) {
        mActivity.setTab(mParent);
    }

    class Adapter extends BaseAdapter {

        JSONArray mArray;

        @Override
        public int getCount() {
            // A null array means no data has been set yet, or the data had no seasons, and either
            // way the grid stays empty.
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
            JSONObject item = mArray.optJSONObject(position);

            // Recycled cells are reused, and every field is rewritten below so no values carry
            // over from an earlier position.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.item_album, parent, false);
            }

            Utils.setText(convertView, R.id.tv_name, item.optString("name"));
            Utils.setImage(convertView, R.id.iv_cover, item.optJSONObject("cover"));
            // Each time a cell is bound, the season name is written to the error log.
            MyLogger.e("季节故事", "p==========" + item.optString("name"));
            return convertView;
        }
    }
}
