/*
 * Shows one album's audios for the current account. The constructor loads every audio row of the
 * album into mAudios but adds only fully downloaded ones to the adapter, so mAudios is the full
 * set and the adapter holds the visible subset. The action button calls setAll to switch between
 * finished audios and all of them. onShow registers DownloadMonitor and replays a change notice
 * for each audio, and onHide unregisters it. The monitor applies download broadcasts to both
 * collections and inserts newly finished audios in id order.
 */
package net.brarerio.ghostworld.mine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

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
import net.brarerio.ghostworld.player.PlayerService;
import net.brarerio.ghostworld.utils.ConfirmCallback;
import net.brarerio.ghostworld.utils.Constants;
import net.brarerio.ghostworld.utils.NetworkMonitor;
import net.brarerio.ghostworld.utils.Utils;
import net.brarerio.ghostworld.utils.download.Downloader;
import net.brarerio.ghostworld.utils.download.FilePool;
import net.brarerio.ghostworld.view.recyclerView.AudioRvAdapter;
import net.brarerio.ghostworld.view.recyclerView.DividerDecor;
import net.brarerio.ghostworld.view.recyclerView.DownloadListener;

public class DownloadAlbumTab implements Tab, View.OnClickListener {

    private Tab mParent;
    private HomeActivity mActivity;
    private Album mAlbum;
    private View mContent;
    private TextView mActionButton;
    private View mCollectionButton;
    private View mDownloadAllButton;
    private Adapter mAdapter;
    private DownloadMonitor mDownloadMonitor;
    /**
     * False while the adapter holds only completed downloads; true once setAll(true) has added the
     * rest of mAudios.
     */
    private boolean isAll;
    /**
     * Every audio of the album keyed by id, whatever its download state; the adapter's items are
     * taken from these.
     */
    private SparseArray<Audio> mAudios;

