/*
 * Builds and runs the account tab of the home screen. onShow inflates the layout once, keeps its
 * views, sets up the top bar's settings and exit buttons, then calls setupAccount to fill in the
 * name, avatar and membership styling from shared preferences. For premium accounts it also posts
 * a VIP info request and shows the remaining days from the parsed VipTimeBean. Play time and
 * check-in state are fetched over the network at most once per ten seconds of uptime, and the
 * isCheckIn flag they keep decides whether a check-in request is sent. Clicks open other tabs or
 * run the check-in, check-in count and logout requests, which show the activity's waiting state
 * while they run.
 */
package net.brarerio.ghostworld.account;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.norroro.network.volley.Callback;
import com.norroro.network.volley.Network;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.HashMap;
import java.util.Map;

import net.brarerio.ghostworld.App;
import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.Tab;
import net.brarerio.ghostworld.bean.VipTimeBean;
import net.brarerio.ghostworld.utils.AvatarProcessor;
import net.brarerio.ghostworld.utils.GlideUtils;
import net.brarerio.ghostworld.utils.MyLogger;
import net.brarerio.ghostworld.utils.SPUtils;
import net.brarerio.ghostworld.utils.ToastUtil;
import net.brarerio.ghostworld.utils.Utils;

import org.json.JSONObject;

/**
 * Implements Tab so HomeActivity can show and hide it, and acts as the click listener for every
 * content view and top-bar button it wires.
 */
public class AccountTab implements Tab, View.OnClickListener {

    private HomeActivity mActivity;
    private View mContent;

    private ImageView mAvatarView;
    private TextView mNameView;
    private TextView mExperienceView;
    private ImageView vipIcon;
    private TextView mCheckInView;
    private TextView vipTime;

    /**
     * Image loader options built on first show: the default avatar drawable is used while loading,
     * for an empty URL and on failure, and images are pre-processed to the avatar_size dimension.
     */
    private DisplayImageOptions mOptions;

    /**
     * Uptime in milliseconds of the last play-time and check-in refresh. It starts at 0, so the
     * first show refreshes once uptime passes ten seconds.
     */
    private long mUpdateTime;
    /**
     * Local copy of today's check-in state. A successful checkIn sets it, and getCheckInState
     * syncs it with the server. While it is true, checkIn sends nothing.
     */
    private boolean isCheckIn;

    public static int sAccountId;

    @Override
    public void onShow(HomeActivity activity) {
        // mContent is null only on the first show, so views and their listeners are created once
        // and reused across later hide/show cycles.
        if (mContent == null) {
            int size = (int) activity.getResources().getDimension(R.dimen.avatar_size);

            mOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.avatar)
                    .showImageForEmptyUri(R.drawable.avatar)
                    .showImageOnFail(R.drawable.avatar)
                    .preProcessor(new AvatarProcessor(size))
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .considerExifParams(true)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();

            mActivity = activity;

            LayoutInflater inflater = activity.getLayoutInflater();

            // attachToRoot is false, so the view is not attached at inflation; setPage is what
            // places it on screen.
            mContent = inflater.inflate(R.layout.tab_account, activity.getContainerView(), false);

            mAvatarView = (ImageView) mContent.findViewById(R.id.iv_avatar);
            mNameView = (TextView) mContent.findViewById(R.id.tv_name);
            vipTime = (TextView) mContent.findViewById(R.id.vip_time);
            mExperienceView = (TextView) mContent.findViewById(R.id.tv_experience);
            vipIcon = (ImageView) mContent.findViewById(R.id.icon_vip);
            mCheckInView = (TextView) mContent.findViewById(R.id.tv_check_in);
            mCheckInView.setOnClickListener(this);
            mAvatarView.setOnClickListener(this);
            mContent.findViewById(R.id.tv_member).setOnClickListener(this);
            mContent.findViewById(R.id.tv_coin).setOnClickListener(this);
            mContent.findViewById(R.id.tv_message).setOnClickListener(this);
            mContent.findViewById(R.id.tv_help).setOnClickListener(this);
            mContent.findViewById(R.id.tv_check_info).setOnClickListener(this);
            mContent.findViewById(R.id.tv_symbol).setOnClickListener(this);
        }

        // The top-bar buttons are shared with other tabs, so their image, visibility and listener
        // are set again on every show, not only the first.
        activity.setPage(mContent, getTitle(), null);

        activity.getLeftButton().setImageResource(R.drawable.button_settings);
        activity.getLeftButton().setVisibility(View.VISIBLE);
        activity.getLeftButton().setOnClickListener(this);

        activity.getRightButton().setImageResource(R.drawable.button_exit);
        activity.getRightButton().setVisibility(View.VISIBLE);
        activity.getRightButton().setOnClickListener(this);

