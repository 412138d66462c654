/*
 * Shows one album's audio list as a page inside HomeActivity, with an optional album header, and
 * handles the page's taps. The constructor builds the RecyclerView and adapter once. onShow wires
 * the activity's shared title-bar buttons, registers the download receiver, refreshes purchase,
 * favorite and playing state, and starts a background task that resyncs each audio; onHide undoes
 * the listener and receiver setup and cancels that task. onClick gates playback, downloads and
 * collecting on login, purchase and membership before acting. Exchanging the album for coins posts
 * a request and then reloads the purchase status, which redraws the header.
 */
package net.brarerio.ghostworld.home;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.norroro.network.volley.Callback;
import com.norroro.network.volley.ErrorHandler;
import com.norroro.network.volley.Network;
import com.norroro.network.volley.ProtocolError;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import net.brarerio.ghostworld.App;
import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.Tab;
import net.brarerio.ghostworld.account.AccountTab;
import net.brarerio.ghostworld.data.Album;
import net.brarerio.ghostworld.data.Audio;
import net.brarerio.ghostworld.mine.PickAudioActivity;
import net.brarerio.ghostworld.play.PlayerActivity;
import net.brarerio.ghostworld.player.Player;
import net.brarerio.ghostworld.utils.Constants;
import net.brarerio.ghostworld.utils.ConfirmCallback;
import net.brarerio.ghostworld.utils.MyLogger;
import net.brarerio.ghostworld.utils.NetworkMonitor;
import net.brarerio.ghostworld.utils.SPUtils;
import net.brarerio.ghostworld.utils.Utils;
import net.brarerio.ghostworld.utils.download.Downloader;
import net.brarerio.ghostworld.view.recyclerView.AudioRvAdapter;
import net.brarerio.ghostworld.view.recyclerView.DividerDecor;
import net.brarerio.ghostworld.view.recyclerView.DownloadListener;

import org.json.JSONObject;

/**
 * Acts as its own click listener for the title bar, header views, list rows and the recharge
 * dialogs, so every handled view id must be unique across those layouts.
 */
public class Detail implements Tab, View.OnClickListener {

    private HomeActivity mActivity;
    private Tab mParent;
    private Album mAlbum;
    private boolean mEnable;
    private View mContent;
    private AudioRvAdapter mAdapter;
    /**
     * Stays null when the simple header layout is used; the purchase-related code checks it before
     * touching header views.
     */
    private View mHeaderView;
    private View mCollectionButton;
    private DownloadListener mDownloadListener;
    /**
     * Account the album state was last synced for; onShow compares it with the current account to
     * detect a login change.
     */
    private int mAccountId;
    /**
     * Zero means no custom title color, so onShow and onHide leave the activity's color alone.
     */
    private int mTitleColor;
    private boolean mIsPremium;
    /**
     * Holds the running resync task so onHide can cancel it; set back to null when the task
     * finishes normally.
     */
    private AsyncTask<Object, Object, Object> mReloader;

    public Detail(HomeActivity activity, Tab parent, ArrayList<Audio> audioList, boolean simple) {
        mActivity = activity;
        mParent = parent;
        // The album is taken from the first audio, so audioList must be non-empty or this throws
        // IndexOutOfBoundsException.
        mAlbum = audioList.get(0).album;
        mAccountId = AccountTab.sAccountId;
        LayoutInflater inflater = activity.getLayoutInflater();
        mContent = inflater.inflate(R.layout.tab_home_detail, activity.getContainerView(), false);

        RecyclerView recyclerView = (RecyclerView) mContent.findViewById(R.id.rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerDecor());
        View headerView;
        // The simple header lacks album details and purchase controls, so only the full header is
        // stored and filled in.
        if (simple) {
            headerView = inflater.inflate(R.layout.item_audio_list_head, recyclerView, false);
        } else {
            headerView = inflater.inflate(R.layout.item_home_detail_head, recyclerView, false);
            mHeaderView = headerView;
            setup(mHeaderView);
        }
        // Both header layouts must contain the sort, download and add views, otherwise these
        // lookups return null and throw.
        headerView.findViewById(R.id.tv_sort).setOnClickListener(this);
        headerView.findViewById(R.id.tv_download).setOnClickListener(this);
        mCollectionButton = headerView.findViewById(R.id.tv_add);
        mCollectionButton.setOnClickListener(this);

        mAdapter = new AudioRvAdapter(recyclerView);
        mAdapter.setClickListener(this);
        mAdapter.addHeaderView(headerView);
        recyclerView.setAdapter(mAdapter);
        mAdapter.setClickListener(this);

        for (Audio audio : audioList) {
            mAdapter.addAudio(audio);
        }
        mAdapter.notifyDataSetChanged();

        // Built once here; onShow and onHide register and unregister this same instance, so the
        // receiver being removed is the one that was added.
        mDownloadListener = new DownloadListener(mAdapter);
    }

