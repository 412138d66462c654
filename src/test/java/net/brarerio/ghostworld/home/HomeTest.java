/*
 * Robolectric tests for the home tab and the pages it opens inside HomeActivity's container. The
 * first test has StartActivity preload data into static fields that HomeActivity then takes over.
 * The other tests cover the recommend, category and shop sub-tabs, album details whose header is
 * row 0 of the page's RecyclerView, purchases of albums and groups, reader pages, search, the
 * retry and refresh rules, and a late reply with fewer rows. A last test measures PageIndicator
 * directly. The helpers find the RecyclerView of the page shown in the container and read its rows
 * and names.
 */
package net.brarerio.ghostworld.home;

import static net.brarerio.ghostworld.Host.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norroro.network.volley.Network;

import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.Host;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.StartActivity;
import net.brarerio.ghostworld.account.AccountTab;
import net.brarerio.ghostworld.account.LoginTab;
import net.brarerio.ghostworld.utils.Utils;
import net.brarerio.ghostworld.view.PageIndicator;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


/** Jobs 1 (preload), 3 to 10: the home page, album details, groups, readers and search. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void thePreloadOfTheStartFillsTheHomePageWithoutAskingAgain() throws InterruptedException {
        // Logging in before StartActivity runs makes the preload happen for a logged-in user.
        Host.login(Host.home(), "13800138000", "night2024");
        Robolectric.buildActivity(StartActivity.class).setup();
        long end = System.currentTimeMillis() + 10000;
        // The main looper is drained in a loop until both static preload fields are set, or for up
        // to 10 seconds.
        while ((StartActivity.sDataRecommend == null || StartActivity.sDataCategory == null)
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // HomeActivity consumes the preloaded recommendations and clears the field, so they are
        // not used twice.
        assertNull(StartActivity.sDataRecommend);
        // Three top items are present at once, with no wait, because they come from the preload
        // and not from a new request.
        assertEquals(3, ((ViewGroup) home.findViewById(R.id.psv_top)).getChildCount());
        // The category sub-tab is filled on its first show, before any reply could arrive.
        home.findViewById(R.id.ll_tab2).performClick();
        assertEquals("老宅回声", name(((ViewGroup) home.findViewById(R.id.ll_story)).getChildAt(0)));
    }

    @Test
    public void aListenerRequestAnswered401EndsOnTheLoginPageWithTheTokenGone() {
        // The server is started without Host.home, so an expired token can be put in preferences
        // and headers before any activity starts.
        Host.startServer();
        Utils.getSystemSp(RuntimeEnvironment.getApplication()).edit()
                .putString("token", "expired").putInt("id", 1001).commit();
        Network.sCommonHeaders.put("Authorization", "1001 | token=expired");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.iv_tab4).performClick();
        assertTrue(home.getTab(3) instanceof AccountTab);
        // The check-in info request is answered with 401 for the expired token.
        home.findViewById(R.id.tv_check_info).performClick();
        assertTrue(Host.waitFor(() -> "登录授权失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The 401 handling starts a new home intent from the application context; building
        // HomeActivity from it shows the result.
        Intent logout = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class, logout).setup().get();
        assertTrue(again.getTab(3) instanceof LoginTab);
        assertEquals("用户登录", title(again));
        assertNull(Utils.getSystemSp(again).getString("token", null));
        assertFalse(Network.sCommonHeaders.containsKey("Authorization"));
        // The static account id goes back to -1 along with the token and header.
        assertEquals(-1, AccountTab.sAccountId);
    }

    @Test
    public void recommendationsComeFromTheServerAndOpenTheirAlbum() {
        HomeActivity home = Host.home();
        ViewGroup top = home.findViewById(R.id.psv_top);
        assertTrue(Host.waitFor(() -> top.getChildCount() == 3, 10000));
        assertEquals("老宅回声", name(top.getChildAt(0)));
        // Two fixed children, then the latest albums, newest first.
        ViewGroup latest = home.findViewById(R.id.ll_latest);
        // Index 2 skips the two fixed children, so this is the newest latest album.
        assertEquals("鬼影留言", name(latest.getChildAt(2)));
        assertEquals(4, ((ViewGroup) home.findViewById(R.id.psv_recommend)).getChildCount());

        ((ViewGroup) home.findViewById(R.id.psv_recommend)).getChildAt(1).performClick();
        assertTrue(Host.waitFor(() -> "节目详情".equals(title(home)), 10000));
        assertEquals("渡口", name(header(home)));
        // The fixed tiles open their albums too.
        home.onBackPressed();
        home.findViewById(R.id.fl_cabin).performClick();
        // The wait covers both the title and the list, since the album's items arrive after the
        // page opens.
        assertTrue(Host.waitFor(() -> "节目详情".equals(title(home)) && list(home).getAdapter().getItemCount() == 3, 10000));
    }

    @Test
    public void categoriesShowTheirSectionsAndTheMoreLinksOpenGroups() {
        HomeActivity home = Host.home();
        home.findViewById(R.id.ll_tab2).performClick();
        ViewGroup season = home.findViewById(R.id.ll_season);
        // A section child gets its tag only once it is bound to data, so a non-null tag shows the
        // reply arrived.
        assertTrue(Host.waitFor(() -> season.getChildAt(0).getTag() != null, 10000));
        assertEquals(View.VISIBLE, season.getChildAt(0).getVisibility());
        assertTrue(((ViewGroup) home.findViewById(R.id.ll_comment)).getChildCount() > 0);
        assertEquals("林夕夜", name(((ViewGroup) home.findViewById(R.id.ll_readers)).getChildAt(0)));

        home.findViewById(R.id.tv_album_more).performClick();
        assertTrue(Host.waitFor(() -> "长篇剧场".equals(title(home)), 10000));
        // The list holds the group's three albums plus one header row.
        assertEquals(3 + 1, list(home).getAdapter().getItemCount());

        // The shop sub-tab is a static page.
        home.onBackPressed();
        home.findViewById(R.id.ll_tab3).performClick();
        ScrollView sv = home.findViewById(R.id.sv);
        // The shop page contains neither the latest nor the season section.
        assertTrue(sv.getChildAt(0).findViewById(R.id.ll_latest) == null && sv.getChildAt(0).findViewById(R.id.ll_season) == null);
        assertTrue(((ViewGroup) home.findViewById(R.id.ll_tab3)).getChildAt(0).isEnabled());
    }

    @Test
    public void anAlbumIsBoughtWithCoins() {
        HomeActivity home = Host.home();
        Host.login(home, "buyer@mail.example", "buy200");
        int before = Host.coins();
        home.findViewById(R.id.iv_tab1).performClick();
        openTop(home, 0);
        assertEquals(3 + 1, list(home).getAdapter().getItemCount());
        header(home).findViewById(R.id.tv_purchase).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        TextView price = header(home).findViewById(R.id.tv_price);
        // After a purchase the price line is replaced by a text that starts with 已于.
        assertTrue(Host.waitFor(() -> price.getText().toString().startsWith("已于"), 10000));
        assertEquals(View.GONE, header(home).findViewById(R.id.tv_purchase).getVisibility());
        // The album costs 30 coins, and the server balance drops by exactly that amount.
        assertEquals(before - 30, Host.coins());
    }

    @Test
    public void tooFewCoinsForAnAlbumOpenTheRechargeDialog() {
        HomeActivity poor = Host.home();
        Host.login(poor, "broke@mail.example", "broke10");
        poor.findViewById(R.id.iv_tab1).performClick();
        openTop(poor, 0);
        header(poor).findViewById(R.id.tv_purchase).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.tv_ok).performClick();
        // The wait needs a dialog other than the confirmation, which also has a message view.
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != confirm
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_message) != null, 10000));
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString().contains("不足"));
        // A refused purchase leaves the balance of 10 untouched.
        assertEquals(10, Host.coins());
    }

    @Test
    public void aGroupOpensItsNestedGroupsAndAlbumsAndIsBoughtWhole() {
        HomeActivity home = Host.home();
        Host.login(home, "buyer@mail.example", "buy200");
        home.findViewById(R.id.iv_tab1).performClick();
        home.findViewById(R.id.ll_tab2).performClick();
        ViewGroup story = home.findViewById(R.id.ll_story);
        assertTrue(Host.waitFor(() -> story.getChildAt(0).getTag() != null, 10000));
        home.findViewById(R.id.tv_album_more).performClick();
        assertTrue(Host.waitFor(() -> "长篇剧场".equals(title(home)), 10000));
        int before = Host.coins();
        // Row 0 of the group list is the group's own head, which has the purchase button.
        View head = row(home, 0);
        head.findViewById(R.id.tv_purchase).performClick();
        assertTrue(Host.waitFor(() -> head.findViewById(R.id.tv_state).getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.GONE, head.findViewById(R.id.tv_purchase).getVisibility());
        // Buying the group whole costs 120 coins.
        assertEquals(before - 120, Host.coins());

        home.onBackPressed();
        home.findViewById(R.id.tv_season_more).performClick();
        assertTrue(Host.waitFor(() -> "季播故事".equals(title(home)), 10000));
        row(home, 0).performClick();
        // The first row of the season list opens a nested group, and that group's second row opens
        // an album.
        assertTrue(Host.waitFor(() -> "第一季 山村夜话".equals(title(home)), 10000));
        row(home, 1).performClick();
        assertTrue(Host.waitFor(() -> "节目详情".equals(title(home)), 10000));
        assertEquals("山村夜话（上）", name(header(home)));
    }

    @Test
    public void aReadersProgramsOpenTheirAlbums() {
        HomeActivity home = Host.home();
        home.findViewById(R.id.fl_host).performClick();
        assertTrue(Host.waitFor(() -> "主播".equals(title(home)), 10000));
        ViewGroup grid = home.findViewById(R.id.gv);
        assertTrue(Host.waitFor(() -> grid.getChildCount() == 3, 10000));
        grid.getChildAt(1).performClick();
        assertTrue(Host.waitFor(() -> "主播节目".equals(title(home)), 10000));
        assertEquals("阿九的节目", ((TextView) home.findViewById(R.id.tv_name)).getText().toString());
        RecyclerView programs = home.findViewById(R.id.RecyclerView);
        assertTrue(Host.waitFor(() -> programs.getChildCount() > 0, 10000));
        programs.getChildAt(0).performClick();
        assertTrue(Host.waitFor(() -> "节目详情".equals(title(home)), 10000));
    }

    @Test
    public void searchFindsAlbumsByPartOfTheirNameAndSaysWhenNoneMatch() {
        HomeActivity home = Host.home();
        // Logged out, search asks for the login first.
        home.getRightButton().performClick();
        // Logged out, the search button opens a dialog instead of the search page.
        assertEquals("尚未登录", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)).getText().toString());

        Host.login(home, "13800138000", "night2024");
        home.findViewById(R.id.iv_tab1).performClick();
        home.getRightButton().performClick();
        assertEquals("节目搜索", title(home));
        EditText input = home.findViewById(R.id.et_search);
        input.setText("小屋");
        // The IME search action on the field starts the search.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView results = home.findViewById(R.id.rv);
        assertTrue(Host.waitFor(() -> results.getChildCount() == 1, 10000));
        assertEquals("午夜小屋", name(results.getChildAt(0)));
        results.getChildAt(0).performClick();
        assertTrue(Host.waitFor(() -> "节目详情".equals(title(home)), 10000));

        home.onBackPressed();
        input.setText("没有这个名字");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(Host.waitFor(() -> "没有找到节目".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // A search that finds nothing also empties the earlier results.
        assertEquals(0, results.getAdapter().getItemCount());
    }

    @Test
    public void theRecommendationsRetryAfterAFailureAndRefreshAtMostOnceAMinute() {
        HomeActivity[] shown = new HomeActivity[1];
        // Only the recommendations meet a dead proxy: the network fails for them alone.
        Host.offline("/home_recommendations", () -> {
            shown[0] = Host.home();
            assertTrue(Host.waitFor(() -> "网络连接失败！".equals(ShadowToast.getTextOfLatestToast()), 10000));
        });
        HomeActivity home = shown[0];
        ViewGroup top = home.findViewById(R.id.psv_top);
        // The failed request leaves the top section empty.
        assertEquals(0, top.getChildCount());
        // The failure left the refresh time alone: the next show asks again.
        home.findViewById(R.id.ll_tab2).performClick();
        home.findViewById(R.id.ll_tab1).performClick();
        assertTrue(Host.waitFor(() -> top.getChildCount() == 3, 10000));
        // Within the minute, showing the sub-tab again does not ask.
        top.removeAllViews();
        home.findViewById(R.id.ll_tab2).performClick();
        home.findViewById(R.id.ll_tab1).performClick();
        // A wait that cannot succeed gives one second for any stray request to complete before the
        // count is checked.
        Host.waitFor(() -> false, 1000);
        assertEquals(0, top.getChildCount());
    }

    @Test
    public void aLaterReplyWithFewerLatestAlbumsLeavesNoOldRows() throws Exception {
        HomeActivity home = Host.home();
        ViewGroup latest = home.findViewById(R.id.ll_latest);
        // The two fixed children plus five latest albums make seven children.
        assertTrue(Host.waitFor(() -> latest.getChildCount() == 2 + 5, 10000));
        // The reply reuses the first latest row's tag as its only item, so a valid entry is fed
        // back.
        JSONObject reply = new JSONObject().put("top_recommendations", new JSONArray())
                .put("album_recommendations", new JSONArray()).put("latest", new JSONArray().put(latest.getChildAt(2).getTag()));
        // The controller is taken by reflection, so a late reply can be delivered straight to
        // onResponse.
        HomeTab.Tab1Controller recommend = ReflectionHelpers.getField(home.getTab(0), "mTab1Controller");
        recommend.onResponse(reply, null, null);
        // Two fixed children plus one item shows that the four extra old rows were removed.
        assertEquals(2 + 1, latest.getChildCount());
    }

    @Test
    public void thePageDotsMeasureTheirRowAndRedrawForANewCount() {
        PageIndicator dots = new PageIndicator(RuntimeEnvironment.getApplication());
        dots.setCount(4);
        // AT_MOST with 500 px lets the view pick its own size, as long as that size is under the
        // limit.
        int atMost = View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST);
        dots.measure(atMost, atMost);
        // Radius 3dp at density 1: a 12px slot a dot.
        assertEquals(48, dots.getMeasuredWidth());
        assertEquals(12, dots.getMeasuredHeight());
        shadowOf(dots).clearWasInvalidated();
        dots.setCount(3);
        // Changing the count must invalidate the view, so it redraws.
        assertTrue(shadowOf(dots).wasInvalidated());
    }

    /** Opens the top recommendation at the given place and waits for its detail. */
    private static void openTop(HomeActivity home, int index) {
        // The top section must be filled first; the wait also needs a header row, since a detail
        // page may show its title before its list.
        ViewGroup top = home.findViewById(R.id.psv_top);
        assertTrue(Host.waitFor(() -> top.getChildCount() == 3, 10000));
        top.getChildAt(index).performClick();
        assertTrue(Host.waitFor(() -> "节目详情".equals(title(home)) && header(home) != null, 10000));
    }

    private static RecyclerView list(HomeActivity home) {
        // The search is limited to the container, so it finds the RecyclerView of the page shown
        // now, not an id reused elsewhere in home.
        return (RecyclerView) home.getContainerView().findViewById(R.id.rv);
    }

    /** A row of the shown page's list, once it is laid out. */
    private static View row(HomeActivity home, int index) {
        // The wait ends only when the row at this index is laid out, so getChildAt below is not
        // null.
        assertTrue(Host.waitFor(() -> list(home).getChildCount() > index, 10000));
        return list(home).getChildAt(index);
    }

    private static View header(HomeActivity home) {
        // The header is null while the shown page has no list yet, which callers use as a "not
        // ready" signal.
        RecyclerView rv = list(home);
        return rv == null ? null : rv.getChildAt(0);
    }

    private static String name(View v) {
        // The cast fails if the row has no TextView with this id.
        return ((TextView) v.findViewById(R.id.tv_name)).getText().toString();
    }

}
