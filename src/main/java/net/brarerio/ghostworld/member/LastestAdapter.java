/*
 * Adapts a mixed list for a ListView. JSONObject entries are drawn as album rows with name,
 * description, writers, readers and cover. Any other entry is drawn as a date section header
 * showing its String.valueOf text. The view-type and isEnabled overrides make headers use their
 * own layout and take no clicks.
 */
package net.brarerio.ghostworld.member;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.utils.Utils;

import org.json.JSONObject;

public class LastestAdapter extends BaseAdapter {

    private ArrayList<Object> mList = new ArrayList<>();

    /**
     * Returns the live backing list, not a copy. Entries a caller adds or removes show up after
     * notifyDataSetChanged is called on this adapter.
     */
    public ArrayList<Object> getList() {
        return mList;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object o = mList.get(position);
        // Whether the entry is a JSONObject picks both the layout and the binding. It matches the
        // split in getItemViewType, so a recycled view always has the layout expected here.
        boolean isAlbum = o instanceof JSONObject;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            if (isAlbum) {
                convertView = inflater.inflate(R.layout.item_member_lastest, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.item_section_date, parent, false);
            }
        }

        if (isAlbum) {
            JSONObject item = (JSONObject) o;

            Utils.setText(convertView, R.id.tv_name, item.optString("name"));
            Utils.setText(convertView, R.id.tv_brief, item.optString("description"));
            Utils.setText(convertView, R.id.tv_author, item.optJSONArray("writers"));
            Utils.setText(convertView, R.id.tv_reader, item.optJSONArray("readers"));
            Utils.setImage(convertView, R.id.iv_cover, item.optJSONObject("cover"));
        } else {
            // The header layout's root is cast straight to a TextView, so item_section_date must
            // have a TextView as its root.
            TextView tv = (TextView) convertView;
            tv.setText(String.valueOf(o));
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types let the ListView recycle album rows and header rows separately. The
        // convertView passed to getView then always has the layout that matches its position's
        // entry.
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers are disabled, so they cannot be clicked or selected. Only album rows react to
        // taps.
        Object item = mList.get(position);
        return item instanceof JSONObject;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = mList.get(position);
        return item instanceof JSONObject ? 0 : 1;
    }
}
