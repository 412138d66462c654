/*
 * Serves media bytes to the platform player from partial cache files on disk. Each file is named
 * after, and keyed by, the first byte offset it holds. readAt finds the file that covers the
 * requested position and reads from it. When the bytes are missing, readAt sets the buffering
 * state, starts a CacheDownloader for the gap and returns 0. Downloader callbacks register new
 * files and chain on to the next gap, and CacheMerger joins overlapping or adjacent files pair by
 * pair until one file spans the whole audio; that file is then moved to the audio's download
 * location. readAt, close and every callback are synchronized on the instance and share the cache
 * map, the open file and the task fields.
 */
package net.brarerio.ghostworld.player.data;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.TreeMap;

import net.brarerio.ghostworld.data.Audio;
import net.brarerio.ghostworld.utils.download.Downloader;
import net.brarerio.ghostworld.utils.download.FilePool;

/**
 * media buffer and cache
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public class CachedDataSource extends DataSource
        implements CacheDownloader.Callback, CacheMerger.MergerCallback {
    private static final String TAG = "CachedDataSource";
    /**
     * In download, a start offset no more than this many bytes past an existing file's end extends
     * that file instead of opening a new one. For example, a file at 0 holding 500 bytes is reused
     * for any start up to 1,049,076.
     */
    private static final int MIN_CACHE_INTERVAL = 1024 * 1024; //over this size, it will be cached
    private static final boolean LAZY_CACHING = true; //lazy mode
    /**
     * Read handle on the cache file in use. mStart is that file's key, so media position p sits at
     * file offset p - mStart.
     */
    private RandomAccessFile mRaf;
    private long mStart;
    private CacheDownloader mDownloader;
    private CacheMerger mMerger;
    private Audio mAudio;
    /**
     * Set by downloadNext once a scan from offset 0 finds the whole audio cached. After that,
     * prepareCache no longer starts downloads and starts merge passes instead.
     */
    private boolean isDownloadFully;
    /**
     * Set by merge once a single file spans from 0 to the audio size, which ends further merge
     * passes.
     */
    private boolean isMergedFully;
    /**
     * Cache files keyed by their start offset. The map is sorted, so floorKey gives the nearest
     * file that starts at or before a position. It stays null when FilePool returns no directory
     * or the constructor throws.
     */
    private TreeMap<Long, File> mCache;
    /**
     * When true, readAt logs each requested position and size.
     */
    public boolean log = false;

    /**
     * Rebuilds the cache map from this audio's cache directory, reading each file name as a start
     * offset. A name that does not parse as a long is deleted. Any exception is printed, and the
     * source is left partly set up.
     */
    public CachedDataSource(Audio song) {
        try {
            mAudio = song;
            File cacheDir = FilePool.getCacheDirById(song.id);
            if (cacheDir != null) {
                mCache = new TreeMap<>();
                if (cacheDir.exists()) {
                    for (File c : cacheDir.listFiles()) {
                        String name = c.getName();
                        try {
                            Long key = Long.parseLong(name);
                            mCache.put(key, c);
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Bad cache file: " + c.getPath());
                            c.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Length of the file stored at key 0, which is the number of leading bytes one file holds; it
     * returns 0 if there is none.
     */
    public int getCache0Size() {
        File f = mCache.get(0L);
        return f == null ? 0 : (int) f.length();
    }

    /**
     * Returns the bytes copied, or -1 past the known end, or 0 together with STATE_BUFFERING or
     * STATE_ERROR when the bytes are not available; callers can read getState to tell these apart.
     * A single read may span several adjacent cache files.
     */
    @Override
    public synchronized int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        if (log) {
            Log.e(TAG, String.format("ReadAt %d %d", position, size));
        }
        // Only a known size above zero can end the stream; with an unknown size, reads go on to
        // the cache and to downloads.
        if (mAudio.size > 0 && position >= mAudio.size) { //received all data
            mState = STATE_END;
            return -1;
        }
        if (mAudio.size > 0 && position + size > mAudio.size) { // a read across the end gets the bytes up to it
            size = (int) (mAudio.size - position);
        }
        // A new source, or a seek back below the open file's start, must look the position up
        // again.
        if (mRaf == null || position < mStart) {
            if (!prepareCache(position)) {
                mState = STATE_BUFFERING;
                download(position);
                return 0;
            }
        }

        // dataEnd is the first offset the open file does not hold. For example, mStart 1000 with
        // 500 bytes gives 1500, so a read at 1500 needs another file or a download.
        long dataEnd = mStart + mRaf.length();
        if (position >= dataEnd) { //beyond cache
            if (!prepareCache(position)) {
                mState = STATE_BUFFERING;
                download(position);
                return 0;
            }
        }

        // Saved before the loop shrinks size, so the full requested count (already clipped to the
        // end) is returned.
        int total = size;

        while (size > 0) {
            // Seeks only when the pointer is not already at the wanted file offset, so
            // back-to-back sequential reads skip the seek.
            if (mRaf.getFilePointer() != position - mStart) {
                mRaf.seek(position - mStart); //set cursor
            }
            int read = mRaf.read(buffer, offset, size);
            if (read == -1) {  //read error
                mState = STATE_ERROR;
                return 0;
            }
            size -= read;
            // A short read means the open file ran out. The position moves past the copied bytes
            // and the read switches to whichever file covers the new position.
            if (size > 0) {
                offset += read;
                position += read;
                if (!prepareCache(position)) { //next data not cached yet
                    mState = STATE_BUFFERING;
                    download(position);
                    return 0;
                }
            } else {
                // Read-ahead threshold of MIN_CACHE_SIZE bytes: when less than that of the current
                // file lies past position, fetch what follows the file early.
                if (!isDownloadFully && dataEnd - position < CacheDownloader.MIN_CACHE_SIZE) { //still downloading and less than playable
                    Log.d(TAG, "Buffer is low, cache more");
                    downloadNext(dataEnd);
                }
            }
        }
        return total;
    }

    @Override
    public long getSize() throws IOException {
        // -1 reports an unknown size, which is the MediaDataSource convention.
        return mAudio.size > 0 ? mAudio.size : -1;
    }

    /**
     * Callbacks are detached before cancelling, so a cancelled task can't change this source after
     * close. Synchronized, so a running read or callback ends first.
     */
    @Override
    public synchronized void close() throws IOException {
        if (mRaf != null) {
            try {
                mRaf.close();
            } catch (IOException ignore) {
            }
            mRaf = null;
        }
        if (mDownloader != null) {
            mDownloader.setCallback(null);
            mDownloader.cancel();
            mDownloader = null;
        }
        if (mMerger != null) {
            mMerger.setCallback(null);
            mMerger.cancel();
            mMerger = null;
        }
    }

    /**
     * Fraction of the audio from 0 to the end of the open file. For example, mStart 0 with 250
     * bytes and size 1000 gives 0.25. It is 0 when no file is open or the size is unknown.
     */
    public double getCacheProgress() {
        if (isDownloadFully) {
            return 1.0;
        }
        if (mRaf != null && mAudio.size > 0) {
            try {
                return (double) (mStart + mRaf.length()) / mAudio.size;
            } catch (IOException ignore) {
            }
        }
        return 0.0;
    }

    //use cache
    private boolean prepareCache(long position) {
        // Makes the file containing position current, or returns false when no file holds it. For
        // example, with keys 0 (500 bytes) and 800 (100 bytes), position 600 finds key 0 ending at
        // 500 and returns false, while position 850 opens the file at 800.
        Long cacheKey = mCache.floorKey(position);
        if (cacheKey != null) {
            File cache = mCache.get(cacheKey);
            long dataEnd = cacheKey + cache.length();
            if (position < dataEnd) {  //in cache-file
                RandomAccessFile raf = openCacheFile(cache);
                if (raf != null) {
                    if (mRaf != null) {
                        try {
                            mRaf.close();
                        } catch (IOException ignore) {
                        }
                    }
                    mRaf = raf;
                    mStart = cacheKey;
                    // Each successful switch also keeps background work going: a download for the
                    // next gap while the cache is incomplete and no task runs, otherwise a merge
                    // pass.
                    if (!isDownloadFully
                            && mDownloader == null) { //if file not downloaded completely, continue caching
                        Log.d(TAG, "Download not done, cache more");
                        downloadNext(dataEnd);
                    } else if (!isMergedFully && mMerger == null) {
                        merge();
                    }
                    return true;
                } else {    //data invalid
                    cache.delete();
                    mCache.remove(cacheKey);
                }
            }
        }
        return false;
    }

    /**
     * Returns null and logs the path when the file cannot be opened for reading.
     */
    private RandomAccessFile openCacheFile(File f) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(f, "r");
        } catch (IOException e) {
            Log.e(TAG, "Cache file open failed: " + f.getPath());
        }
        return raf;
    }

    //prepare download
    private void download(long from) {
        // A file that starts at or below from and ends within MIN_CACHE_INTERVAL of it is
        // extended; otherwise a new file starts exactly at from. Either way, the range ends one
        // byte before the next cached key.
        Long cacheKey = mCache.floorKey(from);
        File file = null;
        if (cacheKey != null) {
            File cache = mCache.get(cacheKey);
            long dataEnd = cacheKey + cache.length();
            if (dataEnd + MIN_CACHE_INTERVAL >= from) {
                file = cache;
            } else {    //new file
                cacheKey = null;
            }
        }
        // from + 1 skips a file starting exactly at from, since floorKey already picked that one.
        // For example, with keys 0 (500 bytes) and 800, from 600 reuses the file at 0 with end
        // 799.
        Long nextKey = mCache.ceilingKey(from + 1);
        if (cacheKey == null) {
            if (mDownloader != null) {
                mDownloader.setCallback(null);
                mDownloader.cancel();
            }
            File dir = FilePool.getCacheDirById(mAudio.id);
            // Naming the file by its decimal start offset is what lets the constructor rebuild its
            // key from the name.
            file = new File(dir, String.valueOf(from));
            // -1 leaves the range open to the end of the audio.
            long end = -1;    //末尾
            if (nextKey != null) {    //not to the end of the file
                end = nextKey - 1;
            }
            mDownloader = new CacheDownloader(mAudio.url, file, from, end);
            mDownloader.setCallback(this);
            mDownloader.start();
            Log.d(TAG, String.format("Download new cache: %d end=%d", from, end));
        } else {  //cache exists
            if (mDownloader != null) {
                // A RUNNING task for the same start already feeds this file; a second one would
                // write the same file.
                if (mDownloader.getStart() == cacheKey && mDownloader.getStatus() == CacheDownloader.RUNNING) {
                    Log.d(TAG, String.format("Download is going on: %d size=%d", mDownloader.getStart(), mDownloader.getEnd()));
                    return;                //the same task, not multithread
                }
                mDownloader.setCallback(null);
                mDownloader.cancel();
                mDownloader = null;
            }
            long end;
            if (nextKey != null) {      //next key
                end = nextKey - 1;
            } else {
                end = mAudio.size - 1;
            }
            // Passes the file's key as the start, the same value the RUNNING check above compares.
            mDownloader = new CacheDownloader(mAudio.url, file, cacheKey, end);
            mDownloader.setCallback(this);
            mDownloader.start();
            Log.d(TAG, String.format("Download old cache: %d, %d size=%d", cacheKey, from, end));
        }
    }

    //call back
    @Override
    public synchronized void onStart(CacheDownloader downloader) {
        // Adopts the total reported by the downloader as the audio size, which the end checks in
        // readAt, getSize and downloadNext read.
        int total = downloader.getTotal();
        if (mAudio.size != total) {
            mAudio.setSize(total);
        }
    }

    @Override
    public synchronized void onFinish(CacheDownloader downloader) {
        // Clears the field only if this is still the current task, so a report from a replaced
        // task leaves the newer one in place.
        if (mDownloader == downloader) {
            mDownloader = null;
        }
        long start = downloader.getStart();
        File file = downloader.getFile();
        // The entry held at this start before the result, compared below to decide whether file is
        // registered or unregistered.
        File cache = mCache.get(start);
        switch (downloader.getStatus()) {
            case CacheDownloader.SUCCESS:
                mState = STATE_READY;
                Log.e(TAG, String.format("Download OK %d-%d %d",
                        downloader.getStart(),
                        downloader.getStart() + downloader.getFile().length(),
                        downloader.getTotal()));
                if (!file.equals(cache)) {   //not replace
                    mCache.put(start, file);
                }
                if (!isMergedFully && mMerger == null) {
                    merge();
                }
                // Looks for the next uncached range after this file's end, so each finished
                // download leads into the next one until none remain.
                downloadNext(start + file.length());
                break;
            // Only SUCCESS keeps the file and continues. The error statuses fall through into
            // CANCEL, so for them too a file under MIN_CACHE_SIZE bytes is deleted.
            case CacheDownloader.ERROR_CONNECTION:
            case CacheDownloader.ERROR_NETWORK:
            case CacheDownloader.ERROR_FILE:
                mState = STATE_ERROR;
                Log.e(TAG, "Download Error " + Integer.toString(downloader.getStatus()));
            case CacheDownloader.CANCEL:
                if (file.length() < CacheDownloader.MIN_CACHE_SIZE) {
                    file.delete();
                    // The map entry is removed only if it is this very file.
                    if (file.equals(cache)) {
                        mCache.remove(start);
                    }
                }
                break;
        }
    }

    @Override
    public synchronized void onCachedEnough(CacheDownloader downloader) {
        // Registers the partly written file once the downloader reports enough bytes, so
        // prepareCache can serve reads from it while the task keeps writing. An existing entry at
        // that key is kept.
        long start = downloader.getStart();
        File cache = mCache.get(start);
        if (cache == null) {    //add to cache
            cache = downloader.getFile();
            mCache.put(start, cache);
        }
        mState = STATE_READY;
    }

    private void downloadNext(long dataEnd) {
        // Walks forward through contiguous cached files from dataEnd and downloads the first gap.
        // For example, with files 0 (500 bytes) and 500 (300 bytes), size 1000 and dataEnd 500,
        // the file at 500 ends at 800; floorKey(800) is still 500, so download(800) runs.
        int total = mAudio.size;
        if (total > 0) {
            boolean download = false;
            // Only a scan that starts at 0 can show the whole audio is cached.
            if (dataEnd == 0) {
                download = true;
            }
            for (long from = dataEnd; from < total; ) {
                Long fromCache = mCache.floorKey(from);
                if (fromCache == null) {
                    return;                         //bad call
                }
                File file = mCache.get(fromCache);
                long end = fromCache + file.length();
                if (end <= from) {    //not in cache, download
                    download(end);
                    return;
                } else {    //in cache
                    from = end;
                }
            }
            if (download) {
                Log.d(TAG, "Download fully");
                isDownloadFully = true;
                if (!isMergedFully && mMerger == null) {
                    merge();
                }
            } else {
                Log.d(TAG, "Download partially");
                // Everything after dataEnd is cached, so the scan repeats from 0 to find gaps
                // earlier in the audio.
                downloadNext(0);
            }
        }
    }

    /**
     * Starts one CacheMerger for the first overlapping or adjacent pair in key order; onMerged
     * calls back here for the next pair. A file wholly inside the previous one is deleted, unless
     * the running download still extends it.
     */
    private void merge() {
        File preFile = null;
        long preStart = 0;
        long preEnd = 0;
        // Copies the keys so entries can be removed from mCache inside the loop.
        ArrayList<Long> keys = new ArrayList<>(mCache.keySet());
        for (Long k : keys) {
            File file = mCache.get(k);
            if (preFile == null) {
                preFile = file;
                preStart = k;
                preEnd = k + file.length();
                continue;
            }

            // A gap ends the current run, and the file after it starts the next.
            if (preEnd < k) {
                preFile = file;
                preStart = k;
                preEnd = k + file.length();
                continue;                //not connected
            }

            // For example, 0 (100 bytes) then 50 (100 bytes) gives 100 >= 50 and an end of 150 >
            // 100, so those two are merged. By contrast, 0 (100 bytes) then 20 (30 bytes) ends at
            // 50, which lies inside the first file.
            long end = k + file.length();
            if (preEnd >= end) {            //contained
                // A file the running download still extends is kept; it is merged once that ends.
                if (mDownloader != null && file.equals(mDownloader.getFile())) {
                    continue;
                }
                file.delete();          //delete it
                mCache.remove(k);
                continue;
            }
            mMerger = new CacheMerger(preStart, preFile, k, file);
            mMerger.setCallback(this);
            mMerger.start();
            Log.d(TAG, String.format("Merge:%d-%d %d-%d", preStart, preEnd, k, end));
            return;
        }

        // preFile starts the last run, so this holds only when one run starts at 0 and reaches the
        // audio size.
        if (preFile != null && preStart == 0 && preEnd >= mAudio.size) {
            isMergedFully = true;
            File dest = FilePool.getFileById(mAudio.albumId, mAudio.id);
            // The download location already holds the full size, so the cache copy is deleted and
            // key 0 maps to that file.
            if (dest.length() == mAudio.size && mAudio.size > 0) {        //it has been downloaded
                preFile.delete();
                mCache.put(0L, dest);
                Log.d(TAG, "Merge Fully, But have downloaded");
            } else {
                // Cancels any other download of this audio and pauses 100 ms if one was found,
                // before renaming into its target.
                Downloader downloader = Downloader.cancelDownload(mAudio);//Thread maybe
                if (downloader != null) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignore) {
                    }
                }
                if (!preFile.renameTo(dest)) {
                    return; // the cache file stays in the map and the audio is not marked downloaded
                }
                mCache.put(0L, dest);
                // Records preEnd downloaded bytes and marks the audio as downloaded.
                mAudio.setDownload((int) preEnd);
                if (mAudio.size != preEnd) {
                    mAudio.setSize((int) preEnd);           //maybe
                }
                mAudio.setState(Audio.STATE_DOWNLOAD);
                Log.d(TAG, "Merge Fully");
            }
        }
    }

    //mergeCallBack
    @Override
    public synchronized void onMerged(long preStart, File pre, long nextStart, File next) {
        // Cleared before merge checks mMerger, so the next pair can start.
        mMerger = null;
        if (!isMergedFully) {
            merge();
        }
    }

    @Override
    public synchronized void onError(long preStart, File pre, long nextStart, File next) {
        // Clears the merger so a later prepareCache or successful download can start a new pass;
        // this pair is not retried here.
        mMerger = null;
    }
}
