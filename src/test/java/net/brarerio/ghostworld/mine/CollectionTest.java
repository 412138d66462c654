/*
 * Follows a collection from an album's add button through PickAudioActivity and
 * PickCollectionActivity to the collection pages on the third tab. Robolectric records a started
 * activity without running it, so each test builds the next activity by hand from
 * shadowOf(...).getNextStartedActivity(), and each click that starts one must come before that
 * build. The album, row, ids, text, done and network helpers come from DownloadTest and are shared
 * with DownloadRulesTest. The first test covers picking, duplicate names, reordering, playing,
 * downloading and deleting. The second checks that picks survive a recreated activity and that a
 * cancelled touch in edit mode removes nothing.
 */
package net.brarerio.ghostworld.mine;

import static net.brarerio.ghostworld.mine.DownloadTest.album;
import static net.brarerio.ghostworld.mine.DownloadTest.done;
import static net.brarerio.ghostworld.mine.DownloadTest.ids;
import static net.brarerio.ghostworld.mine.DownloadTest.network;
import static net.brarerio.ghostworld.mine.DownloadTest.row;
import static net.brarerio.ghostworld.mine.DownloadTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import net.brarerio.ghostworld.App;
import net.brarerio.ghostworld.Host;
import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.utils.Utils;
import net.brarerio.ghostworld.view.recyclerView.AudioRvAdapter;
import net.brarerio.ghostworld.view.recyclerView.AudioViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Job 15: collections, from an album's "add" to the collection pages. */
@RunWith(RobolectricTestRunner.class)
public class CollectionTest {

