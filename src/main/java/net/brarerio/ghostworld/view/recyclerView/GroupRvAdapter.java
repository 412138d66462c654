/*
 * Shows album JSON objects in a RecyclerView, preceded by any number of header views. Positions
 * below the header count map to headers, and the rest map into mList shifted by that count. View
 * types encode the header index as a negative number so onCreateViewHolder can fetch the matching
 * header view. Callers fill the list through getList and must notify the adapter themselves.
 */
package net.brarerio.ghostworld.view.recyclerView;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.brarerio.ghostworld.R;

import org.json.JSONObject;

public class GroupRvAdapter extends RecyclerView.Adapter<AlbumViewHolder> {

    private ArrayList<JSONObject> mList = new ArrayList<>();
    private ArrayList<View> mHeaderViews = new ArrayList<>();
    private View.OnClickListener mClickListener;

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AlbumViewHolder holder;
        if (viewType < 0) {
            holder = new AlbumViewHolder(mHeaderViews.get(-1 - viewType));
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album, parent, false);
            // The listener is attached only when a view is created, so setClickListener must be
            // called before items are first created.
            view.setOnClickListener(mClickListener);
            holder = new AlbumViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(AlbumViewHolder holder, int position) {
        if (position >= mHeaderViews.size()) {
            JSONObject json = mList.get(position - mHeaderViews.size());
            holder.itemView.setTag(json);
            TextView tv_name = (TextView) holder.itemView.findViewById(R.id.tv_name);
            tv_name.setText(json.optString("name"));

            String url = null;
            JSONObject cover = json.optJSONObject("cover");
            if (cover != null) {
                url = cover.optString("original");
                if (!TextUtils.isEmpty(url)) {
                    // Relative cover paths get the server prefix; without a cover, url stays null
                    // and is still passed to displayImage.
                    url = "https://app-server.example" + url;
                }
            }
            ImageLoader.getInstance().displayImage(url, (ImageView) holder.itemView.findViewById(R.id.iv_cover));
        }
    }

    @Override
    public int getItemCount() {
        return mList.size() + mHeaderViews.size();
    }

    @Override
    public int getItemViewType(int pos) {
        int headerCount = mHeaderViews.size();
        // Header i gets type -i-1 (0 → -1, 1 → -2), and all items share type 0. Header views are
        // used as they are, so each header appears once.
        return pos < headerCount ? (-pos - 1) : 0;
    }


    public ArrayList<JSONObject> getList() {
        return mList;
    }

    public void addHeaderView(View view) {
        mHeaderViews.add(view);
    }

    public void clearHeaders() {
        mHeaderViews.clear();
    }

    public void setClickListener(View.OnClickListener listener) {
        mClickListener = listener;
    }
}
