/*
 * Lets the user tick audios from a list that the previous screen put in the static sAudios field,
 * then hands the picked ones to PickCollectionActivity the same way. Choices are kept as adapter
 * indices in a sorted set, and every toggle refreshes the list's checkboxes. The select-all
 * button's label is kept in step with whether every row is ticked.
 */
package net.brarerio.ghostworld.mine;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TreeSet;

import net.brarerio.ghostworld.BaseActivity;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.data.Audio;

public class PickAudioActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Must be set before this activity starts; the adapter treats null as an empty list.
     */
    public static ArrayList<Audio> sAudios;
    /**
     * Indices into sAudios, not ListView positions, since the header is already subtracted.
     * Iterating the sorted set yields the picked audios in list order.
     */
    private TreeSet<Integer> mSelected;
    private Adapter mAdapter;
    private TextView mAllButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_audio);

        Adapter adapter = new Adapter();
        mSelected = new TreeSet<>();

        ListView listView = (ListView) findViewById(R.id.lv);
        listView.setOnItemClickListener(this);
        View head = getLayoutInflater().inflate(R.layout.item_tip_head, listView, false);
        listView.addHeaderView(head);
        listView.setAdapter(adapter);
        mAdapter = adapter;

        findViewById(R.id.iv_button_left).setOnClickListener(this);
        mAllButton = (TextView) findViewById(R.id.tv_all);
        mAllButton.setOnClickListener(this);
        findViewById(R.id.tv_next).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the static reference so the list is not kept after this screen is gone; a screen
        // only rebuilt (e.g. rotation) keeps it.
        if (isFinishing()) {
            sAudios = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_button_left:
                finish();
                break;
            case R.id.tv_all:
                // Toggles between selecting nothing and selecting everything. For example, with 3
                // audios and 2 ticked, the counts differ, so indices 0 to 2 are added; indices
                // already in the set are not duplicated, and the label switches to the
                // clear-selection text.
                if (mSelected.size() == mAdapter.getCount()) {
                    mSelected.clear();
                    mAllButton.setText("全部选择");
                } else {
                    for (int i = 0; i < mAdapter.getCount(); ++i) {
                        mSelected.add(i);
                    }
                    mAllButton.setText("清空选择");
                }
                mAdapter.notifyDataSetChanged();
                break;
            case R.id.tv_next:
                // With nothing ticked, the button does nothing. Otherwise, this screen finishes
                // after launching the next one, so going back from PickCollectionActivity skips
                // the picker.
                if (mSelected.size() != 0) {
                    ArrayList<Audio> audios = new ArrayList<>();
                    for (Integer i : mSelected) {
                        audios.add((Audio) mAdapter.getItem(i));
                    }
                    PickCollectionActivity.sAudios = audios;
                    Intent intent = new Intent(this, PickCollectionActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // the list header occupies position 0
        position -= 1;
        if (position < 0) {
            return;
        }
        if (mSelected.contains(position)) {
            mSelected.remove(position);
        } else {
            mSelected.add(position);
        }
        mAdapter.notifyDataSetChanged();
        // The label is compared with the clear-selection text so it is reset only when it
        // currently shows that text, for example after one row is unticked from a full selection.
        if (mSelected.size() == mAdapter.getCount()) {
            mAllButton.setText("清空选择");
        } else if ("清空选择".equals(mAllButton.getText())) {
            mAllButton.setText("全部选择");
        }
    }

    /**
     * Reads sAudios directly, so getItem and getView are reached only while getCount is nonzero
     * and the list is set.
     */
    class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return sAudios == null ? 0 : sAudios.size();
        }

        @Override
        public Object getItem(int position) {
            return sAudios.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pick_audio, parent, false);
            }

            Audio audio = sAudios.get(position);

            TextView v = (TextView) convertView.findViewById(R.id.tv_name);
            v.setText(audio.name);

            CheckBox cb = (CheckBox) convertView.findViewById(R.id.cb);
            // Checked state comes from mSelected on every bind, so recycled rows never keep
            // another row's tick.
            cb.setChecked(mSelected.contains(position));

            return convertView;
        }
    }
}