        // Runs on every show, so changes to the stored name, avatar or premium flag appear when
        // the user returns to this tab.
        setupAccount(activity);
    }

    @Override
    public void onHide(HomeActivity activity) {
        // Clears the shared top-bar listeners so that, after another tab is shown, those buttons
        // no longer route clicks here.
        activity.getLeftButton().setOnClickListener(null);
        activity.getRightButton().setOnClickListener(null);
    }


    @Override
    public Tab getParent() {
        // A null parent marks this as a top-level tab; onShow likewise passes null as the back
        // title to setPage.
        return null;
    }

    @Override
    public String getTitle() {
        return "账号";
    }

    /**
     * Reads the profile from the system SharedPreferences and styles the header. It then refreshes
     * play time and check-in state, subject to the ten-second throttle.
     */
    private void setupAccount(HomeActivity activity) {
        SharedPreferences sp = Utils.getSystemSp(activity);
        mNameView.setText(sp.getString("name", ""));
        String imgUrl = sp.getString("imgUrl", "");
        MyLogger.i("原图地址+++::", imgUrl);
        GlideUtils.setHeadImage(mActivity, imgUrl, mAvatarView);
        // Premium accounts get a yellow name, the VIP icon, a yellow avatar ring and a request for
        // the remaining VIP days. Other accounts get gray styling, and both VIP views are hidden.
        if (sp.getBoolean("premium", true)) {
            mNameView.setTextColor(activity.getResources().getColor(R.color.yellow));
            vipIcon.setVisibility(View.VISIBLE);
            mAvatarView.setBackgroundResource(R.drawable.avatar_bg_yellow);
            Map<String, String> params = new HashMap<>();
            int id = sp.getInt("id", 0);
            // The uid is the stored integer id sent as text, for example 42 becomes "42"; a
            // missing id sends "0".
            params.put("uid", id + "");
            Network.postNewComment(App.sApp, "https://api.sample-app.example/index.php?s=/Api/App/getVipInfo", params, new Network.PostCommentResponseListener() {
                @Override
                public void requestStarted() {

                }

                @Override
                public void requestCompleted(String response) {
                    Log.e("test", "response" + response);
                    // The VIP time view becomes visible before parsing, so if parsing fails it
                    // shows whatever text it already held.
                    vipTime.setVisibility(View.VISIBLE);
                    try {
                        // Malformed JSON raises a JsonParseException subclass that is caught
                        // below. If the bean or its data is null, the text is left unchanged.
                        VipTimeBean timeBean = new Gson().fromJson(response, VipTimeBean.class);
                        if (timeBean != null && timeBean.getData() != null)
                            vipTime.setText("会员有效时间:" + timeBean.getData().getVipsurplusday());
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    }
                }

                // Errors are ignored, so the VIP time view keeps its previous visibility and text.
                @Override
                public void requestEndedWithError(VolleyError error) {

                }
            });
        } else {
            mNameView.setTextColor(activity.getResources().getColor(R.color.text));
            mAvatarView.setBackgroundResource(R.drawable.avatar_bg_gray);
            vipIcon.setVisibility(View.GONE);
            vipTime.setVisibility(View.GONE);
        }

        // Refresh play time and check-in state at most every 10 seconds
        long current = SystemClock.uptimeMillis();
        // Example: with the last refresh at 20000 ms, a show at 25000 gives 5000 and is skipped,
        // while a show at 31000 gives 11000 and refreshes. uptimeMillis does not advance during
        // deep sleep.
        if (current - mUpdateTime > 10 * 1000) {
            mUpdateTime = current;
            getPlayedTime();
            getCheckInState();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_button_left: {
                // A new SettingTab is created on each click with this tab as its parent, so going
                // back returns here; the coin, help, message and code tabs below follow the same
                // pattern.
                SettingTab tab = new SettingTab(mActivity, this);
                mActivity.setTab(tab);
            }
            break;
            case R.id.iv_button_right:
                promptLogout();
                break;

            case R.id.tv_message: {
                MessageTab msgTab = new MessageTab(mActivity, this);
                mActivity.setTab(msgTab);
                ToastUtil.showToast("接口后台未写,暂未开放");
            }
            break;

            case R.id.iv_avatar:
                // The avatar opens personal info through a static factory instead of setTab.
                PersonalInfoTab.newInstance(mActivity);
                break;
            case R.id.tv_check_in:
                checkIn();
                break;
            case R.id.tv_check_info:
                getCheckCount();
                break;
            case R.id.tv_member:
                Boolean isPremium = (Boolean) SPUtils.get(mActivity, "premium", false);
                mActivity.setHomeTab(1);
                break;
            case R.id.tv_coin: {
                CoinTab coinTab = new CoinTab(mActivity, this);
                mActivity.setTab(coinTab);
            }
            break;
            case R.id.tv_help: {
                HelpTab helpTab = new HelpTab(mActivity, this);
                mActivity.setTab(helpTab);
            }
            break;
            case R.id.tv_symbol: {
                mActivity.setTab(new CodeTab(mActivity, this));
            }
            break;
        }
    }

    /**
     * Asks for confirmation before logging out. OK runs logout and then dismisses the dialog;
     * cancel only dismisses it.
     */
    private void promptLogout() {
        final Dialog dialog = Utils.createConfirmDialog(mActivity, null, "确定退出登录吗?");

        dialog.show();

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.tv_ok:
                        logout();
                        dialog.dismiss();
                        break;
                    case R.id.tv_cancel:
                        dialog.dismiss();
                        break;
                }
            }
        };

        dialog.findViewById(R.id.tv_ok).setOnClickListener(onClickListener);
        dialog.findViewById(R.id.tv_cancel).setOnClickListener(onClickListener);
    }

    /**
     * Shows total listening time from a count of seconds, with leftover seconds dropped. Example:
     * 5460 gives hour 1 and minute 31, shown as "1小时31分钟". 7200 shows hours only, 300 shows
     * minutes only, and 45 or a missing key (optInt gives 0) shows the not-listened text.
     */
    private void getPlayedTime() {
        Network.request("https://app3.sample-app.example/api/v3/listeners/total_play_time", new Callback() {
            @Override
            public void onResponse(JSONObject response, Map<String, String> headers, VolleyError error) {
                // On error the view keeps its previous text.
                if (error == null) {
                    int time = response.optInt("total_play_time");
                    int minute = time % 3600 / 60;
                    int hour = time / 3600;

                    if (hour == 0) {
                        if (minute == 0) {
                            mExperienceView.setText("未收听节目");
                        } else {
                            mExperienceView.setText(minute + "分钟");
                        }
                    } else {
                        if (minute == 0) {
                            mExperienceView.setText(hour + "小时");
                        } else {
                            mExperienceView.setText(String.format("%d小时%d分钟", hour, minute));
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends the check-in only while isCheckIn is false. The waiting state is cleared on any
     * response. Only on success does the flag flip and the label change, so after an error the
     * user can tap again.
     */
    private void checkIn() {
        if (!isCheckIn) {
            mActivity.setUserWaiting(true);

            Network.put("https://app3.sample-app.example/api/v3/listeners/check_in", null, new Callback() {
                @Override
                public void onResponse(JSONObject response, Map<String, String> headers, VolleyError error) {
                    mActivity.setUserWaiting(false);
                    if (error == null) {
                        String msg = response.optString("message");
                        // An empty or missing server message falls back to the default success
                        // toast.
                        if (TextUtils.isEmpty(msg)) {
                            msg = "签到成功";
                        }
                        Utils.toast(mActivity, msg);
                        isCheckIn = true;
                        mCheckInView.setText("今日已签到");
                    }
                }
            });
        }
    }

    /**
     * Fetched silently because it runs in the background on tab show, not on a user action.
     */
    private void getCheckInState() {

        Network.requestSilently("https://app3.sample-app.example/api/v3/listeners/is_checked_in_today", new Callback() {
            @Override
            public void onResponse(JSONObject response, Map<String, String> headers, VolleyError error) {
                if (error == null) {
                    // This local variable shadows the field, so the field is reached through
                    // AccountTab.this.
                    boolean isCheckIn = response.optBoolean("is_checked_in_today");
                    // XOR is true only when the local and server states differ. Example: local
                    // false and server true stores true and sets the label to already checked in;
                    // equal states change nothing.
                    if (AccountTab.this.isCheckIn ^ isCheckIn) {
                        AccountTab.this.isCheckIn = isCheckIn;
                        mCheckInView.setText(isCheckIn ? "今日已签到" : "签到");
                    }
                }
            }
        });
    }

    /**
     * Fetches the total check-in count and shows it as the title of a notify dialog, with the
     * message line hidden and OK only dismissing it. A missing count shows 0.
     */
    private void getCheckCount() {
        mActivity.setUserWaiting(true);

        Network.request("https://app3.sample-app.example/api/v3/listeners/total_check_in_time", new Callback() {
            @Override
            public void onResponse(JSONObject response, Map<String, String> headers, VolleyError error) {
                mActivity.setUserWaiting(false);
                if (error == null) {
                    int time = response.optInt("total_check_in_time");
                    final Dialog dialog = new Dialog(mActivity);

                    dialog.setContentView(R.layout.dialog_notify);
                    TextView title = (TextView) dialog.findViewById(R.id.tv_title);
                    title.setText(String.format("您已签到%d次", time));
                    dialog.findViewById(R.id.tv_message).setVisibility(View.GONE);
                    dialog.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            }
        });
    }

    /**
     * Posts an empty JSON body. Only on success are the local login data cleared through
     * Utils.onLogout, LoginTab shown and all tabs reset; on error the user stays logged in on this
     * tab.
     */
    private void logout() {
        mActivity.setUserWaiting(true);
        Network.post("https://app3.sample-app.example/api/v3/listeners/logout", new JSONObject(), new Callback() {
            @Override
            public void onResponse(JSONObject response, Map<String, String> headers, VolleyError error) {
                mActivity.setUserWaiting(false);
                if (error == null) {
                    Utils.onLogout(mActivity);
                    mActivity.setTab(new LoginTab());
                    mActivity.resetAllTabs();
                }
            }
        });
    }

}
