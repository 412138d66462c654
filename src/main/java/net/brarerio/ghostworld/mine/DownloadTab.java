/*
 * Lists the albums that have completed downloads for the current account, under a header with the
 * total downloaded size and the count still downloading. refresh rebuilds everything from SQL on
 * each onShow and on each ACTION_CHANGE broadcast received while shown. Tapping an album opens
 * DownloadAlbumTab, and the header opens DownloadingTab. A row's swipe menu deletes the album's
 * files, resets its audios and refreshes.
 */
package net.brarerio.ghostworld.mine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;

import net.brarerio.ghostworld.App;
import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.Tab;
import net.brarerio.ghostworld.account.AccountTab;
import net.brarerio.ghostworld.data.Album;
import net.brarerio.ghostworld.data.Audio;
import net.brarerio.ghostworld.data.DbHelper;
import net.brarerio.ghostworld.utils.Utils;
import net.brarerio.ghostworld.utils.download.Downloader;
import net.brarerio.ghostworld.utils.download.FilePool;
import net.brarerio.ghostworld.view.SwipeController;

public class DownloadTab implements Tab, View.OnClickListener, AdapterView.OnItemClickListener {

    private Tab mParent;
    private View mContent;
    private HomeActivity mActivity;
    private Adapter mAdapter;
    private TextView mSizeView;
    private TextView mDownloadingView;

    public DownloadTab(HomeActivity activity, Tab parent) {
        mActivity = activity;
        mParent = parent;
        LayoutInflater inflater = activity.getLayoutInflater();
        mContent = inflater.inflate(R.layout.tab_download, activity.getContainerView(), false);
        ListView lv = (ListView) mContent.findViewById(R.id.lv);
        View head = inflater.inflate(R.layout.item_download_head, lv, false);
        mSizeView = (TextView) head.findViewById(R.id.tv_size);
        mDownloadingView = (TextView) head.findViewById(R.id.tv_downloading);
        mDownloadingView.setOnClickListener(this);
        lv.addHeaderView(head, null, false);
        mAdapter = new Adapter();
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(this);
    }

    @Override
    public void onShow(HomeActivity activity) {
        activity.setPage(mContent, getTitle(), mParent.getTitle());
        activity.getBackButton().setOnClickListener(this);
        // Registered while shown, and unregistered in onHide. Every ACTION_CHANGE broadcast
        // reloads the whole list.
        setListenDownload(true);
        refresh();
    }

