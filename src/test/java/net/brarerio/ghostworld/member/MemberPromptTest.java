package net.brarerio.ghostworld.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.norroro.network.volley.Network;

import net.brarerio.ghostworld.Host;
import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.account.CoinTab;
import net.brarerio.ghostworld.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Job 12: the member prompt, and the rules around buying membership with coins (328). */
@RunWith(RobolectricTestRunner.class)
public class MemberPromptTest {

    @Test
    public void becomingAMemberSpendsTheCoinsAndTheSlotBecomesTheMemberTab() {
        // The account holds exactly the price: the balance check lets it through.
        HomeActivity home = prompt("joiner@mail.example", "join328");
        WebView wv = home.findViewById(R.id.wv);
        assertEquals("https://app.example/uploads/html/vip.html", shadowOf(wv).getLastLoadedUrl());

        enrollAndConfirm(home);
        assertTrue(Host.waitFor(() -> home.getTab(1) instanceof MemberTab, 10000));
        assertEquals("已成为会员", ShadowToast.getTextOfLatestToast());
        assertTrue(Utils.getSystemSp(home).getBoolean("premium", false));
        ListView latest = home.findViewById(R.id.lv1);
        assertTrue(Host.waitFor(() -> latest.getAdapter() != null && latest.getAdapter().getCount() > 0, 10000));
        assertEquals(0, coins(home));

        // The member slot stays the member tab when its bottom button is tapped again.
        home.findViewById(R.id.iv_tab3).performClick();
        home.findViewById(R.id.iv_tab2).performClick();
        assertTrue(home.getTab(1) instanceof MemberTab);
    }

    @Test
    public void tooFewCoinsOpenTheRechargeDialogWithoutSpending() {
        HomeActivity home = prompt("poor@mail.example", "poor100");
        int before = coins(home);
        Dialog confirm = enrollAndConfirm(home);
        // (The wait indicator is a dialog too: the recharge dialog is the next one with a message.)
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != confirm
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_message) != null, 10000));
        Dialog recharge = ShadowDialog.getLatestDialog();
        assertTrue(text(recharge, R.id.tv_message).contains("328"));
        assertEquals("充值", text(recharge, R.id.tv_ok));
        assertEquals(before, coins(home));
        assertFalse(Utils.getSystemSp(home).getBoolean("premium", false));

        recharge.findViewById(R.id.tv_ok).performClick();
        assertTrue(home.getTab(1) instanceof CoinTab);
    }

    @Test
    public void aNetworkFailureDuringTheExchangeLeavesTheAccountAsItWas() {
        HomeActivity home = prompt("offline@mail.example", "offline1");
        ProxySelector direct = ProxySelector.getDefault();
        // Only the exchange request meets a dead proxy: the network fails for it alone.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(uri.getPath().endsWith("/coins/exchange")
                        ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        try {
            enrollAndConfirm(home);
            assertTrue(Host.waitFor(() -> "网络连接失败！".equals(ShadowToast.getTextOfLatestToast()), 10000));
        } finally {
            ProxySelector.setDefault(direct);
        }
        assertTrue(home.getTab(1) instanceof MemberManifestTab);
        assertFalse(Utils.getSystemSp(home).getBoolean("premium", false));
        assertEquals(400, coins(home));
    }

    /** Logged in, on the member slot, which shows the prompt. */
    private static HomeActivity prompt(String account, String password) {
        HomeActivity home = Host.home();
        Host.login(home, account, password);
        home.findViewById(R.id.iv_tab2).performClick();
        assertTrue(home.getTab(1) instanceof MemberManifestTab);
        assertEquals("成为会员", ((TextView) home.findViewById(R.id.tv_enroll)).getText().toString());
        return home;
    }

    private static Dialog enrollAndConfirm(HomeActivity home) {
        home.findViewById(R.id.tv_enroll).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.tv_ok).performClick();
        return confirm;
    }

    /** The account's balance as the server has it. */
    private static int coins(HomeActivity home) {
        int[] coins = {-1};
        Network.request("https://app.example/api/v3/coins/all",
                (JSONObject json, Map<String, String> headers, VolleyError error) -> coins[0] = json.optInt("my_total_coins"));
        assertTrue(Host.waitFor(() -> coins[0] != -1, 10000));
        return coins[0];
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}
