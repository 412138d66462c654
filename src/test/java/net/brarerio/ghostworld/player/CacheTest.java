/*
 * Tests the player's stream cache. CachedDataSource reads from chunk files in the audio's cache
 * folder, each named by its start offset. It fetches missing ranges from the server, and once the
 * whole audio is present it joins it into the download file and marks the audio done. CacheMerger
 * must append only the part of a following chunk that lies past the first chunk's end.
 * CacheDownloader is run through Host's check for a server that ignores Range on a resumed file.
 */
package net.brarerio.ghostworld.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.brarerio.ghostworld.Host;
import net.brarerio.ghostworld.data.Audio;
import net.brarerio.ghostworld.player.data.CacheDownloader;
import net.brarerio.ghostworld.player.data.CacheMerger;
import net.brarerio.ghostworld.player.data.CachedDataSource;
import net.brarerio.ghostworld.player.data.DataSource;
import net.brarerio.ghostworld.utils.download.FilePool;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

/** The stream cache the player reads (job 29): cached and missing ranges, and joined files. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    @Test
    public void readsAcrossCachedFilesFetchesTheGapsAndEndsAsADownload() throws Exception {
        Host.startServer();
        Playback.fresh();
        String url = "https://media.example/audio/52/508.wav";
        byte[] wav;
        // The full WAV is fetched directly from the test server, as the reference for every byte
        // comparison below.
        try (InputStream in = new URL(url).openStream()) {
            wav = in.readAllBytes();
        }
        Audio a = new Audio(new JSONObject().put("id", 508).put("url", url).put("album_id", 52));
        // Setting the size gives the source the audio's end, which the reads at the end of the
        // test depend on.
        a.setSize(wav.length);
        // Two cache files with a one-byte gap between them: [0, 199) and [200, 300).
        File dir = FilePool.getCacheDirById(508);
        dir.mkdirs();
        // File "0" holds 199 bytes, offsets 0 to 198. File "200" holds 100 bytes from offset 200,
        // so only byte 199 is missing.
        Files.write(new File(dir, "0").toPath(), Arrays.copyOfRange(wav, 0, 199));
        Files.write(new File(dir, "200").toPath(), Arrays.copyOfRange(wav, 200, 300));
        CachedDataSource source = new CachedDataSource(a);

        byte[] buf = new byte[20];
        assertEquals(10, source.readAt(10, buf, 0, 10));
        assertArrayEquals(Arrays.copyOfRange(wav, 10, 20), Arrays.copyOf(buf, 10));
        // Offset 250 falls 50 bytes into file "200", so this read comes only from the second
        // chunk.
        assertEquals(10, source.readAt(250, buf, 0, 10));
        assertArrayEquals(Arrays.copyOfRange(wav, 250, 260), Arrays.copyOf(buf, 10));
        // Across the gap and into the next file, once the missing byte has come.
        assertTrue(Host.waitFor(() -> read(source, 190, buf) == 20, 10000));
        assertArrayEquals(Arrays.copyOfRange(wav, 190, 210), buf);
        // The whole audio is fetched and joined into the download file.
        assertTrue(Host.waitFor(() -> a.state == 1, 10000));
        assertArrayEquals(wav, Files.readAllBytes(FilePool.getFileById(52, 508).toPath()));
        assertEquals(wav.length, Audio.readLocal(508).download);
        // A read across the end gets the bytes up to it; past the end, none.
        assertEquals(10, source.readAt(wav.length - 10, buf, 0, 20));
        assertArrayEquals(Arrays.copyOfRange(wav, wav.length - 10, wav.length), Arrays.copyOf(buf, 10));
        assertEquals(-1, source.readAt(wav.length, buf, 0, 20));
        assertEquals(DataSource.STATE_END, source.getState());
        source.close();
    }

    @Test
    public void mergerAppendsOnlyTheFollowersNewBytes() throws Exception {
        byte[] data = new byte[400];
        // A fixed seed makes the random data the same on every run.
        new Random(6).nextBytes(data);
        File first = File.createTempFile("cache", "0");
        File follower = File.createTempFile("cache", "100");
        Files.write(first.toPath(), Arrays.copyOfRange(data, 0, 150));
        Files.write(follower.toPath(), Arrays.copyOfRange(data, 100, 400));
        // first covers offsets 0 to 149, and follower covers 100 to 399 from offset 100. The 50
        // bytes of overlap must be skipped, so only data[150..400) is appended, which gives the
        // full 400 bytes.
        new CacheMerger(0, first, 100, follower).run();
        assertArrayEquals(data, Files.readAllBytes(first.toPath()));
    }

    @Test
    public void aResumedCacheFileTheServerAnswersWholeKeepsOneCopy() throws Exception {
        Host.resumeWhereRangeIsIgnored((url, f) -> new CacheDownloader(url, f, 0, -1).run());
    }

    private static int read(CachedDataSource source, long position, byte[] buf) {
        try {
            return source.readAt(position, buf, 0, buf.length);
        } catch (Exception e) {
            // readAt throws checked exceptions, which the waitFor lambda cannot throw. Wrapping
            // the exception lets a failure still fail the test.
            throw new AssertionError(e);
        }
    }
}
