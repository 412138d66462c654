/*
 * Hosts the four-slot main screen. A bar of four image buttons picks an index into mTabs, and the
 * active Tab is shown through onShow and withdrawn through onHide, drawing into the shared content
 * frame and title bar through setPage. onCreate takes the JSON that StartActivity preloaded into
 * static fields, clears those fields, and picks the login or account tab and the member or
 * manifest tab from the stored token and premium flag. It also rebuilds a Player for the last
 * played audio when the service has none, requests runtime permissions and resumes pending
 * downloads. setTab(Tab) swaps another Tab into the active slot, and getRoot follows getParent
 * links back to the first Tab.
 */
package net.brarerio.ghostworld;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.brarerio.ghostworld.account.AccountTab;
import net.brarerio.ghostworld.account.LoginTab;
import net.brarerio.ghostworld.account.RegisterTab;
import net.brarerio.ghostworld.data.Audio;
import net.brarerio.ghostworld.home.HomeTab;
import net.brarerio.ghostworld.member.MemberManifestTab;
import net.brarerio.ghostworld.member.MemberTab;
import net.brarerio.ghostworld.mine.MineTab;
import net.brarerio.ghostworld.play.PlayerActivity;
import net.brarerio.ghostworld.player.Player;
import net.brarerio.ghostworld.player.PlayerCallback;
import net.brarerio.ghostworld.player.PlayerService;
import net.brarerio.ghostworld.utils.ConfirmCallback;
import net.brarerio.ghostworld.utils.Constants;
import net.brarerio.ghostworld.utils.MyLogger;
import net.brarerio.ghostworld.utils.NetworkMonitor;
import net.brarerio.ghostworld.utils.SPUtils;
import net.brarerio.ghostworld.utils.Utils;
import net.brarerio.ghostworld.utils.download.Downloader;

/**
 * The activity is also its own Runnable: run() disarms the back-press exit two seconds after a
 * first press.
 */
