/*
 * Lists the signed-in account's favorite albums and favorite audios under two switchable tabs,
 * reading both from the local database. The constructor builds both lists, with the album list
 * first, and onShow reloads whichever tab is active each time the page is shown. onClick is the
 * single handler for the back button, the tab headers, the header's add action, swipe-delete
 * buttons, row taps and download toggles. It tells which list to act on from mActiveTab, and it
 * uses view tags to learn which Album or Audio a button belongs to. Favorite audios are handed to
 * PickAudioActivity through its static sAudios field.
 */
package net.brarerio.ghostworld.mine;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.brarerio.ghostworld.App;
import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.Tab;
import net.brarerio.ghostworld.account.AccountTab;
import net.brarerio.ghostworld.data.Album;
import net.brarerio.ghostworld.data.Audio;
import net.brarerio.ghostworld.data.DbHelper;
import net.brarerio.ghostworld.home.Detail;
import net.brarerio.ghostworld.play.PlayerActivity;
import net.brarerio.ghostworld.player.Player;
import net.brarerio.ghostworld.utils.ConfirmCallback;
import net.brarerio.ghostworld.utils.NetworkMonitor;
import net.brarerio.ghostworld.utils.Utils;
import net.brarerio.ghostworld.utils.download.Downloader;
import net.brarerio.ghostworld.view.SwipeController;
import net.brarerio.ghostworld.view.recyclerView.AudioRvAdapter;
import net.brarerio.ghostworld.view.recyclerView.DividerDecor;
import net.brarerio.ghostworld.view.recyclerView.DownloadListener;

