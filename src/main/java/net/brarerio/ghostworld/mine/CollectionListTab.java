/*
 * Shows the audios saved in one named collection for the current account and lets the user play,
 * download, delete and reorder them. The constructor loads the rows once from the collection table
 * joined with audio, gives each audio its album, and builds the adapter with two header rows.
 * onShow and onHide register and unregister the download broadcast listener, and onShow also
 * refreshes the download and playing state; onClick handles each button in the page and its rows
 * by view id. Leaving reorder mode copies the list into SaveSort, which rewrites the sort column
 * on a pool thread.
 */
package net.brarerio.ghostworld.mine;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import net.brarerio.ghostworld.App;
import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.Tab;
import net.brarerio.ghostworld.account.AccountTab;
import net.brarerio.ghostworld.data.Album;
import net.brarerio.ghostworld.data.Audio;
import net.brarerio.ghostworld.data.DbHelper;
import net.brarerio.ghostworld.play.PlayerActivity;
import net.brarerio.ghostworld.player.Player;
import net.brarerio.ghostworld.utils.ConfirmCallback;
import net.brarerio.ghostworld.utils.MyLogger;
import net.brarerio.ghostworld.utils.NetworkMonitor;
import net.brarerio.ghostworld.utils.Utils;
import net.brarerio.ghostworld.utils.download.Downloader;
import net.brarerio.ghostworld.view.recyclerView.AudioRvAdapter;
import net.brarerio.ghostworld.view.recyclerView.DividerDecor;
import net.brarerio.ghostworld.view.recyclerView.DownloadListener;

// 显示收藏夹内容
public class CollectionListTab implements Tab, View.OnClickListener {

    private HomeActivity mActivity;
    private View mContent;
    private Tab mParent; // 父tab
    private AudioRvAdapter mAdapter;
    private String mCollectionName; // 收藏夹名字
    /**
     * Header button that switches between reorder and normal mode; onClick swaps its text between
     * 编辑 and 完成.
     */
    private TextView mOrderButton;

