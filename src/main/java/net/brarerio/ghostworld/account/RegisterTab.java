/*
 * A registration tab shown inside HomeActivity, whose view is built once on the first onShow and
 * reattached on every later show. Tapping the code button checks the phone number and calls an SMS
 * endpoint. When that reply has a non-empty "sms" field, onPhoneCode calls a second endpoint whose
 * "data.vcode" is kept in mVcode. register checks the form fields in order and accepts only an
 * entered code equal to mVcode. It then posts every field, the device details and mAvatarFile as a
 * multipart request. On success onResponse switches back to the parent LoginTab and passes it the
 * same response.
 */
package net.brarerio.ghostworld.account;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.norroro.network.volley.Callback;
import com.norroro.network.volley.Network;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import gallery.picker.ImagePicker;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.brarerio.ghostworld.App;
import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.Tab;
import net.brarerio.ghostworld.utils.AvatarProcessor;
import net.brarerio.ghostworld.utils.CountdownView;
import net.brarerio.ghostworld.utils.MyLogger;
import net.brarerio.ghostworld.utils.PhoneUtils;
import net.brarerio.ghostworld.utils.ToastUtil;
import net.brarerio.ghostworld.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册
 */
public class RegisterTab implements Tab, View.OnClickListener, Callback {

    /**
     * Given to startActivityForResult on the host activity when the image picker opens, so the
     * result comes back to that activity with this code.
     */
    public static final int REQUEST_CODE = 100;
    private View mContent;
    private ImageView mAvatarView;
    private View mActiveGender;
    private File mAvatarFile;
    private HomeActivity mActivity;
    private DisplayImageOptions mOptions;
    private LoginTab mParent;
    private EditText mEtTel;
    private CountdownView mTv_code;
    /**
     * Set only from the messageSend reply; until then it is null, and register rejects every
     * entered code because equals(null) is false.
     */
    private String mVcode;
    private String mPhone;


    public RegisterTab(LoginTab parent) {
        mParent = parent;
    }
    @Override
    public void onShow(HomeActivity activity) {
        // The views are built and listeners attached only on the first show; later shows only put
        // the page back and rebind the back button.
        if (mContent == null) {
            int size = (int) activity.getResources().getDimension(R.dimen.def_avatar_size);
            // Loading, empty and failed loads all show the default avatar drawable, and the image
            // is processed to def_avatar_size. With both caches off, every display decodes the
            // file again.
            mOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.avatar)
                    .showImageForEmptyUri(R.drawable.avatar)
                    .showImageOnFail(R.drawable.avatar)
                    .preProcessor(new AvatarProcessor(size))
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .considerExifParams(true)
                    .cacheInMemory(false)
                    .cacheOnDisk(false)
                    .build();
            mActivity = activity;
            LayoutInflater inflater = activity.getLayoutInflater();
            mContent = inflater.inflate(R.layout.tab_register, activity.getContainerView(), false);
            // Female starts as the active gender, so register always finds one of the three gender
            // ids and sends a gender.
            mActiveGender = mContent.findViewById(R.id.tv_gender_female);
            mActiveGender.setOnClickListener(this);
            mActiveGender.setActivated(true);
            mContent.findViewById(R.id.tv_gender_male).setOnClickListener(this);
            mContent.findViewById(R.id.tv_gender_unknown).setOnClickListener(this);
            mAvatarView = (ImageView) mContent.findViewById(R.id.iv_camera);
            mEtTel = (EditText) mContent.findViewById(R.id.et_tel);
            mTv_code = (CountdownView) mContent.findViewById(R.id.tv_code);
            mAvatarView.setOnClickListener(this);
            mContent.findViewById(R.id.tv_code).setOnClickListener(this);
            mContent.findViewById(R.id.tv_register).setOnClickListener(this);
        }
        activity.setPage(mContent, getTitle(), mParent.getTitle());
        // Rebound on every show so that, while this tab is visible, back-button clicks reach this
        // onClick, whose tv_title_button case returns to the parent tab.
        activity.getBackButton().setOnClickListener(this);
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
        return "注册新用户";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title_button:
                mActivity.setTab(mParent);
                break;

