/*
 * Lets a user reset a password through phone verification. One button sends a verification code to
 * the entered number; another submits phone, code and new password, and a successful reset returns
 * to the parent tab. Both paths check the phone number locally first and post form parameters
 * through Network.postNewComment. Each completion and error callback clears the activity's waiting
 * state. mActivity is assigned only in onShow, so click handling relies on the tab having been
 * shown.
 */
package net.brarerio.ghostworld.account;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.norroro.network.volley.Network;

import java.util.HashMap;
import java.util.Map;

import net.brarerio.ghostworld.App;
import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.Tab;
import net.brarerio.ghostworld.utils.CountdownView;
import net.brarerio.ghostworld.utils.MyLogger;
import net.brarerio.ghostworld.utils.PhoneUtils;
import net.brarerio.ghostworld.utils.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码
 */
public class ForgotPasswordTab implements Tab, View.OnClickListener {
    private Tab mParent;

    private HomeActivity mActivity;
    private EditText mEtTel;
    private EditText mEtCode;
    private CountdownView mTv_code;
    private EditText mEt_password;
    private EditText mEt_password_again;
    private TextView mTv_forgot_password;
    private View mView;

    /**
     * This parent serves both as the back label in the title bar and as the tab returned to after
     * a successful reset.
     */
    public ForgotPasswordTab(Tab loginTab) {
        mParent = loginTab;
    }

    @Override
    public void onShow(HomeActivity activity) {
        // Only the layout and the phone and code fields are bound once; the other views are looked
        // up again on every show.
        if (mView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            mView = inflater.inflate(R.layout.tab_forgot_password, activity.getContainerView(), false);
            mEtTel = (EditText) mView.findViewById(R.id.et_tel);
            mEtCode = (EditText) mView.findViewById(R.id.et_code);

        }

        activity.setPage(mView, getTitle(), mParent.getTitle());
        activity.getBackButton().setOnClickListener(this);
        // The constructor gets no activity, so it is stored here for every click handler and
        // network callback to use.
        mActivity = activity;


        mTv_code = (CountdownView) mView.findViewById(R.id.tv_code);
        mEt_password = (EditText) mView.findViewById(R.id.et_password);
        mEt_password_again = (EditText) mView.findViewById(R.id.et_password_again);
        mTv_forgot_password = (TextView) mView.findViewById(R.id.tv_forgot_password);


        mTv_code.setOnClickListener(this);
        mTv_forgot_password.setOnClickListener(this);


    }


    @Override
    public void onHide(HomeActivity activity) {

    }


    @Override
    public Tab getParent() {
        return mParent;
    }


    @Override
    public String getTitle() {
        return "找回密码";
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.tv_title_button:
                mActivity.setTab(mParent);
                break;
            case R.id.tv_code: //获取验证码

                // An empty or badly formed number stops here with a toast, and resetState is
                // called on the code button. No request is sent.
                String phone = mEtTel.getText().toString().trim();
                if (TextUtils.isEmpty(phone)) {
                    ToastUtil.showToast("请输入手机号");
                    mTv_code.resetState();
                    return;
                }

                if (!PhoneUtils.isMobileNO(phone)) {
                    ToastUtil.showToast("请输入正确的手机号");
                    mTv_code.resetState();
                    return;
                }



                onPhoneCode(phone);

                break;
            case R.id.tv_forgot_password://忘记密码

                onForgetPassword();


                break;
            default:

                break;

        }


    }

    /**
     * Checks run in order: phone present, phone format, code, password, repeat, then equality. The
     * first failure shows its toast and returns without a request. Both passwords are trimmed
     * before they are compared, so surrounding spaces are ignored and are not sent.
     */
    private void onForgetPassword() {
        String phone = mEtTel.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.showToast("请输入手机号");
            return;
        }

        if (!PhoneUtils.isMobileNO(phone)) {
            ToastUtil.showToast("请输入正确的手机号");
            return;
        }

        String etCode = mEtCode.getText().toString().trim();
        if (TextUtils.isEmpty(etCode)) {
            ToastUtil.showToast("请输入验证码");
            return;
        }


        String password = mEt_password.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            ToastUtil.showToast("请输入密码");
            return;
        }

        String password_again = mEt_password_again.getText().toString().trim();
        if (TextUtils.isEmpty(password_again)) {
            ToastUtil.showToast("请输入密码");
            return;
        }


        if (!password.equals(password_again)) {
            ToastUtil.showToast("两次密码不一致,请确认");
            return;
        }

        mActivity.setUserWaiting(true);

        // The verification code is sent under the key vcode, alongside phone and password.
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        params.put("password", password);
        params.put("vcode", etCode);


        Network.postNewComment(App.sApp, "https://api.legacy-host.example/index.php?s=/Api/App/forgetPassword", params, new Network.PostCommentResponseListener() {
            @Override
            public void requestStarted() {

            }

            // The server's msg is toasted whatever the status. Only status 1 returns to the parent
            // tab, and a body that is not JSON shows 修改失败 instead.
            @Override
            public void requestCompleted(String response) {
                MyLogger.i("response", "requestCompleted: " + response);
                mActivity.setUserWaiting(false);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int status = jsonObject.optInt("status");
                    String msg = jsonObject.optString("msg");

                    ToastUtil.showToast(msg);

                    if (status == 1) {
                        mActivity.setTab(mParent);

                    }


                } catch (JSONException e) {
                    ToastUtil.showToast("修改失败");
                    e.printStackTrace();
                }
            }

            @Override
            public void requestEndedWithError(VolleyError error) {
                mActivity.setUserWaiting(false);
                ToastUtil.showToast("请检查网络！");

            }
        });


    }

    /**
     * Requests a verification code for phone and toasts the server's msg. A response that is not
     * JSON is only logged.
     */
    private void onPhoneCode(String phone) {
        mActivity.setUserWaiting(true);

        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);


        Network.postNewComment(App.sApp, "https://api.legacy-host.example/index.php?s=/Api/App/messageSend", params, new Network.PostCommentResponseListener() {
            @Override
            public void requestStarted() {

            }

            @Override
            public void requestCompleted(String response) {
                MyLogger.i("response", "requestCompleted: " + response);
                mActivity.setUserWaiting(false);

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String msg = jsonObject.optString("msg");
                    ToastUtil.showToast(msg);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Only a network failure resets the code button; a completed request leaves its state
            // alone.
            @Override
            public void requestEndedWithError(VolleyError error) {

                mActivity.setUserWaiting(false);
                mTv_code.resetState();
                ToastUtil.showToast("请检查网络！");
            }
        });
    }
}
