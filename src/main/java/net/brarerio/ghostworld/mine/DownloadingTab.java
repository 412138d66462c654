/*
 * Shows the audio items that are still downloading and lets the user start, cancel or wipe them.
 * The list is filled from Utils.getDownloadings into an AudioRvAdapter, whose header's download
 * view is turned into a remove-all button. DownloadMonitor, a local broadcast receiver, pushes
 * progress into the adapter's Audio objects and drops items once complete. It is registered in
 * onShow and unregistered in onHide, so progress only arrives while the tab is visible. Clicks on
 * rows, the header button and the shared back button all go through onClick, split by view id.
 */
package net.brarerio.ghostworld.mine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import net.brarerio.ghostworld.App;
import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.Tab;
import net.brarerio.ghostworld.data.Audio;
import net.brarerio.ghostworld.player.Player;
import net.brarerio.ghostworld.player.PlayerService;
import net.brarerio.ghostworld.utils.ConfirmCallback;
import net.brarerio.ghostworld.utils.NetworkMonitor;
import net.brarerio.ghostworld.utils.ToastUtil;
import net.brarerio.ghostworld.utils.Utils;
import net.brarerio.ghostworld.utils.download.Downloader;
import net.brarerio.ghostworld.utils.download.FilePool;
import net.brarerio.ghostworld.view.recyclerView.AudioRvAdapter;
import net.brarerio.ghostworld.view.recyclerView.DividerDecor;
import net.brarerio.ghostworld.view.recyclerView.DownloadListener;

public class DownloadingTab implements Tab, View.OnClickListener {

	private HomeActivity mActivity;
	private Tab mParent;
	private View mContent;
	private AudioRvAdapter mAdapter;
	/**
	 * The same instance must be passed to registerReceiver and unregisterReceiver, because
	 * LocalBroadcastManager matches receivers by object identity.
	 */
	private DownloadMonitor mMonitor;

