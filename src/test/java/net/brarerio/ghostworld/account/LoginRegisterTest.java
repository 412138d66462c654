/*
 * Robolectric tests for login, logout, the bind-phone prompt, registration and password reset, run
 * against the stub server through the login tab of HomeActivity. Texted codes are read back from
 * the stub server by code(). The tab in slot 3 of home switches between LoginTab and AccountTab as
 * the session changes. The package-visible helpers code, type and text are shared with the other
 * account test classes.
 */
package net.brarerio.ghostworld.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.EditText;
import android.widget.TextView;

import com.norroro.network.volley.Network;

import gallery.picker.ImagePicker;

import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.Host;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** Jobs 18 to 20: login and logout, the bind-phone dialog, register, forgot password. */
@RunWith(RobolectricTestRunner.class)
public class LoginRegisterTest {

    @Test
    public void loginShowsTheAccountAndLogoutForgetsIt() {
        HomeActivity home = Host.home();
        home.findViewById(R.id.iv_tab4).performClick();
        home.findViewById(R.id.tv_login).performClick();
        // Empty fields are refused on the device with an immediate toast.
        assertEquals("手机号或者Email不能未空", ShadowToast.getTextOfLatestToast());
        type(home, R.id.et_name, "13712000200");
        type(home, R.id.et_password, "wrong");
        home.findViewById(R.id.tv_login).performClick();
        assertTrue(Host.waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // Slot 3 is the account tab; after a failed login it is still the login page.
        assertTrue(home.getTab(3) instanceof LoginTab);

        Host.login(home, "13712000200", "gw4pass");
        assertEquals("登录听众", text(home, R.id.tv_name));
        // The Authorization header is the account id, then "| token=", then the stored token; with
        // id 1200 and token abc it reads "1200| token=abc".
        assertEquals(1200 + "| token=" + Utils.getSystemSp(home).getString("token", ""),
                Network.sCommonHeaders.get("Authorization"));

        // On the account page the right button asks to log out, and the dialog's OK confirms.
        home.getRightButton().performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        assertTrue(Host.waitFor(() -> home.getTab(3) instanceof LoginTab, 10000));
        assertEquals("用户登录", text(home, R.id.tv_title));
        // Logging out removes the stored token and drops the common header, so later requests go
        // out anonymous.
        assertNull(Utils.getSystemSp(home).getString("token", null));
        assertNull(Network.sCommonHeaders.get("Authorization"));
    }

    @Test
    public void anAccountWithoutPhoneIsAskedToBindOne() {
        HomeActivity home = Host.home();
        home.findViewById(R.id.iv_tab4).performClick();
        type(home, R.id.et_name, "gw4nophone@mail.example");
        type(home, R.id.et_password, "gw4nophone");
        home.findViewById(R.id.tv_login).performClick();
        // The wait checks for the message view because the latest dialog may first be a different
        // dialog.
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_message) != null, 10000));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) d.findViewById(R.id.tv_message)).getText().toString().contains("绑定手机号码"));
        assertEquals("确定", ((TextView) d.findViewById(R.id.tv_ok)).getText().toString());
        // Confirming opens the personal info page, where the phone can be bound.
        d.findViewById(R.id.tv_ok).performClick();
        assertEquals(PersonalInfoTab.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registeringWithTheTextedCodeAndAnAvatarLogsIn() throws Exception {
        HomeActivity home = Host.home();
        home.findViewById(R.id.iv_tab4).performClick();
        home.findViewById(R.id.tv_register).performClick();
        type(home, R.id.et_tel, "13712000299");
        TextView codeButton = home.findViewById(R.id.tv_code);
        codeButton.performClick();
        // The countdown label is set as soon as the click is handled, before the server answers.
        assertEquals("60秒", codeButton.getText().toString());
        assertTrue(Host.waitFor(() -> code("13712000299") != null, 10000));

        home.findViewById(R.id.iv_camera).performClick();
        // The camera button starts the image picker; its result carries a list of file paths under
        // the extra "result".
        Intent pick = shadowOf(home).getNextStartedActivity();
        assertEquals(ImagePicker.class.getName(), pick.getComponent().getClassName());
        File photo = new File(home.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(20, 30, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ArrayList<String> result = new ArrayList<>();
        result.add(photo.getPath());
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("result", result));
        // The cropped avatar is written as square.jpg in the external cache; its width of 20
        // matches the narrower side of the 20 by 30 photo.
        File square = new File(home.getExternalCacheDir(), "square.jpg");
        assertTrue(Host.waitFor(square::isFile, 10000));
        assertEquals(20, BitmapFactory.decodeFile(square.getPath()).getWidth());

        type(home, R.id.et_name, "新来的");
        type(home, R.id.et_password, "fresh1");
        type(home, R.id.et_password_again, "fresh1");
        // Appending a digit makes the code wrong. The toast is read without a wait, so the
        // mismatch is caught on the device.
        type(home, R.id.et_code, code("13712000299") + "0");
        home.findViewById(R.id.tv_register).performClick();
        assertEquals("请输入正确的验证码", ShadowToast.getTextOfLatestToast());
        type(home, R.id.et_code, code("13712000299"));
        home.findViewById(R.id.tv_register).performClick();
        // A successful register logs in and replaces the login page with the account page.
        assertTrue(Host.waitFor(() -> home.getTab(3) instanceof AccountTab, 10000));
        assertEquals("新来的", text(home, R.id.tv_name));
        // The avatar URL stored after register points at the uploaded file.
        assertTrue(Utils.getSystemSp(home).getString("imgUrl", "").contains("/uploads/avatars/"));
    }

    @Test
    public void aForgottenPasswordIsReplacedWithTheTextedCode() {
        HomeActivity home = Host.home();
        home.findViewById(R.id.iv_tab4).performClick();
        home.findViewById(R.id.tv_reset).performClick();
        assertEquals("找回密码", text(home, R.id.tv_title));
        type(home, R.id.et_tel, "13712000202");
        home.findViewById(R.id.tv_code).performClick();
        assertTrue(Host.waitFor(() -> code("13712000202") != null, 10000));
        type(home, R.id.et_code, code("13712000202"));
        type(home, R.id.et_password, "gw4new");
        type(home, R.id.et_password_again, "gw4new");
        home.findViewById(R.id.tv_forgot_password).performClick();
        // After the reset the page returns to the login tab.
        assertTrue(Host.waitFor(() -> home.getTab(3) instanceof LoginTab, 10000));
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());

        type(home, R.id.et_name, "13712000202");
        // The old password must now fail, and the new one below must log in.
        type(home, R.id.et_password, "gw4old");
        home.findViewById(R.id.tv_login).performClick();
        assertTrue(Host.waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()), 10000));
        Host.login(home, "13712000202", "gw4new");
    }

    /** The code last texted to the phone, as its owner reads it. */
    static String code(String phone) {
        return stubserver.StubServer.start().lastCode(phone);
    }

    /**
     * The cast fails if the id is not an EditText; setText replaces any earlier input.
     */
    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /**
     * Reads a TextView's current text as a String; the cast fails for other views.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
