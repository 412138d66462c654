/*
 * Checks favourites end to end. Album 52 is favourited from its page and audio 509 from the
 * player. Then the mine page's favourite tabs list them, open the album, play and download the
 * audio from its row, and unfavourite both. It reuses DownloadTest's helpers for opening the
 * album, finding rows and checking a finished download.
 */
package net.brarerio.ghostworld.mine;

import static net.brarerio.ghostworld.mine.DownloadTest.album;
import static net.brarerio.ghostworld.mine.DownloadTest.done;
import static net.brarerio.ghostworld.mine.DownloadTest.ids;
import static net.brarerio.ghostworld.mine.DownloadTest.network;
import static net.brarerio.ghostworld.mine.DownloadTest.row;
import static net.brarerio.ghostworld.mine.DownloadTest.text;
import static net.brarerio.ghostworld.Host.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;

import net.brarerio.ghostworld.App;
import net.brarerio.ghostworld.Host;
import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.data.Audio;
import net.brarerio.ghostworld.play.PlayerActivity;
import net.brarerio.ghostworld.utils.Utils;
import net.brarerio.ghostworld.utils.download.FilePool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Job 16: favourite albums and audios. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteTest {

    @Test
    public void favouritesFromTheAlbumAndThePlayerAreListedPlayedDownloadedAndDropped() {
        HomeActivity home = Host.home();
        Host.login(home, "fancier@mail.example", "fancy170");
        network(ConnectivityManager.TYPE_WIFI);
        RecyclerView rv = album(home, R.id.fl_cabin, 52);
        // The album page's right title button marks album 52 as a favourite, which is why it later
        // shows in the albums tab.
        home.findViewById(R.id.iv_button_right).performClick();
        row(rv, 509).findViewById(R.id.ll_content).performClick();
        // The player is built from the intent the row tap started, so the favourite button below
        // works on audio 509.
        Activity player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        player.findViewById(R.id.iv_button_right).performClick();
        player.finish();
        // The player streamed the whole audio, which made it a download: undone, to download it here.
        assertTrue(Host.waitFor(() -> done(509), 10000));
        // The player is stopped before the record is reset, so it does not go on writing to 509's
        // state or file.
        App.sApp.mService.getPlayer().stop();
        Audio streamed = Audio.readLocal(509);
        // Setting the state back to 0 and deleting the file makes 509 undownloaded again, so its
        // download button has real work to do.
        streamed.setState(0);
        FilePool.getFileById(52, 509).delete();

        home.findViewById(R.id.iv_tab3).performClick();
        home.findViewById(R.id.tv_favorite).performClick();
        ListView albums = home.findViewById(R.id.lv1);
        // Only album 52 was favourited, so exactly one row is expected.
        assertTrue(Host.waitFor(() -> albums.getChildCount() == 1, 1000));
        assertEquals("午夜小屋", text(albums.getChildAt(0), R.id.tv_name));
        albums.performItemClick(albums.getChildAt(0), 0, 0);
        assertEquals("节目详情", title(home));
        // The title button returns from the album's page to the favourites page.
        home.findViewById(R.id.tv_title_button).performClick();

        // The second tab lists favourite audios. Only 509 was favourited, from the player.
        home.findViewById(R.id.ll_tab2).performClick();
        RecyclerView audios = home.findViewById(R.id.rv);
        row(audios, 509).findViewById(R.id.ll_content).performClick();
        assertEquals(Arrays.asList(509), ids(audios));
        assertEquals(509, shadowOf(home).getNextStartedActivity().getIntExtra("audio", 0));
        // Playing from favourites makes the favourite list itself the playing album: here just
        // 509.
        assertEquals("[509]", Arrays.toString(Utils.getAudioIdsOfAlbum(App.sApp.mService.getPlayingAlbum())));
        row(audios, 509).findViewById(R.id.iv_download).performClick();
        assertTrue(Host.waitFor(() -> done(509), 10000));
        row(audios, 509).findViewById(R.id.tv_delete).performClick();
        // In this list, delete drops the favourite mark, checked here on the stored record, rather
        // than the file.
        assertEquals(0, Audio.readLocal(509).favorite);

        home.findViewById(R.id.ll_tab1).performClick();
        albums.getChildAt(0).findViewById(R.id.tv_delete).performClick();
        // A second click on the already active tab must leave the tab's first child enabled, as
        // the assertion below checks.
        home.findViewById(R.id.ll_tab1).performClick(); // again: still the active one
        assertTrue(((ViewGroup) home.findViewById(R.id.ll_tab1)).getChildAt(0).isEnabled());
        // After the album's delete, the albums list is empty.
        assertEquals(0, albums.getCount());
    }
}