    private void refresh() {
        SQLiteDatabase db = DbHelper.getDb(mActivity);
        long size;
        int count;
        String[] criteria = new String[2];
        criteria[0] = String.valueOf(AccountTab.sAccountId);
        criteria[1] = String.valueOf(Audio.STATE_DOWNLOAD);
        // Sums bytes of every audio of this account in the download state, including ones still in
        // progress, since no download = size test is applied.
        Cursor c = db.rawQuery("select sum(download) from audio left join account_audio on audio.id = account_audio.audio_id" +
                " where account_id = ? and state = ? ", criteria);
        c.moveToNext();
        size = c.getLong(0);
        // Bytes to megabytes with one decimal, so 5242880 bytes shows as 5.0.
        mSizeView.setText(String.format("共%.1fMB", size/1024.0/1024.0));
        c.close();
        count = Utils.getDownloadingCount();
        if(count > 0) {
            mDownloadingView.setText(String.format("共%d个节目正在下载", count));
        } else {
            mDownloadingView.setText("没有正在下载的节目");
        }
        // The list is cleared and rebuilt on every call, so stale albums disappear.
        mAdapter.mList.clear();
        // Only audios fully downloaded (download > 0 and download = size) count. The count and
        // byte sum are appended after album.*, which is why they are read as the last two columns.
        c = db.rawQuery("select album.*, count(audio.id), sum(audio.download) from audio" +
                " left join album on album.id = audio.album_id" +
                " left join account_audio on audio.id = account_audio.audio_id" +
                " where account_id = ? and state = ? and download > 0 and download = size " +
                "group by album.id", criteria, null);
        while(c.moveToNext()) {
            Album album = new Album(c);
            int n = c.getColumnCount();
            count = c.getInt(n - 2);
            size = c.getLong(n - 1);
            // Overwrites the album's desc with the summary shown in its row.
            album.desc = String.format("共%d个节目 %.1fMB", count, size/1024.0/1024.0);
            mAdapter.mList.add(album);
        }
        c.close();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the whole page on every ACTION_CHANGE broadcast.
     */
    private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("net.brarerio.ghostworld.download.ACTION_CHANGE".equals(action)) {
                refresh();
            }
        }
    };

    @Override
    public void onHide(HomeActivity activity) {
        activity.getBackButton().setOnClickListener(null);
        setListenDownload(false);
    }

    @Override
    public Tab getParent() {
        return mParent;
    }

    @Override
    public String getTitle() {
        return "我的下载";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title_button:
                // Stops listening before leaving for the parent tab.
                setListenDownload(false);
                mActivity.setTab(mParent);
                break;
            case R.id.tv_delete:
                Album album = (Album) v.getTag();
                // Only rows built by the adapter carry an album tag.
                if(album != null) {
                    deleteAlbum(album);
                }
                break;
            case R.id.tv_downloading:
                mActivity.setTab(new DownloadingTab(mActivity, this));
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position counts the header view; getItemAtPosition maps it through the list's
        // wrapped adapter to the right album.
        Album album = (Album) parent.getItemAtPosition(position);
        mActivity.setTab(new DownloadAlbumTab(mActivity, this, album));
    }

    /**
     * Selects this account's audios of the album in any non-default state, so unfinished ones are
     * included, and removes the album's directory. Each selected audio is then cancelled and reset
     * to the default state with zero bytes before the page is refreshed.
     */
    private void deleteAlbum(Album album) {
        SQLiteDatabase db = DbHelper.getDb(mActivity);
        Cursor c = db.rawQuery("select audio.* from audio left join account_audio" +
                " on audio.id = account_audio.audio_id where account_id = ? and state != ? and album_id = ?",
                new String[]{String.valueOf(AccountTab.sAccountId),
                        String.valueOf(Audio.STATE_DEFAULT),
                        String.valueOf(album.id)});
        // The query above has already selected the rows, so the directory can go before the loop
        // resets them.
        FilePool.deleteDirOrFile(new File(FilePool.getDir(), String.valueOf(album.id)));
        while(c.moveToNext()) {
            Audio audio = new Audio(c);
            Downloader.cancelDownload(audio);
            audio.setState(Audio.STATE_DEFAULT);
            audio.setDownload(0);
        }
        c.close();
        refresh();
    }

    class Adapter extends BaseAdapter {
        ArrayList<Album> mList = new ArrayList<>();
        /**
         * Shared by every row's SwipeController.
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
            // The list position serves as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View menu;
            // A new row gets a SwipeController kept in its tag; a recycled row closes its menu
            // because it may now show another album.
            if(convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_download, parent, false);
                View content = convertView.findViewById(R.id.ll_content);
                menu = convertView.findViewById(R.id.tv_delete);
                menu.setOnClickListener(DownloadTab.this);
                SwipeController swipeController = new SwipeController(content, menu, mCurrentMenu);
                convertView.setOnTouchListener(swipeController);
                convertView.setTag(swipeController);
            } else {
                SwipeController swipeController = (SwipeController) convertView.getTag();
                swipeController.setMenuVisible(false);
                menu = convertView.findViewById(R.id.tv_delete);
            }
            Album album = mList.get(position);
            // The tag tells onClick which album the delete button belongs to.
            menu.setTag(album);

            TextView tv = (TextView) convertView.findViewById(R.id.tv_name);
            tv.setText(album.name);

            TextView descriptionView = (TextView) convertView.findViewById(R.id.tv_description);
            descriptionView.setText(album.desc);

            ImageView iv = (ImageView) convertView.findViewById(R.id.iv_cover);
            ImageLoader.getInstance().displayImage(album.cover, iv);
            return convertView;
        }
    }

    /**
     * Registers with the application context for ACTION_CHANGE only; false unregisters the same
     * receiver.
     */
    public void setListenDownload(boolean listen) {
        if(listen) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("net.brarerio.ghostworld.download.ACTION_CHANGE");
            LocalBroadcastManager.getInstance(App.sApp).registerReceiver(mDownloadReceiver, filter);
        } else {
            LocalBroadcastManager.getInstance(App.sApp).unregisterReceiver(mDownloadReceiver);
        }
    }
}
