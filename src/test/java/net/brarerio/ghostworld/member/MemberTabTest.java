package net.brarerio.ghostworld.member;

import static net.brarerio.ghostworld.Host.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.AbsListView;
import android.widget.TextView;

import net.brarerio.ghostworld.Host;
import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 13: the member tab of a premium account, its three lists and the start's preload of them. */
@RunWith(RobolectricTestRunner.class)
public class MemberTabTest {

    @Test
    public void memberListsComeFromTheServerAndOpenAlbumsAndGroups() {
        HomeActivity home = Host.home();
        Host.login(home, "member@mail.example", "vip2024");
        home.findViewById(R.id.iv_tab2).performClick();
        assertTrue(home.getTab(1) instanceof MemberTab);

        // Latest: a date header (ignored when tapped), then that date's albums.
        AbsListView latest = loaded(home, R.id.lv1);
        latest.performItemClick(null, 0, 0);
        assertTrue(home.getTab(1) instanceof MemberTab);
        latest.performItemClick(null, 1, 1);
        assertTrue(Host.waitFor(() -> "节目详情".equals(title(home)), 10000));
        home.onBackPressed();

        // Categories: the first is the group 会员专区, which opens its list.
        home.findViewById(R.id.ll_tab2).performClick();
        loaded(home, R.id.lv2).performItemClick(null, 0, 0);
        assertTrue(Host.waitFor(() -> "会员专区".equals(title(home)), 10000));
        home.onBackPressed();

        // All: every member album, each opening its detail.
        home.findViewById(R.id.ll_tab3).performClick();
        AbsListView all = loaded(home, R.id.gv);
        assertEquals(3, all.getAdapter().getCount());
        all.performItemClick(null, 2, 2);
        assertTrue(Host.waitFor(() -> "节目详情".equals(title(home)), 10000));
    }

    @Test
    public void theStartsMemberPreloadFillsTheListsWithoutAskingAgain() throws InterruptedException {
        HomeActivity first = Host.home();
        Host.login(first, "member@mail.example", "vip2024");

        Robolectric.buildActivity(StartActivity.class).setup();
        // Replies arrive while the splash still shows (the clock does not move).
        long end = System.currentTimeMillis() + 10000;
        while ((StartActivity.sMemberLastest == null || StartActivity.sMemberCategory == null
                || StartActivity.sMemberAll == null) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertNull(StartActivity.sMemberLastest);

        // The lists are there at once: no request is waited for.
        home.findViewById(R.id.iv_tab2).performClick();
        assertTrue(((AbsListView) home.findViewById(R.id.lv1)).getAdapter().getCount() > 0);
        home.findViewById(R.id.ll_tab2).performClick();
        assertNotNull(((AbsListView) home.findViewById(R.id.lv2)).getAdapter());
        home.findViewById(R.id.ll_tab3).performClick();
        assertNotNull(((AbsListView) home.findViewById(R.id.gv)).getAdapter());
    }

    private static AbsListView loaded(HomeActivity home, int id) {
        AbsListView list = home.findViewById(id);
        assertTrue(Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000));
        return list;
    }

}
