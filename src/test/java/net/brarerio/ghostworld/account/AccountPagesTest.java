/*
 * Robolectric tests that drive the account tab of HomeActivity and the pages it opens against the
 * test server. Every test starts from Host.home() and logs in with Host.login. It then clicks
 * views and waits with Host.waitFor for the text, toasts, dialogs or page titles that the
 * asynchronous replies produce. Some tests change server state first through direct Network calls
 * to the API root, such as the play-time post or the coins exchange, so the page can be checked
 * against that state. The private helpers read dialog text, flatten view trees into space-joined
 * strings, and fetch one JSON reply for the logged-in account.
 */
package net.brarerio.ghostworld.account;

import static net.brarerio.ghostworld.Host.title;
import static net.brarerio.ghostworld.account.LoginRegisterTest.text;
import static net.brarerio.ghostworld.account.LoginRegisterTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.norroro.network.volley.Network;
import com.suke.widget.SwitchButton;

import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.Host;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

/** Jobs 21 to 27: the account page and the pages it opens. */
@RunWith(RobolectricTestRunner.class)
public class AccountPagesTest {
    /**
     * Root of the server API; the paths added to it start without a slash.
     */
    private static final String API = "https://app3.ghostworld.example/api/v3/";

    @Test
    public void theAccountPageShowsTheProfileAndChecksInOnceADay() {
        HomeActivity home = Host.home();
        Host.login(home, "gw4page@mail.example", "gw4page");
        assertEquals("签到会员", text(home, R.id.tv_name));
        // The membership line comes from the profile reply, so it is waited for rather than read
        // at once.
        assertTrue(Host.waitFor(() -> text(home, R.id.vip_time).equals("会员有效时间:30"), 10000));
        // Checked in before the page asks the server for the state, so no older answer can undo it.
        home.findViewById(R.id.tv_check_in).performClick();
        assertTrue(Host.waitFor(() -> text(home, R.id.tv_check_in).equals("今日已签到"), 10000));
        assertEquals("签到成功", ShadowToast.getTextOfLatestToast());

        // 62 minutes listened; the page asks again when shown over 10 s later.
        Network.postSilently(API + "listeners/audios/510/play_time", Utils.createParams("seconds", 3720),
                (json, headers, error) -> { });
        // Advancing the main looper's clock by 11 seconds puts the next show of the tab past the
        // 10-second limit, so the page asks the server again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        home.findViewById(R.id.iv_tab4).performClick();
        // The 3720 seconds posted above are 62 minutes, which the page shows as one hour and two
        // minutes.
        assertTrue(Host.waitFor(() -> text(home, R.id.tv_experience).equals("1小时2分钟"), 10000));
        assertEquals("今日已签到", text(home, R.id.tv_check_in));
        home.findViewById(R.id.tv_check_info).performClick();
        // The null check comes first because the latest dialog may be one without a title view
        // while the check-in count is still loading.
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_title) != null
                && "您已签到1次".equals(dialogText(ShadowDialog.getLatestDialog(), R.id.tv_title)), 10000));

        // Each of these views opens a page inside home. Its title is read, and then back returns
        // to the account page so the next id can be found. The order of the ids matches the list
        // of titles asserted below.
        int[] links = {R.id.tv_coin, R.id.tv_help, R.id.tv_symbol, R.id.tv_message, R.id.iv_button_left};
        List<String> titles = new ArrayList<>();
        for (int id : links) {
            home.findViewById(id).performClick();
            titles.add(title(home));
            home.onBackPressed();
        }
        assertEquals(Arrays.asList("狮羊曼尼", "帮助中心", "鬼符兑换", "通知", "设置"), titles);
        assertEquals("账号", title(home));
        home.findViewById(R.id.iv_avatar).performClick();
        // The avatar starts a separate activity instead of a page in home, so it shows up as the
        // next started intent.
        assertEquals(PersonalInfoTab.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.tv_member).performClick();
        assertEquals("会员", title(home));
        ListView latest = home.findViewById(R.id.lv1);
        // The member page fills its list from a reply, so the adapter is only set after the
        // request completes.
        assertTrue(Host.waitFor(() -> latest.getAdapter() != null, 10000));
    }

    @Test
    public void aCodeGrantsItsAlbumOnce() {
        HomeActivity home = Host.home();
        Host.login(home, "gw4wallet@mail.example", "gw4wallet");
        home.findViewById(R.id.tv_symbol).performClick();
        // Five characters are refused on the device, so the toast is already there when the click
        // returns and no wait is needed.
        type(home, R.id.et_code, "GW4C0");
        home.findViewById(R.id.tv_exchange).performClick();
        assertEquals("请输入6位鬼符码", ShadowToast.getTextOfLatestToast());

        type(home, R.id.et_code, "GW4C0D");
        home.findViewById(R.id.tv_exchange).performClick();
        assertTrue(Host.waitFor(() -> "已成功兑换井底月光".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The purchase status of album 103 is read straight from the server, to show that the code
        // granted the album and not only the toast.
        assertTrue(get("listeners/album/103/purchase_status").optJSONObject("purchase_status").optBoolean("purchased"));
        // The same six-character code sent again must be refused as already used.
        type(home, R.id.et_code, "GW4C0D");
        home.findViewById(R.id.tv_exchange).performClick();
        assertTrue(Host.waitFor(() -> "鬼符码已被使用".equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    @Test
    public void theWalletShowsBalanceAndPackagesAndAnUnpaidPaymentFails() {
        HomeActivity home = Host.home();
        Host.login(home, "gw4wallet@mail.example", "gw4wallet");
        // The balance is read from the server before the wallet is opened, so the page's text can
        // be compared to it.
        int coins = Host.coins();
        home.findViewById(R.id.tv_coin).performClick();
        assertTrue(Host.waitFor(() -> text(home, R.id.tv_coin).equals(coins + "枚"), 10000));
        // The second child of the pay list holds the row of packages; each package view is
        // flattened by rowText. For example, the first package's texts "128枚" and "¥12元" join as
        // "128枚 ¥12元".
        ViewGroup row = (ViewGroup) ((ViewGroup) home.findViewById(R.id.ll_pay_list)).getChildAt(1);
        assertEquals("128枚 ¥12元", rowText(row.getChildAt(0)));
        assertEquals("328枚 ¥30元", rowText(row.getChildAt(1)));

        row.getChildAt(1).performClick();
        // Picking a package alone leaves the pay button disabled until the agreement box is
        // checked.
        assertFalse(home.findViewById(R.id.tv_pay).isEnabled());
        ((CheckBox) home.findViewById(R.id.cb)).setChecked(true);
        home.findViewById(R.id.tv_pay).performClick();
        assertTrue(Host.waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // A payment that fails must leave the coin balance unchanged.
        assertEquals(coins, Host.coins());

        home.findViewById(R.id.tv_recharge_agreement).performClick();
        assertTrue(Host.waitFor(() -> "用户充值协议".equals(title(home)), 10000));
        // The agreement page puts its HTML into the WebView through loadData, so the shadow's last
        // loaded data holds the text.
        assertTrue(shadowOf((WebView) home.findViewById(R.id.wv)).getLastLoadData().data.contains("充值后不予退还"));
        home.onBackPressed();
        home.findViewById(R.id.tv_flow_description).performClick();
        assertTrue(Host.waitFor(() -> "充值流程".equals(title(home)), 10000));
        assertTrue(shadowOf((WebView) home.findViewById(R.id.wv)).getLastLoadData().data.contains("<li>勾选协议</li>"));
    }

    @Test
    public void recordsListRechargesAndExchangesUnderTheirDates() {
        HomeActivity home = Host.home();
        Host.login(home, "gw4wallet@mail.example", "gw4wallet");
        // A one-element array lets the callback lambda record completion.
        boolean[] done = {false};
        // An exchange of type 1 for ref 101 creates a record dated today, which the exchange tab
        // shows below.
        Network.postSilently(API + "coins/exchange", Utils.createParams("type", 1, "ref_id", 101),
                (json, headers, error) -> done[0] = true);
        assertTrue(Host.waitFor(() -> done[0], 10000));

        home.findViewById(R.id.tv_coin).performClick();
        // The wallet page's action button opens the records page.
        home.getActionButton().performClick();
        assertEquals("充值和兑换记录", title(home));
        RecyclerView rv = home.findViewById(R.id.rv);
        // Each tab shows a date header row and one record row, which makes two children.
        assertTrue(Host.waitFor(() -> rv.getChildCount() == 2, 10000));
        assertEquals(Arrays.asList("2024-06-02", "充值 60 x"), rows(rv));
        home.findViewById(R.id.ll_tab2).performClick();
        assertTrue(Host.waitFor(() -> rv.getChildCount() == 2, 10000));
        // The new exchange's date is today's date in ISO form, for example 2024-06-02, as
        // LocalDate.toString gives it.
        assertEquals(Arrays.asList(java.time.LocalDate.now().toString(), "老宅回声 30 x"), rows(rv));
    }

    @Test
    public void recordsThatCannotLoadSayTheNetworkFailed() {
        HomeActivity home = Host.home();
        Host.login(home, "gw4wallet@mail.example", "gw4wallet");
        home.findViewById(R.id.tv_coin).performClick();
        // Only the history path fails inside this block, so the wallet itself has already loaded.
        Host.offline("/coins/history", () -> {
            home.getActionButton().performClick();
            assertTrue(Host.waitFor(() -> "网络连接失败！".equals(ShadowToast.getTextOfLatestToast()), 10000));
        });
        // The records page still opens and keeps its title when its list cannot load.
        assertEquals("充值和兑换记录", title(home));
    }

    @Test
    public void helpTitlesOpenTheirPagesAndMessagesList() {
        HomeActivity home = Host.home();
        Host.login(home, "gw4page@mail.example", "gw4page");
        home.findViewById(R.id.tv_help).performClick();
        RecyclerView rv = home.findViewById(R.id.rv);
        assertTrue(Host.waitFor(() -> rv.getChildCount() == 3, 10000));
        assertEquals(Arrays.asList("如何收听节目", "如何获得狮羊曼尼", "鬼符码是什么"), rows(rv));
        rv.getChildAt(2).performClick();
        assertTrue(Host.waitFor(() -> "鬼符码是什么".equals(title(home)), 10000));
        assertTrue(shadowOf((WebView) home.findViewById(R.id.wv)).getLastLoadData().data.contains("每个只能使用一次"));
        // Two backs are needed: from the article to the help list, then from the list to the
        // account page.
        home.onBackPressed();
        home.onBackPressed();

        home.findViewById(R.id.tv_message).performClick();
        RecyclerView messages = home.findViewById(R.id.mRecyclerView);
        assertTrue(Host.waitFor(() -> messages.getChildCount() > 0, 10000));
    }

    @Test
    public void settingsStoreTheDataSwitchAndClearTheCache() throws Exception {
        HomeActivity home = Host.home();
        Host.login(home, "gw4page@mail.example", "gw4page");
        // The left button of the account page opens the settings page, as the title list above
        // shows.
        home.getLeftButton().performClick();
        SwitchButton sw = home.findViewById(R.id.switch_button01);
        sw.toggle();
        // The default of true means only an explicitly stored false passes this check.
        assertTrue(Host.waitFor(() -> !Utils.getSystemSp(home).getBoolean("isWifi", true), 10000));
        // The dialog shown before is kept so the check below can prove that no new dialog opened.
        Dialog before = ShadowDialog.getLatestDialog();
        Utils.promptDataChannelForDownload(home, null);
        assertEquals("当前网络是蜂窝网络,请到设置页面同意", ShadowToast.getTextOfLatestToast());
        // Identity, not equality, shows that with the data switch off the download prompt only
        // toasts.
        assertTrue(ShadowDialog.getLatestDialog() == before);
        sw.toggle();
        // Here the default is false, so only an explicitly stored true passes.
        assertTrue(Host.waitFor(() -> Utils.getSystemSp(home).getBoolean("isWifi", false), 10000));
        Utils.promptDataChannelForDownload(home, null);
        assertEquals("当前下载将使用手机流量，您确定下载吗？", dialogText(ShadowDialog.getLatestDialog(), R.id.tv_message));

        // A 3 KB file in the cache directory makes the reported size nonzero.
        File cached = new File(home.getCacheDir(), "img/a.bin");
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[3 * 1024]);
        }
        home.findViewById(R.id.tv_delete).performClick();
        // The pattern requires a size that starts with a digit from 1 to 9, so a cache of 0 KB
        // fails it.
        assertTrue(dialogText(ShadowDialog.getLatestDialog(), R.id.tv_message).matches("当前缓存[1-9][0-9.]*KB,确定要清除缓存吗\\?"));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        assertEquals("清除成功,当前缓存0B", ShadowToast.getTextOfLatestToast());
        assertFalse(cached.exists());
    }


    /**
     * The cast fails if the view is missing or is not a TextView, which makes the assertion fail
     * loudly.
     */
    private static String dialogText(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** The texts of a view and the views in it, joined by spaces. */
    private static String rowText(View v) {
        // Leaves give their text when they are TextViews and an empty string otherwise; empty
        // strings are skipped below, so no doubled spaces appear.
        if (!(v instanceof ViewGroup))
            return v instanceof TextView ? ((TextView) v).getText().toString() : "";
        StringJoiner joined = new StringJoiner(" ");
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            String s = rowText(((ViewGroup) v).getChildAt(i));
            if (!s.isEmpty())
                joined.add(s);
        }
        return joined.toString();
    }

    /**
     * Only the rows that are laid out are read, not every item of the adapter.
     */
    private static List<String> rows(RecyclerView rv) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++)
            list.add(rowText(rv.getChildAt(i)));
        return list;
    }

    /** A reply of the server to the logged-in account. */
    private static JSONObject get(String path) {
        // A reply that never arrives, or a null json on error, makes the wait and the test fail
        // after 10 seconds.
        JSONObject[] reply = {null};
        Network.request(API + path, (json, headers, error) -> reply[0] = json);
        assertTrue(Host.waitFor(() -> reply[0] != null, 10000));
        return reply[0];
    }
}