    @Override
    public void onShow(HomeActivity activity) {
        activity.setPage(mContent, getTitle(), mParent.getTitle());
        activity.getBackButton().setOnClickListener(this);
        activity.getRightButton().setOnClickListener(this);
        // Reset to the empty heart each time; setupFavoriteButton switches it to the full heart
        // only when the album is a favorite.
        activity.getRightButton().setImageResource(R.drawable.button_favorite);
        // Listens while shown; onHide unregisters.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mDownloadListener, DownloadListener.INTENT_FILTER);
        // The user may have logged in or out while another tab was shown, so the purchase status
        // is refetched for the new account.
        if (mAccountId != AccountTab.sAccountId) {
            mAccountId = AccountTab.sAccountId;
            updatePurchasingDate();
        }
        mAlbum.sync(mAccountId);
        setupFavoriteButton();
        if (mHeaderView != null) {
            setupPurchasing(mHeaderView, mAlbum);
        }

        //更新播放状态
        if (App.sApp.mService != null) {
            Player player = App.sApp.mService.getPlayer();
            if (player != null) {
                // Highlights the row whose id matches the player's current audio; -1 matches no
                // row, clearing the highlight.
                mAdapter.setPlayingAudio(player.getAudio().id);
            } else {
                mAdapter.setPlayingAudio(-1);
            }
            mAdapter.notifyDataSetChanged();
        }

        // Syncs download and account state off the main thread, then redraws the list once on the
        // main thread in onPostExecute.
        mReloader = new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                ArrayList<Audio> audios = mAdapter.getAudioList();
                for (Audio audio : audios) {
                    // Checked between items so a cancel from onHide stops the loop without syncing
                    // the remaining audios.
                    if (isCancelled()) {
                        break;
                    }
                    audio.syncDownloadInfo();
                    audio.syncAccountInfo();
                }
                return audios;
            }

