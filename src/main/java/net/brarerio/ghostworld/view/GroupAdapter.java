/*
 * Feeds an album grid from a JSONArray. The count comes from the array length. Each cell inflates
 * item_album only when there is no view to reuse, and Utils writes the album's name and cover
 * object into it.
 */
package net.brarerio.ghostworld.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Grid of albums (name and cover); getItem gives the album object. A null array is empty.
 */
public class GroupAdapter extends BaseAdapter {

    private final JSONArray mAlbums;

    public GroupAdapter(JSONArray albums) {
        mAlbums = albums;
    }

    @Override
    public int getCount() {
        // With a null array the count is 0, so the list never asks getItem or getView for a
        // position.
        return mAlbums == null ? 0 : mAlbums.length();
    }

    @Override
    public Object getItem(int position) {
        // optJSONObject gives null for an entry that is not an object or is out of range.
        return mAlbums.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids are not stable across a change to the array.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JSONObject item = mAlbums.optJSONObject(position);

        // Reuses a recycled cell when there is one; it is filled again below, so nothing from its
        // old album stays.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_album, parent, false);
        }

        // optString gives an empty string when "name" is missing.
        Utils.setText(convertView, R.id.tv_name, item.optString("name"));
        Utils.setImage(convertView, R.id.iv_cover, item.optJSONObject("cover"));
        return convertView;
    }
}
