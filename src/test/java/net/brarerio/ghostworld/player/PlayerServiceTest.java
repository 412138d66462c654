/*
 * Exercises PlayerService through its broadcasts, its media session and audio focus. It checks the
 * notification's content, the play, next and previous actions, headset and media keys, that
 * playback is not resumed after the service is destroyed and a call ends, and that listened time
 * reaches the server after a stop or at the next app start. Each test logs in and starts album
 * 10022 through Playback.open. total() reads the account's total played time from the server so
 * that before and after values can be compared.
 */
package net.brarerio.ghostworld.player;

import static net.brarerio.ghostworld.player.Playback.player;
import static net.brarerio.ghostworld.player.Playback.playing;
import static net.brarerio.ghostworld.player.Playback.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.norroro.network.volley.Network;

import net.brarerio.ghostworld.App;
import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.Host;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.StartActivity;
import net.brarerio.ghostworld.play.PlayerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;

/** The player service: job 30, the notification and media keys; job 31, the listening time reaching the server. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    @After
    public void stop() {
        Playback.stop();
    }

    @Test
    public void notificationButtonsAndMediaKeysControlPlayback() throws Exception {
        HomeActivity home = Host.home();
        Host.login(home, "player@mail.example", "play1601");
        Playback.open(home, 1);
        PlayerService service = App.sApp.mService;
        // The player's state turns to playing before its callback, which posts the notification, runs.
        assertTrue(Host.waitFor(() -> shadowOf(service).getLastForegroundNotification() != null, 2000));
        // The foreground notification's RemoteViews are inflated so their text views can be read.
        View n = shadowOf(service).getLastForegroundNotification().contentView.apply(App.sApp, null);
        assertEquals("楼道里的脚步声——2024-05-01", text(n.findViewById(R.id.tv_name)));
        assertEquals("鬼影留言", text(n.findViewById(R.id.tv_album)));

        // ACTION_PLAY toggles playback: the first broadcast stops it, the second starts it again.
        App.sApp.sendBroadcast(new Intent(PlayerService.ACTION_PLAY));
        assertTrue(Host.waitFor(() -> player().getState() == Player.STATE_STOPPED, 10000));
        App.sApp.sendBroadcast(new Intent(PlayerService.ACTION_PLAY));
        assertTrue(Host.waitFor(Playback::playing, 10000));
        App.sApp.sendBroadcast(new Intent(PlayerService.ACTION_NEXT));
        // Next moves from 501 to 502, and previous brings it back to 501. Each is waited on until
        // that audio is playing.
        assertTrue(Host.waitFor(() -> player().getAudio().id == 502 && playing(), 10000));
        App.sApp.sendBroadcast(new Intent(PlayerService.ACTION_PREVIOUS));
        assertTrue(Host.waitFor(() -> player().getAudio().id == 501 && playing(), 10000));

        // The headset key, as the system hands it to the active media session.
        Field f = PlayerService.class.getDeclaredField("mMediaSession");
        f.setAccessible(true);
        MediaSession session = (MediaSession) ((MediaSessionCompat) f.get(service)).getMediaSession();
        // dispatchMediaButton is a hidden framework method. Calling it with a RemoteUserInfo for
        // the system package imitates the system routing a key to the active session.
        Method dispatch = MediaSession.class.getDeclaredMethod("dispatchMediaButton", RemoteUserInfo.class, Intent.class);
        dispatch.setAccessible(true);
        dispatch.invoke(session, new RemoteUserInfo("android", 1, 1000), key(KeyEvent.KEYCODE_HEADSETHOOK));
        // A headset hook while playing stops the player.
        assertTrue(Host.waitFor(() -> player().getState() == Player.STATE_STOPPED, 2000));

        // A raw ACTION_MEDIA_BUTTON broadcast goes a different way. The test checks the
        // "MediaButton" log tag, where the earlier session key left no entry, so counts of 1 and
        // then 2 match these two keys.
        App.sApp.sendBroadcast(key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertTrue(Host.waitFor(() -> ShadowLog.getLogsForTag("MediaButton").size() == 1, 2000));
        assertEquals("PLAY_PAUSE", ShadowLog.getLogsForTag("MediaButton").get(0).msg);
        App.sApp.sendBroadcast(key(KeyEvent.KEYCODE_MEDIA_NEXT));
        assertTrue(Host.waitFor(() -> ShadowLog.getLogsForTag("MediaButton").size() == 2, 2000));
        assertEquals("FORWARD", ShadowLog.getLogsForTag("MediaButton").get(1).msg);
    }

    @Test
    public void aDestroyedServiceNoLongerResumesPlaybackAfterACall() {
        HomeActivity home = Host.home();
        Host.login(home, "player@mail.example", "play1601");
        Playback.open(home, 1);
        PlayerService service = App.sApp.mService;
        // A transient focus loss, as when a call comes in, stops playback.
        service.mFocusChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT); // a call comes
        assertTrue(Host.waitFor(() -> player().getState() == Player.STATE_STOPPED, 10000));
        service.onDestroy();
        // After onDestroy, the call ending must not bring playback back. The 300 ms wait gives any
        // late resume time to happen before the check.
        shadowOf(App.sApp.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        Host.waitFor(() -> false, 300);
        assertEquals(Player.STATE_STOPPED, player().getState());
    }

    @Test
    public void playedTimeIsPostedAfterAStopAndAStoredOneAtTheStart() {
        HomeActivity home = Host.home();
        Host.login(home, "timer@mail.example", "time1603");
        long before = total();
        PlayerActivity p = Playback.open(home, 3);
        listenThenPause(p);
        // Idling the main looper ten seconds of clock time lets delayed work after the pause run,
        // including the upload the next line waits on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The audio's amount returning to 0 is taken as the sign that the listened time was sent.
        assertTrue(Host.waitFor(() -> player().getAudio().amount == 0, 10000));
        long first = total();
        // At least the three seconds listened must have been added to the server's total.
        assertTrue(first >= before + 3);

        // Paused again and the app closed before the upload: the next start sends the stored time.
        listenThenPause(p);
        // Starting StartActivity stands in for the next app launch, which must send the time
        // stored at the last pause.
        Robolectric.buildActivity(StartActivity.class).setup();
        assertTrue(Host.waitFor(() -> total() >= first + 3, 10000));
    }

    /** Three seconds of listening (on the host's clock), then the pause button. */
    private static void listenThenPause(PlayerActivity p) {
        if (!Playback.playing()) {
            p.findViewById(R.id.iv_play).performClick();
            assertTrue(Host.waitFor(Playback::playing, 10000));
        }
        // idleFor moves the main looper's clock on by three seconds, which counts as three seconds
        // of listening.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ImageView play = p.findViewById(R.id.iv_play);
        play.performClick();
        // The playback has ended once the button shows "play" again.
        assertTrue(Host.waitFor(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.button_play, 10000));
    }

    private static long total() {
        // -1 marks "no answer yet", since a real total is never negative.
        long[] t = {-1};
        Network.request("https://app.example/api/v3/listeners/total_play_time",
                (JSONObject json, Map<String, String> headers, VolleyError error) -> t[0] = json.optLong("total_play_time"));
        assertTrue(Host.waitFor(() -> t[0] != -1, 10000));
        return t[0];
    }

    private static Intent key(int code) {
        // Only an ACTION_UP key event is put in the intent.
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, code));
    }
}
