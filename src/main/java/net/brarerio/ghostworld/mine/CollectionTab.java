/*
 * Lists the current account's collections by name with their audio counts, and opens or deletes
 * them. onShow reloads the list from the collection table each time the tab appears, so changes
 * made in a CollectionListTab show up on return. Tapping a row opens a new CollectionListTab with
 * this tab as its parent, and the delete button in a row's swipe menu removes the whole
 * collection.
 */
package net.brarerio.ghostworld.mine;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.Tab;
import net.brarerio.ghostworld.account.AccountTab;
import net.brarerio.ghostworld.data.Collection;
import net.brarerio.ghostworld.data.DbHelper;
import net.brarerio.ghostworld.view.SwipeController;

// 收藏夹列表
public class CollectionTab implements Tab, View.OnClickListener, AdapterView.OnItemClickListener {

    private HomeActivity mActivity;
    private View mContent;
    private Tab mParent;
    private Adapter mAdapter;

    public CollectionTab(HomeActivity activity, Tab parent) {
        mActivity = activity;
        mParent = parent;
        LayoutInflater inflater = activity.getLayoutInflater();
        mContent = inflater.inflate(R.layout.tab_collection, activity.getContainerView(), false);
        mAdapter = new Adapter();
        ListView lv = (ListView) mContent.findViewById(R.id.lv);
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(this);
    }

    @Override
    public void onShow(HomeActivity activity) {
        activity.setPage(mContent, getTitle(), mParent.getTitle());
        activity.getBackButton().setOnClickListener(this);
        // The list is rebuilt from scratch on every show. Grouping by name gives one entry per
        // collection; count(audio_id) skips rows whose audio_id is null, so such rows still make a
        // collection appear but add nothing to its count.
        mAdapter.mList.clear();
        SQLiteDatabase db = DbHelper.getDb(mActivity);
        Cursor c = db.query("collection", new String[]{"name", "count(audio_id)"},
                "account_id=?", new String[]{String.valueOf(AccountTab.sAccountId)}, "name", null, null);
        while (c.moveToNext()) {
            Collection collection = new Collection(c);
            mAdapter.mList.add(collection);
        }
        c.close();
        mAdapter.notifyDataSetChanged();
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
        return "我的听单";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title_button:
                mActivity.setTab(mParent);
                break;
            case R.id.tv_delete:
                // Deletes every row of the named collection for the current account, with all its
                // audios; the list is refreshed even when the tag is null.
                Collection c = (Collection) v.getTag();
                if (c != null) {
                    SQLiteDatabase db = DbHelper.getDb(mActivity);
                    db.delete("collection", "name=? and account_id=?", new String[]{c.name, String.valueOf(AccountTab.sAccountId)});
                    mAdapter.mList.remove(c);
                }
                mAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Collection c = (Collection) parent.getItemAtPosition(position);
        // A new list tab is built on each tap, so its constructor queries the collection again.
        mActivity.setTab(new CollectionListTab(mActivity, this, c.name));
    }

    /**
     * Rows are Collection objects, and the item id is simply the position.
     */
    class Adapter extends BaseAdapter {

        ArrayList<Collection> mList = new ArrayList<>();
        /**
         * One CurrentMenu is shared by every row's SwipeController.
         */
        SwipeController.CurrentMenu mCurrentMenu = new SwipeController.CurrentMenu();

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
            View menu;
            // A new row keeps its SwipeController as the view tag so that a recycled row can reach
            // it; a recycled row's menu is hidden first, so a menu left open does not show on the
            // item bound next.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_collection, parent, false);
                menu = convertView.findViewById(R.id.tv_delete);
                View content = convertView.findViewById(R.id.ll_content);
                menu.setOnClickListener(CollectionTab.this);
                SwipeController swipeController = new SwipeController(content, menu, mCurrentMenu);
                convertView.setOnTouchListener(swipeController);
                convertView.setTag(swipeController);
            } else {
                SwipeController swipeController = (SwipeController) convertView.getTag();
                swipeController.setMenuVisible(false);
                menu = convertView.findViewById(R.id.tv_delete);
            }
            Collection c = mList.get(position);
            // The delete button is tagged again on every bind, so onClick gets the collection the
            // row shows now.
            menu.setTag(c);
            TextView tv = (TextView) convertView.findViewById(R.id.tv_name);
            tv.setText(c.name);
            tv = (TextView) convertView.findViewById(R.id.tv_description);
            tv.setText(c.count + "个声音");
            return convertView;
        }
    }
}