	public DownloadingTab(HomeActivity activity, Tab parent) {
		mActivity = activity;
		mParent = parent;
		LayoutInflater inflater = activity.getLayoutInflater();
		mContent = inflater.inflate(R.layout.tab_downloading, activity.getContainerView(), false);
		RecyclerView rv = (RecyclerView) mContent.findViewById(R.id.rv);
		rv.setLayoutManager(new LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false));
		rv.addItemDecoration(new DividerDecor());
		mAdapter = new AudioRvAdapter(rv);
		mAdapter.setMode(AudioRvAdapter.MODE_SIMPLE);
		mAdapter.setClickListener(this);
		// The shared list header is reused: the add and sort views are removed and only
		// tv_download stays, which onClick handles as remove-all.
		LinearLayout head = (LinearLayout) inflater.inflate(R.layout.item_audio_list_head, rv, false);
		head.removeView(head.findViewById(R.id.tv_add));
		head.removeView(head.findViewById(R.id.tv_sort));
		TextView cancelButton = (TextView) head.findViewById(R.id.tv_download);
		cancelButton.setOnClickListener(this);
		cancelButton.setText("全部删除");
		// Clearing every compound drawable leaves the header button as text only.
		cancelButton.setCompoundDrawables(null, null, null, null);
		mAdapter.addHeaderView(head);
		mMonitor = new DownloadMonitor();
		// The receiver is registered in onShow and released in onHide.
		rv.setAdapter(mAdapter);

	}

	/**
	 * getNetworkType returning -1 is treated as no connection; on mobile data the receiver is
	 * registered only if the "isWifi" preference returns true, while wifi and any other type
	 * register at once.
	 */
	private void listenIfNetworkAllows(HomeActivity activity) {
		int networkType = NetworkMonitor.getNetworkType(mActivity);
		switch (networkType) {
		case -1:
			ToastUtil.showToast("当前网络连接失败,请检查网络");
			break;
		case ConnectivityManager.TYPE_MOBILE:
			if (mActivity.getSPUtils("isWifi")) {

				mMonitor = new DownloadMonitor();
				LocalBroadcastManager.getInstance(activity).registerReceiver(mMonitor, DownloadListener.INTENT_FILTER);
			} else {
				ToastUtil.showToast("当前网络是蜂窝网络,请到设置页面更改");
			}

			break;
		case ConnectivityManager.TYPE_WIFI:
			mMonitor = new DownloadMonitor();
			LocalBroadcastManager.getInstance(activity).registerReceiver(mMonitor, DownloadListener.INTENT_FILTER);
			break;
		default:
			mMonitor = new DownloadMonitor();
			LocalBroadcastManager.getInstance(activity).registerReceiver(mMonitor, DownloadListener.INTENT_FILTER);
			break;
		}
	}

	@Override
	public void onShow(HomeActivity activity) {
		activity.setPage(mContent, getTitle(), mParent.getTitle());
		activity.getBackButton().setOnClickListener(this);
		// Registration repeats on every show and pairs with the unregister in onHide.
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMonitor, DownloadListener.INTENT_FILTER);
		refresh();
	}

	/**
	 * Rebuilds the list from scratch each time, then marks the player's current audio when a
	 * player service and player exist.
	 */
	private void refresh() {
		ArrayList<Audio> audios = Utils.getDownloadings();
		mAdapter.clearAudios();
		for (Audio a : audios) {
			mAdapter.addAudio(a);
		}
		PlayerService service = App.sApp.mService;
		if (service != null && service.getPlayer() != null) {
			Player player = service.getPlayer();
			mAdapter.setPlayingAudio(player.getAudio().id);
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onHide(HomeActivity activity) {
		// Detaching the shared back button stops clicks from reaching this tab after another tab
		// takes the page.
		activity.getBackButton().setOnClickListener(null);
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMonitor);
	}

	@Override
	public Tab getParent() {
		return mParent;
	}

	@Override
	public String getTitle() {
		return "正在下载";
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_title_button:
			mActivity.setTab(mParent);
			LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mMonitor);
			break;
		case R.id.iv_download:
			final Audio audio = (Audio) v.getTag();
			// Any state other than STATE_DOWNLOAD starts a download and STATE_DOWNLOAD cancels it.
			// On mobile data the start waits for the confirm dialog, so the update below runs at
			// once and the callback updates the row again after confirming.
			if (audio.state != Audio.STATE_DOWNLOAD) {
				if (NetworkMonitor.getNetworkType(mActivity) == ConnectivityManager.TYPE_MOBILE) {
					// 移动网络，弹窗提示
					Utils.promptDataChannelForDownload(mActivity, new ConfirmCallback() {
						@Override
						public void onDismiss(boolean confirm) {
							if (confirm) {
								// 继续下载
								Downloader.download(audio);
								mAdapter.updateAudioById(audio.id);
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
		// Downloads are stopped before their files are deleted; each audio's size and state are
		// reset, then the adapter is emptied.
		case R.id.tv_download:
			Downloader.stopAllDownloads();
			for (Audio a : mAdapter.getAudioList()) {
				File f = FilePool.getFileById(a.albumId, a.id);
				if (f.exists()) {
					f.delete();
				}
				a.setSize(0);
				a.setState(Audio.STATE_DEFAULT);
			}
			mAdapter.clearAudios();
			mAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}

	class DownloadMonitor extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.brarerio.ghostworld.download.ACTION_CHANGE".equals(action)) {
				// A missing extra gives -1, and the null check skips any id the adapter does not
				// hold.
				int id = intent.getIntExtra("audio", -1);
				Audio audio = mAdapter.getAudioById(id);
				if (audio != null) {
					audio.syncDownloadInfo();
					// Completion needs a positive size: download 2048 with size 2048 in
					// STATE_DOWNLOAD removes the row, while 0 of 0 does not.
					if (audio.download == audio.size && audio.size > 0 && audio.state == Audio.STATE_DOWNLOAD) {
						// 下载完毕
						mAdapter.deleteAudio(audio);
					}
				}
			} else if ("net.brarerio.ghostworld.download.ACTION_UPDATE".equals(action)) {
				int id = intent.getIntExtra("audio", -1);
				int progress = intent.getIntExtra("progress", 0);
				int total = intent.getIntExtra("size", 0);
				Audio audio = mAdapter.getAudioById(id);
				if (audio != null) {
					// Progress is written straight into the adapter's Audio object, and size
					// changes only when the broadcast reports a different total.
					audio.download = progress;
					if (audio.size != total) {
						audio.size = total;
					}
					mAdapter.updateAudioById(id);
				}

			}
		}

	}

}
