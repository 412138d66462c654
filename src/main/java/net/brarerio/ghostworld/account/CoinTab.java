/*
 * Shows the user's coin balance and a two-column list of coin packages, and runs a purchase. Each
 * onShow calls refresh, which fetches the balance and packages and passes them to setup to draw
 * the rows. Tapping a row makes it mSelectedItem. The pay button works only while the checkbox is
 * ticked; it requests an order string for the selected package id and pays it through the Alipay
 * SDK on a worker thread. On success it posts the transaction to the purchase endpoint for the
 * same id, and that post refreshes the balance.
 */
package net.brarerio.ghostworld.account;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.android.volley.VolleyError;
import com.norroro.network.volley.Callback;
import com.norroro.network.volley.Network;

import java.util.Map;

import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.Tab;
import net.brarerio.ghostworld.utils.Constants;
import net.brarerio.ghostworld.utils.Utils;
import net.brarerio.ghostworld.utils.WebPageTab;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的狮羊曼尼
 */
public class CoinTab implements Tab, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private View mContent;
    private Tab mParent;

    private ImageView mCoinIcon;
    private TextView mCoinView;

    private LinearLayout mPayList;
    /**
     * The half-row highlighted with setActivated, whose tag holds the package id. It is null until
     * setup builds at least one item, and null again after a rebuild with no items.
     */
    private View mSelectedItem;

    private View mPayButton;
    /**
     * Captured when pay is tapped and read later by uploadTransaction, so the purchase is recorded
     * for the package that was paid for, even if the selection changes meanwhile.
     */
    private int mPayingItemId;
    private HomeActivity mHomeActivity;


    public CoinTab(HomeActivity activity, Tab parent) {
        mHomeActivity = activity;
        mParent = parent;
    }


    @Override
    public void onShow(HomeActivity activity) {
        if (mContent == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            mContent = inflater.inflate(R.layout.tab_account_coin, activity.getContainerView(), false);

            mCoinIcon = (ImageView) mContent.findViewById(R.id.iv_coin);
            mCoinView = (TextView) mContent.findViewById(R.id.tv_coin);

            mPayList = (LinearLayout) mContent.findViewById(R.id.ll_pay_list);
            mPayButton = mContent.findViewById(R.id.tv_pay);
            mPayButton.setOnClickListener(this);

            mContent.findViewById(R.id.tv_recharge_agreement).setOnClickListener(this);

            mContent.findViewById(R.id.tv_flow_description).setOnClickListener(this);


            CheckBox cb = (CheckBox) mContent.findViewById(R.id.cb);
            cb.setOnCheckedChangeListener(this);
        }

        // Balance and packages are reloaded on every show, so coming back from another tab shows
        // current values.
        refresh();
        activity.setPage(mContent, getTitle(), getParent().getTitle());
        // The back and action buttons belong to the activity and are shared by tabs. They are
        // pointed at this tab on every show and released in onHide, so their clicks reach only the
        // visible tab.
        activity.getBackButton().setOnClickListener(this);
        activity.getActionButton().setText("记录");
        activity.getActionButton().setVisibility(View.VISIBLE);
        activity.getActionButton().setOnClickListener(this);
    }


    @Override
    public void onHide(HomeActivity activity) {
        activity.getBackButton().setOnClickListener(null);
        activity.getActionButton().setVisibility(View.GONE);
        activity.getActionButton().setOnClickListener(null);
    }


    @Override
    public Tab getParent() {
        return mParent;
    }


    @Override
    public String getTitle() {
        return "狮羊曼尼";
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {


            case R.id.tv_title_button: {
                mHomeActivity.setTab(mParent);
                break;
            }


            case R.id.tv_title_button_right: {
                mHomeActivity.setTab(new InvoiceTab(mHomeActivity, this));
                break;
            }

            // These are package halves wired by setItem; a click moves the highlight from the old
            // selection to the clicked one. mSelectedItem is set here, because these listeners are
            // attached only inside setup, which selects the first item before the user can click.
            case R.id.ll_left:
            case R.id.ll_right: {
                if (mSelectedItem != v) {
                    mSelectedItem.setActivated(false);
                    mSelectedItem = v;
                    v.setActivated(true);
                }
                break;
            }


            // The tag is the Integer package id stored by setItem. With no packages there is no
            // selection, and the tap does nothing.
            case R.id.tv_pay: {
                if (mSelectedItem != null) {
                    mPayingItemId = (int) mSelectedItem.getTag();
                    getPayString(mPayingItemId);
                }
                break;
            }


            case R.id.tv_recharge_agreement: {
                // The waiting state is cleared in the callback whether or not the request failed.
                // On failure no page is opened and the user stays here.
                mHomeActivity.setUserWaiting(true);

                Network.request("https://app3.api-host.example/api/v3/information/agreement", new Callback() {
                    @Override
                    public void onResponse(JSONObject json, Map<String, String> headers, VolleyError error) {
                        mHomeActivity.setUserWaiting(false);

                        if (error == null) {
                            String content = json.optString("content");
                            // The server content goes into the template's body as-is.
                            content = String.format(Constants.HTML_TEMPLATE, content);


                            mHomeActivity.setTab(new WebPageTab(mHomeActivity, CoinTab.this, "用户充值协议", content));
                        }
                    }
                });

                break;
            }


            case R.id.tv_flow_description: {
                mHomeActivity.setUserWaiting(true);

                Network.request("https://app3.api-host.example/api/v3/information/android_recharge", new Callback() {
                    @Override
                    public void onResponse(JSONObject json, Map<String, String> headers, VolleyError error) {
                        mHomeActivity.setUserWaiting(false);

                        if (error == null) {
                            String content = json.optString("content");
                            content = String.format(Constants.HTML_TEMPLATE, content);


                            mHomeActivity.setTab(new WebPageTab(mHomeActivity, CoinTab.this, "充值流程", content));
                        }
                    }
                });

                break;
            }
        }
    }


    /**
     * Loads the balance and the package list. On error the balance text is cleared and the package
     * rows are left as they were.
     */
    private void refresh() {
        mHomeActivity.setUserWaiting(true);

        Network.request("https://app3.api-host.example/api/v3/coins/all", new Callback() {
            @Override
            public void onResponse(JSONObject json, Map<String, String> headers, VolleyError error) {
                mHomeActivity.setUserWaiting(false);

                if (error != null) {
                    mCoinView.setText(null);
                } else {
                    // optInt gives 0 when my_total_coins is absent, and setup shows that as having
                    // no coins.
                    setup(json.optInt("my_total_coins"), json.optJSONArray("coins"));
                }
            }
        });
    }


    /**
     * A balance of 0 uses the gray icon and a no-coins message. Any other value shows the count
     * plus 枚 in yellow; for example, 35 gives 35枚.
     */
    private void setup(int coin, JSONArray items) {
        if (coin == 0) {
            mCoinIcon.setImageResource(R.drawable.sym_coin_gray);
            mCoinView.setText("您没有狮羊曼尼");
            mCoinView.setTextColor(mHomeActivity.getResources().getColor(R.color.text_gray));

        } else {
            mCoinIcon.setImageResource(R.drawable.sym_coin);
            mCoinView.setText(coin + "枚");
            mCoinView.setTextColor(mHomeActivity.getResources().getColor(R.color.yellow));
        }


        // Each row holds two packages, so count items need (count + 1) / 2 rows: 5 items give 3
        // rows. Rows are rebuilt only when that number differs from the current child count.
        // Otherwise the existing rows, their tags and the selection stay as they are.
        int count = items.length();
        int n = mPayList.getChildCount();
        if ((count + 1) / 2 != n) {
            mPayList.removeAllViews();

            LayoutInflater inflater = LayoutInflater.from(mHomeActivity);

            // i advances once in the loop header and once more at ++i below, so each pass fills
            // one row with items i and i + 1.
            for (int i = 0; i < count; i++) {
                LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.item_coin_pay, mPayList, false);
                mPayList.addView(ll);

                LinearLayout left = (LinearLayout) ll.getChildAt(0);
                JSONObject item = items.optJSONObject(i);
                setItem(item, left);

                LinearLayout right = (LinearLayout) ll.getChildAt(1);

                if (++i < count) {
                    item = items.optJSONObject(i);
                    setItem(item, right);

                } else {
                    right.setVisibility(View.INVISIBLE);
                }
            }

            if (count > 0) {
                mSelectedItem = ((LinearLayout) mPayList.getChildAt(0)).getChildAt(0);
                mSelectedItem.setActivated(true);

            } else {
                mSelectedItem = null;
            }
        }
    }


    /**
     * Makes the half clickable and tags it with the package id. Child 0 gets the name and child 1
     * the price; for example, price 6 shows ¥6元.
     */
    private void setItem(JSONObject item, LinearLayout view) {
        view.setOnClickListener(this);
        view.setTag(item.optInt("id"));

        TextView tv = (TextView) view.getChildAt(0);
        tv.setText(item.optString("name"));

        tv = (TextView) view.getChildAt(1);
        tv.setText(String.format("¥%s元", item.optString("price")));
    }


    /**
     * Asks for an order string for the package id. The order field goes to payByZfb only when the
     * request succeeds; if the field is absent, optString passes an empty string.
     */
    private void getPayString(int id) {
        mHomeActivity.setUserWaiting(true);

        Network.request(String.format("https://app3.api-host.example/api/v3/coins/%d/alipay_order", id), new Callback() {
            @Override
            public void onResponse(JSONObject json, Map<String, String> headers, VolleyError error) {
                mHomeActivity.setUserWaiting(false);

                if (error == null) {
                    String str = json.optString("order");
                    payByZfb(str);
                }
            }
        });
    }


    /**
     * payV2 runs on a new thread instead of the UI thread. Its result map is handed back with
     * mContent.post, so the toasts and the upload run on the UI thread.
     */
    private void payByZfb(final String str) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(mHomeActivity);
                final Map<String, String> result = alipay.payV2(str, true);

                mContent.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only a resultStatus equal to the string 9000 counts as success here and
                        // leads to uploading the result field. Any other status, including a
                        // missing one, shows the failure toast.
                        if (TextUtils.equals(result.get("resultStatus"), "9000")) {
                            Utils.toast(mHomeActivity, "支付成功");

                            uploadTransaction(result.get("result"));

                        } else {
                            Utils.toast(mHomeActivity, "支付失败");
                        }
                    }
                });
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }


    /**
     * Posts platform 1, the raw payment result text and the trade number taken from it. The target
     * is the purchase endpoint of the package in mPayingItemId, and a successful post reloads the
     * balance.
     */
    private void uploadTransaction(String json) {
        JSONObject params = Utils.createParams("platform", 1, "transaction_json", json,
                "transaction_id", getTradeNo(json));

        mHomeActivity.setUserWaiting(true);

        Network.post(String.format("https://app3.api-host.example/api/v3/coins/%d/purchase", mPayingItemId), params, new Callback() {
            @Override
            public void onResponse(JSONObject json, Map<String, String> headers, VolleyError error) {
                mHomeActivity.setUserWaiting(false);
                if (error == null) {
                    refresh();
                }
            }
        });
    }


    /**
     * Finds the trade number by plain string search, not JSON parsing. It locates trade_no, then
     * the first double quote from two characters past its start, and returns the trimmed text
     * after that quote up to the next double quote, or to the end if there is none. It returns NA
     * when trade_no or that first quote is not found.
     */
    private String getTradeNo(String json) {
        String s;

        int index = json.indexOf("trade_no");
        if (index == -1) {
            s = "NA";

        } else {
            index = json.indexOf('"', index + 2);

            if (index == -1) {
                s = "NA";

            } else {
                int num = index + 1;

                index = json.indexOf('"', index + 1);
                if (index != -1) {
                    s = json.substring(num, index);
                } else {
                    s = json.substring(num);
                }

                s = s.trim();
            }
        }

        return s;
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The pay button is enabled only while the agreement checkbox is ticked.
        mPayButton.setEnabled(isChecked);
    }
}
