/*
 * Checks two rules the account flows depend on: the password digest against fixed hex strings, and
 * the checks that stop the register page's code button before any request is sent.
 */
package net.brarerio.ghostworld.account;

import static net.brarerio.ghostworld.account.LoginRegisterTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.Host;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules the account jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    @Test
    public void theDigestIsTheServersMd5OfTheUtf8Password() {
        // The second input holds non-ASCII characters, so the expected value also pins the text
        // encoding used before hashing.
        assertEquals("e10adc3949ba59abbe56e057f20f883e", Utils.digestPhrase("123456"));
        assertEquals("de2286bd153cad2effc2aee92c0d5a2e", Utils.digestPhrase("鬼话2024"));
    }

    @Test
    public void aBadPhoneStopsTheCodeButtonAndSendsNothing() {
        HomeActivity home = Host.home();
        home.findViewById(R.id.iv_tab4).performClick();
        home.findViewById(R.id.tv_register).performClick();
        TextView button = home.findViewById(R.id.tv_code);
        // The cases cover an empty field, ten digits, eleven digits with a bad prefix, and a
        // non-digit character.
        String[][] cases = {{"", "请输入手机号"}, {"1371200029", "请输入11位手机号码"},
                {"12712000299", "请输入正确的手机号"}, {"137120002x9", "请输入正确的手机号"}};
        for (String[] c : cases) {
            type(home, R.id.et_tel, c[0]);
            button.performClick();
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            // The unchanged label and the enabled state show that the 60-second countdown never
            // started.
            assertEquals("获取验证码", button.getText().toString());
            assertTrue(button.isEnabled());
        }
        Host.waitFor(() -> false, 1000);
        // One toast per case and no others means no server reply produced a toast of its own.
        assertEquals(cases.length, ShadowToast.shownToastCount());
    }
}
