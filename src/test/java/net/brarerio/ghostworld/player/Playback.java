package net.brarerio.ghostworld.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import net.brarerio.ghostworld.App;
import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.Host;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.data.DbHelper;
import net.brarerio.ghostworld.play.PlayerActivity;
import net.brarerio.ghostworld.utils.download.FilePool;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** The way to the player the tests share, and the host's part of playback. */
public final class Playback {
    /** Seconds of album 10022's audios 501-504 as the server serves them. */
    private static final int[] SECONDS = {4, 5, 6, 3};
    private static App sHosted;

    private Playback() {
    }

    /** Logged in: opens album 10022 from its home tile, taps its row'th audio and returns the player once it plays. */
    public static PlayerActivity open(HomeActivity home, int row) {
        if (sHosted != App.sApp) {
            sHosted = App.sApp;
            fresh();
            host(SECONDS[row - 1]);
        }
        home.findViewById(R.id.iv_tab1).performClick();
        home.findViewById(R.id.fl_message).performClick();
        assertTrue(Host.waitFor(() -> home.findViewById(R.id.rv) instanceof RecyclerView
                && ((RecyclerView) home.findViewById(R.id.rv)).getChildCount() > row, 10000));
        ((RecyclerView) home.findViewById(R.id.rv)).getChildAt(row).findViewById(R.id.ll_content).performClick();
        PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertTrue(Host.waitFor(Playback::playing, 10000));
        return p;
    }

    /** A fresh install's storage: the app keeps its database and download folder in statics across tests. */
    static void fresh() {
        DbHelper.sDb = null;
        FilePool.deleteDirOrFile(FilePool.getDir());
    }

    /** Ends the test's playback, which would go on into the next test through the shared main looper. */
    public static void stop() {
        App.sApp.mService.setPlayer(null);
    }

    /**
     * As a device's decoder and speaker: the track of the server's WAV (8 kHz mono 16-bit PCM, 16000
     * bytes a second) streamed or in album 10022's download files, a decoder, a real-time speaker.
     */
    private static void host(int streamedSeconds) {
        track(DataSource.toDataSource("MediaDataSource"), streamedSeconds);
        for (int i = 0; i < SECONDS.length; i++) {
            track(DataSource.toDataSource(FilePool.getFileById(10022, 501 + i).getPath()), SECONDS[i]);
        }
        // A device's codec hands out clear input buffers after a restart; the shadow's must be cleared.
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(1600, 1600, (in, out) -> {
            out.put(in);
            in.clear();
        }));
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            try {
                Thread.sleep(data.length / 16);
            } catch (InterruptedException ignore) {
            }
        });
    }

    private static void track(DataSource source, int seconds) {
        MediaFormat f = MediaFormat.createAudioFormat("audio/raw", 8000, 1);
        f.setLong(MediaFormat.KEY_DURATION, seconds * 1000000L);
        f.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
        ShadowMediaExtractor.addTrack(source, f, new byte[seconds * 16000]);
    }

    public static Player player() {
        return App.sApp.mService.getPlayer();
    }

    public static boolean playing() {
        return player() != null && player().getState() == Player.STATE_PLAYING;
    }

    public static String text(View v) {
        return ((TextView) v).getText().toString();
    }
}
