/*
 * Drives the player screen under Robolectric: each player test logs in through Host, opens
 * PlayerActivity with Playback.open(home, 1), and checks its labels, seek and skip buttons,
 * rating, favourite, play-list dialog and sleep timer against the views and the Player that
 * Playback.player() returns. Effects that arrive asynchronously are awaited with Host.waitFor,
 * which polls a condition up to a timeout. Timer effects are instead driven by idling the main
 * looper's virtual clock. The last test calls Utils.getAudioIdsOfAlbum directly against rows
 * inserted into the app's SQLite database, covering a plain album, a reversed album, unknown
 * codes, and the codes -2 and -3.
 */
package net.brarerio.ghostworld.player;

import static net.brarerio.ghostworld.player.Playback.player;
import static net.brarerio.ghostworld.player.Playback.playing;
import static net.brarerio.ghostworld.player.Playback.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.android.volley.VolleyError;
import com.norroro.network.volley.Network;

import net.brarerio.ghostworld.App;
import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.Host;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.account.AccountTab;
import net.brarerio.ghostworld.data.Audio;
import net.brarerio.ghostworld.data.DbHelper;
import net.brarerio.ghostworld.mine.PickCollectionActivity;
import net.brarerio.ghostworld.play.PlayListActivity;
import net.brarerio.ghostworld.play.PlayerActivity;
import net.brarerio.ghostworld.utils.Utils;
import net.brarerio.ghostworld.utils.download.FilePool;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

