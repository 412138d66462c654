/*
 * Checks the download rules at two levels. Some tests go through the UI with the album, row and
 * downloading helpers, and others call Downloader directly or run one Downloader against a local
 * server from Host.serve. State is read back through Audio.readLocal, where state 0 is an audio
 * that is not queued and the queue test marks its audios with setState(1). Several tests first
 * wait for Downloader.getDownloadingCount() to reach zero so that a queue left by an earlier test
 * does not mix with theirs. The resume tests check the file byte for byte against the full
 * payload, covering an append from an offset, a reply with the whole file, an unknown total and a
 * stop while data is awaited.
 */
package net.brarerio.ghostworld.mine;

import static net.brarerio.ghostworld.mine.DownloadTest.album;
import static net.brarerio.ghostworld.mine.DownloadTest.done;
import static net.brarerio.ghostworld.mine.DownloadTest.ids;
import static net.brarerio.ghostworld.mine.DownloadTest.network;
import static net.brarerio.ghostworld.mine.DownloadTest.row;
import static net.brarerio.ghostworld.mine.DownloadTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;

import com.suke.widget.SwitchButton;

import net.brarerio.ghostworld.Host;
import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.data.Audio;
import net.brarerio.ghostworld.utils.ToastUtil;
import net.brarerio.ghostworld.utils.Utils;
import net.brarerio.ghostworld.utils.download.Downloader;
import net.brarerio.ghostworld.utils.download.FilePool;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Semaphore;

