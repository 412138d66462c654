/*
 * Single screen for editing one account field: nickname, gender, phone, email or password,
 * selected by the integer "type" extra. onCreate reads the cached profile values through SPUtils,
 * shows only the section for that type and pre-fills it. The submit button runs comment(), which
 * validates input and builds a parameter map for onCommitData. onCommitData posts the map to
 * userInfoCheck and, on status 1, writes the returned value back through SPUtils, sets result 1000
 * and finishes. For the phone type, the code button first calls onPhoneCode to request a
 * verification code for the typed number.
 */
package net.brarerio.ghostworld.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.norroro.network.volley.Network;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.brarerio.ghostworld.App;
import net.brarerio.ghostworld.BaseActivity;
import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.utils.CountdownView;
import net.brarerio.ghostworld.utils.MyLogger;
import net.brarerio.ghostworld.utils.PhoneUtils;
import net.brarerio.ghostworld.utils.SPUtils;
import net.brarerio.ghostworld.utils.ToastUtil;
import net.brarerio.ghostworld.utils.UShape;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoTab extends BaseActivity implements View.OnClickListener {
    private static HomeActivity sHomeActivity;
    private EditText   mEt_member;
    private LinearLayout    mLl_sex;
    private LinearLayout    mLl_phone;
    private EditText        mEt_phone;
    private EditText        mEt_code;
    /**
     * Button that requests a verification code; every early exit in onClick and the network error
     * path call resetState on it.
     */
    private CountdownView    mTv_code;
    private TextView   mTv_sex;
    /**
     * Which field this screen edits, 1 to 5; any other value, including the default 0, leaves
     * every section hidden and makes comment() send nothing.
     */
    private int mType;
    private String mPath;
    private RadioGroup mRadioGroup;
    private RadioButton mRb_item1,mRb_item2,mRb_item3;
    private LinearLayout mLl_password;
    private EditText mEt_password01;
    private EditText mEt_password02;
    private EditText mEt_password03;
    private EditText mEt_email;
    /**
     * Cached profile values read in onCreate; mGender is also updated live by the radio listener
     * and is what comment() sends for type 2.
     */
    private String mPhone;
    private String mEmail;
    private String mName;
    private int mGender;
    /**
     * Set from the messageSend response; comment() sends the code the user typed, not this value.
     */
    private String mVcode;
    /**
     * Phone input that both the code request and the type 3 submit read, while mEt_phone only
     * receives the cached number for display.
     */
    private EditText mEtTel;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_info);
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        findViewById(R.id.tv_title_button).setOnClickListener(this);
        mEt_member = (EditText) findViewById(R.id.et_member);
        mLl_sex = (LinearLayout) findViewById(R.id.ll_sex);
        mLl_phone = (LinearLayout) findViewById(R.id.ll_phone);
        mLl_password = (LinearLayout) findViewById(R.id.ll_password);
        mEt_phone = (EditText) findViewById(R.id.et_phone);
        mEt_code = (EditText) findViewById(R.id.et_code);
        mEt_email = (EditText) findViewById(R.id.et_email);
        mEtTel = (EditText) findViewById(R.id.et_tel);
        mTv_code = (CountdownView) findViewById(R.id.tv_code);
        mTv_sex = (TextView) findViewById(R.id.tv_sex);
        mEt_password01 = (EditText) findViewById(R.id.et_password01);
        mEt_password02 = (EditText) findViewById(R.id.et_password02);
        mEt_password03 = (EditText) findViewById(R.id.et_password03);
        mTv_code.setOnClickListener(this);
        findViewById(R.id.tv_alter_user_info).setOnClickListener(this);
        mRadioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        mRb_item1 = (RadioButton) findViewById(R.id.rb_item1);
        mRb_item2 = (RadioButton) findViewById(R.id.rb_item2);
        mRb_item3 = (RadioButton) findViewById(R.id.rb_item3);
        // All five sections start hidden so the switch below reveals exactly one of them.
        mEt_member.setVisibility(View.GONE);
        mLl_sex.setVisibility(View.GONE);
        mEt_email.setVisibility(View.GONE);
        mLl_phone.setVisibility(View.GONE);
        mLl_password.setVisibility(View.GONE);
        // Stored defaults: an empty string for the text fields and 0 for gender, so a missing
        // gender shows as "保密" (undisclosed).
        mPhone = (String) SPUtils.get(this, "phone", "");
        mEmail = (String) SPUtils.get(this, "email", "");
        mName = (String) SPUtils.get(this, "name", "");
        mGender = (int) SPUtils.get(this, "gender", 0);
         // Defaults to 0 when the extra is absent, which matches no case below.
         mType = getIntent().getIntExtra("type", 0);

        switch (mType) {
            case 1:
                tv_title.setText("修改昵称");
                mEt_member.setText(mName);
                mEt_member.setVisibility(View.VISIBLE);
                break;
            case 2:
                tv_title.setText("修改性别");
                mLl_sex.setVisibility(View.VISIBLE);
                UShape.setBackgroundDrawable(mRadioGroup, UShape.getCornerDrawable(UShape.getColor(R.color.white),4)); //RadioGroup添加圆角背景
                // The first and third buttons get complementary radius arrays, nonzero in the
                // outer slots and the middle four slots respectively, while the middle button gets
                // 0.
                UShape.setBackgroundDrawable(mRb_item1, UShape.getCheckedDrawable(UShape.getColor(R.color.colorPrimary),UShape.getColor(R.color.white),new float[]{4,4,0,0,0,0,4,4}));//RadioButton添加圆角背景
                UShape.setBackgroundDrawable(mRb_item2, UShape.getCheckedDrawable(UShape.getColor(R.color.colorPrimary),UShape.getColor(R.color.white),0));
                UShape.setBackgroundDrawable(mRb_item3, UShape.getCheckedDrawable(UShape.getColor(R.color.colorPrimary),UShape.getColor(R.color.white),new float[]{0,0,4,4,4,4,0,0}));
                // These setChecked calls run before the listener is attached at the end of
                // onCreate, so they do not fire it; mGender already holds the stored value. A
                // value outside 0 to 2 checks no button and leaves the label as laid out.
                if (mGender==0){
                    mTv_sex.setText("性别:\t保密");
                    mRb_item1.setChecked(true);
                }else if (mGender==1){
                    mTv_sex.setText("性别:\t男");
                    mRb_item2.setChecked(true);
                }else if (mGender==2){
                    mTv_sex.setText("性别:\t女");
                    mRb_item3.setChecked(true);
                }
                break;
            case 3:
                tv_title.setText("修改手机");
                mEt_phone.setText(mPhone);
                mLl_phone.setVisibility(View.VISIBLE);
                break;
            case 4:
                mEt_email.setVisibility(View.VISIBLE);
                tv_title.setText("修改邮箱");
                mEt_email.setText(mEmail);
                break;
            case 5:
                tv_title.setText("修改密码");
                mLl_password.setVisibility(View.VISIBLE);
                break;
        }
        // Keeps the label and mGender in step with the checked button: item1 is 0, item2 is 1,
        // item3 is 2.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_item1:
                        mTv_sex.setText("性别:\t保密");
                        mGender = 0;
                        break;
                    case R.id.rb_item2:
                        mTv_sex.setText("性别:\t男");
                        mGender = 1;
                        break;
                    case R.id.rb_item3:
                        mTv_sex.setText("性别:\t女");
                        mGender = 2;
                        break;
                }
            }
        });
    }

    /**
     * The request code doubles as the "type" extra, so a caller passing 3 opens the phone editor
     * and gets its result under request code 3.
     */
    public static void newInstance(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, UserInfoTab.class);
        intent.putExtra("type", requestCode);
        activity.startActivityForResult(intent, requestCode);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title_button:
                finish();
                break;
            case R.id.tv_code:
                // Validation order: empty, then format through PhoneUtils.isMobileNO; only a
                // number passing both is sent to onPhoneCode.
                String phone = mEtTel.getText().toString().trim();
                if (TextUtils.isEmpty(phone)){
                    ToastUtil.showToast("请输入手机号");
                    mTv_code.resetState();
                    return;
                }else {
                    if (!PhoneUtils.isMobileNO(phone)){
                        ToastUtil.showToast("请输入正确的手机号");
                        mTv_code.resetState();
                        return;
                    }else{
                        onPhoneCode(phone);
                    }
                }
                break;
            case R.id.tv_alter_user_info:
                comment();
                break;
        }
    }

    /**
     * Builds the request for the current mType, always with "uid" and "type"; an empty or invalid
     * input shows a toast and sends nothing.
     */
    private void comment() {
        // Stored user id, 0 if none is stored, sent as a decimal string such as "42".
        int uid = (int)SPUtils.get(this,"id",0);
        Map<String, String> params = new HashMap<>();
        switch (mType) {
            case 1:
                String member = mEt_member.getText().toString().trim();
                if (TextUtils.isEmpty(member)) {
                    ToastUtil.showToast("昵称不能为空");

                }else{
                    params.put("uid", uid+"");
                    params.put("type", "change_display_name");
                    params.put("info", member);
                    onCommitData(params);
                }
                break;
            case 2:
                // The three branches are empty; the gender is sent as the digit "0", "1" or "2"
                // whatever its value.
                if (mGender == 0) {
                } else if (mGender == 1) {
                } else if (mGender == 2) {
                }
                params.put("uid", uid+"");
                params.put("type", "change_gender");
                params.put("info", String.valueOf(mGender));
                onCommitData(params);
                break;
            case 3:
                // Reads mEtTel with the same checks as the code button, then requires a non-empty
                // code, sent as "vcode".
                String phone = mEtTel.getText().toString().trim();
                if (TextUtils.isEmpty(phone)){
                    ToastUtil.showToast("请输入手机号");
                    return;
                }
                else {
                    if (!PhoneUtils.isMobileNO(phone)){
                        ToastUtil.showToast("请输入正确的手机号");
                        return;
                    }
                }
                String etCode = mEt_code.getText().toString().trim();
                if (TextUtils.isEmpty(etCode)){
                    ToastUtil.showToast("请输入验证码");
                    return;
                }
                params.put("uid", uid+"");
                params.put("type", "change_phone");
                params.put("info", phone);
                params.put("vcode",etCode);
                onCommitData(params);
                break;
            case 4:
                String email = mEt_email.getText().toString().trim();
                if (TextUtils.isEmpty(email)) {
                    ToastUtil.showToast("邮箱不能为空");
                } else {
                    if (isEmail(email)) {
                        params.put("uid", uid+"");
                        params.put("type", "change_email");
                        params.put("info", email);
                        onCommitData(params);
                    } else ToastUtil.showToast("邮箱格式不对,请重新输入");
                }

                break;
            // The old password goes as "oldpwd" and the new one as "info"; all three fields must
            // be non-empty after trim and the two new entries must be equal, so "abc" and "abc "
            // pass because trim removes the space.
            case 5:
                String password01 = mEt_password01.getText().toString().trim();
                String password02 = mEt_password02.getText().toString().trim();
                String password03 = mEt_password03.getText().toString().trim();
                if (TextUtils.isEmpty(password01)) {
                    ToastUtil.showToast("密码不能为空");
                    return;
                }
                if (TextUtils.isEmpty(password02)) {
                    ToastUtil.showToast("新密码不能为空");
                    return;
                }
                if (TextUtils.isEmpty(password03)) {
                    ToastUtil.showToast("新密码不能为空");
                    return;
                }
                if (!password02.equals(password03)) {
                    ToastUtil.showToast("两次密码不一致");
                    return;
                } else {
                    params.put("uid", uid+"");
                    params.put("type", "change_pwd");
                    params.put("oldpwd", password01);
                    params.put("info", password03);
                    onCommitData(params);
                }
                break;
        }
    }

    /**
     * Shows the waiting state until either callback clears it. Only a response whose "status" is 1
     * updates the cache and closes the screen; any other status toasts the server's "msg" and
     * leaves the screen open for another try.
     */
    private void onCommitData(Map<String, String> params) {
        setUserWaiting(true);
        Network.postNewComment(App.sApp, "https://api.app.example/index.php?s=/Api/App/userInfoCheck", params, new Network.PostCommentResponseListener() {
            @Override
            public void requestStarted() {

            }

            @Override
            public void requestCompleted(String response) {
                MyLogger.i("response","requestCompleted: " + response);
                setUserWaiting(false);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String msg = jsonObject.optString("msg");
                    JSONObject data = jsonObject.optJSONObject("data");
                    if (jsonObject.optInt("status") != 1) {
                        ToastUtil.showToast(msg);
                        return;
                    }
                    // If "data" is absent, data is null and optString throws inside the inner try,
                    // so the default ("" or "0") is stored instead.
                    switch (mType) {
                        case 1:
                            String display_name ="";
                            try {
                                display_name = data.optString("display_name");
                            }catch (Exception e){

                            }
                            SPUtils.put(App.getInstance(), "name", display_name);
                            break;
                        case 2:
                            String gender = "0";
                            try {

                                gender = data.optString("gender", gender);
                            }catch (Exception e){

                            }
                            // Stored as an int, the same type onCreate casts the "gender" value
                            // to.
                            SPUtils.put(App.getInstance(), "gender", Integer.valueOf(gender));
                            break;
                        case 3:
                            String phone ="";
                            try {
                                phone = data.optString("phone");
                            }catch (Exception e){

                            }
                            SPUtils.put(App.getInstance(), "phone",phone);
                            break;
                        case 4:
                            String email ="";
                            try {

                                email = data.optString("email");
                            }catch (Exception e){

                            }
                            SPUtils.put(App.getInstance(), "email",email);
                            break;
                    }
                    // Type 5 has no case above, so a password change only toasts, sets the result
                    // and finishes.
                    ToastUtil.showToast(msg);
                    // Result code 1000 is what the starting activity receives in onActivityResult.
                    setResult(1000);
                    finish();
                } catch (JSONException e) {
                    // A body that is not valid JSON lands here, so the screen stays open.
                    ToastUtil.showToast("修改失败");
                    e.printStackTrace();
                }
            }

            @Override
            public void requestEndedWithError(VolleyError error) {
                setUserWaiting(false);
                ToastUtil.showToast("请检查网络！");
            }
        });
    }
    public static boolean isEmail(String email){
        String str="^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
        Pattern p = Pattern.compile(str);
        Matcher m = p.matcher(email);
        return m.matches();
    }
    /**
     * Posts only the phone number to messageSend. On success it toasts the server "msg" whatever
     * the status, and on a network error it resets the countdown button.
     */
    private void onPhoneCode(String phone) {
        setUserWaiting(true);
        Map<String, String> params = new HashMap<>();
        params.put("phone",phone);
        Network.postNewComment(App.sApp, "https://api.app.example/index.php?s=/Api/App/messageSend", params, new Network.PostCommentResponseListener() {
            @Override
            public void requestStarted() {

            }

            @Override
            public void requestCompleted(String response) {
                // the response carries the verification code, so its body is not logged
                MyLogger.i("response","requestCompleted");
                setUserWaiting(false);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String msg = jsonObject.optString("msg");
                    JSONObject data = jsonObject.optJSONObject("data");
                    // Both fields are copied only when "data" is present; otherwise the earlier
                    // values of mVcode and mPhone stay.
                    if (data != null) {
                        mVcode = data.optString("vcode");
                        mPhone = data.optString("phone");
                    }
                    ToastUtil.showToast(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void requestEndedWithError(VolleyError error) {
                setUserWaiting(false);
                mTv_code.resetState();
                ToastUtil.showToast("请检查网络！");
            }
        });
    }


}
