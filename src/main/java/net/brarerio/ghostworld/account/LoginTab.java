/*
 * Builds the login page and sends the credentials, handling the reply itself as the network
 * Callback. login checks both fields, then posts the account name, a digest of the password and
 * device info. onResponse stores the returned profile and token in the system SharedPreferences
 * and installs an Authorization header in Network.sCommonHeaders. It also publishes the account id
 * to AccountTab, then either opens AccountTab or, when no phone number is bound, shows a dialog.
 * onShow must run first, because it sets the activity and the content view that the other methods
 * use.
 */
package net.brarerio.ghostworld.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.norroro.network.volley.Callback;
import com.norroro.network.volley.Network;

import java.util.Map;

import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.Tab;
import net.brarerio.ghostworld.utils.MyLogger;
import net.brarerio.ghostworld.utils.SPUtils;
import net.brarerio.ghostworld.utils.Utils;

import org.json.JSONObject;

public class LoginTab implements Tab, View.OnClickListener, Callback {


    /**
     * Assigned only in the first onShow; onClick, login and onResponse all depend on it.
     */
    private HomeActivity mActivity;
    private View mContent;

    @Override
    public void onShow(HomeActivity activity) {
        if (mContent == null) {
            mActivity = activity;
            LayoutInflater inflater = activity.getLayoutInflater();
            mContent = inflater.inflate(R.layout.tab_login, activity.getContainerView(), false);
            mContent.findViewById(R.id.tv_register).setOnClickListener(this);

            //设置三方登录图表颜色
            int colorWhite= mActivity.getResources().getColor(R.color.white);
            int colorGray= mActivity.getResources().getColor(R.color.light_gray);
            // The first third-party login icon is tinted white; the other two are tinted light
            // gray.
            ImageView wxIcon = mContent.findViewById(R.id.iv_wx);
            wxIcon.setColorFilter(colorWhite);
            ImageView wbIcon = mContent.findViewById(R.id.iv_wb);
            wbIcon.setColorFilter(colorGray);
            ImageView qqIcon = mContent.findViewById(R.id.iv_qq);
            qqIcon.setColorFilter(colorGray);
            mContent.findViewById(R.id.tv_login).setOnClickListener(this);
            mContent.findViewById(R.id.tv_reset).setOnClickListener(this);
        }
        // This is a root page with no parent, so there is no parent title, and both side buttons
        // are hidden.
        activity.setPage(mContent, getTitle(), null);
        activity.getLeftButton().setVisibility(View.GONE);
        activity.getRightButton().setVisibility(View.GONE);
    }

    @Override
    public void onHide(HomeActivity activity) {
        // Dismisses the soft keyboard from whatever view currently has focus before the page is
        // left.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view != null && imm.isActive()) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public Tab getParent() {
        return null;
    }

    @Override
    public String getTitle() {
        return "用户登录";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_login:
                login();
                break;
            case R.id.tv_reset:
                // Both secondary pages are created anew on each tap, with this tab as their
                // parent.
                mActivity.setTab(new ForgotPasswordTab(this));
                break;
            case R.id.tv_register:
                mActivity.setTab(new RegisterTab(this));
                break;
        }
    }

    private void login() {
        EditText et = mContent.findViewById(R.id.et_name);
        CharSequence cs = et.getText();
        // Fields are checked in order, name then password. The first empty one shows a toast and
        // no request is sent.
        if (TextUtils.isEmpty(cs)) {
            Utils.toast(mActivity, "手机号或者Email不能未空");
            return;
        }
        final String name = cs.toString();

        et = mContent.findViewById(R.id.et_password);
        cs = et.getText();
        if (TextUtils.isEmpty(cs)) {
            Utils.toast(mActivity, "密码不能未空");
            return;
        }
        final String password = cs.toString();

        // Only the output of Utils.digestPhrase goes into the request; the typed password text
        // itself is not placed in params.
        JSONObject params = Utils.createParams(
                "email_phone", name,
                "password_digest", Utils.digestPhrase(password),
                "device", Utils.getDeviceInfo(mActivity)
        );

        mActivity.setUserWaiting(true);
        Network.post("https://app3.ghostworld.example/api/v3/listeners/sys_login", params, this);
    }


    @Override
    public void onResponse(JSONObject json, Map<String, String> headers, VolleyError error) {
        mActivity.setUserWaiting(false);
        // the response carries the session token, so only the outcome is logged
        MyLogger.e("login", "login==" + (error == null ? "ok" : "failed"));
        if (error != null) {
            return;
        }

        // Missing keys fall back to defaults: "" for strings, 0 for ints and false for booleans.
        String token = json.optString("token");

        JSONObject listener = json.optJSONObject("listener");
        int id = listener.optInt("id");
        String imgUrl = listener.optString("legacy_avatar_url");
        String phone = listener.optString("cell_phone");
        String email = listener.optString("email");
        String name = listener.optString("display_name");

        // Stays null when the reply has no avatar object; putString with null removes the "avatar"
        // key instead of storing a value.
        String avatar = null;
        JSONObject o = listener.optJSONObject("avatar");
        if (o != null) {
            avatar = "https://app3.ghostworld.example" + o.optString("original");
        }

        int gender = listener.optInt("gender");
        boolean premium = listener.optBoolean("is_premium");

        // apply() updates the in-memory preferences at once and writes to disk in the background.
        SharedPreferences.Editor editor = Utils.getSystemSp(mActivity).edit();
        editor.putString("token", token);
        editor.putInt("id", id);
        editor.putString("phone", phone);
        editor.putString("email", email);
        editor.putString("name", name);
        editor.putString("avatar", avatar);
        editor.putInt("gender", gender);
        editor.putBoolean("premium", premium);
        editor.putString("imgUrl", imgUrl);
        editor.apply();


        // Reads "premium" back through SPUtils only to log it next to the value just parsed.
        boolean isH= (boolean) SPUtils.get(mActivity,"premium",false);
        MyLogger.e("sp","premium=="+premium+"===isH=="+isH);
        // For id 42 and token "abc" the header is "42| token=abc". It is set before navigating, so
        // requests from the next page carry it.
        String auth = String.format("%d| token=%s", id, token);
        Network.sCommonHeaders.put("Authorization", auth);

        AccountTab.sAccountId = id;

        // With no phone bound, the user stays on this tab behind the dialog; otherwise a new
        // AccountTab replaces it.
        if (TextUtils.isEmpty(phone)) {
            String msg = "尊敬的用户您没有绑定手机请,绑定手机号码?";
            Utils.createDialog(mActivity, null, msg, "确定").show();
        } else {
            mActivity.setTab(new AccountTab());
        }
    }
}