/** Job 14's rules: the network checks, the queue, the resume offset, the downloading page. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {

    @Test
    public void mobileDataAsksTheSwitchForbidsAndWithoutNetworkTheNextStartResumes() throws Exception {
        HomeActivity home = Host.home();
        Host.login(home, "queuer@mail.example", "queue170");
        RecyclerView rv = album(home, R.id.fl_world, 10023);
        // Robolectric's network is mobile data: the download waits for consent.
        row(rv, 505).findViewById(R.id.iv_download).performClick();
        Dialog consent = ShadowDialog.getLatestDialog();
        assertEquals("当前下载将使用手机流量，您确定下载吗？", text(consent.getWindow().getDecorView(), R.id.tv_message));
        // Until the user consents, the audio is not queued.
        assertEquals(0, Audio.readLocal(505).state);
        consent.findViewById(R.id.tv_ok).performClick();
        assertTrue(Host.waitFor(() -> done(505), 10000));

        // The settings switch off: a toast, nothing queued.
        home.findViewById(R.id.iv_tab4).performClick();
        // On the fourth tab, the left title button opens the page that holds switch_button01.
        home.findViewById(R.id.iv_button_left).performClick();
        // ToastUtil keeps its toast in a static field, which is reached by reflection so that it
        // can be reset.
        Field toast = ToastUtil.class.getDeclaredField("toast");
        toast.setAccessible(true);
        toast.set(null, null); // (made by an earlier test's App, it would show there)
        ((SwitchButton) home.findViewById(R.id.switch_button01)).toggle();
        // Switching off mobile-data consent shows its toast asynchronously, so the test polls for
        // it.
        assertTrue(Host.waitFor(() -> "不同意".equals(ShadowToast.getTextOfLatestToast()), 2000));
        // Opening the album again rebinds the rows after the settings change.
        rv = album(home, R.id.fl_world, 10023);
        row(rv, 506).findViewById(R.id.iv_download).performClick();
        // With consent off, a mobile-data download is refused at once and 506 stays unqueued.
        assertEquals("当前网络是蜂窝网络,请到设置页面同意", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Audio.readLocal(506).state);

        // No network: queued, not fetched, until the next start finds a network.
        network(-1);
        row(rv, 506).findViewById(R.id.iv_download).performClick();
        assertEquals(1, Utils.getDownloadingCount());
        // A condition that never holds turns waitFor into a plain 300 ms pause, which gives a
        // wrongful fetch time to show up.
        Host.waitFor(() -> false, 300);
        assertFalse(FilePool.getFileById(10023, 506).exists());
        network(ConnectivityManager.TYPE_WIFI);
        // A new HomeActivity start with Wi-Fi picks up the queued audio and finishes it.
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(Host.waitFor(() -> done(506), 10000));
    }

    @Test
    public void theQueueTakesFewestFailuresThenNearestIdAndDropsAnAudioAtFiveFailures() throws JSONException {
        HomeActivity home = Host.home();
        Host.login(home, "failer@mail.example", "fail170");
        // Audios the server does not have: each try fails.
        int[] fails = {0, 2, 0, 5, 0};
        for (int i = 0; i < 5; i++) {
            Audio a = new Audio(json(97001 + i * 2, 97, "none" + i + ".wav"));
            a.setState(1);
            a.setFailureCount(fails[i]);
        }
        // 97001:0 97003:2 97005:0 97007:5 97009:0
        assertEquals(97005, Downloader.findNext(97006).id);
        // From 97008, 97009 is at 1 and wins over 97005 at 3.
        assertEquals(97009, Downloader.findNext(97008).id);
        // From 96990, the nearest zero-failure audio is 97001 at 11.
        assertEquals(97001, Downloader.findNext(96990).id);

        network(ConnectivityManager.TYPE_WIFI);
        Host.waitFor(() -> Downloader.getDownloadingCount() == 0, 10000);
        // Each try fails because the server lacks the files, and the queue keeps moving on until
        // every audio reaches five failures and findNext returns null.
        Downloader.download(Audio.readLocal(97005));
        assertTrue(Host.waitFor(() -> Downloader.getDownloadingCount() == 0
                && Downloader.findNext(97001) == null, 20000));
        for (int id = 97001; id <= 97009; id += 2) {
            assertEquals(5, Audio.readLocal(id).getFailureCount());
        }
        // The failure reason is stored per audio along with the count.
        assertEquals("Connection", Audio.readLocal(97003).getFailure());
        assertEquals(null, Downloader.findNext(97001));
        for (int id = 97001; id <= 97009; id += 2) {
            Downloader.cancelDownload(Audio.readLocal(id)); // nothing left for a later start to resume
        }
    }

    @Test
    public void aStoppedDownloadResumesFromTheBytesOnDisk() throws Exception {
        HomeActivity home = Host.home();
        Host.login(home, "resumer@mail.example", "resume170");
        network(ConnectivityManager.TYPE_WIFI);
        byte[] whole;
        // The whole file is fetched directly first, to compare against the result.
        try (InputStream in = new URL("https://media.example/audio/10022/502.wav").openStream()) {
            whole = in.readAllBytes();
        }
        File f = FilePool.getFileById(10022, 502);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The first 30000 bytes stand in for a part left by a stopped run, so the download
            // must ask for the rest and append it.
            out.write(whole, 0, 30000);
        }
        Audio a = new Audio(json(502, 10022, "10022/502.wav"));
        Host.waitFor(() -> Downloader.getDownloadingCount() == 0, 10000);
        Downloader.download(a);
        assertTrue(Host.waitFor(() -> done(502), 10000));
        assertEquals(whole.length, Audio.readLocal(502).size);
        assertArrayEquals(whole, Files.readAllBytes(f.toPath()));
    }

    @Test
    public void aResumeTheServerAnswersWithTheWholeFileKeepsOneCopy() throws Exception {
        // Host supplies a server that ignores Range and hands each url and file pair to this
        // lambda, which runs the Downloader on the calling thread.
        Host.resumeWhereRangeIsIgnored((url, f) -> new Downloader(url, f, true).run());
    }

    @Test
    public void aPartialReplyWithAnUnknownTotalFinishes() throws Exception {
        byte[] whole = new byte[3000];
        // A fixed seed keeps the payload the same on every run.
        new Random(32).nextBytes(whole);
        String url = Host.serve(ex -> {
            // The asterisk leaves the total unknown, so the download must finish on the end of the
            // body alone.
            ex.getResponseHeaders().set("Content-Range", "bytes 0-2999/*");
            Host.reply(ex, 206, whole);
        });
        File f = File.createTempFile("part", ".wav");
        Downloader d = new Downloader(url, f, false);
        // run() works on the test thread, so the result code is ready as soon as it returns.
        d.run();
        assertEquals(Downloader.SUCCESS, d.getResultCode());
        assertArrayEquals(whole, Files.readAllBytes(f.toPath()));
    }

    @Test
    public void aDownloadStoppedWhileItWaitsForDataWritesNothingIntoTheNextOnesFile() throws Exception {
        byte[] whole = new byte[3000];
        new Random(30).nextBytes(whole);
        Semaphore held = new Semaphore(0);
        String url = Host.serve(ex -> {
            // Every non-digit is stripped from the Range header, so "bytes=500-" gives 500.
            int from = Integer.parseInt(ex.getRequestHeaders().getFirst("Range").replaceAll("\\D", ""));
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-2999/3000");
            ex.sendResponseHeaders(206, 3000 - from);
            if (from < 1000) { // the first request: up to byte 1000, then a wait
                ex.getResponseBody().write(whole, from, 1000 - from);
                ex.getResponseBody().flush();
                // The first handler blocks here, holding its connection open, until the test
                // releases it.
                held.acquireUninterruptibly();
            }
            // Bytes 1000 to 2999 are written: the whole reply for a request from 1000, or the late
            // rest of the held first reply.
            ex.getResponseBody().write(whole, 1000, 2000);
            ex.close();
        });
        Audio a = new Audio(new JSONObject().put("id", 97101).put("album_id", 97).put("url", url));
        File f = FilePool.getFileById(97, 97101);
        Files.write(f.toPath(), Arrays.copyOf(whole, 500)); // an earlier run's part
        Host.waitFor(() -> Downloader.getDownloadingCount() == 0, 10000);
        // The first run resumes from the 500 bytes on disk and stops at 1000 while its handler
        // waits.
        Downloader.download(a);
        assertTrue(Host.waitFor(() -> f.length() == 1000, 10000));
        Downloader.stopAllDownloads(); // as at a logout, then a login starts the queue again
        // The second run asks from 1000 and completes the file while the first connection is still
        // held.
        Downloader.download(a);
        assertTrue(Host.waitFor(() -> f.length() == 3000, 10000));
        // Releasing the first handler sends its late bytes, which must not land in the file that
        // is already complete.
        held.release();
        Host.waitFor(() -> false, 500);
        assertArrayEquals(whole, Files.readAllBytes(f.toPath()));
    }

    @Test
    public void theDownloadingPageDeletesAllAndPausesAndResumes() {
        HomeActivity home = Host.home();
        Host.login(home, "pauser@mail.example", "pause170");
        network(-1);
        // With no network, the album's audios stay queued, so the downloading page keeps them
        // listed.
        RecyclerView rv = album(home, R.id.fl_message, 10022);
        // On the album page this button queues all four audios, 501 to 504.
        home.findViewById(R.id.tv_download).performClick();
        RecyclerView list = downloading(home, "共4个节目正在下载");
        assertEquals(Arrays.asList(501, 502, 503, 504), ids(list));
        // On the downloading page the same id deletes all, leaving zero queued and only one row in
        // the list.
        home.findViewById(R.id.tv_download).performClick();
        assertEquals(0, Utils.getDownloadingCount());
        assertTrue(Host.waitFor(() -> list.getChildCount() == 1, 1000));

        rv = album(home, R.id.fl_message, 10022);
        row(rv, 501).findViewById(R.id.iv_download).performClick();
        row(rv, 502).findViewById(R.id.iv_download).performClick();
        RecyclerView again = downloading(home, "共2个节目正在下载");
        // A tap on a queued row pauses it, so state goes back to 0.
        row(again, 501).findViewById(R.id.iv_download).performClick();
        assertEquals(0, Audio.readLocal(501).state);
        network(ConnectivityManager.TYPE_WIFI);
        // Once Wi-Fi is on, a second tap resumes it, and both audios finish and drop off the page.
        row(again, 501).findViewById(R.id.iv_download).performClick();
        assertTrue(Host.waitFor(() -> done(501) && done(502) && again.getChildCount() == 1, 10000));
    }

    private static RecyclerView downloading(HomeActivity home, String count) {
        home.findViewById(R.id.iv_tab3).performClick();
        home.findViewById(R.id.tv_download).performClick();
        assertEquals(count, text(home.getWindow().getDecorView(), R.id.tv_downloading));
        home.findViewById(R.id.tv_downloading).performClick();
        RecyclerView rv = home.findViewById(R.id.rv);
        // The wait's result is not checked, so an empty list is returned after 1000 ms.
        Host.waitFor(() -> rv.getChildCount() > 1, 1000);
        return rv;
    }

    /**
     * Builds the JSON for an Audio with a name made from the id, and a url under the media test
     * server's audio path followed by the given file.
     */
    static JSONObject json(int id, int album, String file) throws JSONException {
        return new JSONObject().put("id", id).put("name", "a" + id).put("album_id", album)
                .put("url", "https://media.example/audio/" + file);
    }
}
