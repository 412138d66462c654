package net.brarerio.ghostworld.utils;

import android.content.Context;

import java.io.File;
import java.util.Locale;

/**
 * Size and clearing of the app's caches: the internal and the external cache directory.
 * Downloads live in the files directory and are not touched.
 */
public class ClearCacheUtil {

    public static String getTotalCacheSize(Context context) {
        long size = sizeOf(context.getCacheDir()) + sizeOf(context.getExternalCacheDir());
        return formatSize(size);
    }

    public static void clearAllCache(Context context) {
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
    }

    private static long sizeOf(File f) {
        if (f == null || !f.exists())
            return 0;
        if (f.isFile())
            return f.length();
        long size = 0;
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children)
                size += sizeOf(c);
        }
        return size;
    }

    /**
     * Empties the directory but keeps it, as the system created it.
     */
    private static void deleteContents(File dir) {
        if (dir == null)
            return;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteContents(c);
                c.delete();
            }
        }
    }

    private static String formatSize(long size) {
        if (size < 1024)
            return size + "B";
        double kb = size / 1024.0;
        if (kb < 1024)
            return String.format(Locale.US, "%.1fKB", kb);
        double mb = kb / 1024;
        if (mb < 1024)
            return String.format(Locale.US, "%.1fMB", mb);
        return String.format(Locale.US, "%.1fGB", mb / 1024);
    }
}
