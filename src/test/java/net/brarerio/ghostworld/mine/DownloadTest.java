/*
 * Drives the home activity under Robolectric to check two things: an audio downloaded from an
 * album's row is saved to the file pool, listed on the download pages, sorted, played and deleted;
 * and leaving the download page by a bottom tab unregisters its local broadcast receivers. The
 * first test logs in and sets a connected Wi-Fi network before it opens album 52 and starts any
 * download. The static helpers here are also used by FavoriteTest. row and ids find each audio by
 * the Audio tag on a row's ll_content view.
 */
package net.brarerio.ghostworld.mine;

import static net.brarerio.ghostworld.Host.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.brarerio.ghostworld.App;
import net.brarerio.ghostworld.Host;
import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.data.Audio;
import net.brarerio.ghostworld.utils.Utils;
import net.brarerio.ghostworld.utils.download.FilePool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Job 14: downloads, from an album's rows to the download pages. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Test
    public void anAudioDownloadedFromItsAlbumIsListedPlayedAndDeleted() {
        HomeActivity home = Host.home();
        Host.login(home, "fetcher@mail.example", "fetch170");
        network(ConnectivityManager.TYPE_WIFI);
        RecyclerView rv = album(home, R.id.fl_cabin, 52);
        row(rv, 508).findViewById(R.id.iv_download).performClick();
        // The server's 3 s WAV: 44 + 3 * 8000 * 2 bytes.
        assertTrue(Host.waitFor(() -> FilePool.getFileById(52, 508).length() == 48044 && done(508), 10000));

        home.findViewById(R.id.iv_tab3).performClick();
        home.findViewById(R.id.tv_download).performClick();
        ListView lv = home.findViewById(R.id.lv);
        Host.waitFor(() -> lv.getChildCount() > 1, 1000); // the size head, then the albums
        // Child 0 is the size head, so child 1 is the only album. 48044 bytes is about 0.046 MB,
        // and the expected text shows that as 0.0MB.
        assertEquals("共1个节目 0.0MB", text(lv.getChildAt(1), R.id.tv_description));
        // The item click goes through the ListView's listener at position 1, the same position as
        // the album row.
        lv.performItemClick(lv.getChildAt(1), 1, 0);
        assertEquals("已下载节目", title(home));
        RecyclerView list = home.findViewById(R.id.rv);
        Host.waitFor(() -> list.getChildCount() > 2, 1000);
        // By default the album's page lists only downloaded audios, so 509 is still missing.
        assertEquals(Arrays.asList(508), ids(list));
        // Showing all audios adds the undownloaded 509, which gives that row's download button
        // something to act on.
        home.getActionButton().performClick(); // show all
        Host.waitFor(() -> list.getChildCount() > 3, 1000);
        assertEquals(Arrays.asList(508, 509), ids(list));
        home.findViewById(R.id.tv_download).performClick();
        assertTrue(Host.waitFor(() -> done(509), 10000));
        // 64044 is 44 + 4 * 8000 * 2, so the server's file for 509 holds four seconds, against
        // three seconds for 508.
        assertEquals(64044, FilePool.getFileById(52, 509).length());
        home.getActionButton().performClick(); // hide undownloaded
        home.findViewById(R.id.tv_sort).performClick();
        // The sort click reverses the list. The wait ends once 509 comes first.
        Host.waitFor(() -> ids(list).get(0) == 509, 1000);
        assertEquals(Arrays.asList(509, 508), ids(list));

        row(list, 509).findViewById(R.id.ll_content).performClick();
        // Tapping a row starts an activity whose "audio" extra carries the tapped id.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(509, intent.getIntExtra("audio", 0));
        // The service's playing album is the list as it is shown, in its sorted order, not in the
        // server's order.
        int[] playing = Utils.getAudioIdsOfAlbum(App.sApp.mService.getPlayingAlbum());
        assertEquals("[509, 508]", Arrays.toString(playing));

        // Deleting a row removes that audio's file from the pool.
        row(list, 508).findViewById(R.id.tv_delete).performClick();
        assertFalse(FilePool.getFileById(52, 508).exists());
        home.findViewById(R.id.tv_title_button).performClick();
        Host.waitFor(() -> lv.getChildCount() > 1, 1000);
        // Only 509's 64044 bytes are left, about 0.061 MB, which shows as 0.1MB both on the album
        // row and in the head's total.
        assertEquals("共1个节目 0.1MB", text(lv.getChildAt(1), R.id.tv_description));
        assertEquals("共0.1MB", text(lv.getChildAt(0), R.id.tv_size));
        lv.getChildAt(1).findViewById(R.id.tv_delete).performClick();
        assertFalse(FilePool.getFileById(52, 509).exists());
        // Once the last album is deleted, only the size head stays in the list.
        assertEquals(1, lv.getCount());
    }

    @Test
    public void theDownloadPageLeftByABottomButtonStopsListening() {
        HomeActivity home = Host.home();
        // This reads LocalBroadcastManager's private receiver map. Its size counts the receivers
        // that are registered now.
        Map<?, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(App.sApp), "mReceivers");
        int before = receivers.size();
        home.findViewById(R.id.iv_tab3).performClick();
        home.findViewById(R.id.tv_download).performClick();
        home.findViewById(R.id.iv_tab1).performClick();
        // The same size shows that the receiver the download page registered was removed when the
        // home tab was clicked.
        assertEquals(before, receivers.size());
    }

    static boolean done(int id) {
        Audio a = Audio.readLocal(id);
        // readLocal reads the stored record. Requiring size > 0 keeps an empty record, where
        // download and size are both 0, from counting as done.
        return a.size > 0 && a.download == a.size && a.state == 1;
    }

    /** Opens an album from a tile of the home page, its files gone from an earlier run. */
    static RecyclerView album(HomeActivity home, int tile, int albumId) {
        // Removing the album's folder keeps files from an earlier run from making rows look
        // downloaded already.
        FilePool.deleteDirOrFile(new File(FilePool.getDir(), String.valueOf(albumId)));
        home.findViewById(R.id.iv_tab1).performClick();
        home.findViewById(tile).performClick();
        assertTrue(Host.waitFor(() -> "节目详情".equals(title(home)), 10000));
        RecyclerView rv = home.findViewById(R.id.rv);
        // This waits for at least three children, enough for the album's first rows. The result is
        // not checked, so row or ids fail later if the rows never come.
        Host.waitFor(() -> rv.getChildCount() > 2, 1000);
        return rv;
    }

    /** -1: no network. */
    static void network(int type) {
        // A negative type gives a null active network, which means no connection at all.
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(App.sApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    /** The row of an audio, once the list has laid it out. */
    static View row(RecyclerView rv, int audioId) {
        // The wait's result is ignored. If the row never shows up, the loop below ends in the
        // AssertionError.
        Host.waitFor(() -> ids(rv).contains(audioId), 2000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i).findViewById(R.id.ll_content);
            // The instanceof check skips children whose ll_content carries some other tag.
            if (v != null && v.getTag() instanceof Audio && ((Audio) v.getTag()).id == audioId) {
                return rv.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + audioId);
    }

    static List<Integer> ids(RecyclerView rv) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i).findViewById(R.id.ll_content);
            // Children with no ll_content view are left out, so the list holds only audio ids, in
            // on-screen order.
            if (v != null) {
                ids.add(((Audio) v.getTag()).id);
            }
        }
        return ids;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

}