/** Job 29: the player, from a tap on an audio in an album's detail. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @After
    public void stop() {
        // Runs after every test, passed or failed, so playback started by one test does not carry
        // into the next.
        Playback.stop();
    }

    @Test
    public void tappedAudioStreamsAndPlaysUnderItsControls() {
        HomeActivity home = Host.home();
        Host.login(home, "player@mail.example", "play1601");
        boolean[] rated = {false};
        // Sets this account's rating of audio 501 to 3 before the player opens, so the star bar
        // has a known value to show. The callback flags completion whether or not an error came
        // back. The one-element array is a holder that the lambda is allowed to write.
        Network.post("https://api.example/api/v3/listeners/audios/501/rate", Utils.createParams("rate", 3),
                (JSONObject json, Map<String, String> headers, VolleyError error) -> rated[0] = true);
        assertTrue(Host.waitFor(() -> rated[0], 10000));

        PlayerActivity p = Playback.open(home, 1);
        Player player = player();
        assertEquals("楼道里的脚步声——2024-05-01", text(p.findViewById(R.id.tv_title)));
        assertEquals("鬼影留言", text(p.findViewById(R.id.tv_album)));
        assertEquals("0:04", text(p.findViewById(R.id.tv_duration)));
        assertFalse(p.findViewById(R.id.iv_previous).isEnabled());
        assertTrue(Host.waitFor(() -> stars(p) == 3, 10000));
        // Streamed whole into the cache, the audio became a download.
        assertTrue(Host.waitFor(() -> player.getAudio().state == 1, 10000));
        // The cached file found through FilePool under 10022 and the download column of the
        // audio's local row must both hold the full byte count.
        assertEquals(64044, FilePool.getFileById(10022, 501).length());
        assertEquals(64044, Audio.readLocal(501).download);

        // The seek bar; -15 s stops at the start; +15 s past the end is ignored.
        SeekBar sb = p.findViewById(R.id.sb);
        // Half of the bar's max on a 0:04 audio lands at 0:02. The test calls onStopTrackingTouch
        // itself, as the end of a real drag would, so that the activity performs the seek.
        sb.setProgress(sb.getMax() / 2);
        p.onStopTrackingTouch(sb);
        assertEquals("0:02", text(p.findViewById(R.id.tv_progress)));
        // From 0:02, back 15 s is clamped to 0:00. From there, forward 15 s would pass the 4 s
        // end, so it is ignored and the label stays 0:00.
        p.findViewById(R.id.iv_backward).performClick();
        p.findViewById(R.id.iv_forward).performClick();
        assertEquals("0:00", text(p.findViewById(R.id.tv_progress)));

        // The play button toggles: the first tap stops playback, and the second starts it again.
        p.findViewById(R.id.iv_play).performClick();
        assertTrue(Host.waitFor(() -> player.getState() == Player.STATE_STOPPED, 10000));
        p.findViewById(R.id.iv_play).performClick();
        assertTrue(Host.waitFor(Playback::playing, 10000));

        // This button marks the playing audio as a favourite in its local row.
        p.findViewById(R.id.iv_button_right).performClick();
        assertEquals(1, Audio.readLocal(501).favorite);
        // Tapping the star bar opens the rating dialog, and its five-star row raises the count of
        // white stars to 5.
        p.findViewById(R.id.ll_stars).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_rate5).performClick();
        assertTrue(Host.waitFor(() -> stars(p) == 5, 10000));

        // The title changes as soon as the tap returns, but playback of 502 has to be awaited.
        p.findViewById(R.id.iv_next).performClick();
        assertEquals("不肯走的房客——2024-05-08", text(p.findViewById(R.id.tv_title)));
        assertTrue(Host.waitFor(() -> playing() && player().getAudio().id == 502, 10000));
        p.findViewById(R.id.iv_previous).performClick();
        assertEquals(501, player().getAudio().id);

        // The play-list dialog: the album's list, whose tapped row plays; then "add to collection".
        p.findViewById(R.id.iv_list).performClick();
        // Robolectric only records the intent that this row starts, so the test builds
        // PlayListActivity from that intent by hand.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_list).performClick();
        PlayListActivity list = Robolectric.buildActivity(PlayListActivity.class,
                shadowOf(p).getNextStartedActivity()).setup().get();
        ((RecyclerView) list.findViewById(R.id.rv)).getChildAt(3).findViewById(R.id.ll_content).performClick();
        assertEquals("镜子背后——2024-05-15", text(p.findViewById(R.id.tv_title)));
        assertTrue(Host.waitFor(() -> playing() && player().getAudio().id == 503, 10000));
        p.findViewById(R.id.iv_list).performClick();
        // "Add" starts PickCollectionActivity and hands it the playing audio through its static
        // sAudios list.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_add).performClick();
        assertEquals(PickCollectionActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        assertEquals(503, PickCollectionActivity.sAudios.get(0).id);
    }

    @Test
    public void sleepTimerStopsAtItsTimeOrAtTheAudiosEndInsteadOfGoingOn() {
        HomeActivity home = Host.home();
        Host.login(home, "timer@mail.example", "time1603");
        PlayerActivity p = Playback.open(home, 1);
        PlayerService service = App.sApp.mService;
        Player first = player();
        // Choosing 30 minutes and then "none" must leave the service with no timer and an empty
        // clock label.
        timer(p, R.id.tv_30);
        timer(p, R.id.tv_none);
        assertNull(service.getTimer());
        assertEquals("", text(p.findViewById(R.id.tv_clock)));
        // The main looper is idled so the clock label renders. The pattern allows 10:00 or 10:01,
        // one second of slack.
        timer(p, R.id.tv_10);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(p.findViewById(R.id.tv_clock)).matches("10:0[01]"));
        // The stop must come between 600 and 602 s of looper time: the player is still playing at
        // 600 s and stopped by 602 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(600));
        assertEquals(Player.STATE_PLAYING, first.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Player.STATE_STOPPED, first.getState());
        assertEquals("", text(p.findViewById(R.id.tv_clock)));

        // 501 is a download now; from its file it plays to its end, where "this audio" stops it.
        p.findViewById(R.id.iv_next).performClick();
        p.findViewById(R.id.iv_previous).performClick();
        Player second = player();
        timer(p, R.id.tv_current);
        assertEquals("当前", text(p.findViewById(R.id.tv_clock)));
        // The wait is 300 ms with a condition that never holds, so it is a plain pause. During it
        // the player must stay the same object, meaning nothing moved on, and the clock must
        // clear.
        assertTrue(Host.waitFor(second::isEnded, 10000));
        Host.waitFor(() -> false, 300);
        assertSame(second, player());
        assertEquals("", text(p.findViewById(R.id.tv_clock)));
        // Without a timer the end goes on to the album's next audio.
        p.findViewById(R.id.iv_play).performClick();
        assertTrue(Host.waitFor(() -> player().getAudio().id == 502, 10000));
    }

    @Test
    public void aStreamedAudioPlaysToItsEnd() {
        HomeActivity home = Host.home();
        Host.login(home, "player@mail.example", "play1601");
        Playback.open(home, 1);
        // The wait reads player() once, when the method reference is made, so it follows that one
        // Player to its end.
        assertTrue(Host.waitFor(player()::isEnded, 10000));
    }

    @Test
    public void albumCodesGiveTheIdsToPlayThrough() {
        shadowOf(Looper.getMainLooper()).idle();
        Playback.fresh();
        int me = AccountTab.sAccountId;
        SQLiteDatabase db = DbHelper.getDb(App.sApp);
        // Ids are inserted out of order, and 711 belongs to another album, so the plain answer is
        // album 70's ids ascending.
        db.execSQL("insert into audio (id, album_id) values (703, 70), (701, 70), (702, 70), (711, 71)");
        assertArrayEquals(new int[] {701, 702, 703}, Utils.getAudioIdsOfAlbum(70));
        // A reverse flag for this account on album 70 turns the same ids into descending order.
        db.execSQL("insert into account_album (account_id, album_id, is_reverse) values (?, 70, 1)", new Object[] {me});
        assertArrayEquals(new int[] {703, 702, 701}, Utils.getAudioIdsOfAlbum(70));
        // An album with no audio rows, and the code -1, both give null rather than an empty array.
        assertNull(Utils.getAudioIdsOfAlbum(72));
        assertNull(Utils.getAudioIdsOfAlbum(-1));

        // -2: a list of audios handed to the service.
        assertNull(Utils.getAudioIdsOfAlbum(-2));
        // Handing the service a list makes it report -2, and the ids come back in the list's own
        // order, not sorted.
        App.sApp.mService.setPlayingAlbum(new java.util.ArrayList<>(Arrays.asList(Audio.readLocal(711), Audio.readLocal(702))));
        assertEquals(-2, App.sApp.mService.getPlayingAlbum());
        assertArrayEquals(new int[] {711, 702}, Utils.getAudioIdsOfAlbum(-2));

        // -3: the playing collection in its order, without its placeholder row.
        db.execSQL("insert into collection values (?, 'night', null, null), (?, 'night', 711, 2),"
                + " (?, 'night', 701, 1), (?, 'other', 702, 0)", new Object[] {me, me, me, me});
        // With no playing collection stored in the account's preferences, -3 gives null.
        assertNull(Utils.getAudioIdsOfAlbum(-3));
        Utils.getAccountSp(App.sApp).edit().putString("playing_colleciton", "night").apply();
        assertArrayEquals(new int[] {701, 711}, Utils.getAudioIdsOfAlbum(-3));
    }

    /**
     * Opens the timer dialog from the clock row and taps the chosen option in the newest dialog.
     */
    private static void timer(PlayerActivity p, int choice) {
        p.findViewById(R.id.rl_clock).performClick();
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
    }

    /**
     * Counts the white stars among the bar's first five children by the drawable resource each was
     * created from.
     */
    private static int stars(PlayerActivity p) {
        LinearLayout bar = p.findViewById(R.id.ll_stars);
        int n = 0;
        for (int i = 0; i < 5; i++) {
            n += shadowOf(((ImageView) bar.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.star_white ? 1 : 0;
        }
        return n;
    }
}
