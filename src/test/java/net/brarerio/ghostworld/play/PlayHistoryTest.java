/*
 * Checks the play history page and the home shell's centre button. Audios 501 and 503 of album
 * 10022 are played more than a second apart. The centre button then opens the player, and the
 * history lists both, newest first. Tapping the older one plays it again with a usable play list.
 * A second test sets every stored play list to null to show that a history tap then plays the
 * audio's own album.
 */
package net.brarerio.ghostworld.play;

import static net.brarerio.ghostworld.player.Playback.player;
import static net.brarerio.ghostworld.player.Playback.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;

import net.brarerio.ghostworld.App;
import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.Host;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.data.DbHelper;
import net.brarerio.ghostworld.player.Playback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 11: the play history, newest first, where a tap plays; and the shell's centre button (job 2). */
@RunWith(RobolectricTestRunner.class)
public class PlayHistoryTest {

    @After
    public void stop() {
        Playback.stop();
    }

    @Test
    public void playedAudiosAreListedNewestFirstAndATapPlaysAgain() {
        HomeActivity home = Host.home();
        Host.login(home, "history@mail.example", "hist1602");
        // Playback.open taps child `row` of the album list, so row 1 is audio 501 and row 3 is
        // audio 503.
        Playback.open(home, 1);
        Host.waitFor(() -> false, 1100); // the history keeps the time to the second
        Playback.open(home, 3);
        assertTrue(Host.waitFor(() -> player().getAudio().id == 503, 10000));
        home.findViewById(R.id.iv_tabc).performClick();
        assertEquals(PlayerActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        home.findViewById(R.id.iv_tab1).performClick();
        home.findViewById(R.id.iv_button_left).performClick();
        PlayHistoryActivity history = Robolectric.buildActivity(PlayHistoryActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        RecyclerView rv = history.findViewById(R.id.rv);
        // Two audios were played, so the history has exactly two rows, with the later one, 503,
        // first.
        assertEquals(2, rv.getChildCount());
        assertEquals("镜子背后——2024-05-15", text(rv.getChildAt(0).findViewById(R.id.tv_name)));
        assertEquals("楼道里的脚步声——2024-05-01", text(rv.getChildAt(1).findViewById(R.id.tv_name)));

        // Child 1 is the older entry, 501. Its tap starts the player from the history activity.
        rv.getChildAt(1).findViewById(R.id.ll_content).performClick();
        PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class,
                shadowOf(history).getNextStartedActivity()).setup().get();
        assertEquals(501, player().getAudio().id);
        assertTrue(Host.waitFor(Playback::playing, 10000));
        // The next button is enabled because the row restores its stored play list, so 501 has
        // audios after it.
        assertTrue(p.findViewById(R.id.iv_next).isEnabled());
    }

    @Test
    public void aHistoryRowWithoutAPlayListPlaysTheAudiosAlbum() {
        HomeActivity home = Host.home();
        Host.login(home, "history@mail.example", "hist1602");
        Playback.open(home, 1);
        // This clears the play list of every history row, so a tap has no stored list to restore.
        DbHelper.getDb(home).execSQL("update play_history set play_list = null");
        // With -1 as the playing album, the assertion below can only pass if the tap set the album
        // itself.
        App.sApp.mService.setPlayingAlbum(-1);
        home.findViewById(R.id.iv_tab1).performClick();
        home.findViewById(R.id.iv_button_left).performClick();
        PlayHistoryActivity history = Robolectric.buildActivity(PlayHistoryActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ((RecyclerView) history.findViewById(R.id.rv)).getChildAt(0).findViewById(R.id.ll_content).performClick();
        // 10022 is the album that audios 501 to 504 belong to, so the tap fell back to the audio's
        // album.
        assertEquals(10022, App.sApp.mService.getPlayingAlbum());
    }
}
