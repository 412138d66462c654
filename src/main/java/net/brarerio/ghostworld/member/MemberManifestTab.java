/*
 * Implements the membership page: a WebView with the membership description and an enroll button.
 * Tapping enroll asks for confirmation, then fetches the coin list, takes its last entry as the
 * price and compares it with the user's coin balance. It then either posts an exchange request or
 * shows a recharge dialog. A successful exchange stores a "premium" flag in the shared preferences
 * and switches to a MemberTab. A separate path pays through the Alipay SDK on a worker thread,
 * then reports the trade number to the server.
 */
package net.brarerio.ghostworld.member;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.android.volley.VolleyError;
import com.norroro.network.volley.Callback;
import com.norroro.network.volley.ErrorHandler;
import com.norroro.network.volley.Network;
import com.norroro.network.volley.ProtocolError;

import java.util.Map;

import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.Tab;
import net.brarerio.ghostworld.utils.MyLogger;
import net.brarerio.ghostworld.utils.ToastUtil;
import net.brarerio.ghostworld.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberManifestTab implements View.OnClickListener, net.brarerio.ghostworld.Tab {
    private View mView;
    private HomeActivity mActivity;
    private Tab mParent;
    private TextView mButton;
    private View mContent;
    public MemberManifestTab(HomeActivity activity, Tab parent) {
        this.mActivity = activity;
        this.mParent = parent;
    }


    /**
     * This constructor leaves mActivity and mParent null. onShow fills in mActivity, while mParent
     * stays null, so the back button only shows a toast.
     */
    public MemberManifestTab() {
    }

    @Override
    public void onShow(HomeActivity activity) {
        // The page is inflated once. The activity passed to the first onShow is also stored in
        // mActivity for later callbacks.
        if (mContent == null) {
            mActivity = activity;
            LayoutInflater inflater = activity.getLayoutInflater();
            mContent = inflater.inflate(R.layout.tab_member_manifest, activity.getContainerView(), false);
            final WebView wv = (WebView) mContent.findViewById(R.id.wv);
            wv.getSettings();
            wv.setBackgroundColor(0x00000000);
            wv.loadUrl("https://app.example/uploads/html/vip.html");
            mButton = (TextView) mContent.findViewById(R.id.tv_enroll);
            mButton.setOnClickListener(this);
        }

        activity.setPage(mContent, getTitle(), "会员");
        activity.getBackButton().setOnClickListener(this);
        // The side buttons are hidden on this page, and onHide does not restore them.
        activity.getLeftButton().setVisibility(View.GONE);
        activity.getRightButton().setVisibility(View.GONE);

      // A missing "token" in the system preferences makes the button offer login instead of
      // membership. Both labels lead to the same confirm flow in onClick.
      if (Utils.getSystemSp(activity).getString("token",null)==null){
            mButton.setText("用户登录");
        }else {
            mButton.setText("成为会员");
        }
    }

    @Override
    public void onHide(HomeActivity activity) {
    }

    @Override
    public net.brarerio.ghostworld.Tab getParent() {
        return mParent;
    }

    @Override
    public String getTitle() {
        return "会员";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title_button:
                // Without a parent tab there is nowhere to go back to, so a toast is shown instead
                // of navigating.
                if (mParent == null) {
                    ToastUtil.showToast("当前页面是首页了");
                }else {
                    try {
                        mActivity.setTab(mParent);
                    } catch (Exception e) {

                    }
                }
                break;
            case R.id.tv_enroll:
                initIsMember();
              break;
            default:
                break;
        }
    }
    private void initIsMember() {
        // The purchase request is sent only after the dialog's OK button is tapped. Cancel just
        // closes the dialog.
        final Dialog d = Utils.createConfirmDialog(mActivity, null, "请确认是否成为会员?");
        d.show();
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tv_ok:
                        onMember();
                        d.dismiss();
                        break;
                    case R.id.tv_cancel:
                        d.dismiss();
                        break;
                }
            }
        };
        d.findViewById(R.id.tv_ok).setOnClickListener(l);
        d.findViewById(R.id.tv_cancel).setOnClickListener(l);
    }
    //发送购买会员的请求
     private void onMember() {
        mActivity.setUserWaiting(true);

        Network.request("https://app.example/api/v3/coins/all", new Callback() {
            @Override
            public void onResponse(JSONObject json, Map<String, String> headers, VolleyError error) {
                mActivity.setUserWaiting(false);

                if (error == null) {
                    try {
                        JSONArray coins = json.optJSONArray("coins");
                        // A missing "coins" array makes length() throw. The catch below reports
                        // that the same way as an empty array.
                        if (coins.length()<=0) {
                            ToastUtil.showToast("数据出错");
                        } else {
                            // The last coin entry is taken as the membership price. Its id is kept
                            // in mPayingItemId and its count becomes the required balance.
                            final JSONObject jsonObject = coins.getJSONObject(coins.length() - 1);
                             mPayingItemId = jsonObject.getInt("id");
                            MyLogger.e("coins",mPayingItemId+"=="+jsonObject.getInt("count"));
                            setup(json.optInt("my_total_coins"), jsonObject.getInt("count"));
                        }
                    } catch (Exception e) {
                         ToastUtil.showToast("数据出错");
                    }

                }
            }
        });
    }

    private void setup(int my_total_coins, int size) {
        // An equal balance counts as enough. For example, a balance of 100 against a count of 100
        // goes straight to pay.
        if (my_total_coins >= size) {
            pay();
        } else {
            String msg = "尊敬的用户您的狮羊曼尼余额不足"+size+",请先充值";
            final Dialog d = Utils.createRechargeDialog(mActivity,this,msg);
            d.show();
         }
    }
    /**
     * Set by onMember and read by uploadTransaction. It stays 0 until a coin list has been loaded.
     */
    private int mPayingItemId =0;
    private void pay() {
        // The exchange body carries only type 2 and does not include the chosen coin item id.
        final JSONObject params= Utils.createParams("type",2);
        Network.postSilently("https://app.example/api/v3/coins/exchange", params, new Callback() {
            @Override
            public void onResponse(JSONObject json, Map<String, String> headers, VolleyError error) {
                mActivity.setUserWaiting(false);
                MyLogger.e("json","pay=json=="+json);

                    try {
                        // The server's "message" is shown for both success and error responses. A
                        // null json or a missing key lands in the catch.
                        String message = json.getString("message");
                        Utils.toast(mActivity,message);
                    } catch (Exception e) {
                         ToastUtil.showToast("后台数据返回为空");
                        e.printStackTrace();
                    }



                try {
                    if (error != null) {
                            if (error instanceof ProtocolError) {
                                final String msg = ((ProtocolError) error).msg;
                                // A ProtocolError opens the recharge dialog only when its message
                                // contains both marker substrings. Any other protocol error shows
                                // nothing here.
                                if (msg.contains("不足")&&msg.contains("充值")) {
                                    Dialog d = Utils.createRechargeDialog(mActivity, MemberManifestTab.this, msg);
                                    d.show();
                                }
                            } else {
                                new ErrorHandler().onErrorResponse(error);
                            }
                    }else {
                        final SharedPreferences sp = Utils.getSystemSp(mActivity);
                        // The premium flag is written before switching tabs, so the new MemberTab
                        // can read it at once.
                        sp.edit().putBoolean("premium", true).apply();
                        mActivity.setTab(new MemberTab());
                    }
                } catch (Exception e) {
                     ToastUtil.showToast("后台数据返回为空");
                    e.printStackTrace();
                }
            }
        });
    }
    private void updatePurchasingDate() {

    }
    private void getPayString(int id) {
        mActivity.setUserWaiting(true);

        // This fetches an order string for the given coin item id and hands it to payByZfb. An
        // error response only clears the waiting state.
        Network.request(String.format("https://app.example/api/v3/coins/%d/alipay_order", id),
                new Callback() {
                    @Override
                    public void onResponse(JSONObject json, Map<String, String> headers, VolleyError error) {
                        mActivity.setUserWaiting(false);
                        if (error == null) {
                            final String str = json.optString("order");
                            payByZfb(str);
                        }
                    }
                });
    }
    private void payByZfb(final String str) {
        // payV2 blocks until the payment finishes, so it runs on a new thread. The result is
        // posted back through mContent so that the toasts and the preference write happen on the
        // UI thread.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(mActivity);
                final Map<String, String> result = alipay.payV2(str, true);

                mContent.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only a resultStatus equal to this exact string counts as success. Any
                        // other status, or a missing one, shows the failure toast and uploads
                        // nothing.
                        if (TextUtils.equals(result.get("resultStatus"), "9000")) {
                            Utils.toast(mActivity, "支付成功");
                            final SharedPreferences sp = Utils.getSystemSp(mActivity);
                            sp.edit().putBoolean("premium", true).apply();
                            uploadTransaction(result.get("result"));
                        } else {
                            Utils.toast(mActivity, "支付失败");
                        }
                    }
                });
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
    private void uploadTransaction(String result) {
        // The raw payment result is sent together with the trade number pulled from it, and it is
        // posted against the coin item stored in mPayingItemId.
        JSONObject params = Utils.createParams(
                "platform", 1,
                "transaction_json", result,
                "transaction_id", getTradeNo(result));
        mActivity.setUserWaiting(true);
        Network.post(String.format("https://app.example/api/v3/coins/%d/purchase", mPayingItemId), params, new Callback() {
            @Override
            public void onResponse(JSONObject json, Map<String, String> headers, VolleyError error) {
                mActivity.setUserWaiting(false);
                if (error == null) {
                    Utils.toast(mActivity, "支付成功");
                }
            }
        });
    }
    /**
     * Returns "NA" when "trade_no" is absent or no quote follows it. Otherwise it returns the
     * trimmed text between the next two quotes. For trade_no=" ABC " the key is at 0, the quote
     * search starts at 2 and finds 9, start is 10, the end quote is at 15, and the result is
     * "ABC". With no closing quote, the rest of the string is taken.
     */
    private String getTradeNo(String s) {
        int index = s.indexOf("trade_no");
        if (index == -1) {
            s = "NA";
        } else {
            index = s.indexOf('"', index + 2);
            if (index == -1) {
                s = "NA";
            } else {
                int start = index + 1;
                int end = s.indexOf('"', start);
                if (end != -1)
                    s = s.substring(start, end);
                else
                    s = s.substring(start);
                s = s.trim();
            }
        }
        return s;
    }
}
