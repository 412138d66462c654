/*
 * Lets the user redeem a six-character code. onShow inflates the form once, binds the back button
 * and raises the soft keyboard; onHide unbinds the button and lowers the keyboard. exchange checks
 * the input locally, posts it, and on success clears the field, toasts the returned album name and
 * refreshes tab 2 if it holds an ExchangedTab.
 */
package net.brarerio.ghostworld.account;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.android.volley.VolleyError;
import com.norroro.network.volley.Callback;
import com.norroro.network.volley.Network;

import java.util.Map;

import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.Tab;
import net.brarerio.ghostworld.mine.ExchangedTab;
import net.brarerio.ghostworld.utils.Utils;

import org.json.JSONObject;

public class CodeTab implements Tab, View.OnClickListener {

    private HomeActivity mActivity;
    private Tab mParent;
    private View mView;

    private EditText mInputView;

    /**
     * The parent must not be null: back returns to it, and its title labels the back button in
     * onShow.
     */
    public CodeTab(HomeActivity activity, Tab parent) {
        mActivity = activity;
        mParent = parent;
    }

    @Override
    public void onShow(HomeActivity activity) {
        // Inflated only on the first show; later shows reuse the view and keep any typed text.
        if (mView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            mView = inflater.inflate(R.layout.tab_account_code, activity.getContainerView(), false);
            mView.findViewById(R.id.tv_exchange).setOnClickListener(this);
            mInputView = (EditText) mView.findViewById(R.id.et_code);
            mInputView.requestFocus();
        }

        activity.setPage(mView, getTitle(), getParent().getTitle());
        activity.getBackButton().setOnClickListener(this);
        Utils.setSoftInput(mActivity, mInputView, true);
    }

    @Override
    public void onHide(HomeActivity activity) {
        activity.getBackButton().setOnClickListener(null);
        Utils.setSoftInput(mActivity, mInputView, false);
    }

    @Override
    public Tab getParent() {
        return mParent;
    }

    @Override
    public String getTitle() {
        return "鬼符兑换";
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The back button returns to the parent tab; onHide then clears this listener.
            case R.id.tv_title_button:
                mActivity.setTab(mParent);
                break;
            case R.id.tv_exchange:
                exchange();
                break;
        }
    }

    private void exchange() {
        CharSequence input = mInputView.getText();

        // The empty check comes first, then the length must be exactly 6. For example, "12345" is
        // rejected with a toast and "ABC123" is posted.
        if (TextUtils.isEmpty(input)) {
            Utils.toast(mActivity, "鬼符码不能为空");
        } else if (input.length() != 6) {
            Utils.toast(mActivity, "请输入6位鬼符码");
        } else {
            mActivity.setUserWaiting(true);
            Network.post("https://app3.sample-app.example/api/v3/codes/consume", Utils.createParams("code", input.toString()), new Callback() {
                @Override
                public void onResponse(JSONObject response, Map<String, String> headers, VolleyError error) {
                    // The waiting state is cleared on any response. On error the typed code stays
                    // in the field so it can be resent.
                    mActivity.setUserWaiting(false);
                    if (error == null) {
                        mInputView.setText(null);
                        String name = response.optString("album_name");
                        Utils.toast(mActivity, "已成功兑换" + name);
                        // Refresh the exchanged list if it is currently shown in tab 2
                        if (mActivity.getTab(2) instanceof ExchangedTab) {
                            ExchangedTab tab = (ExchangedTab) mActivity.getTab(2);
                            tab.forceRefresh();
                        }
                    }
                }
            });
        }
    }

}