    public DownloadAlbumTab(HomeActivity activity, Tab parent, Album album) {
        mAlbum = album;
        // Called before isReverse is read further down in this constructor.
        mAlbum.sync(AccountTab.sAccountId);
        mActivity = activity;
        mParent = parent;
        mActionButton = mActivity.getActionButton();
        LayoutInflater inflater = activity.getLayoutInflater();
        mContent = inflater.inflate(R.layout.tab_download_album, activity.getContainerView(), false);
        RecyclerView rv = (RecyclerView) mContent.findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false));
        rv.addItemDecoration(new DividerDecor());
        mAdapter = new Adapter(rv);
        mAdapter.setClickListener(this);
        mAdapter.setMode(AudioRvAdapter.MODE_MENU);
        // The receiver is registered in onShow and unregistered in onHide.
        mDownloadMonitor = new DownloadMonitor();
        // The first header shows the album name; the second holds the collection, download-all and
        // sort buttons, with download-all hidden until setAll(true).
        View head = inflater.inflate(R.layout.item_tip_head, rv, false);
        ((TextView) head).setText(album.name);
        mAdapter.addHeaderView(head);
        head = inflater.inflate(R.layout.item_audio_list_head, rv, false);
        mCollectionButton = head.findViewById(R.id.tv_add);
        mCollectionButton.setOnClickListener(this);
        mDownloadAllButton = head.findViewById(R.id.tv_download);
        mDownloadAllButton.setVisibility(View.GONE);
        mDownloadAllButton.setOnClickListener(this);
        head.findViewById(R.id.tv_sort).setOnClickListener(this);
        mAdapter.addHeaderView(head);
        rv.setAdapter(mAdapter);
        mAudios = new SparseArray<>();
        SQLiteDatabase db = DbHelper.getDb(mActivity);
        String selection = "album_id=?";
        String[] args = new String[1];
        args[0] = String.valueOf(album.id);
        //初始化
        Cursor c = db.query("audio", null, selection, args, null, null, null);
        while(c.moveToNext()) {
            Audio audio = new Audio(c);
            audio.album = album;
            mAudios.put(audio.id, audio);
            //logic: if (download = size > 0 && state == 1, show on list, others only put into map.
            if (audio.size > 0 && audio.size == audio.download && audio.state == Audio.STATE_DOWNLOAD) {
                // A reversed album inserts each row at index 0, so cursor order 1,2,3 becomes
                // 3,2,1 in the list.
                if(album.isReverse) {
                    mAdapter.addAudio(0, audio);
                } else {
                    mAdapter.addAudio(audio);
                }

            }
        }
        c.close();
    }

    @Override
    public void onShow(HomeActivity activity) {
        activity.setPage(mContent, getTitle(), mParent.getTitle());
        activity.getBackButton().setOnClickListener(this);
        mActionButton.setVisibility(View.VISIBLE);
        mActionButton.setOnClickListener(this);
        //订阅下载通知
        LocalBroadcastManager.getInstance(activity).registerReceiver(mDownloadMonitor, DownloadListener.INTENT_FILTER);
        // Downloads that went on while hidden are read back as their change notices would be.
        for (int i = 0; i < mAudios.size(); i++) {
            // Each synthesized intent carries the audio id under "audio", the extra the monitor
            // reads, so every audio resyncs and either refreshes its row or is inserted if it
            // finished.
            mDownloadMonitor.onReceive(activity, new Intent(Downloader.ACTION_CHANGE).putExtra("audio", mAudios.keyAt(i)));
        }
        PlayerService service = App.sApp.mService;
        if(service != null && service.getPlayer() != null) {
            Player player = service.getPlayer();
            // Marks the player's current audio, then redraws all rows so the mark shows.
            mAdapter.setPlayingAudio(player.getAudio().id);
            mAdapter.notifyDataSetChanged();
        }
        // Runs after the replay above, because the monitor may have added rows that change the
        // visible count.
        updateAllButton();
        // The collection button is hidden for the default account.
        if(AccountTab.sAccountId == Constants.DEFAULT_ACCOUNT_ID) {
            mCollectionButton.setVisibility(View.GONE);
        } else {
            mCollectionButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the toggle whenever it would change something: with 5 audios of which 3 are downloaded
     * and isAll false, 5 != 3 shows it; with all 5 downloaded it is hidden.
     */
    private void updateAllButton() {
        if(isAll || mAudios.size() != mAdapter.getAudioList().size()) {
            mActionButton.setVisibility(View.VISIBLE);
            mActionButton.setText(isAll ? "隐藏未下载" : "显示全部");
        } else {
            mActionButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onHide(HomeActivity activity) {
        // Clears the listeners so the shared back and action buttons stop calling into this tab
        // while it is hidden.
        activity.getBackButton().setOnClickListener(null);
        mActionButton.setVisibility(View.GONE);
        mActionButton.setOnClickListener(null);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mDownloadMonitor);
    }

    @Override
    public Tab getParent() {
        return mParent;
    }

    @Override
    public String getTitle() {
        return "已下载节目";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title_button:
                mActivity.setTab(mParent);
                LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mDownloadMonitor);
                break;
            // The right title button is the action button and toggles isAll.
            case R.id.tv_title_button_right:
                setAll(!isAll);
                break;
            case R.id.tv_add:
                // Hands over the visible list through a static field before PickAudioActivity
                // starts.
                PickAudioActivity.sAudios = mAdapter.getAudioList();
                Intent intent = new Intent(mActivity, PickAudioActivity.class);
                mActivity.startActivity(intent);
                break;
            case R.id.tv_delete:
                // Cancels the download, removes the file, resets the state and byte count, then
                // drops the row; the audio stays in mAudios and can return when setAll(true) runs.
                Audio audio = (Audio) v.getTag();
                Downloader.cancelDownload(audio);
                FilePool.deleteDirOrFile(FilePool.getFileById(audio.albumId, audio.id));
                audio.setState(Audio.STATE_DEFAULT);
                audio.setDownload(0);
                mAdapter.deleteAudio(audio);
                updateAllButton();
                break;
            case R.id.ll_content:
                audio = (Audio) v.getTag();
                intent = new Intent(mActivity, PlayerActivity.class);
                if(App.sApp.mService != null) {
                    PlayerService service = App.sApp.mService;
                    // In all mode the player gets the whole album id; otherwise only the visible
                    // list is queued.
                    if(isAll) {
                        service.setPlayingAlbum(mAlbum.id);
                    } else {
                        service.setPlayingAlbum(mAdapter.getAudioList());
                    }
                }
                intent.putExtra("audio", audio.id);
                mActivity.startActivity(intent);
                break;
            case R.id.iv_download:
                audio = (Audio) v.getTag();
                // An audio that is not in the download state starts downloading; one already in it
                // is cancelled.
                if(audio.state != Audio.STATE_DOWNLOAD) {
                    if(NetworkMonitor.getNetworkType(mActivity) == ConnectivityManager.TYPE_MOBILE) {
                        // audio is assigned in several cases, so it is not effectively final; the
                        // anonymous callback needs this copy.
                        Audio a = audio;
                        Utils.promptDataChannelForDownload(mActivity, new ConfirmCallback() {
                            @Override
                            public void onDismiss(boolean confirm) {
                                if(confirm) {
                                    Downloader.download(a);
                                    //notify adapter, download state changed
                                    mAdapter.updateAudioById(a.id);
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
            // Starts a download for every audio in the list; the button is only visible in all
            // mode.
            case R.id.tv_download:
                if(NetworkMonitor.getNetworkType(mActivity) == ConnectivityManager.TYPE_MOBILE) {
                    Utils.promptDataChannelForDownload(mActivity, new ConfirmCallback() {
                        @Override
                        public void onDismiss(boolean confirm) {
                            if(confirm) {
                                ArrayList<Audio> audios = mAdapter.getAudioList();
                                for(Audio a : audios) {
                                    Downloader.download(a);
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    });

                } else {
                    ArrayList<Audio> audios = mAdapter.getAudioList();
                    for(Audio a : audios) {
                        Downloader.download(a);
                    }
                    mAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.tv_sort:
                // Reverses the list in place by swapping mirror pairs up to size/2, so size 4
                // swaps (0,3) and (1,2) and an odd middle item stays put.
                ArrayList<Audio> audios = mAdapter.getAudioList();
                int size = audios.size();
                int headerSize = mAdapter.getHeaderViewCount();
                for(int i=0; i<size/2; i++) {
                    int to = size - i - 1;
                    Collections.swap(audios, i, to);
                    // Moving i to `to` shifts the items between them up by one, so the old item at
                    // `to` now sits at to - 1, and the second move brings it to i; both positions
                    // add the header count.
                    mAdapter.notifyItemMoved(i + headerSize, to + headerSize);
                    mAdapter.notifyItemMoved(to + headerSize - 1, i + headerSize);
                }
                // The reverse flag is flipped and stored only when at least two items were
                // reordered.
                if(size > 1) {
                    mAlbum.setReverse(!mAlbum.isReverse, AccountTab.sAccountId);
                }
                break;
        }
    }

    /**
     * When turning on, walks mAudios in ascending key order (descending if reversed) and inserts
     * each missing audio at index i. With ids 1,2,3 and only 2 shown, 1 goes to index 0, 2 is
     * found, and 3 goes to index 2, giving 1,2,3.
     */
    private void setAll(boolean all) {
        if(isAll != all) {
            int size = mAudios.size();
            int headCount = mAdapter.getHeaderViewCount();
            if(all) {
                for(int i = 0; i < size; i++) {
                    Audio audio;
                    if(mAlbum.isReverse) {
                        audio = mAudios.valueAt(size - i - 1);
                    } else {
                        audio = mAudios.valueAt(i);
                    }
                    if(mAdapter.getAudioById(audio.id) == null) {
                        mAdapter.addAudio(i, audio);
                        mAdapter.notifyItemInserted(i + headCount);
                    }
                }
                mActionButton.setText("隐藏未下载");
                mDownloadAllButton.setVisibility(View.VISIBLE);
            } else {
                //移除未下载完成的节目
                for(int i = mAdapter.getAudioCount() - 1; i >= 0; i--) {
                    Audio audio = mAdapter.getAudio(i);
                    if (audio.state != Audio.STATE_DOWNLOAD
                            || audio.size == 0
                            || audio.size > audio.download) {
                        mAdapter.deleteAudio(audio);
                    }
                }
                mActionButton.setText("显示全部");
                mDownloadAllButton.setVisibility(View.GONE);
            }
            isAll = all;
        }
    }

    /**
     * ACTION_CHANGE looks the id up in mAudios and ignores ids from other albums or the -1
     * default, then resyncs download info. It refreshes a listed row, or inserts a finished audio
     * that is not listed. ACTION_UPDATE only touches listed audios, writing progress and size into
     * them before redrawing the row.
     */
    class DownloadMonitor extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //update by LocalBroadcastManager, should be in main thread
            if("net.brarerio.ghostworld.download.ACTION_CHANGE".equals(action)) {
                int id = intent.getIntExtra("audio", -1);
                Audio audio = mAudios.get(id);
                if(audio == null) {
                    return;
                }
                audio.syncDownloadInfo();
                if(mAdapter.getAudioById(id) != null) {
                    audio.syncDownloadInfo();
                    mAdapter.updateAudioById(id);
                } else {
                    if(audio.state == Audio.STATE_DOWNLOAD && audio.size == audio.download) {
                        addAudio(audio);
                    }
                }
            } else if("net.brarerio.ghostworld.download.ACTION_UPDATE".equals(action)) {
                int id = intent.getIntExtra("audio", -1);
                int progress = intent.getIntExtra("progress", 0);
                int total = intent.getIntExtra("size", 0);
                Audio audio = mAdapter.getAudioById(id);
                if(audio != null) {
                    audio.download = progress;
                    if(audio.size != total) {
                        audio.size = total;
                    }
                    mAdapter.updateAudioById(id);
                }
            }
        }

        /**
         * Keeps ids ascending (descending when reversed) by inserting before the first item with a
         * larger id (smaller if reversed), else appending. For example, ids 2,5,9 plus 6 insert at
         * index 2.
         */
        private void addAudio(Audio audio) {
            int size = mAdapter.getAudioCount();
            int headerCount = mAdapter.getHeaderViewCount();
            for(int i=0; i<size; i++) {
                Audio a = mAdapter.getAudio(i);
                if(mAlbum.isReverse) {
                    if (audio.id > a.id) {
                        mAdapter.addAudio(i, audio);
                        mAdapter.notifyItemInserted(i + headerCount);
                        updateAllButton();
                        return;
                    }
                } else {
                    if(audio.id < a.id) {
                        mAdapter.addAudio(i, audio);
                        mAdapter.notifyItemInserted(i + headerCount);
                        updateAllButton();
                        return;
                    }
                }
            }
            mAdapter.addAudio(audio);
            mAdapter.notifyItemInserted(size + headerCount);
            updateAllButton();
        }
    }

    /**
     * Rows whose download is complete and non-empty use MODE_MENU; all others use MODE_SIMPLE.
     */
    class Adapter extends AudioRvAdapter {

        public Adapter(RecyclerView view) {
            super(view);
        }

        @Override
        protected int overrideModeForItem(Audio audio) {
            if(audio.size == audio.download && audio.size > 0) {
                return MODE_MENU;
            }
            return MODE_SIMPLE;
        }
    }
}
