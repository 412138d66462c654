/*
 * Shows the audios of the album the PlayerService is playing, marks the audio being played, and
 * lets the user switch to another audio or start and cancel downloads, for one row or for all rows
 * at once. The service is read once in onCreate; if it is null the list stays empty and a row tap
 * only closes the screen. A DownloadListener built on the adapter is registered with
 * LocalBroadcastManager in onCreate and unregistered in onDestroy, so it gets download broadcasts
 * only while the activity exists. Downloads started over mobile data wait for the user to confirm
 * a prompt.
 */
package net.brarerio.ghostworld.play;

import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;

import net.brarerio.ghostworld.App;
import net.brarerio.ghostworld.BaseActivity;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.data.Audio;
import net.brarerio.ghostworld.player.Player;
import net.brarerio.ghostworld.player.PlayerService;
import net.brarerio.ghostworld.utils.ConfirmCallback;
import net.brarerio.ghostworld.utils.NetworkMonitor;
import net.brarerio.ghostworld.utils.Utils;
import net.brarerio.ghostworld.utils.download.Downloader;
import net.brarerio.ghostworld.view.recyclerView.AudioRvAdapter;
import net.brarerio.ghostworld.view.recyclerView.DividerDecor;
import net.brarerio.ghostworld.view.recyclerView.DownloadListener;

public class PlayListActivity extends BaseActivity implements View.OnClickListener {

    private AudioRvAdapter mAdapter;
    private PlayerService mService;
    private DownloadListener mDownloadListener;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mService = App.sApp.mService;

        setContentView(R.layout.activity_play_list);

        findViewById(R.id.iv_button_left).setOnClickListener(this);

        RecyclerView rv = (RecyclerView) findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rv.addItemDecoration(new DividerDecor());

        // The shared list header is reused with its add and sort actions hidden, leaving only the
        // download-all button, which onClick handles as tv_download.
        View headerView = getLayoutInflater().inflate(R.layout.item_audio_list_head, rv, false);
        headerView.findViewById(R.id.tv_add).setVisibility(View.GONE);
        View button = headerView.findViewById(R.id.tv_download);
        button.setOnClickListener(this);
        headerView.findViewById(R.id.tv_sort).setVisibility(View.GONE);

        mAdapter = new AudioRvAdapter(rv);
        mAdapter.setClickListener(this);
        mAdapter.addHeaderView(headerView);
        rv.setAdapter(mAdapter);
        mAdapter.setClickListener(this);
        mDownloadListener = new DownloadListener(mAdapter);
        LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadListener, DownloadListener.INTENT_FILTER);

        if (mService != null) {
            int albumId = mService.getPlayingAlbum();
            ArrayList<Audio> list = Utils.getAudiosOfAlbum(albumId);
            boolean isReverse = false;
            // A negative album id skips the reverse lookup, so such a list keeps its stored order.
            if (albumId >= 0) {
                isReverse = Utils.isReverseOfAlbum(albumId);
            }
            //从后往前加
            if (isReverse) {
                // Inserting each item at position 0 reverses the list: [a,b,c] is shown as c, b,
                // a.
                for (int i = 0; i < list.size(); i++) {
                    Audio audio = list.get(i);
                    mAdapter.addAudio(0, audio);
                }
            } else {
                for (int i = 0; i < list.size(); i++) {
                    Audio audio = list.get(i);
                    mAdapter.addAudio(audio);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each return to the foreground, so the marked row follows whatever audio the
        // player holds now.
        if (mService != null && mService.getPlayer() !=null) {
            Player player = mService.getPlayer();
            mAdapter.setPlayingAudio(player.getAudio().id);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_button_left:
                finish();
                break;
            case R.id.ll_content:
                if (mService == null) {
                    finish();
                    break;
                }
                Audio audio = (Audio) v.getTag();
                Player player = mService.getPlayer();
                // Tapping the audio that is already loaded keeps the current player and only
                // closes the screen.
                if (player != null && player.getAudio().id == audio.id) {
                    finish();
                    break;
                }
                // A new Player replaces the service's current one, and the service is then told
                // that the player changed.
                player = new Player(audio);
                mService.setPlayer(player);
                mService.notifyPlayerChanged();
                finish();
                break;
            case R.id.iv_download: {
                // Any state other than STATE_DOWNLOAD starts a download of this audio, while
                // STATE_DOWNLOAD cancels it.
                final Audio a = (Audio) v.getTag();
                // state 1: downloading
                if (a.state != Audio.STATE_DOWNLOAD) {
                    // network type 0: mobile data
                    if (NetworkMonitor.getNetworkType(this) == ConnectivityManager.TYPE_MOBILE) {
                        // The download starts only once the user confirms, after the
                        // notifyDataSetChanged below has already run, so the callback refreshes
                        // this row itself through updateAudioById.
                        Utils.promptDataChannelForDownload(this, new ConfirmCallback() {
                            @Override
                            public void onDismiss(boolean confirm) {
                                if (confirm) {
                                    Downloader.download(a);
                                    mAdapter.updateAudioById(a.id);
                                }
                            }
                        });
                    } else {
                        Downloader.download(a);
                    }
                } else {
                    Downloader.cancelDownload(a);
                }

                // Redraws every row so the tapped row shows its changed download state.
                mAdapter.notifyDataSetChanged();
                break;
            }
            // Starts a download for every audio in the adapter's list; on mobile data a single
            // confirmation covers them all.
            case R.id.tv_download:
                if (NetworkMonitor.getNetworkType(this) == ConnectivityManager.TYPE_MOBILE) {
                    Utils.promptDataChannelForDownload(this, new ConfirmCallback() {
                        @Override
                        public void onDismiss(boolean confirm) {
                            if (confirm) {

                                for (Audio a : mAdapter.getAudioList()) {
                                    Downloader.download(a);
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                } else {
                    for (Audio a : mAdapter.getAudioList()) {
                        Downloader.download(a);
                    }
                    mAdapter.notifyDataSetChanged();
                }

                break;
        }

    }
}