            @Override
            protected void onPostExecute(Object audios) {
                mAdapter.notifyDataSetChanged();
                mReloader = null;
            }
        }.execute();

        if (mTitleColor != 0) {
            activity.setTitleColor(mTitleColor);
        }
    }

    @Override
    public void onHide(HomeActivity activity) {
        // The title-bar buttons are shared with other tabs, so the listeners are dropped here to
        // stop taps reaching this page after it is hidden.
        activity.getBackButton().setOnClickListener(null);
        activity.getRightButton().setOnClickListener(null);
        if (mTitleColor != 0) {
            activity.setTitleColor(0);
        }
        // cancel(true) also interrupts the worker; a cancelled AsyncTask skips onPostExecute, so
        // no redraw happens on a hidden page.
        if (mReloader != null) {
            mReloader.cancel(true);
        }
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mDownloadListener);
    }

    @Override
    public Tab getParent() {
        return mParent;
    }

    @Override
    public String getTitle() {
        return "节目详情";
    }

    private void setup(View view) {
        // Missing writer or reader names fall back to a fixed placeholder text instead of leaving
        // the fields blank.
        String author = TextUtils.isEmpty(mAlbum.writers) ? "未知" : mAlbum.writers;
        String reader = TextUtils.isEmpty(mAlbum.readers) ? "未知" : mAlbum.readers;

        Utils.setText(view, R.id.tv_name, mAlbum.name);
        Utils.setText(view, R.id.tv_description, mAlbum.desc);
        Utils.setText(view, R.id.tv_author, author);
        Utils.setText(view, R.id.tv_reader, reader);

        ImageView imageView = (ImageView) view.findViewById(R.id.iv_cover);
        ImageLoader.getInstance().displayImage(mAlbum.cover, imageView);
        // An album already exchanged hides the purchase button; otherwise the button opens the
        // exchange flow through onClick.
        if (mAlbum.purchaseDate != null) {
            view.findViewById(R.id.tv_purchase).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.tv_purchase).setOnClickListener(this);
        }
    }

    private void setupFavoriteButton() {
        // The default account id means nobody is logged in, so favorite and collect actions are
        // hidden.
        if (AccountTab.sAccountId == Constants.DEFAULT_ACCOUNT_ID) {
            mActivity.getRightButton().setVisibility(View.INVISIBLE);
            mCollectionButton.setVisibility(View.GONE);
        } else {
            mActivity.getRightButton().setVisibility(View.VISIBLE);
            if (mAlbum.favorite != 0) {
                mActivity.getRightButton().setImageResource(R.drawable.button_favorite_full);
            }
            mCollectionButton.setVisibility(View.VISIBLE);
        }
    }

    private void setupPurchasing(View view, Album album) {
        View priceLabelView = view.findViewById(R.id.tv_price_label);
        TextView priceTextView = (TextView) view.findViewById(R.id.tv_price);
        View purchaseButton = view.findViewById(R.id.tv_purchase);
        purchaseButton.setOnClickListener(this);

        //如果是会员专属
        if (album.isVipContent) {

            priceLabelView.setVisibility(View.GONE);
            priceTextView.setVisibility(View.VISIBLE);
            priceTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_vip, 0, 0, 0);
            priceTextView.setText("会员专属");
            purchaseButton.setVisibility(View.GONE);

        } else if (TextUtils.isEmpty(album.price)) {
            priceLabelView.setVisibility(View.GONE);
            priceTextView.setVisibility(View.GONE);
            purchaseButton.setVisibility(View.GONE);
        } else {
            priceTextView.setVisibility(View.VISIBLE);
            MyLogger.e("购买时间","purchaseDate=Detail6666=="+album.purchaseDate);
            if (album.purchaseDate != null) {
                priceLabelView.setVisibility(View.GONE);
                purchaseButton.setVisibility(View.GONE);
                priceTextView.setCompoundDrawables(null, null, null, null);
                // %.10s keeps only the first ten characters of the stored purchase date string,
                // dropping anything longer such as a time part.
                priceTextView.setText(String.format("已于%.10s兑换", album.purchaseDate));
            } else {
                priceLabelView.setVisibility(View.VISIBLE);
                purchaseButton.setVisibility(View.VISIBLE);
                priceTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.coin, 0);
                priceTextView.setText(String.format("%s x ", album.price));
            }
        }

        //如果是会员 才能收听
        boolean isPremium = Utils.getSystemSp(mActivity).getBoolean("premium", false);
        if (album.isVipContent) {
            mEnable = isPremium;
            mAdapter.setEnable(true);
        } else {
            mEnable = album.price == null || album.purchaseDate != null;
            mAdapter.setEnable(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Back button: returns to the parent tab and stops listening for download broadcasts.
            case R.id.tv_title_button:
                mActivity.setTab(mParent);
                LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mDownloadListener);
                break;
            case R.id.iv_button_right:
                // Toggles the favorite flag for the current account and swaps the icon to match.
                if (mAlbum.favorite == 0) {
                    mAlbum.setFavorite(1, AccountTab.sAccountId);
                    mActivity.getRightButton().setImageResource(R.drawable.button_favorite_full);
                } else {
                    mAlbum.setFavorite(0, AccountTab.sAccountId);
                    mActivity.getRightButton().setImageResource(R.drawable.button_favorite);
                }
                break;
            case R.id.tv_add:
                // An unexchanged priced album always goes to the exchange prompt first;
                // IsPremiumVip returns true, and shows the recharge dialog, when member-only
                // content is blocked.
                if (mAlbum.price != null && mAlbum.purchaseDate == null) {
                    userPayData();
                } else if (!IsPremiumVip()) {
                    // The audio list is handed over through a static field, so PickAudioActivity
                    // reads the same list instance this adapter shows.
                    PickAudioActivity.sAudios = mAdapter.getAudioList();
                    Intent intent = new Intent(mActivity, PickAudioActivity.class);
                    mActivity.startActivity(intent);
                }
                break;
            // A list row tap; the row's tag carries its Audio. Checks run in order: login, unpaid
            // price, membership, then play.
            case R.id.ll_content:
                mIsPremium = (Boolean) SPUtils.get(App.getInstance(), "premium", false);
                if (AccountTab.sAccountId == -1) {
                    Utils.toast(mActivity, "请登录后再收听");
                    return;
                }
                if (mAlbum.price != null && mAlbum.purchaseDate == null) {
                    userPayData();
                } else if (mAlbum.isVipContent && !mIsPremium) {
                    String content = "会员专属节目，请成为会员后再试";
                    Utils.createRechargeDialog(mActivity, this, content).show();
                } else {
                    Object tag = v.getTag();
                    if (tag instanceof Audio) {
                        Audio audio = (Audio) tag;
                        Intent intent = new Intent(mActivity, PlayerActivity.class);
                        intent.putExtra("audio", audio.id);
                        if (App.sApp.mService != null) {
                            // Tells the service which album is playing before PlayerActivity opens
                            // with the chosen audio id.
                            App.sApp.mService.setPlayingAlbum(mAlbum.id);
                        }
                        mActivity.startActivity(intent);
                    }
                }
                break;
            case R.id.iv_download:
                if (mAlbum.price != null && mAlbum.purchaseDate == null) {
                    userPayData();
                } else if (!IsPremiumVip()) {
                    Audio audio = (Audio) v.getTag();
                    // Toggles per row: an audio already in STATE_DOWNLOAD is cancelled, anything
                    // else starts downloading.
                    if (audio.state != Audio.STATE_DOWNLOAD) {
                        // On a mobile data connection the download only starts after the user
                        // confirms in the prompt, and the row is refreshed again then.
                        if (NetworkMonitor.getNetworkType(mActivity) == ConnectivityManager.TYPE_MOBILE) {
                            Utils.promptDataChannelForDownload(mActivity, new ConfirmCallback() {
                                @Override
                                public void onDismiss(boolean confirm) {
                                    if (confirm) {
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
                    // Refreshes the row right away, before any mobile-data prompt is answered.
                    mAdapter.updateAudioById(audio.id);
                }
                break;
            case R.id.tv_download:
                if (mAlbum.price != null && mAlbum.purchaseDate == null) {
                    userPayData();
                } else if (!IsPremiumVip()) {
                    if (NetworkMonitor.getNetworkType(mActivity) == ConnectivityManager.TYPE_MOBILE) {
                        Utils.promptDataChannelForDownload(mActivity, new ConfirmCallback() {
                            @Override
                            public void onDismiss(boolean confirm) {
                                if (confirm) {
                                    // Downloads every audio currently in the adapter, then redraws
                                    // the whole list.
                                    for (Audio audio : mAdapter.getAudioList()) {
                                        Downloader.download(audio);
                                    }
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    } else {
                        for (Audio audio : mAdapter.getAudioList()) {
                            Downloader.download(audio);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case R.id.tv_sort:
                // Reverses the list in place by swapping pairs from both ends, turning each swap
                // into two adapter moves that account for the header rows.
                ArrayList<Audio> audios = mAdapter.getAudioList();
                int size = audios.size();
                int headerSize = mAdapter.getHeaderViewCount();
                for (int i = 0; i < size / 2; i++) {
                    int to = size - i - 1;
                    Collections.swap(audios, i, to);
                    // Example with one header and four audios A B C D at positions 1 to 4, i = 0
                    // and to = 3: moving 1 to 4 gives B C D A, then moving position 3, now D, to 1
                    // gives D B C A, which matches the swapped list.
                    mAdapter.notifyItemMoved(i + headerSize, to + headerSize);
                    mAdapter.notifyItemMoved(to + headerSize - 1, i + headerSize);
                }
                // Stores the flipped order flag for the current account.
                mAlbum.setReverse(!mAlbum.isReverse, AccountTab.sAccountId);
                break;
            case R.id.tv_purchase:
                // An account id of -1 means not logged in, so exchanging is refused with a toast.
                if (AccountTab.sAccountId == -1) {
                    Utils.toast(mActivity, "请登录后再兑换");
                } else {
                    userPayData();
                }
                break;
        }
    }

    /**
     * 会员判断
     */
    private boolean IsPremiumVip() {
        mIsPremium = (Boolean) SPUtils.get(App.getInstance(), "premium", false);
        //会员是否可以下载
        if (mAlbum.isVipContent && !mIsPremium) {
            String content = "会员专属节目，请成为会员后再试";
            Utils.createRechargeDialog(mActivity, this, content).show();
            return true;

        }
        return false;
    }

    /**
     * 节目兑换
     */
    private void userPayData() {
        // The confirmation dialog's OK view triggers the coin exchange and its cancel view just
        // closes the dialog.
        Dialog dialog = Utils.createConfirmDialog(mActivity, null, "确定兑换该节目吗?");
        dialog.show();
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tv_ok:
                        confirmExchange();
                        dialog.dismiss();
                        break;
                    case R.id.tv_cancel:
                        dialog.dismiss();
                        break;
                }
            }
        };
        dialog.findViewById(R.id.tv_ok).setOnClickListener(l);
        dialog.findViewById(R.id.tv_cancel).setOnClickListener(l);
    }

    private void confirmExchange() {
        // The waiting state is cleared here only on error; on success updatePurchasingDate clears
        // it when its own response arrives.
        mActivity.setUserWaiting(true);
        Network.postSilently(
                "https://app3.audioapp.example/api/v3/coins/exchange",
                Utils.createParams(
                        "type", 1,
                        "ref_id", mAlbum.id
                ),
                new Callback() {
                    @Override
                    public void onResponse(JSONObject json, Map<String, String> responseHeaders, VolleyError error) {
                        if (error != null) {
                            mActivity.setUserWaiting(false);
                            if (error instanceof ProtocolError) {
                                String text = ((ProtocolError) error).msg;
                                // A protocol error whose message holds both keywords is read as a
                                // coin shortage and opens the recharge dialog with the server's
                                // text; other protocol errors only clear the waiting state.
                                if (text.contains("不足") && text.contains("充值")) {
                                    Utils.createRechargeDialog(mActivity, Detail.this, text).show();
                                }
                            } else {
                                new ErrorHandler().onErrorResponse(error);
                            }
                        } else {
                            updatePurchasingDate();
                        }
                    }
                });
    }

    /**
     * Applied in onShow and reset to 0 in onHide; 0 keeps the default color.
     */
    public void setTitleColor(int color) {
        mTitleColor = color;
    }

    /**
     * Used both after a successful exchange and when onShow sees a different account, fetching
     * whether the current account has bought this album.
     */
    private void updatePurchasingDate() {
        Network.requestSilently(
                String.format("https://app3.audioapp.example/api/v3/listeners/album/%d/purchase_status", mAlbum.id),
                new Callback() {
                    @Override
                    public void onResponse(JSONObject json, Map<String, String> responseHeaders, VolleyError error) {
                        mActivity.setUserWaiting(false);
                        if (error == null) {
                            JSONObject status = json.optJSONObject("purchase_status");
                            // Only a purchased status updates the album; its date is saved for the
                            // account that was current when the request was built.
                            if (status != null && status.optBoolean("purchased")) {
                                String date = status.optString("date");
                                mAlbum.setPurchaseDate(date, mAccountId);
                                // the simple layout has no detail header
                                if (mHeaderView != null) {
                                    setupPurchasing(mHeaderView, mAlbum);
                                }
                            }
                        }
                        Utils.toast(mActivity, "节目兑换成功");
                        mAdapter.setEnable(true);
                    }
                }
        );
    }
}
