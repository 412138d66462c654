/*
 * Robolectric tests for the personal info activity that the avatar on the account page starts.
 * Robolectric does not launch started activities, so each page is built from the intent that was
 * captured. edit() opens UserInfoTab for a row, fills it through a callback, submits it, waits for
 * it to finish, and hands its result code back so the personal page shows the new value. Logging
 * out and back in with the new phone and password checks that the edits reached the server.
 */
package net.brarerio.ghostworld.account;

import static net.brarerio.ghostworld.account.LoginRegisterTest.code;
import static net.brarerio.ghostworld.account.LoginRegisterTest.text;
import static net.brarerio.ghostworld.account.LoginRegisterTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.luck.picture.lib.entity.LocalMedia;

import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.Host;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.function.Consumer;

/** Job 28: personal info, its edits and the avatar change. */
@RunWith(RobolectricTestRunner.class)
public class PersonalInfoTest {

    @Test
    public void editsGoToTheServerAndShowOnThePersonalPage() throws Exception {
        HomeActivity home = Host.home();
        Host.login(home, "gw4info@mail.example", "gw4info");
        home.findViewById(R.id.iv_avatar).performClick();
        // The captured intent is built into a live activity, so its views can be read and clicked.
        PersonalInfoTab info = Robolectric.buildActivity(PersonalInfoTab.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // Each row shows its label and value separated by a tab character.
        assertEquals("昵称:\t资料听众", text(info, R.id.tv_member));
        assertEquals("性别:\t保密", text(info, R.id.tv_sex));

        edit(info, R.id.tv_member, u -> type(u, R.id.et_member, "新昵称"));
        // The third radio item is the one the page then shows as female.
        edit(info, R.id.tv_sex, u -> u.findViewById(R.id.rb_item3).performClick());
        edit(info, R.id.tv_email, u -> type(u, R.id.et_email, "gw4new@example.com"));
        // A phone change needs a code texted to the new number, which is fetched from the stub
        // server once the send toast appears.
        edit(info, R.id.tv_phone, u -> {
            type(u, R.id.et_tel, "13712000285");
            u.findViewById(R.id.tv_code).performClick();
            assertTrue(Host.waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()), 10000));
            type(u, R.id.et_code, code("13712000285"));
        });
        // The three fields hold the current password, the new one and its repeat.
        edit(info, R.id.tv_password, u -> {
            type(u, R.id.et_password01, "gw4info");
            type(u, R.id.et_password02, "gw4info2");
            type(u, R.id.et_password03, "gw4info2");
        });
        assertEquals("昵称:\t新昵称", text(info, R.id.tv_member));
        assertEquals("性别:\t女", text(info, R.id.tv_sex));
        assertEquals("邮箱:\tgw4new@example.com", text(info, R.id.tv_email));
        assertEquals("手机:\t13712000285", text(info, R.id.tv_phone));
        // Logging out and back in with the new phone and password shows that both changes were
        // stored by the server.
        home.getRightButton().performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        assertTrue(Host.waitFor(() -> home.getTab(3) instanceof LoginTab, 10000));
        Host.login(home, "13712000285", "gw4info2");

        File photo = new File(info.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The avatar click starts the picture picker. Its result is delivered by hand as a list of
        // LocalMedia under the library's result key.
        info.findViewById(R.id.iv_avatar).performClick();
        ArrayList<LocalMedia> picked = new ArrayList<>();
        picked.add(new LocalMedia(photo.getPath(), "image/png"));
        shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("com.luck.picture.lib.result", picked));
        // The stored avatar URL must end in an uploaded .png under the avatars path.
        assertTrue(Host.waitFor(() -> Utils.getSystemSp(info).getString("imgUrl", "")
                .matches("https://media\\.example/uploads/avatars/.*\\.png"), 10000));
    }

    @Test
    public void aPhoneChangeWithAWrongCodeIsRefusedAndStaysOnThePage() {
        HomeActivity home = Host.home();
        Host.login(home, "gw4page@mail.example", "gw4page");
        // The stored phone is kept so the check at the end can prove the refused change left it
        // alone.
        String phone = Utils.getSystemSp(home).getString("phone", "");
        home.findViewById(R.id.iv_avatar).performClick();
        PersonalInfoTab info = Robolectric.buildActivity(PersonalInfoTab.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        info.findViewById(R.id.tv_phone).performClick();
        UserInfoTab u = Robolectric.buildActivity(UserInfoTab.class, shadowOf(info).getNextStartedActivity()).setup().get();
        type(u, R.id.et_tel, "13712000286");
        u.findViewById(R.id.tv_code).performClick();
        assertTrue(Host.waitFor(() -> code("13712000286") != null, 10000));
        // Appending a digit gives a wrong code that the server refuses.
        type(u, R.id.et_code, code("13712000286") + "0");
        u.findViewById(R.id.tv_alter_user_info).performClick();
        assertTrue(Host.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // A refused change keeps the edit page open instead of finishing it.
        assertFalse(u.isFinishing());
        assertEquals(phone, Utils.getSystemSp(home).getString("phone", ""));
    }

    /** Edits on the page the row opens; its result goes back to the personal page. */
    private static void edit(PersonalInfoTab info, int row, Consumer<UserInfoTab> fill) {
        // Each row starts UserInfoTab; the intent is kept so the result can be matched to it
        // below.
        info.findViewById(row).performClick();
        Intent intent = shadowOf(info).getNextStartedActivity();
        UserInfoTab u = Robolectric.buildActivity(UserInfoTab.class, intent).setup().get();
        fill.accept(u);
        u.findViewById(R.id.tv_alter_user_info).performClick();
        // The edit page finishes only after the server accepts the change.
        assertTrue(Host.waitFor(u::isFinishing, 10000));
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        // Only the result code is passed back, with null data, so the personal page must refresh
        // from the code alone.
        shadowOf(info).receiveResult(intent, shadowOf(u).getResultCode(), null);
    }
}
