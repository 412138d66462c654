/*
 * Drives the home screen's member slot through Robolectric. The prompt helper logs in through
 * Host, taps the second bottom button and checks that slot 1 holds MemberManifestTab. The
 * enrollAndConfirm helper then taps enroll and confirms the dialog that opens. The three tests
 * differ only in the account, whose balance does or does not cover the price of 328, and in
 * whether the exchange request reaches the network. Each test checks the tab in slot 1, the
 * "premium" flag in the system shared preferences and Host.coins(), so that coins are spent only
 * when the purchase goes through.
 */
package net.brarerio.ghostworld.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;


import net.brarerio.ghostworld.Host;
import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.account.CoinTab;
import net.brarerio.ghostworld.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** Job 12: the member prompt, and the rules around buying membership with coins (328). */
@RunWith(RobolectricTestRunner.class)
public class MemberPromptTest {

    @Test
    public void becomingAMemberSpendsTheCoinsAndTheSlotBecomesTheMemberTab() {
        // The account holds exactly the price: the balance check lets it through.
        HomeActivity home = prompt("joiner@mail.example", "join328");
        // Robolectric loads nothing, but the shadow records the last URL given to the WebView,
        // which shows that the prompt page was requested.
        WebView wv = home.findViewById(R.id.wv);
        assertEquals("https://app.example/uploads/html/vip.html", shadowOf(wv).getLastLoadedUrl());

        // Enrollment runs asynchronously, so the next line polls for up to 10000 ms until slot 1
        // is swapped for MemberTab.
        enrollAndConfirm(home);
        assertTrue(Host.waitFor(() -> home.getTab(1) instanceof MemberTab, 10000));
        assertEquals("已成为会员", ShadowToast.getTextOfLatestToast());
        // The purchase must also persist the premium flag that decides which tab the slot shows.
        assertTrue(Utils.getSystemSp(home).getBoolean("premium", false));
        ListView latest = home.findViewById(R.id.lv1);
        // A filled latest list shows that the new member tab fetched its data after the swap.
        assertTrue(Host.waitFor(() -> latest.getAdapter() != null && latest.getAdapter().getCount() > 0, 10000));
        // The balance equalled the price, so exactly zero must remain.
        assertEquals(0, Host.coins());

        // The member slot stays the member tab when its bottom button is tapped again.
        home.findViewById(R.id.iv_tab3).performClick();
        // Leaving for the third slot and coming back selects slot 1 again, and it must still hold
        // the member tab rather than a fresh prompt.
        home.findViewById(R.id.iv_tab2).performClick();
        assertTrue(home.getTab(1) instanceof MemberTab);
    }

    @Test
    public void tooFewCoinsOpenTheRechargeDialogWithoutSpending() {
        HomeActivity home = prompt("poor@mail.example", "poor100");
        // The balance is taken before enrolling so the test can prove that a refused purchase
        // spends nothing.
        int before = Host.coins();
        Dialog confirm = enrollAndConfirm(home);
        // (The wait indicator is a dialog too: the recharge dialog is the next one with a message.)
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != confirm
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_message) != null, 10000));
        // After the wait, the latest dialog is the recharge dialog rather than the confirmation or
        // the wait indicator.
        Dialog recharge = ShadowDialog.getLatestDialog();
        // The message names the price, which the balance does not reach.
        assertTrue(text(recharge, R.id.tv_message).contains("328"));
        assertEquals("充值", text(recharge, R.id.tv_ok));
        assertEquals(before, Host.coins());
        assertFalse(Utils.getSystemSp(home).getBoolean("premium", false));

        // The recharge button moves slot 1 to the coin tab.
        recharge.findViewById(R.id.tv_ok).performClick();
        assertTrue(home.getTab(1) instanceof CoinTab);
    }

    @Test
    public void aNetworkFailureDuringTheExchangeLeavesTheAccountAsItWas() {
        HomeActivity home = prompt("offline@mail.example", "offline1");
        // Only the exchange request meets a dead proxy: the network fails for it alone.
        Host.offline("/coins/exchange", () -> {
            // This runs inside the offline block, so only this exchange call fails and the login
            // made earlier is unaffected.
            enrollAndConfirm(home);
            assertTrue(Host.waitFor(() -> "网络连接失败！".equals(ShadowToast.getTextOfLatestToast()), 10000));
        });
        // After the failure the prompt stays in place, the flag stays unset and the starting
        // balance of 400 is untouched.
        assertTrue(home.getTab(1) instanceof MemberManifestTab);
        assertFalse(Utils.getSystemSp(home).getBoolean("premium", false));
        assertEquals(400, Host.coins());
    }

    /** Logged in, on the member slot, which shows the prompt. */
    private static HomeActivity prompt(String account, String password) {
        // Host.home() gives a fresh home activity, which must be logged in before the member slot
        // can be checked.
        HomeActivity home = Host.home();
        Host.login(home, account, password);
        home.findViewById(R.id.iv_tab2).performClick();
        // A non-premium account gets the manifest (prompt) tab in slot 1, not MemberTab.
        assertTrue(home.getTab(1) instanceof MemberManifestTab);
        assertEquals("成为会员", ((TextView) home.findViewById(R.id.tv_enroll)).getText().toString());
        return home;
    }

    private static Dialog enrollAndConfirm(HomeActivity home) {
        home.findViewById(R.id.tv_enroll).performClick();
        // The dialog that is newest right after the click is the confirmation, and its OK button
        // sends the exchange.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.tv_ok).performClick();
        // The confirmation is returned so callers can tell it apart from dialogs that open later.
        return confirm;
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}
