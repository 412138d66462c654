/*
 * Checks the mine page's exchanged-content list. An account that exchanged group 21 with coins and
 * album 102 with a code sees each under its section header and can open both. When logged out, the
 * entry shows a login prompt, and an account with no exchanges sees a placeholder row under each
 * header. open walks to the page and waits for its rows. rows reads each position's name text,
 * taking the view itself when that row is a bare TextView.
 */
package net.brarerio.ghostworld.mine;

import static net.brarerio.ghostworld.Host.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.norroro.network.volley.Network;

import net.brarerio.ghostworld.Host;
import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Job 17: the exchanged content of the mine page. */
@RunWith(RobolectricTestRunner.class)
public class ExchangedTabTest {

    @Test
    public void coinAndCodeExchangesAreListedAndOpen() {
        HomeActivity home = Host.home();
        Host.login(home, "trader@mail.example", "trade200");
        // The account gets group 21 with coins and album 102 with a code (again on a rerun: refused, kept).
        int[] done = {0};
        Network.postSilently("https://api.example/api/v3/coins/exchange", Utils.createParams("type", 0, "ref_id", 21),
                (JSONObject json, Map<String, String> headers, VolleyError error) -> done[0]++);
        Network.postSilently("https://api.example/api/v3/codes/consume", Utils.createParams("code", "GW6E2D"),
                (JSONObject json, Map<String, String> headers, VolleyError error) -> done[0]++);
        assertTrue(Host.waitFor(() -> done[0] == 2, 10000));

        RecyclerView rv = open(home);
        // Headers sit at positions 0 and 2, and each one's entries follow it. Here that is one
        // entry per section.
        assertEquals(Arrays.asList("狮羊曼尼兑换节目", "第一季 山村夜话", "鬼符兑换节目", "雨夜来客"), rows(rv));

        // Position 1 is the coin-exchanged group. Opening it shows a page titled with that group's
        // name.
        row(rv, 1).performClick();
        assertTrue(Host.waitFor(() -> "第一季 山村夜话".equals(title(home)), 10000));
        home.onBackPressed();
        assertEquals("已兑换内容", title(home));
        // After going back, the list is laid out again, so the test waits for all four rows before
        // using position 3.
        assertTrue(Host.waitFor(() -> rv.getChildCount() == 4, 10000));
        // Position 3 is the code-exchanged album, which opens the album detail page.
        row(rv, 3).performClick();
        assertTrue(Host.waitFor(() -> "节目详情".equals(title(home)), 10000));
    }

    @Test
    public void loggedOutThePromptLeadsToLoginAndNothingExchangedShowsPlaceholders() {
        HomeActivity home = Host.home();
        home.findViewById(R.id.iv_tab3).performClick();
        home.findViewById(R.id.tv_purchase).performClick();
        // With no login, the entry opens a dialog instead of the page. Its OK button leads to the
        // login page.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("尚未登录", ((TextView) prompt.findViewById(R.id.tv_title)).getText().toString());
        prompt.findViewById(R.id.tv_ok).performClick();
        assertEquals("用户登录", title(home));

        Host.login(home, "poor@mail.example", "poor100");
        RecyclerView rv = open(home);
        // Both sections are empty, so each header is followed by a placeholder row and not by
        // entries.
        assertEquals(Arrays.asList("狮羊曼尼兑换节目", "没有数据", "鬼符兑换节目", "没有数据"), rows(rv));
    }

    /** The page, from the mine page's entry, once its list has come. */
    private static RecyclerView open(HomeActivity home) {
        home.findViewById(R.id.iv_tab3).performClick();
        home.findViewById(R.id.tv_purchase).performClick();
        assertEquals("已兑换内容", title(home));
        RecyclerView rv = home.findViewById(R.id.rv);
        assertTrue(Host.waitFor(() -> rv.getChildCount() > 0, 10000));
        // Because placeholder rows fill empty sections, the page's empty view stays GONE even with
        // nothing exchanged.
        assertEquals(View.GONE, home.findViewById(R.id.tv_empty).getVisibility());
        return rv;
    }

    private static List<String> rows(RecyclerView rv) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = row(rv, i);
            // Header rows are bare TextViews. Other rows carry their name in tv_name.
            texts.add(((TextView) (v instanceof TextView ? v : v.findViewById(R.id.tv_name))).getText().toString());
        }
        return texts;
    }

    private static View row(RecyclerView rv, int position) {
        // findViewByPosition gives null for a position that is not laid out. rows treats child i
        // as position i, so it relies on the list being unscrolled.
        return rv.getLayoutManager().findViewByPosition(position);
    }

}
