/*
 * Defines the SQLite schema for audio, albums, collections, per-account album and audio data, and
 * play history, and supplies one shared writable database. A fresh install runs every create
 * statement. An upgrade from below version 4 drops and recreates all tables and removes downloaded
 * files. Later upgrades apply, in order, each step whose version the old schema lacks.
 */
package net.brarerio.ghostworld.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.brarerio.ghostworld.utils.download.FilePool;

public class DbHelper extends SQLiteOpenHelper {
    public static final String TABLE_AUDIO = "audio";
    private static final String TABLE_AUDIO_SQL = "create TABLE audio (\n" +
            "  id int primary key,\n" +
            "  name text,\n" +
            "  url  text,\n" +
            "  album_id int,\n" +
            "  size int default 0,\n" +
            "  download int default 0)";

    public static final String TABLE_ALBUM = "album";
    private static final String TABLE_ALBUM_SQL = "create TABLE album (\n" +
            "  id int primary key,\n" +
            "  name text,\n" +
            "  cover text,\n" +
            "  thumb text,\n" +
            "  writers text,\n" +
            "  readers text,\n" +
            "  description text,\n" +
            "  price text,\n" +
            "  is_vip_content int default 0\n" +
            ")";

    public static final String TABLE_COLLECTION = "collection";
    /**
     * The unique constraints on this table and the account tables allow at most one row per key
     * combination, e.g. one account_audio row per account and audio.
     */
    private static final String TABLE_COLLECTION_SQL = "create TABLE collection (\n" +
            "  account_id int,\n" +
            "  name text,\n" +
            "  audio_id int,\n" +
            "  sort int,\n" +
            "  unique (account_id, name, audio_id))";

    public static final String TABLE_ACCOUNT_ALBUM = "account_album";
    private static final String TABLE_ACCOUNT_ALBUM_SQL = "create TABLE account_album (\n" +
            "  account_id int,\n" +
            "  album_id int,\n" +
            "  favorite int, \n" +
            "  is_reverse  int, \n" +
            "  purchase_date  text, \n" +
            "  unique (account_id, album_id))";

    public static final String TABLE_ACCOUNT_AUDIO = "account_audio";
    private static final String TABLE_ACCOUNT_AUDIO_SQL = "create TABLE account_audio (\n" +
            "  account_id int,\n" +
            "  audio_id int,\n" +
            "  played real, \n" +
            "  favorite int, \n" +
            "  state int, \n" +
            "  failure_count int default 0, \n" +
            "  failure text, \n" +
            "  playing_amount int default 0, \n" +
            "  unique (account_id, audio_id))";

    public static final String TABLE_PLAY_HISTORY = "play_history";
    private static final String TABLE_TABLE_PLAY_HISTORY_SQL = "create TABLE play_history (\n" +
            "  account_id int,\n" +
            "  audio_id int,\n" +
            "  played_at text,\n" +
            "  play_list text,\n" +
            "  unique (account_id, audio_id))";

    /**
     * Raising this value triggers onUpgrade for existing databases, and each new schema change
     * needs a matching step there.
     */
    private static final int VERSION = 8;

    public DbHelper(Context context, String dbName) {
        super(context, dbName, null, VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_ALBUM_SQL);
        db.execSQL(TABLE_AUDIO_SQL);
        db.execSQL(TABLE_COLLECTION_SQL);
        db.execSQL(TABLE_ACCOUNT_ALBUM_SQL);
        db.execSQL(TABLE_ACCOUNT_AUDIO_SQL);
        db.execSQL(TABLE_TABLE_PLAY_HISTORY_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Returns after rebuilding, because onCreate already produces the current schema and the
        // later alter steps would fail on columns that already exist.
        if (oldVersion < 4) {
            db.execSQL("drop table if exists album");
            db.execSQL("drop table if exists audio");
            db.execSQL("drop table if exists collection");
            db.execSQL("drop table if exists account_album");
            db.execSQL("drop table if exists account_audio");
            db.execSQL("drop table if exists play_history");
            onCreate(db);

            //删除已下载的文件
            FilePool.deleteDirOrFile(FilePool.getDir());

            return;
        }
        // Steps are not exclusive: a database at version 5 runs the version 6, 7 and 8 steps in
        // sequence.
        if (oldVersion < 5) {
            db.execSQL("alter table account_album add column is_reverse int");
        }
        if (oldVersion < 6) {
            db.execSQL("alter table account_album add column purchase_date text");
            db.execSQL("alter table album add column is_vip_content int default 0");
        }

        // play_history is recreated rather than altered, so its rows are discarded.
        if (oldVersion < 7) {
            db.execSQL("drop table if exists play_history");
            db.execSQL(TABLE_TABLE_PLAY_HISTORY_SQL);
        }

        if (oldVersion < 8) {
            db.execSQL("alter table account_audio add column playing_amount int default 0");
        }
    }

    public static SQLiteDatabase sDb;

    /**
     * Lazily opens one database named media.db and caches it in sDb for all later callers; the
     * context is used only on the first call.
     */
    public static SQLiteDatabase getDb(Context context) {
        if (sDb == null) {
            sDb = new DbHelper(context, "media.db").getWritableDatabase();
        }
        return sDb;
    }
}
