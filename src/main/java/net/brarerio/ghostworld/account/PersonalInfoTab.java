/*
 * Shows the user's profile from values SPUtils holds under the keys "imgUrl", "phone", "email",
 * "name" and "gender", and lets the user replace the avatar. Tapping the avatar opens a one-image
 * gallery picker with request code 188. onActivityResult then shows the picked file, stores its
 * path under "imgUrl" and uploads it as a multipart OkGo post. A successful reply's "img" value
 * then overwrites "imgUrl". The other rows open UserInfoTab with a row number, and a returned
 * result code of 1000 makes initData refill every row from the stored values.
 */
package net.brarerio.ghostworld.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.norroro.network.volley.Callback;
import com.norroro.network.volley.Network;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.brarerio.ghostworld.App;
import net.brarerio.ghostworld.BaseActivity;
import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.utils.GlideUtils;
import net.brarerio.ghostworld.utils.MyLogger;
import net.brarerio.ghostworld.utils.SPUtils;
import net.brarerio.ghostworld.utils.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalInfoTab extends BaseActivity implements View.OnClickListener  {
    /**
     * Only newInstance assigns and reads this, to hold the HomeActivity that launched this screen.
     */
    private static HomeActivity sHomeActivity;
    private RadioGroup mRadioGroup;
    private RadioButton mRb_item1, mRb_item2;
    private TextView mTv_member, mTv_sex, mTv_phone, mTv_email;


    private ImageView mIv_avatar;
    private String mName;
    private int mGender;
    private String mPhone;
    private String mEmail;
    /**
     * Current avatar location: either the stored "imgUrl" value or the local path of a newly
     * picked image.
     */
    private String mPath;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_personal_info);
        mIv_avatar = (ImageView) findViewById(R.id.iv_avatar);
        ((TextView) findViewById(R.id.tv_title)).setText("个人资料");
        // The title button closes this screen; onClick calls finish for it.
        findViewById(R.id.tv_title_button).setOnClickListener(this);
        mTv_member = (TextView) findViewById(R.id.tv_member);
        mTv_sex = (TextView) findViewById(R.id.tv_sex);
        mTv_phone = (TextView) findViewById(R.id.tv_phone);
        mTv_email = (TextView) findViewById(R.id.tv_email);
        findViewById(R.id.tv_password).setOnClickListener(this);
       mRadioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        mRb_item1 = (RadioButton) findViewById(R.id.rb_item1);
        mRb_item2 = (RadioButton) findViewById(R.id.rb_item2);
        mIv_avatar.setOnClickListener(this);
        mTv_member.setOnClickListener(this);
        mTv_sex.setOnClickListener(this);
        mTv_phone.setOnClickListener(this);
        mTv_email.setOnClickListener(this);
        // Runs after every view is looked up, because initData writes straight into these
        // TextViews and the avatar ImageView.
        initData();
    }

    private void initData() {
        // An empty stored value means no avatar yet, so Glide is skipped and the layout's own
        // image stays.
        mPath = (String) SPUtils.get(PersonalInfoTab.this, "imgUrl","");
        if (!TextUtils.isEmpty(mPath)){
            GlideUtils.setHeadImage(PersonalInfoTab.this, mPath, mIv_avatar);

        }
        mPhone = (String) SPUtils.get(PersonalInfoTab.this, "phone","");
        mEmail = (String) SPUtils.get(PersonalInfoTab.this, "email","");
        mName = (String) SPUtils.get(PersonalInfoTab.this, "name","");
        // The cast needs the value stored under "gender" to be an Integer, and 0 is used when
        // nothing is stored.
        mGender = (int) SPUtils.get(PersonalInfoTab.this, "gender",0);
        mTv_member.setText("昵称:\t"+mName);
        mTv_phone.setText("手机:\t"+mPhone);
        mTv_email.setText("邮箱:\t"+mEmail);
        // Only 0, 1 and 2 have labels; any other stored value leaves the sex row with the layout's
        // text.
        if (mGender == 0) {
            mTv_sex.setText("性别:\t"+"保密");
        } else if (mGender == 1) {
            mTv_sex.setText("性别:\t"+"男");

        } else if (mGender == 2) {
            mTv_sex.setText("性别:\t"+"女");

        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_title_button:
                finish();
                break;
            case R.id.iv_avatar:
            // Request code 188 must match the case in onActivityResult, and maxSelectNum(1) limits
            // the result to a single image.
            PictureSelector.create(PersonalInfoTab.this)
                    .openGallery(PictureMimeType.ofImage())
                    .maxSelectNum(1)
                    .forResult(188);
            break;
            case R.id.tv_member:
                // The number tells UserInfoTab which row was tapped: 1 nickname row, 2 sex, 3
                // phone, 4 email, 5 password.
                UserInfoTab.newInstance(PersonalInfoTab.this, 1);
                break;
            case R.id.tv_sex:
                UserInfoTab.newInstance(PersonalInfoTab.this, 2);
                break;
            case R.id.tv_phone:
                UserInfoTab.newInstance(PersonalInfoTab.this, 3);
                break;
            case R.id.tv_email:
                UserInfoTab.newInstance(PersonalInfoTab.this, 4);
                break;
            case R.id.tv_password:
                UserInfoTab.newInstance(PersonalInfoTab.this, 5);
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK pick is processed; any other result skips to the separate 1000 check
        // below.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 188:
                    // 图片选择结果回调
                    List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
                      mPath = "";
                    // The picker was limited to one image, so the first entry is the chosen one.
                    LocalMedia item=selectList.get(0);
                    // The compressed file is preferred for display when the picker produced one,
                    // otherwise the original path is used.
                    if (item.isCompressed()) {
                        mPath = item.getCompressPath();
                    } else {
                        mPath= item.getPath();
                    }
                    if (item.isCompressed()){
                        // Integer division logs whole kilobytes, so for example 150000 bytes logs
                        // as 146k.
                        Log.i("compress image result:", new File(item.getCompressPath()).length() / 1024 + "k");
                        Log.i("压缩地址::", item.getCompressPath());
                    }
                    Log.i("原图地址::", item.getPath());

                    int pictureType = PictureMimeType.isPictureType(item.getPictureType());
                    // The avatar is shown from the local file at once, before the upload has any
                    // reply.
                    GlideUtils.setHeadImage(PersonalInfoTab.this,mPath,mIv_avatar);
                    if (!TextUtils.isEmpty(mPath)){
                        // The local path is stored so initData shows it next time; a successful
                        // upload later replaces it with the server's "img".
                        SPUtils.put(this,"imgUrl",mPath);
                    }
                    // The upload sends item.getPath(), the original file, even when a compressed
                    // copy was displayed.
                    onCommitOkGOData(item);

                    break;
            }

        }
        // Checked apart from requestCode and RESULT_OK, so any returned activity that sets result
        // code 1000 refreshes every row.
        if (resultCode == 1000) {
            initData();
        }
    }

    /**
     * Sends the user id stored under "id" (0 if absent), the type "change_img" and the original
     * file as part "file". The waiting indicator is turned on here, and both onSuccess and onError
     * turn it off.
     */
    private void onCommitOkGOData(LocalMedia item) {
        int uid = (int) SPUtils.get(this, "id", 0);
        List<File> list = new ArrayList<>();
       list.add(new File(item.getPath()));
        setUserWaiting(true);

        OkGo.<String>post("https://api.appserver.example/index.php?s=/Api/App/userInfoCheck")
                .params("uid", String.valueOf(uid))
                .params("type", "change_img")
                .addFileParams("file",list)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        setUserWaiting(false);
                        JSONObject json = null;
                        String msg="";
                        JSONObject data = null;
                        String img="";
                        try {
                             // If the body is not valid JSON, the user sees a failure toast and
                             // the method returns, so the local path stays stored under "imgUrl".
                             json = new JSONObject(response.body());
                             msg = json.optString("msg");
                             data = json.optJSONObject("data");
                            if (data!=null){
                                img = data.optString("img");
                            }

                        } catch (JSONException e) {
                            ToastUtil.showToast("上传失败,请重新上传");
                            e.printStackTrace();
                            return;
                        }
                        // The value is written only when a "data" object came back; if "data" has
                        // no "img", optString yields "" and that empty string is stored.
                        if (data != null)
                            SPUtils.put(App.getInstance(),"imgUrl",img);
                        // The server's "msg" is shown whether or not an image URL came back, and
                        // it may be empty.
                        ToastUtil.showToast(msg);
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        setUserWaiting(false);
                    }
                });
    }

    /**
     * Starts this activity from the given HomeActivity and keeps that activity in the static
     * field.
     */
    public static void newInstance(HomeActivity activity) {
        sHomeActivity = activity;
        sHomeActivity.startActivity(new Intent(sHomeActivity, PersonalInfoTab.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    /**
     * A Volley-based upload of the original file under part name "info" with the same uid and
     * type. It only logs the reply, plus the error body when a network response exists, and stores
     * nothing.
     */
    private void onCommitData(LocalMedia item) {
        int uid = (int) SPUtils.get(this, "id", 0);
        Map<String, String> params = new HashMap<>();
        params.put("uid", String.valueOf(uid));
        params.put("type","change_img");

        setUserWaiting(true);
        File f = new File(item.getPath());
        Network.postPhotoSilently("https://api.appserver.example/index.php?s=/Api/App/userInfoCheck", params, "info", f, f.getName(), new Callback() {
            @Override
            public void onResponse(JSONObject json, Map<String, String> headers, VolleyError error) {
                MyLogger.i("response", "requestCompleted: " + json);
                setUserWaiting(false);
                if(error!=null&&error.networkResponse!=null){
                    MyLogger.i("response", " error " + new String(error.networkResponse.data));
                }


            }
        });

    }

}
