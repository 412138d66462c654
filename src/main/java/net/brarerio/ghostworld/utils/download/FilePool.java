/*
 * Resolves where downloaded audio is stored: a persistent "audios" directory with one subdirectory
 * per album and one file per audio id, and a cache "audios" directory with one entry per audio id.
 * Both lookups prefer external app storage when it is mounted and writable, fall back to internal
 * storage, and create the directory when it is missing. The persistent directory is resolved once
 * and kept in a static field, while the cache directory is resolved again on every call.
 * getCacheSize totals the cache and lists its entries least recently modified first, and
 * deleteDirOrFile removes one entry with all its contents.
 */
package net.brarerio.ghostworld.utils.download;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

import net.brarerio.ghostworld.App;

public class FilePool {

    /**
     * Set on the first getDir call and never reset, so a later change in storage state does not
     * move it.
     */
    private static File sFileDir;

    /**
     * Creates the album directory but not the audio file: album 7, audio 42 gives <dir>/7/42,
     * which may not exist yet.
     */
    public static File getFileById(int albumId, int audioId) {
        File dir = new File(getDir(), String.valueOf(albumId));
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return new File(dir, String.valueOf(audioId));
    }

    public static File getDir() {
        if (sFileDir == null) {
            sFileDir = getFileDir("audios");
        }
        return sFileDir;
    }

    /**
     * The mkdirs result is ignored, so the returned directory is not guaranteed to exist.
     */
    private static File getFileDir(String type) {
        File fileDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            fileDir = App.sApp.getExternalFilesDir(null);
            if (fileDir != null && !fileDir.canWrite()) {
                fileDir = null;
            }
        }
        if (fileDir == null) {
            fileDir = App.sApp.getFilesDir();
        }
        File dir = new File(fileDir, type);
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Children are deleted before their directory because File.delete fails on a non-empty
     * directory; a path that is neither a file nor a directory is left alone.
     */
    public static void deleteDirOrFile(File fileOrDir) {
        if (fileOrDir.isFile()) {
            fileOrDir.delete();
        } else if (fileOrDir.isDirectory()) {
            for (File f : fileOrDir.listFiles()) {
                deleteDirOrFile(f);
            }
            fileOrDir.delete();
        }
    }

    /**
     * Same fallback as getFileDir, but over the app cache directories.
     */
    private static File getCacheDir(String type) {
        File fileDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            fileDir = App.sApp.getExternalCacheDir();
            if (fileDir != null && !fileDir.canWrite()) {
                fileDir = null;
            }
        }
        if (fileDir == null) {
            fileDir = App.sApp.getCacheDir();
        }
        File dir = new File(fileDir, type);
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Returns the path only; nothing is created for the audio id itself.
     */
    public static File getCacheDirById(int audioId) {
        return new File(getCacheDir("audios"), String.valueOf(audioId));
    }

    /**
     * Results are appended to cacheItems, which is not cleared first; only one level of
     * subdirectory is descended when summing sizes.
     */
    public static long getCacheSize(ArrayList<File> cacheItems) {
        TreeMap<Long, File> map = new TreeMap<>();
        long cacheSize = 0;
        File dir = getCacheDir("audios");
        for (File f : dir.listFiles()) {
            // A directory's age is its newest child's time: a directory at 1000 holding a file at
            // 1500 is keyed 1500, so recently written entries sort late.
            long lastModify = f.lastModified();
            if (f.isDirectory()) {
                for (File sub : f.listFiles()) {
                    cacheSize += sub.length();
                    if (lastModify < sub.lastModified()) {
                        lastModify = sub.lastModified();
                    }
                }
            } else {
                cacheSize += f.length();
            }
            // Entries with equal timestamps would share a key, so a later one is moved 1 ms on and
            // every entry counted in the size stays in cacheItems.
            while (map.containsKey(lastModify)) {
                lastModify++;
            }
            map.put(lastModify, f);
        }
        // TreeMap values come out in ascending key order, so the oldest entry is first in
        // cacheItems.
        cacheItems.addAll(map.values());
        return cacheSize;
    }

}