    public CollectionListTab(HomeActivity activity, Tab parent, String collectionName) {
        mActivity = activity;
        mParent = parent;
        mCollectionName = collectionName;
        LayoutInflater inflater = activity.getLayoutInflater();
        mContent = inflater.inflate(R.layout.tab_collection_list, activity.getContainerView(), false);
        RecyclerView rv = (RecyclerView) mContent.findViewById(R.id.rv);
        LinearLayoutManager lm = new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false);
        rv.setLayoutManager(lm);
        rv.addItemDecoration(new DividerDecor());
        mAdapter = new AudioRvAdapter(rv);
        // MODE_MENU is the normal list. The sort button switches the adapter to MODE_ORDER for
        // editing and back to MODE_MENU, which saves the order.
        mAdapter.setMode(AudioRvAdapter.MODE_MENU);
        mAdapter.setClickListener(this);
        SQLiteDatabase db = DbHelper.getDb(mActivity);
        // The left join with the audio_id not null filter keeps only rows that name an audio,
        // ordered by the stored sort value, so the list starts in the saved order; the name and
        // account id are bound as parameters.
        Cursor c = db.rawQuery("select audio.*, collection.sort from collection left join audio on audio.id = collection.audio_id" +
                " where collection.name=? and collection.audio_id is not null and collection.account_id = ?" +
                " order by sort asc", new String[]{collectionName, String.valueOf(AccountTab.sAccountId)});
        // Caches albums by id for this load, so each album is read with Album.readLocal once
        // however many of its audios are in the collection, and audios of the same album share one
        // Album object.
        SparseArray<Album> albumMap = new SparseArray<Album>();
        while (c.moveToNext()) {
            Audio audio = new Audio(c);
            Album album = albumMap.get(audio.albumId);
            if (album == null) {
                album = Album.readLocal(audio.albumId);
                albumMap.put(audio.albumId, album);
            }
            audio.album = album;
            mAdapter.addAudio(audio);
        }
        c.close();
        // Two headers are added in order: a tip row with the collection name, then the list
        // toolbar, whose add button is hidden and whose download-all and sort buttons report to
        // this tab's onClick.
        View head = inflater.inflate(R.layout.item_tip_head, rv, false);
        ((TextView) head).setText(mCollectionName);
        mAdapter.addHeaderView(head);
        head = inflater.inflate(R.layout.item_audio_list_head, rv, false);
        head.findViewById(R.id.tv_add).setVisibility(View.GONE);
        head.findViewById(R.id.tv_download).setOnClickListener(this);
        mOrderButton = (TextView) head.findViewById(R.id.tv_sort);
        mOrderButton.setOnClickListener(this);
        mOrderButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_order, 0, 0, 0);
        mOrderButton.setText("编辑");
        mAdapter.addHeaderView(head);
        rv.setAdapter(mAdapter);
        // This listener is registered while the tab shows, and unregistered in onHide.
        mDownloadListener = new DownloadListener(mAdapter);
    }

    @Override
    public void onShow(HomeActivity activity) {
        // The parent's title goes on the back button, which this tab takes over until onHide.
        activity.setPage(mContent, getTitle(), mParent.getTitle());
        activity.getBackButton().setOnClickListener(this);
        LocalBroadcastManager.getInstance(App.sApp).registerReceiver(mDownloadListener, DownloadListener.INTENT_FILTER);
        // Downloads that went on while hidden are read back.
        for (Audio audio : mAdapter.getAudioList()) {
            audio.syncDownloadInfo();
        }
        mAdapter.notifyDataSetChanged();
        // Marks the audio the player holds, but only if the service is present and has a player,
        // so that row is drawn as playing.
        if (App.sApp.mService != null) {
            Player player = App.sApp.mService.getPlayer();
            if (player != null) {
                mAdapter.setPlayingAudio(player.getAudio().id);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onHide(HomeActivity activity) {
        activity.getBackButton().setOnClickListener(null);
        LocalBroadcastManager.getInstance(App.sApp).unregisterReceiver(mDownloadListener);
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
                // This pairs with the registration in onShow.
                LocalBroadcastManager.getInstance(App.sApp).unregisterReceiver(mDownloadListener);
                break;
            case R.id.tv_delete:
            case R.id.iv_delete:
                // The tag holds the row's Audio; a null tag is ignored.
                Audio audio = (Audio) v.getTag();
                if (audio != null) {
                    delete(audio);
                }
                break;
            case R.id.ll_content:
                audio = (Audio) v.getTag();
                Intent intent = new Intent(mActivity, PlayerActivity.class);
                intent.putExtra("audio", audio.id);
                // When the service is present, the collection name is stored in the account
                // preferences under playing_colleciton, written only if it differs from the stored
                // one, before the playing album is set to -3.
                if (App.sApp.mService != null) {
                    SharedPreferences sp = Utils.getAccountSp(mActivity);
                    String collection = sp.getString("playing_colleciton", null);
                    if (!TextUtils.equals(mCollectionName, collection)) {
                        sp.edit().putString("playing_colleciton", mCollectionName).apply();
                    }
                    App.sApp.mService.setPlayingAlbum(-3);
                }
                mActivity.startActivity(intent);
                break;
            case R.id.iv_download:
                audio = (Audio) v.getTag();
                // A tap toggles: an audio not in STATE_DOWNLOAD starts downloading, and one in
                // that state is cancelled.
                if (audio.state != Audio.STATE_DOWNLOAD) {
                    // On a mobile connection the download waits for the user's answer in the
                    // prompt, and declining leaves the audio untouched; the refresh after this
                    // branch redraws the row at once, and the callback redraws it again after a
                    // confirmed start.
                    if (NetworkMonitor.getNetworkType(mActivity) == ConnectivityManager.TYPE_MOBILE) {
                        final Audio target = audio;
                        Utils.promptDataChannelForDownload(mActivity, new ConfirmCallback() {
                            @Override
                            public void onDismiss(boolean confirm) {
                                if (confirm) {
                                    Downloader.download(target);
                                    mAdapter.updateAudioById(target.id);
                                }
                            }
                        });
                    } else {
                        Downloader.download(audio);
                    }
                } else {
                    Downloader.cancelDownload(audio);
                }
                mAdapter.updateAudioById(audio.id);
                break;
            case R.id.tv_download:
                // Download-all starts every audio in the list, behind the same mobile-data prompt
                // as the single download.
                if (NetworkMonitor.getNetworkType(mActivity) == ConnectivityManager.TYPE_MOBILE) {
                    Utils.promptDataChannelForDownload(mActivity, new ConfirmCallback() {
                        @Override
                        public void onDismiss(boolean confirm) {
                            if (confirm) {
                                for (Audio audio : mAdapter.getAudioList()) {
                                    Downloader.download(audio);
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                } else {
                    for (Audio audio2 : mAdapter.getAudioList()) {
                        Downloader.download(audio2);
                    }
                    mAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.tv_sort:
                // Going from MODE_ORDER back to MODE_MENU saves the order shown at that moment.
                if (mAdapter.getMode() == AudioRvAdapter.MODE_ORDER) {
                    mAdapter.setMode(AudioRvAdapter.MODE_MENU);
                    mOrderButton.setText("编辑");
                    SaveSort ss = new SaveSort(mAdapter.getAudioList());
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(ss);
                } else {
                    mAdapter.setMode(AudioRvAdapter.MODE_ORDER);
                    mOrderButton.setText("完成");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Removes only this audio's row from this collection for the current account, then drops it
     * from the adapter; the audio table and other collections are not touched.
     */
    private void delete(Audio audio) {
        SQLiteDatabase db = DbHelper.getDb(mActivity);
        db.delete("collection", "name=? and audio_id=? and account_id=?",
                new String[]{mCollectionName, String.valueOf(audio.id), String.valueOf(AccountTab.sAccountId)});
        mAdapter.deleteAudio(audio);
    }

    private DownloadListener mDownloadListener;

    /**
     * Rewrites the sort column so that it grows strictly in the order the list has after editing,
     * writing only rows whose stored value breaks that order.
     */
    class SaveSort implements Runnable {
        static final String TAG = "SaveSort";
        ArrayList<Audio> mAudios;
        SQLiteDatabase mDb;
        String[] mColumns;
        String[] mCriteria;

        /**
         * The list is copied, so later changes to the adapter's list don't alter the order being
         * saved. mCriteria follows the where clause order of account id, collection name and audio
         * id, and getSort and setSort fill in the audio id on each call.
         */
        SaveSort(ArrayList<Audio> list) {
            mAudios = new ArrayList<>();
            mAudios.addAll(list);
            mDb = DbHelper.getDb(mActivity);
            mColumns = new String[]{"sort"};
            mCriteria = new String[3];
            mCriteria[0] = String.valueOf(AccountTab.sAccountId);
            mCriteria[1] = mCollectionName;
        }

        @Override
        public void run() {
            // count holds the highest sort kept or assigned so far. A row whose stored sort is not
            // above count gets count plus one; otherwise its sort is kept and becomes the new
            // count. Example: stored sorts 3, 1, 5, 5 in the new order become 3, 4, 5, 6, and only
            // the second and fourth rows are written. Audios with no matching row (-1) are skipped
            // and leave count as it is.
            for (int i = 0, count = 0, sort; i < mAudios.size(); i++) {
                Audio audio = mAudios.get(i);
                sort = getSort(audio.id);
                if (sort != -1) {
                    if (sort <= count) {
                        setSort(audio.id, ++count);
                        MyLogger.d(TAG, String.format("%d %d->%d", i, sort, count));
                    } else {
                        MyLogger.d(TAG, String.format("%d %d->%d", i, sort, sort));
                        count = sort;
                    }
                }
            }
        }

        /**
         * Returns the stored sort for the audio in this collection and account, or -1 when no row
         * matches.
         */
        private int getSort(int id) {
            mCriteria[2] = String.valueOf(id);
            Cursor cursor = mDb.query("collection", mColumns, "account_id=? and name=? and audio_id=?", mCriteria, null, null, null);
            int sort = -1;
            if (cursor.moveToNext()) {
                sort = cursor.getInt(0);
            }
            cursor.close();
            return sort;
        }

        /**
         * Writes the new sort into the same row getSort read, reusing mCriteria with the id in its
         * last slot.
         */
        private void setSort(int id, int sort) {
            mCriteria[2] = String.valueOf(id);
            ContentValues cv = new ContentValues();
            cv.put("sort", sort);
            mDb.update("collection", cv, "account_id=? and name=? and audio_id=?", mCriteria);
        }
    }
}