            case R.id.tv_code:
                getCode();
                break;
            case R.id.tv_register:
                register();
                break;
            case R.id.iv_camera:
                // The picker is asked for at most one image and offers the camera.
                Intent intent = new Intent(mActivity, ImagePicker.class);
                intent.putExtra("max", 1);
                intent.putExtra("camera", true);
                mActivity.startActivityForResult(intent, REQUEST_CODE);
                break;
            case R.id.tv_gender_female:
            case R.id.tv_gender_male:
            case R.id.tv_gender_unknown:
                setGender(v);
                break;
        }
    }

    /**
     * Keeps exactly one gender view activated by moving the flag from the old view to the tapped
     * one; tapping the active view changes nothing.
     */
    private void setGender(View view) {
        if (view != mActiveGender) {
            mActiveGender.setActivated(false);
            view.setActivated(true);
            mActiveGender = view;
        }
    }

    public void setAvatarFile(File file) {
        mAvatarFile = file;
        ImageLoader.getInstance().displayImage("file://" + file.getPath(), mAvatarView, mOptions);
    }
    /**
     * Three checks run in order, and each failure resets the countdown button so it can be tapped
     * again. For example "12345" fails the length check, while an 11-digit string that
     * PhoneUtils.isMobileNO rejects fails the third.
     */
    private void getCode() {
        final String phone = mEtTel.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.showToast("请输入手机号");
            mTv_code.resetState();
            return;
        } else if (phone.length() != 11) {
            Utils.toast(mActivity, "请输入11位手机号码");
            mTv_code.resetState();
            return;
        } else if (!PhoneUtils.isMobileNO(phone)) {
            ToastUtil.showToast("请输入正确的手机号");
            mTv_code.resetState();
            return;

        }

        Network.post("https://app3.appapi.example/api/v3/listeners/request_sms", Utils.createParams("cell_phone", phone), new Callback() {
            @Override
            public void onResponse(JSONObject json, Map<String, String> headers, VolleyError error) {
                // On success the server's message is shown, and only a non-empty "sms" field
                // starts the second request. A reply without it leaves the countdown running,
                // while a network error resets it.
                if (error == null) {
                    Utils.toast(mActivity, json.optString("message"));
                    String code = json.optString("sms");
                    if(!TextUtils.isEmpty(code)){
                        onPhoneCode(phone, code);
                    }
                } else {
                    mTv_code.resetState();
                }
            }
        });
    }

    private String mSmsCode;
    private void onPhoneCode(String phone,String code) {
        mSmsCode = code;
        // The waiting indicator stays on until requestCompleted or requestEndedWithError turns it
        // off.
        mActivity.setUserWaiting(true);
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        Network.postNewComment(App.sApp, "https://api.appserver.example/index.php?s=/Api/App/messageSend", params, new Network.PostCommentResponseListener() {
            @Override
            public void requestStarted() {

            }

            @Override
            public void requestCompleted(String response) {
                MyLogger.i("response", "requestCompleted");
                mActivity.setUserWaiting(false);
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response);
                    String msg = jsonObject.optString("msg");
                    JSONObject data = jsonObject.optJSONObject("data");
                    // With no "data" object, mVcode keeps its earlier value, which is null if no
                    // code was ever received.
                    if (data != null) {
                        mVcode= data.optString("vcode");
                        mPhone= data.optString("phone");
                    }
                    ToastUtil.showToast(msg);

                } catch (JSONException e) {
                    ToastUtil.showToast("获取验证码失败");
                    e.printStackTrace();
                }


            }

            @Override
            public void requestEndedWithError(VolleyError error) {
                mActivity.setUserWaiting(false);
                mTv_code.resetState();
                ToastUtil.showToast("请检查网络！");
            }
        });
    }

    /**
     * Fields are checked in this order: phone, code, email, gender, nickname, password,
     * confirmation. The first failure shows a toast and returns before any request. LinkedHashMap
     * keeps the parameters in the order they are added.
     */
    private void register() {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        EditText et;
        CharSequence cs;

        // === 电话 ===
        et = (EditText) mContent.findViewById(R.id.et_tel);
        cs = et.getText();
        // 判断如果号码不满足的化，就提示对应的信息
        if (cs.length() != 11) {
            Utils.toast(mActivity, "请输入11位手机号码");
            return;
        } else {
            params.put("listener[cell_phone]", cs.toString());
        }
        // === 验证码 ===
        EditText etCode = (EditText) mContent.findViewById(R.id.et_code);
        cs = etCode.getText();
        String code = etCode.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            Utils.toast(mActivity, "请输入验证码");
            return;
        }
        // The entered code must equal the value from the last messageSend reply, and comparing it
        // with a null mVcode fails.
        if (!code.equals(mVcode)) {
            Utils.toast(mActivity, "请输入正确的验证码");
            return;
        } else {
            params.put("listener[code]", code);

        }
        // === 邮箱 ===
        et = (EditText) mContent.findViewById(R.id.et_email);
        cs = et.getText();
        // Email is optional and is sent only when something was typed.
        if (!TextUtils.isEmpty(cs)) {
            params.put("listener[email]", cs.toString());
        }

        // === 性别 ===
        switch (mActiveGender.getId()) {
            case R.id.tv_gender_female:
                params.put("listener[gender]", "2");
                break;
            case R.id.tv_gender_male:
                params.put("listener[gender]", "1");
                break;
            case R.id.tv_gender_unknown:
                params.put("listener[gender]", "0");
                break;
        }
        // === 昵称 ===
        et = (EditText) mContent.findViewById(R.id.et_name);
        cs = et.getText();
        if (TextUtils.isEmpty(cs)) {
            Utils.toast(mActivity, "昵称不能为空");
            return;
        } else {
            params.put("listener[display_name]", cs.toString());
        }

        // 密码
        et = (EditText) mContent.findViewById(R.id.et_password);
        cs = et.getText();
        if (TextUtils.isEmpty(cs)) {
            Utils.toast(mActivity, "密码不能为空");
            return;
        }
        String pwd = cs.toString();
        // The digest is added before the confirmation check; a mismatch returns, and the whole
        // params map is then discarded.
        params.put("listener[password_digest]", Utils.digestPhrase(pwd));

        // 再次输入检测一次
        et = (EditText) mContent.findViewById(R.id.et_password_again);
        Editable again = et.getText();
        // TextUtils.equals compares the characters, so the Editable matches the String when their
        // text is the same.
        if (!TextUtils.equals(again, pwd)) {
            Utils.toast(mActivity, "两次密码不一致");
            return;
        }

        // === 设备信息 ===
        JSONObject deviceInfo = Utils.getDeviceInfo(mActivity);
        // optString turns any key missing from the device info into an empty string.
        params.put("listener[device[identifier]]", deviceInfo.optString("identifier"));
        params.put("listener[device[os]]", deviceInfo.optString("os"));
        params.put("listener[device[model]]", deviceInfo.optString("model"));
        params.put("listener[device[note]]", deviceInfo.optString("note"));

        // === 发送请求 ===

        mActivity.setUserWaiting(true);
        Network.postPhoto("https://app3.appapi.example/api/v3/listeners/sys_register", params, "listener[avatar]", mAvatarFile, this);
    }

    /**
     * The waiting indicator is turned off in every case. Only an error-free reply switches to the
     * parent tab and passes the same response to LoginTab.onResponse; an error changes nothing
     * else.
     */
    @Override
    public void onResponse(JSONObject json, Map<String, String> headers, VolleyError error) {
        mActivity.setUserWaiting(false);
        if (error == null) {
            mActivity.setTab(mParent);
            mParent.onResponse(json, headers, error);
        }
    }
}
