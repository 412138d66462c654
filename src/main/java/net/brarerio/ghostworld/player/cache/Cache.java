/*
 * Maps a URL to a directory under the given files directory, named after the URL with each slash
 * turned into an underscore. The constructor picks up the cached data file and a parsed list of
 * piece numbers when they exist there. Nothing is created on disk, and any part that is absent
 * stays null.
 */
package net.brarerio.ghostworld.player.cache;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class Cache {
    private static final String DIR = "caches/";

    /**
     * 缓存文件名
     */
    private static final String CACHE_FILE = "cache";

    /**
     * 碎片信息
     */
    private static final String CACHE_PIECES = "pieces";

    private String mUrl;

    private File mDir;

    private File mFile;

    private ArrayList<Integer> mPieces;

    /**
     * When the directory is missing or is a plain file, the constructor returns early and both
     * mFile and mPieces stay null.
     */
    public Cache(String url, File filesDir) {
        this.mUrl = url;
        String key = getFileName(mUrl);
        mDir = new File(filesDir, DIR + key);
        if (!mDir.exists() || !mDir.isDirectory()) {
            return;
        }
        File file = new File(mDir, CACHE_FILE);
        if (file.exists()) {
            mFile = file;
        }
        File piecesFile = new File(mDir, CACHE_PIECES);
        if (piecesFile.exists()) {
            mPieces = getPieces(piecesFile);
        }
    }

    /**
     * 获取文件中第一个数开始的数字
     */
    private ArrayList<Integer> getPieces(File piecesFile) {
        // Digits build up a number that is added only when a non-digit follows it, so "3,17\n"
        // gives [3, 17], "3,17" gives only [3], and runs of separators add nothing.
        ArrayList<Integer> pieces = new ArrayList<>();
        FileReader fr = null;
        try {
            fr = new FileReader(piecesFile);
            int num = -1;
            int ch = fr.read();
            while (ch != -1) {
                boolean isNumber = ch >= '0' && ch <= '9';
                if (num == -1) {
                    if (isNumber) {
                        num = ch - '0';
                    }
                } else {
                    if (isNumber) {
                        num = num * 10;
                        num += ch - '0';
                    } else {
                        pieces.add(num);
                        num = -1;
                    }
                }
                ch = fr.read();
            }
        } catch (IOException e) {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException ignore) {
                }
            }
            return null;
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException ignore) {
                }
            }
        }
        // Fewer than two numbers, an empty file included, give null rather than a list, so callers
        // see null for both a missing and a too-short pieces file.
        return pieces.size() > 1 ? pieces : null;
    }

    /**
     * For example "a/b/c" becomes "a_b_c"; the slash has no special meaning as a regular
     * expression, so it matches literally.
     */
    private static String getFileName(String str) {
        return str.replaceAll("/", "_");
    }
}
