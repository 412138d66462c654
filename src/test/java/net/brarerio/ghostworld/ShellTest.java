/*
 * Robolectric tests of the splash and the home shell. Each test builds activities directly, drives
 * them by clicking views and calling onBackPressed, and advances the main looper where timed steps
 * are involved. Each then checks the title text, the next started activity, the latest toast or
 * App.sApp.mService.
 */
package net.brarerio.ghostworld;

import static net.brarerio.ghostworld.Host.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import net.brarerio.ghostworld.player.PlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Jobs 1 and 2: the start through the splash, and the shell's bottom slots and back button. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @Test
    public void splashOpensHomeWithTheBoundService() {
        // setup runs create, start, resume and visible, so the splash's timing begins here.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The same 1600 ms as the start run; less may leave no started activity to read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));

        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());
        // The player service is already set on the app by the time the splash hands over.
        assertTrue(App.sApp.mService instanceof PlayerService);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        // The title the shell shows first, on its first slot.
        assertEquals("鬼影人间", title(home));
    }

    @Test
    public void backDuringTheSplashOpensNothingLater() {
        // Resumed, not yet drawn: the fade has just begun.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).create().start().resume().get();
        // Back while the fade runs must stop the pending step, so even after 1600 ms no activity
        // has been started.
        start.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void bottomButtonsShowTheirSlotsAndBackLeavesSubPages() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();

        // Each bottom button changes the title to its slot's page; with no account logged in, the
        // fourth slot shows the login page.
        home.findViewById(R.id.iv_tab2).performClick();
        assertEquals("会员", title(home));
        home.findViewById(R.id.iv_tab3).performClick();
        assertEquals("我的", title(home));
        home.findViewById(R.id.iv_tab4).performClick();
        assertEquals("用户登录", title(home));
        home.findViewById(R.id.iv_tab1).performClick();
        assertEquals("鬼影人间", title(home));

        // A sub-page shows the back button; the device's back acts as it.
        home.findViewById(R.id.iv_tab3).performClick();
        // This button on the third slot's page opens a sub-page on top of it.
        home.findViewById(R.id.tv_download).performClick();
        assertEquals("我的下载", title(home));
        assertEquals(View.VISIBLE, home.getBackButton().getVisibility());
        home.onBackPressed();
        // Runs work posted by the back press before the title is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("我的", title(home));
        // After the pop, the second slot's root is the slot itself again, so no sub-page is left.
        assertSame(home.getTab(2), home.getRoot(home.getTab(2)));

        // On a root page the first back only warns, and the centre button has nothing to play.
        home.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        // The first back on a root page only shows the toast and leaves the activity running.
        assertTrue(!home.isFinishing());
        home.onBackPressed();
        // A second back straight after, with no looper time passing, finishes the activity.
        assertTrue(home.isFinishing());
    }

    @Test
    public void centreButtonToastsWhenNothingPlays() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The toast is expected even though the service object exists, because nothing is playing.
        home.findViewById(R.id.iv_tabc).performClick();
        assertEquals("没有声音正在播放", ShadowToast.getTextOfLatestToast());
        assertNotNull(App.sApp.mService);
    }

}