    @Test
    public void picksMakeACollectionThatIsReorderedPlayedDownloadedAndDeleted() {
        HomeActivity home = Host.home();
        Host.login(home, "keeper@mail.example", "keep170");
        // Wi-Fi is set first so that the later download starts without the mobile-data consent
        // dialog.
        network(ConnectivityManager.TYPE_WIFI);
        album(home, R.id.fl_world, 10023);
        home.findViewById(R.id.tv_add).performClick();
        // Building from the recorded intent carries over the album extras that the picker needs.
        Activity pick = Robolectric.buildActivity(PickAudioActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ListView audios = pick.findViewById(R.id.lv);
        // Position 0 is the tip head, so positions 1 and 3 pick the first and third audios of the
        // album, which the collection later shows as 505 and 507.
        audios.performItemClick(null, 1, 0);
        audios.performItemClick(null, 3, 0);
        pick.findViewById(R.id.tv_next).performClick();
        Activity into = Robolectric.buildActivity(PickCollectionActivity.class, shadowOf(pick).getNextStartedActivity()).setup().get();
        // The title counts the audios carried over from the picker, here 2.
        assertEquals("共选择2个声音", text(into.getWindow().getDecorView(), R.id.tv_title));
        ListView names = into.findViewById(R.id.lv);
        name(into, "夜路");
        // The same name a second time is refused with a toast, so only one collection is created.
        name(into, "夜路");
        assertEquals("听单已存在", ShadowToast.getTextOfLatestToast());
        assertEquals(2, names.getCount()); // the tip head and one collection
        // Tapping the collection adds the picks to it and closes the picker.
        names.performItemClick(null, 1, 0);
        assertTrue(into.isFinishing());

        home.findViewById(R.id.iv_tab3).performClick();
        home.findViewById(R.id.tv_collection).performClick();
        ListView lv = home.findViewById(R.id.lv);
        // The collection list fills asynchronously, so this waits up to 1000 ms for its single
        // row.
        assertTrue(Host.waitFor(() -> lv.getChildCount() == 1, 1000));
        assertEquals("2个声音", text(lv.getChildAt(0), R.id.tv_description));
        // Opening the row shows the collection's audios in the RecyclerView, in the order they
        // were picked.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        RecyclerView rv = home.findViewById(R.id.rv);
        row(rv, 507);
        assertEquals(Arrays.asList(505, 507), ids(rv));
        // Edit: a drag swaps the rows, done saves the order.
        home.findViewById(R.id.tv_sort).performClick();
        ((AudioRvAdapter) rv.getAdapter()).swapItem(2, 3);
        // The second tap on sort ends edit mode, which saves the swapped order.
        home.findViewById(R.id.tv_sort).performClick();
        // Tapping a row starts the player with that audio's id as the "audio" extra.
        row(rv, 507).findViewById(R.id.ll_content).performClick();
        assertEquals(507, shadowOf(home).getNextStartedActivity().getIntExtra("audio", 0));
        // The playing album is expected to follow the saved order, 507 then 505, and it is polled
        // because the service fills it asynchronously.
        assertTrue(Host.waitFor(() -> Arrays.equals(new int[]{507, 505},
                Utils.getAudioIdsOfAlbum(App.sApp.mService.getPlayingAlbum())), 2000));

        // Wi-Fi lets the download run at once, and done(505) is polled until the file is complete.
        row(rv, 505).findViewById(R.id.iv_download).performClick();
        assertTrue(Host.waitFor(() -> done(505), 10000));
        // Deleting the row removes the audio from the collection, and the title button leads back
        // to the list, whose count must drop to one.
        row(rv, 505).findViewById(R.id.tv_delete).performClick();
        home.findViewById(R.id.tv_title_button).performClick();
        assertTrue(Host.waitFor(() -> "1个声音".equals(text(lv.getChildAt(0), R.id.tv_description)), 1000));
        // Deleting the collection's row empties the list at once, with no wait.
        lv.getChildAt(0).findViewById(R.id.tv_delete).performClick();
        assertEquals(0, lv.getCount());
    }

    @Test
    public void picksOutliveARebuiltScreenAndACancelledTouchInEditDeletesNothing() {
        HomeActivity home = Host.home();
        Host.login(home, "listener@mail.example", "night2024");
        album(home, R.id.fl_world, 10023);
        home.findViewById(R.id.tv_add).performClick();
        // recreate() destroys and rebuilds the picker right after setup, so its list must come
        // back from the saved state or the intent.
        ActivityController<PickAudioActivity> pick = Robolectric.buildActivity(PickAudioActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().recreate();
        ListView audios = pick.get().findViewById(R.id.lv);
        assertEquals(1 + 3, audios.getCount()); // the tip head and the album's audios
        audios.performItemClick(null, 1, 0);
        pick.get().findViewById(R.id.tv_next).performClick();
        ActivityController<PickCollectionActivity> into = Robolectric.buildActivity(PickCollectionActivity.class,
                shadowOf(pick.get()).getNextStartedActivity()).setup().recreate();
        name(into.get(), "床底");
        ListView names = into.get().findViewById(R.id.lv);
        // The new collection is the last row, below the tip head and any collections made before.
        names.performItemClick(null, names.getCount() - 1, 0);

        home.findViewById(R.id.iv_tab3).performClick();
        home.findViewById(R.id.tv_collection).performClick();
        ListView lv = home.findViewById(R.id.lv);
        assertTrue(Host.waitFor(() -> lv.getChildCount() == 1, 1000));
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        RecyclerView rv = home.findViewById(R.id.rv);
        // Only the first audio was picked, so the detail holds just 505.
        row(rv, 505);
        home.findViewById(R.id.tv_sort).performClick();
        AudioViewHolder held = (AudioViewHolder) rv.getChildViewHolder(row(rv, 505));
        // The delete button has no width until the row is laid out in edit mode, so the touch is
        // sent only once it has width.
        assertTrue(Host.waitFor(() -> held.mDeleteButton.getRight() > 1, 1000));
        // The list takes over a touch begun on the row's left part, e.g. to scroll.
        held.onTouch(held.itemView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // A cancel after a down means the list took the gesture, so the row must not treat it as a
        // tap on delete, and one audio must remain.
        held.onTouch(held.itemView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        assertEquals(1, ((AudioRvAdapter) rv.getAdapter()).getAudioCount());
    }

    /** A new collection through the dialog. */
    private static void name(Activity into, String name) {
        // The new button opens a naming dialog, and OK creates the collection or shows the
        // duplicate toast.
        into.findViewById(R.id.tv_new).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_name)).setText(name);
        d.findViewById(R.id.tv_ok).performClick();
    }
}