@SuppressWarnings("deprecation")
public class HomeActivity extends BaseActivity implements View.OnClickListener,
        Runnable {

    /**
     * Slots 0 to 3 match mTabButtons by index. Slot 1 holds the member or manifest tab and slot 3
     * the login or account tab. Any slot may hold a child Tab whose getParent chain leads back to
     * its root.
     */
    private Tab[] mTabs;
    /**
     * Starts at 1, not 0, so that setTab(0) in onCreate sees a change and runs. That first call
     * clears the tint of button 1 and calls onHide on slot 1 before it shows slot 0.
     */
    private int mActiveTab = 1;
    private ImageView[] mTabButtons;
    private ImageView mPlayButton;

    private TextView mTitleView;
    private TextView mBackButton;
    private TextView mActionButton;
    private ImageView mLeftButton;
    private ImageView mRightButton;
    private FrameLayout mMainContentView;

    /**
     * Accent tint set on the active tab's button; passing a null filter removes it.
     */
    private PorterDuffColorFilter mFilter;
    /**
     * True for two seconds after a first back press on a root page; a second press in that window
     * leaves the activity.
     */
    private boolean isBackPressed;

    /**
     * Title colours from the layout, kept so setTitleColor(0) can restore them.
     */
    private ColorStateList mDefaultTextColor;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        mMainContentView = (FrameLayout) findViewById(R.id.fl_content);

        mTabButtons = new ImageView[4];
        mTabButtons[0] = (ImageView) findViewById(R.id.iv_tab1);

        // The other three buttons are looked up under the first button's parent, so all four must
        // sit under that same parent.
        ViewGroup parent = (ViewGroup) mTabButtons[0].getParent();

        mTabButtons[1] = (ImageView) parent.findViewById(R.id.iv_tab2);
        mTabButtons[2] = (ImageView) parent.findViewById(R.id.iv_tab3);
        mTabButtons[3] = (ImageView) parent.findViewById(R.id.iv_tab4);

        for (ImageView iv : mTabButtons) {
            iv.setOnClickListener(this);
        }

        mPlayButton = (ImageView) findViewById(R.id.iv_tabc);

        mPlayButton.setOnClickListener(this);

        // Whether a token is stored decides between the login and the account tab.
        SharedPreferences sp = Utils.getSystemSp(HomeActivity.this);
        String token = sp.getString("token", null);

        mTabs = new Tab[4];
        HomeTab homeTab = new HomeTab();

        // Takes over StartActivity's responses and nulls the static fields, so a later
        // HomeActivity starts without them. Each value may be null if its request failed or had
        // not finished.
        homeTab.mPreloadCat = StartActivity.sDataCategory;
        homeTab.mPreloadRec = StartActivity.sDataRecommend;
        homeTab.mPreloadHeaders = StartActivity.sDataHeaders;
        StartActivity.sDataCategory = null;
        StartActivity.sDataRecommend = null;
        StartActivity.sDataHeaders = null;
        mTabs[0] = homeTab;  // homeTab

        mTabs[2] = new MineTab(); //我的

        // With no token, the account slot gets the login tab, the member slot the manifest tab,
        // and the account id falls back to the default.
        if (token == null) {
            mTabs[3] = new LoginTab(); //我

            mTabs[1] = new MemberManifestTab(); // 会员提示

            AccountTab.sAccountId = Constants.DEFAULT_ACCOUNT_ID;
        } else {
            mTabs[3] = new AccountTab(); //我

            // Only a stored premium flag gets the MemberTab. Each preloaded member response is
            // passed only if it arrived, and is then cleared.
            boolean premium = sp.getBoolean("premium", false);
            if (premium) {


                MemberTab tab = new MemberTab();

                mTabs[1] = tab; //会员

                if (StartActivity.sMemberLastest != null) {
                    tab.setLastest(StartActivity.sMemberLastest);
                    StartActivity.sMemberLastest = null;
                }
                if (StartActivity.sMemberCategory != null) {
                    tab.setCategory(StartActivity.sMemberCategory);
                    StartActivity.sMemberCategory = null;
                }
                if (StartActivity.sMemberAll != null) {
                    tab.setAll(StartActivity.sMemberAll);
                    StartActivity.sMemberAll = null;
                }
            } else {
                mTabs[1] = new MemberManifestTab(); // 会员提示
            }
        }


        // When the player service is running, this restores the album and the audio saved in
        // preferences; -1 marks none.
        if (App.sApp.mService != null) {
            PlayerService service = App.sApp.mService;

            if (service.getPlayingAlbum() == -1) {
                service.setPlayingAlbum(Utils.getPlayingAlbum(this));
            }

            if (service.getPlayer() == null) {
                int audioId = Utils.getPlayingAudio(this);
                if (audioId != -1) {
                    // A saved id whose Audio can't be read locally is skipped, and the service
                    // stays without a player.
                    Audio audio = Audio.readLocal(audioId);

                    if (audio != null) {
                        Player player = new Player(audio);
                        // The player goes to the service only once it is prepared, and only if no
                        // other player was set in the meantime. The other callbacks do nothing.
                        player.registerCallback(new PlayerCallback() {
                            @Override
                            public void onPrepared(String mime, long position, long durationUs) {
                                if (App.sApp.mService.getPlayer() == null) {
                                    App.sApp.mService.setPlayer(player);
                                }
                            }

                            @Override
                            public void onError(String error) {

                            }

                            @Override
                            public void onPlayChange(boolean playing) {

                            }

                            @Override
                            public void onBuffering(boolean buffering) {

                            }
                        });
                        player.prepare();
                    }
                }
            }
        }

        mTitleView = (TextView) findViewById(R.id.tv_title);
        mLeftButton = (ImageView) findViewById(R.id.iv_button_left);
        mRightButton = (ImageView) findViewById(R.id.iv_button_right);
        mBackButton = (TextView) findViewById(R.id.tv_title_button);
        mActionButton = (TextView) findViewById(R.id.tv_title_button_right);
        // Read before any setTitleColor call can change the title colour.
        mDefaultTextColor = mTitleView.getTextColors();

        // SRC_ATOP tints the icon's opaque pixels with the accent colour and keeps its shape.
        mFilter = new PorterDuffColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);

        Calendar toDeaCalendar = Calendar.getInstance();
        // On expiration the index is set to 3 without showing that tab or running the later
        // checks. Otherwise a logout intent has already moved to tab 3, so tab 0 is shown only
        // when there is none.
        if (checkExpiration(toDeaCalendar)){
            mActiveTab = 3;
        }else {
            if (!checkLogout(getIntent())) {
                setTab(0);
            }
            checkPermission();
            checkDownloads();
        }

    }

    /**
     * Reads through SPUtils with true as the default. The cast throws if the stored value under
     * key is not a Boolean.
     */
    public boolean getSPUtils(String key){
        return (Boolean) SPUtils.get(HomeActivity.this, key,true);
    }
    /**
     * Same as getSPUtils with a default of 0; the value must be an Integer.
     */
    public int getIntSPUtils(String key){
        return (Integer) SPUtils.get(HomeActivity.this, key,0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Shows the active slot again each time the activity comes to the front, pairing with the
        // onHide in onPause.
        mTabs[mActiveTab].onShow(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        mTabs[mActiveTab].onHide(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent carrying reason 1 logs out even while the activity is already running.
        checkLogout(intent);
    }

    /**
     * Returns true only for reason 1. Then it clears the login through Utils.onLogout, moves to
     * tab 3 and puts a fresh LoginTab in that slot. Any other reason, including a missing extra
     * read as -1, returns false and changes nothing.
     */
    private boolean checkLogout(Intent intent) {
        boolean result = true;

        int reason = intent.getIntExtra("reason", -1);

        if (reason == 1) {
            Utils.onLogout(this);

            setTab(3);

            setTab(new LoginTab());
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Acts only when the index differs from the active one: it untints and hides the old tab, then
     * tints and shows the new one. Exceptions such as an index outside 0 to 3 are caught and
     * ignored, and steps that already ran stay done.
     */
    public void setTab(int tab) {
        try {
            if (tab != mActiveTab) {
                mTabButtons[mActiveTab].setColorFilter(null);

                mTabs[mActiveTab].onHide(this);

                mActiveTab = tab;

                mTabButtons[tab].setColorFilter(mFilter);

                mTabs[tab].onShow(this);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns null for an index outside the slot array.
     */
    public Tab getTab(int index) {
        if (index >= 0 && index < mTabs.length) {
            return mTabs[index];
        }
        return null;
    }

    /**
     * Replaces the tab inside the active slot and leaves button tints and mActiveTab alone. A null
     * tab, or the tab already there, does nothing.
     */
    public void setTab(Tab tab) {
        try {
            if (tab != null && mTabs[mActiveTab] != tab) {
                mTabs[mActiveTab].onHide(this);

                mTabs[mActiveTab] = tab;

                tab.onShow(this);
            }
        } catch (Exception e) {
        }
    }
    /**
     * Unlike setTab(int), this runs even for the tab already active, so tapping the current button
     * returns it to its root page. The page that was showing gets onHide before the slots are
     * reset.
     */
    public void setHomeTab(int tab) {
        try {
            mTabButtons[mActiveTab].setColorFilter(null);
            mTabs[mActiveTab].onHide(this);
            // The reset runs after onHide and before the index changes, so onShow reaches the root
            // of the slot, or a fresh member tab, not the sub-page that was open.
            resetHomeAllTabs();
            mActiveTab = tab;
            mTabButtons[tab].setColorFilter(mFilter);
            mTabs[tab].onShow(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *
     *  加入判别 ，如果 是会员状态 进入 产品列表界面 ；
     *   如果是非会员  进入 会员提示界面
     * */
    private void resetHomeAllTabs() {

        // Every slot goes back to its root, so sub-pages open in other tabs are dropped too, not
        // only the one in the tapped tab.
        mTabs[0] = getRoot(mTabs[0]);

        mTabs[1] = getRoot(mTabs[1]);

        mTabs[2] = getRoot(mTabs[2]);

        mTabs[3] = getRoot(mTabs[3]);

        // Two stores are read for the premium flag. Only the SPUtils value decides slot 1; the
        // system preferences value is only logged.
        boolean spPremium = Utils.getSystemSp(this).getBoolean("premium", false);
        boolean isPremium = (Boolean) SPUtils.get(this, "premium", false);
        MyLogger.e("sp", "sp===" + spPremium + "===isH==" + isPremium);
        // Slot 1 gets a new instance only when its root is the other type, so a root of the
        // matching type stays the same object.
        if (!isPremium) {
            if (!(mTabs[1] instanceof MemberManifestTab)) {
                mTabs[1] = new  MemberManifestTab();
            }
        } else {
            if (!(mTabs[1] instanceof MemberTab)) {
                mTabs[1] = new MemberTab();
            }
        }



    }

    /**
     * Resets slots 0 to 2 to their roots and leaves slot 3 as it is. Slot 1 becomes a
     * MemberManifestTab whatever the premium flag says.
     */
    public void resetAllTabs() {
        mTabs[0] = getRoot(mTabs[0]);

        mTabs[1] = getRoot(mTabs[1]);

        mTabs[2] = getRoot(mTabs[2]);
        if (!(mTabs[1] instanceof MemberManifestTab)){
            mTabs[1] = new MemberManifestTab();
        }

    }

    /**
     * Follows getParent until a Tab returns null. For a chain of child, then list, then root, it
     * returns root. The chain must end, or this never returns.
     */
    public Tab getRoot(Tab tab) {
        while (tab.getParent() != null) {
            tab = tab.getParent();
        }

        return tab;
    }

    /**
     * Hides and empties all four title buttons, then replaces the content frame's only child. A
     * null backButton shows the left and right icon buttons. Any other text shows only the back
     * button with that label, which onBackPressed then clicks.
     */
    public void setPage(View content, String title, String backButton) {
        mBackButton.setVisibility(View.GONE);
        mLeftButton.setVisibility(View.GONE);
        mRightButton.setVisibility(View.GONE);
        mActionButton.setVisibility(View.GONE);
        mBackButton.setVisibility(View.GONE) ;
        mBackButton.setText("");
        mActionButton.setText("");

        mMainContentView.removeAllViews();

        mMainContentView.addView(content);

        mTitleView.setText(title);

        if (backButton == null) {
            mBackButton.setVisibility(View.GONE);

            mLeftButton.setVisibility(View.VISIBLE);

            mRightButton.setVisibility(View.VISIBLE);
        } else {
            mBackButton.setVisibility(View.VISIBLE);

            mLeftButton.setVisibility(View.GONE);

            mRightButton.setVisibility(View.GONE);

            mBackButton.setText(backButton);
        }
    }

    @Override
    public void onClick(View v) {
        // Tab buttons use setHomeTab, so tapping the current tab returns it to its root. The
        // centre button opens PlayerActivity only when the service exists and has a player or an
        // album other than -1; otherwise it shows a toast.
        switch (v.getId()) {
            case R.id.iv_tab1:
                setHomeTab(0);
                break;
            case R.id.iv_tab2:
                setHomeTab(1);
                break;
            case R.id.iv_tab3:
                setHomeTab(2);
                break;
            case R.id.iv_tab4:
                setHomeTab(3);
                break;
            case R.id.iv_tabc:
                if (App.sApp.mService != null) {
                    PlayerService service = App.sApp.mService;
                    if (service.getPlayer() != null || service.getPlayingAlbum() != -1) {                      // 播放页面
                        Intent intent = new Intent(HomeActivity.this, PlayerActivity.class);
                        startActivity(intent);
                    } else {
                        Utils.toast(HomeActivity.this, "没有声音正在播放");                     // 无内容提示

                    }
                } else {
                    Utils.toast(HomeActivity.this, "没有声音正在播放");
                }
                break;

        }
    }

    public ImageView getLeftButton() {
        return mLeftButton;
    }

    public ImageView getRightButton() {
        return mRightButton;
    }

    public TextView getBackButton() {
        return mBackButton;
    }

    @Override
    public void setTitleColor(int color) {
        // 0 restores the layout's colour list, so the colour value 0, fully transparent black,
        // can't be set through this method.
        if (color == 0) {
            mTitleView.setTextColor(mDefaultTextColor);
        } else {
            mTitleView.setTextColor(color);
        }
    }

    public TextView getActionButton() {
        return mActionButton;
    }

    public FrameLayout getContainerView() {
        return mMainContentView;
    }

    @Override
    public void onBackPressed() {
        // A visible back button means a sub-page is open, so system back clicks that button and
        // disarms any pending exit. Otherwise the first press arms isBackPressed and posts run()
        // to disarm it after 2000 ms. A second press before then falls through to the default back
        // behaviour.
        if (mBackButton.getVisibility() == View.VISIBLE) {
            isBackPressed = false;
            mBackButton.performClick();
        } else if (isBackPressed) {
            super.onBackPressed();
        } else {
            isBackPressed = true;

            mMainContentView.postDelayed(this, 2000);

            Utils.toast(this, "再按一次退出");
        }
    }

    @Override
    public void run() {
        isBackPressed = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RegisterTab.REQUEST_CODE) {
            // Handled only when a RegisterTab is the active slot. The first path in the result
            // list is processed off the main thread. The tab is captured before the task starts,
            // so it gets the file even if the slot changes meanwhile.
            if (resultCode == Activity.RESULT_OK && (mTabs[mActiveTab] instanceof RegisterTab)) {

                final RegisterTab tab = (RegisterTab) mTabs[mActiveTab];

                ArrayList<String> list = data.getStringArrayListExtra("result");
                String path = list.get(0);

                new AsyncTask<String, Object, File>() {
                    @Override
                    protected void onPreExecute() {
                        // The waiting state is shown while the photo is processed and cleared
                        // before the file is handed over.
                        setUserWaiting(true);
                    }

                    @Override
                    protected File doInBackground(String... params) {
                        return Utils.processPhotoFile(HomeActivity.this, params[0]);
                    }

                    @Override
                    protected void onPostExecute(File file) {
                        setUserWaiting(false);
                        tab.setAvatarFile(file);
                    }
                }.execute(path);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void checkPermission() {
        // From Android 6.0 permissions are granted at runtime. Only those not yet granted are
        // asked for, in one request with code 0; earlier versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> requestPerms = new ArrayList<>();

            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                requestPerms.add(Manifest.permission.READ_PHONE_STATE);
            }
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPerms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            int permCount = requestPerms.size();
            if (permCount > 0) {
                requestPermissions(requestPerms.toArray(new String[permCount]), 0);
            }
        }
    }

    private void checkDownloads() {
        // Resumes stored downloads only when the Downloader has none running and Utils reports a
        // non-zero count. On mobile data the user is asked first, and only a confirm starts them.
        if (Downloader.getDownloadingCount() == 0) {

            int count = Utils.getDownloadingCount();

            if (count != 0) {
                // 流量网络下先询问是否继续下载
                if (NetworkMonitor.getNetworkType(this) == ConnectivityManager.TYPE_MOBILE) {
                    Utils.promptDataChannelForDownload(this, new ConfirmCallback() {
                        @Override
                        public void onDismiss(boolean confirm) {
                            if (confirm) {
                                Downloader.startDownload();
                            }
                        }
                    });
                } else {
                    Downloader.startDownload();
                }
            }
        }
    }

    /**
     * Pattern for getDateFromString; compareDate pads its date-only inputs with a midnight time to
     * fit it.
     */
    static String datetimeFormat = "yyyy-MM-dd HH:mm:ss";

    public boolean checkExpiration(Calendar calendar) {
        Utils.getSystemSp(this);
        return false;
    }


    /**
     * 判断日期先后，时间2晚于时间1返回true，否则false
     *
     * @param strDate1
     * @param strDate2
     * @return
     */

    public static boolean compareDate(String strDate1, String strDate2) {
        // Both strings get a midnight time, so only the day counts. A later second date gives a
        // positive millisecond difference and true; the same day gives 0 and false. A string that
        // fails to parse turns into the current time through getDateFromString.
        boolean returnVal = false;
        try {
            Date date1 = getDateFromString(strDate1 + " 00:00:00");
            Date date2 = getDateFromString(strDate2 + " 00:00:00");

            MyLogger.e("time", "date2==" + date2 + "===date1==" + date1);
            long diff = date2.getTime() - date1.getTime();
            if (diff > 0) {
                returnVal = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnVal;
    }

    public static Date getDateFromString(String dateString) {
        // Starts from the current time and returns it unchanged when parsing throws
        // ParseException.
        Date returnDate = new Date();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(datetimeFormat);
            returnDate = sdf.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return returnDate;
    }

    public void promptExpiration() {
        // Stops playback by clearing the service's player, then cancels notification id 1.
        if (App.sApp.mService != null) {
            PlayerService service = App.sApp.mService;
            if (service.getPlayer() != null) {
                service.setPlayer(null);
            }
        }

        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);

        // The dialog can't be dismissed by back or an outside touch. Its cancel button is hidden,
        // so OK is the only way out, and it finishes the activity.
        final Dialog dialog = Utils.createConfirmDialog(this, null, "鬼影人间App已过期，感谢您的使用");
        dialog.setCancelable(false);
        dialog.show();

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tv_ok:
                        dialog.dismiss();
                        finish();
                        break;
                    case R.id.tv_cancel:
                        dialog.dismiss();
                        finish();
                        break;
                }
            }
        };

        View button = dialog.findViewById(R.id.tv_ok);
        button.setOnClickListener(listener);
        button = dialog.findViewById(R.id.tv_cancel);
        button.setOnClickListener(listener);
        button.setVisibility(View.GONE);
    }
}
