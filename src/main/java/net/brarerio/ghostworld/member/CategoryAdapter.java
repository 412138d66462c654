/*
 * Shows a list of JSON objects as rows of R.layout.item_program, one with a name and a cover each.
 */
package net.brarerio.ghostworld.member;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.utils.Utils;

import org.json.JSONObject;

/**
 * Rows of the member categories: each an album or a group (cover and name). MemberTab fills
 * getList().
 */
public class CategoryAdapter extends BaseAdapter {

    /**
     * getList returns this list itself, not a copy, so callers change it in place and then must
     * call notifyDataSetChanged.
     */
    private ArrayList<JSONObject> mList = new ArrayList<>();

    public ArrayList<JSONObject> getList() {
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
        // The position is used as the id, so ids are not stable when rows move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_program, parent, false);
        }

        JSONObject item = mList.get(position);
        // optString gives "" when "name" is missing; optJSONObject gives null when "cover" is
        // missing or is not an object.
        Utils.setText(convertView, R.id.tv_name, item.optString("name"));
        Utils.setImage(convertView, R.id.iv_cover, item.optJSONObject("cover"));
        return convertView;
    }
}