public class FavoriteTab implements Tab, View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Held so that click handlers, which receive only a View, can start activities and switch
     * tabs.
     */
    private HomeActivity mActivity;
    private View mContent;
    private LinearLayout mAlbumTab;
    private LinearLayout mAudioTab;
    /**
     * Always one of mAlbumTab or mAudioTab; it decides which list onShow reloads and which list a
     * delete removes from.
     */
    private LinearLayout mActiveTab;
    private ListView mAlbumListView;
    private AlbumAdapter mAlbumAdapter;
    private RecyclerView mAudioRecyclerView;
    private AudioRvAdapter mAudioAdapter;
    /**
     * The tab shown when leaving this page, passed to setPage as the back label's title.
     */
    private Tab mParent;
    private DownloadListener mDownloadListener;

    public FavoriteTab(HomeActivity activity, Tab parent) {
        super();
        mActivity = activity;
        mParent = parent;
        LayoutInflater inflater = activity.getLayoutInflater();
        mContent = inflater.inflate(R.layout.tab_favorite, activity.getContainerView(), false);
        mAlbumTab = (LinearLayout) mContent.findViewById(R.id.ll_tab1);
        mAudioTab = (LinearLayout) mContent.findViewById(R.id.ll_tab2);
        mAlbumTab.setOnClickListener(this);
        mAudioTab.setOnClickListener(this);
        mActiveTab = mAudioTab;

        mAlbumAdapter = new AlbumAdapter();
        ListView listView = (ListView) mContent.findViewById(R.id.lv1);
        listView.setOnItemClickListener(this);
        listView.setAdapter(mAlbumAdapter);
        mAlbumListView = listView;

        RecyclerView recyclerView = (RecyclerView) mContent.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerDecor());
        mAudioAdapter = new AudioRvAdapter(recyclerView);
        mAudioAdapter.setMode(AudioRvAdapter.MODE_MENU);
        mAudioAdapter.setClickListener(this);
        recyclerView.setAdapter(mAudioAdapter);
        mAudioRecyclerView = recyclerView;


        // The audio list's header offers only the add action; its download and sort actions are
        // hidden here.
        View head = inflater.inflate(R.layout.item_audio_list_head, mAudioRecyclerView, false);
        head.findViewById(R.id.tv_add).setOnClickListener(this);
        head.findViewById(R.id.tv_download).setVisibility(View.GONE);
        head.findViewById(R.id.tv_sort).setVisibility(View.GONE);
        mAudioAdapter.addHeaderView(head);

        // Only the album header is styled active; the audio header keeps whatever state the layout
        // gives it.
        setTab(mAlbumTab, true);
        mActiveTab = mAlbumTab;

        // The download receiver is registered in onShow and unregistered in onHide.
        mDownloadListener = new DownloadListener(mAudioAdapter);
    }

    /**
     * Styles a tab header from its first two children: child 0 is a label that is enabled when
     * active, and child 1 is an underline that is visible when active. It is invisible rather than
     * gone, so the header's height does not change.
     */
    private void setTab(LinearLayout tab, boolean active) {
        View label = tab.getChildAt(0);
        View line = tab.getChildAt(1);
        if (active) {
            label.setEnabled(true);
            line.setVisibility(View.VISIBLE);
        } else {
            label.setEnabled(false);
            line.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Rebuilds the album list from the database each time it is called. The rows come from the
     * account_album links of AccountTab.sAccountId that have a nonzero favorite flag. The
     * adapter's own list object is cleared and refilled in place, so the ListView keeps the same
     * backing data.
     */
    private void showAlbumTab() {
        mAlbumListView.setVisibility(View.VISIBLE);
        mAudioRecyclerView.setVisibility(View.GONE);
        SQLiteDatabase db = DbHelper.getDb(mActivity);
        Cursor c = db.rawQuery("select album.* from album left join account_album on id = album_id where account_id=? and favorite<>0", new String[]{String.valueOf(AccountTab.sAccountId)});
        ArrayList<Album> list = mAlbumAdapter.mList;
        list.clear();
        while (c.moveToNext()) {
            Album album = new Album(c);
            list.add(album);
        }
        mAlbumAdapter.notifyDataSetChanged();
        c.close();
    }

    /**
     * Rebuilds the favorite audio list for the current account, as the album version does. If the
     * player service has a player, its current audio id is marked as playing so that the row
     * stands out.
     */
    private void showAudioTab() {
        mAlbumListView.setVisibility(View.GONE);
        mAudioRecyclerView.setVisibility(View.VISIBLE);
        SQLiteDatabase db = DbHelper.getDb(mActivity);
        Cursor c = db.rawQuery("select audio.* from audio left join account_audio on audio.id = account_audio.audio_id where account_id = ? and favorite != 0 ",
                new String[]{String.valueOf(AccountTab.sAccountId)});
        mAudioAdapter.clearAudios();
        while (c.moveToNext()) {
            Audio audio = new Audio(c);
            mAudioAdapter.addAudio(audio);
        }
        if (App.sApp.mService != null) {
            Player player = App.sApp.mService.getPlayer();
            if (player != null) {
                mAudioAdapter.setPlayingAudio(player.getAudio().id);
            }
        }
        mAudioAdapter.notifyDataSetChanged();
        c.close();
    }

    @Override
    public void onShow(HomeActivity activity) {
        activity.setPage(mContent, getTitle(), mParent.getTitle());
        activity.getBackButton().setOnClickListener(this);
        LocalBroadcastManager.getInstance(activity).registerReceiver(mDownloadListener, DownloadListener.INTENT_FILTER);
        if (mActiveTab == mAlbumTab) {
            showAlbumTab();
        } else {
            showAudioTab();
        }
    }

    @Override
    public void onHide(HomeActivity activity) {
        activity.getBackButton().setOnClickListener(null);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mDownloadListener);
    }

    @Override
    public Tab getParent() {
        return mParent;
    }

    @Override
    public String getTitle() {
        return "我的收藏";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title_button:
                // Leaving for the parent also unregisters the download receiver. MineTab builds a
                // new FavoriteTab on each visit, which registers its own when shown.
                mActivity.setTab(mParent);
                LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mDownloadListener);
                break;
            // Passes the adapter's current audio list to the picker through a static field, which
            // the picker's adapter reads directly.
            case R.id.tv_add: {
                PickAudioActivity.sAudios = mAudioAdapter.getAudioList();
                Intent intent = new Intent(mActivity, PickAudioActivity.class);
                mActivity.startActivity(intent);
                break;
            }
            case R.id.tv_delete: {
                // The tag is set when each row is bound. Removing the item from the in-memory list
                // after clearing the favorite flag avoids running the query again.
                if (mActiveTab == mAlbumTab) {
                    Album album = (Album) v.getTag();
                    album.setFavorite(0, AccountTab.sAccountId);
                    mAlbumAdapter.mList.remove(album);
                    mAlbumAdapter.notifyDataSetChanged();
                } else {
                    Audio audio = (Audio) v.getTag();
                    audio.setFavorite(0);
                    mAudioAdapter.deleteAudio(audio);
                }
                break;
            }
            // Before opening the player, hands the whole favorite list to the service so that
            // playback can move on through it, and passes the tapped audio's id as the "audio"
            // extra.
            case R.id.ll_content: {
                Audio audio = (Audio) v.getTag();
                Intent intent = new Intent(mActivity, PlayerActivity.class);
                intent.putExtra("audio", audio.id);
                if (App.sApp.mService != null) {
                    App.sApp.mService.setPlayingAlbum(mAudioAdapter.getAudioList());
                }
                mActivity.startActivity(intent);
                break;
            }
            case R.id.iv_download: {
                final Audio audio = (Audio) v.getTag();
                // Any state other than downloading starts a download, and a download in progress
                // is cancelled. On a mobile connection the download waits for the user to confirm
                // in the prompt, and the callback refreshes the row again once the download
                // starts.
                if (audio.state != Audio.STATE_DOWNLOAD) {
                    if (NetworkMonitor.getNetworkType(mActivity) == ConnectivityManager.TYPE_MOBILE) {
                        Utils.promptDataChannelForDownload(mActivity, new ConfirmCallback() {
                            @Override
                            public void onDismiss(boolean confirm) {
                                if (confirm) {
                                    Downloader.download(audio);
                                    mAudioAdapter.updateAudioById(audio.id);
                                }
                            }
                        });
                    } else {
                        Downloader.download(audio);
                    }
                } else {
                    Downloader.cancelDownload(audio);
                }
                // Refreshes the row at once so that its download icon reflects the new state.
                mAudioAdapter.updateAudioById(audio.id);
                break;
            }
            case R.id.ll_tab1:
                // The old header is turned off before the new one is turned on; if the same tab is
                // tapped again, it simply ends up active and its list is reloaded.
                setTab(mActiveTab, false);
                setTab(mAlbumTab, true);
                mActiveTab = mAlbumTab;
                showAlbumTab();
                break;
            case R.id.ll_tab2:
                setTab(mActiveTab, false);
                setTab(mAudioTab, true);
                mActiveTab = mAudioTab;
                showAudioTab();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the album list uses this listener. An album with no audios opens nothing. Detail
        // receives this tab as its parent, so going back comes here and reloads through onShow.
        if (mActiveTab == mAlbumTab) {
            Album album = (Album) parent.getItemAtPosition(position);
            ArrayList<Audio> audios = Utils.getAudiosOfAlbum(album.id);
            if (audios.size() > 0) {
                Detail d = new Detail(mActivity, this, audios, false);
                mActivity.setTab(d);
            }
        }
    }

    /**
     * Binds favorite albums to swipe-to-reveal rows whose delete button reports to
     * FavoriteTab.onClick.
     */
    class AlbumAdapter extends BaseAdapter {

        ArrayList<Album> mList = new ArrayList<>();
        /**
         * One CurrentMenu is shared by the SwipeController of every row.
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
            // The id is just the position; albums are reached through getItem.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View delete;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_favorite_album, parent, false);
                View content = convertView.findViewById(R.id.ll_content);
                delete = convertView.findViewById(R.id.tv_delete);
                delete.setOnClickListener(FavoriteTab.this);
                SwipeController swipeController = new SwipeController(content, delete, mCurrentMenu);
                convertView.setOnTouchListener(swipeController);
                // The row's SwipeController is kept in its tag so a recycled row can reuse it
                // instead of creating a new one.
                convertView.setTag(swipeController);
            } else {
                SwipeController swipeController = (SwipeController) convertView.getTag();
                // A recycled row may still have its delete menu swiped open from the album it
                // showed before, so it is closed first.
                swipeController.setMenuVisible(false);
                delete = convertView.findViewById(R.id.tv_delete);
            }

            Album album = mList.get(position);

            // Rebound on every call, so that delete acts on the album now shown in this row rather
            // than on the row's earlier album.
            delete.setTag(album);

            TextView v = (TextView) convertView.findViewById(R.id.tv_name);
            v.setText(album.name);

            v = (TextView) convertView.findViewById(R.id.tv_author);
            // An empty writers or readers value is shown as a fixed placeholder text.
            v.setText(TextUtils.isEmpty(album.writers) ? "未知" : album.writers);

            v = (TextView) convertView.findViewById(R.id.tv_reader);
            v.setText(TextUtils.isEmpty(album.readers) ? "未知" : album.readers);

            ImageView cover = (ImageView) convertView.findViewById(R.id.iv_cover);
            ImageLoader.getInstance().displayImage(album.cover, cover);

            return convertView;
        }
    }
}
