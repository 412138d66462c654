/*
 * Represents one audio track. Its catalogue data and download progress live in the audio table,
 * and the current account's state lives in account_audio, keyed by AccountTab.sAccountId at call
 * time. Both constructors fill the per-account fields through syncAccountInfo. Most setters assign
 * the field, then update an existing row when the value differs or insert a full row built from
 * the current fields. uploadAmount sends accumulated play time to the server and resets it after a
 * successful response.
 */
package net.brarerio.ghostworld.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.VolleyError;
import com.norroro.network.volley.Callback;
import com.norroro.network.volley.Network;

import java.io.Serializable;
import java.util.Map;

import net.brarerio.ghostworld.App;
import net.brarerio.ghostworld.account.AccountTab;
import net.brarerio.ghostworld.utils.Constants;
import net.brarerio.ghostworld.utils.MyLogger;
import net.brarerio.ghostworld.utils.Utils;

import org.json.JSONObject;

public class Audio implements Serializable {
    private static final String TAG = "Audio";
    /**
     * Values for the state field and the account_audio state column; STATE_DEFAULT is also what a
     * new instance holds before any account row is read.
     */
    public static final int STATE_DEFAULT = 0;
    public static final int STATE_DOWNLOAD = 1;

    public int id;
    public String name;
    public String url;
    public int albumId;
    public int size;
    public int download;

    public Album album;

    /**
     * 以下字段和当前登录的账号有关
     */
    public double played;
    public int favorite;
    public int state = STATE_DEFAULT;
    public long amount;

    /**
     * Reads columns by index in audio table order (id, name, url, album_id, size, download), as
     * readLocal's all-column query returns them, then overlays per-account data.
     */
    public Audio(Cursor cursor) {
        id = cursor.getInt(0);
        name = cursor.getString(1);
        url = cursor.getString(2);
        albumId = cursor.getInt(3);
        size = cursor.getInt(4);
        download = cursor.getInt(5);
        syncAccountInfo();
    }

    public Audio(JSONObject json) {
        id = json.optInt("id");
        name = json.optString("name");
        url = json.optString("url");
        albumId = json.optInt("album_id");
        // Size and download come only from the local table, not from the JSON, so progress already
        // stored for this id survives a fresh server response. For a new id, save() inserts the
        // row and both fields stay 0.
        SQLiteDatabase db = DbHelper.getDb(App.sApp);
        Cursor cursor = db.query(DbHelper.TABLE_AUDIO, new String[]{"size", "download"},
                "id=" + id, null, null, null, null);
        if (cursor.moveToNext()) {
            size = cursor.getInt(0);
            download = cursor.getInt(1);
        } else {
            save();
        }
        cursor.close();
        syncAccountInfo();
    }

    public void setPlayed(double played) {
        this.played = played;
        SQLiteDatabase db = DbHelper.getDb(App.sApp);
        String[] whereArgs = new String[]{String.valueOf(id), String.valueOf(AccountTab.sAccountId)};
        Cursor cursor = db.query(DbHelper.TABLE_ACCOUNT_AUDIO, new String[]{"played"},
                "audio_id=? and account_id=?", whereArgs, null, null, null);
        // If the account has no row yet, insertAccountInfo writes all current fields, including
        // the played value just assigned, so no separate update is needed.
        if (cursor.moveToNext()) {
            double p = cursor.getDouble(0);
            if (p != played) {
                ContentValues values = new ContentValues(1);
                values.put("played", played);
                db.update(DbHelper.TABLE_ACCOUNT_AUDIO, values, "audio_id=? and account_id=?", whereArgs);
            }
        } else {
            insertAccountInfo();
        }
        cursor.close();
    }

    public void setFavorite(int favorite) {
        this.favorite = favorite;
        SQLiteDatabase db = DbHelper.getDb(App.sApp);
        String[] whereArgs = new String[]{String.valueOf(id), String.valueOf(AccountTab.sAccountId)};
        Cursor cursor = db.query(DbHelper.TABLE_ACCOUNT_AUDIO, new String[]{"favorite"},
                "audio_id=? and account_id=?", whereArgs, null, null, null);
        if (cursor.moveToNext()) {
            int f = cursor.getInt(0);
            if (f != favorite) {
                ContentValues values = new ContentValues(1);
                values.put("favorite", favorite);
                db.update(DbHelper.TABLE_ACCOUNT_AUDIO, values, "audio_id=? and account_id=?", whereArgs);
            }
        } else {
            insertAccountInfo();
        }
        cursor.close();
    }

    public void setState(int state) {
        this.state = state;
        SQLiteDatabase db = DbHelper.getDb(App.sApp);
        String[] whereArgs = new String[]{String.valueOf(id), String.valueOf(AccountTab.sAccountId)};
        Cursor cursor = db.query(DbHelper.TABLE_ACCOUNT_AUDIO, new String[]{"state"},
                "audio_id=? and account_id=?", whereArgs, null, null, null);
        if (cursor.moveToNext()) {
            int s = cursor.getInt(0);
            if (s != state) {
                ContentValues values = new ContentValues(1);
                values.put("state", state);
                db.update(DbHelper.TABLE_ACCOUNT_AUDIO, values, "audio_id=? and account_id=?", whereArgs);
            }
        } else {
            insertAccountInfo();
        }
        cursor.close();
    }

    /**
     * Only updates an existing account_audio row; with no row for this audio and account, nothing
     * is written.
     */
    public void setFailureCount(int failureCount) {
        SQLiteDatabase db = DbHelper.getDb(App.sApp);
        String[] whereArgs = new String[]{String.valueOf(id), String.valueOf(AccountTab.sAccountId)};
        ContentValues values = new ContentValues(1);
        values.put("failure_count", failureCount);
        db.update(DbHelper.TABLE_ACCOUNT_AUDIO, values, "audio_id=? and account_id=?", whereArgs);
    }

    /**
     * Expects an account_audio row to exist for this audio and the current account, and returns
     * its failure_count, which the table defaults to 0.
     */
    public int getFailureCount() {
        SQLiteDatabase db = DbHelper.getDb(App.sApp);
        String[] whereArgs = new String[]{String.valueOf(id), String.valueOf(AccountTab.sAccountId)};
        Cursor cursor = db.query(DbHelper.TABLE_ACCOUNT_AUDIO, new String[]{"failure_count"},
                "audio_id=? and account_id=?", whereArgs, null, null, null);
        cursor.moveToNext();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    public void setFailure(String failure) {
        SQLiteDatabase db = DbHelper.getDb(App.sApp);
        String[] whereArgs = new String[]{String.valueOf(id), String.valueOf(AccountTab.sAccountId)};
        ContentValues values = new ContentValues(1);
        values.put("failure", failure);
        db.update(DbHelper.TABLE_ACCOUNT_AUDIO, values, "audio_id=? and account_id=?", whereArgs);
    }

    public String getFailure() {
        SQLiteDatabase db = DbHelper.getDb(App.sApp);
        String[] whereArgs = new String[]{String.valueOf(id), String.valueOf(AccountTab.sAccountId)};
        Cursor cursor = db.query(DbHelper.TABLE_ACCOUNT_AUDIO, new String[]{"failure"},
                "audio_id=? and account_id=?", whereArgs, null, null, null);
        cursor.moveToNext();
        String failure = cursor.getString(0);
        cursor.close();
        return failure;
    }

    /**
     * Writes the audio table, which all accounts share, so size and download are not per account.
     */
    public void setSize(int size) {
        this.size = size;
        SQLiteDatabase db = DbHelper.getDb(App.sApp);
        ContentValues values = new ContentValues(1);
        values.put("size", size);
        db.update(DbHelper.TABLE_AUDIO, values, "id=" + id, null);
    }

    public void setDownload(int download) {
        this.download = download;
        SQLiteDatabase db = DbHelper.getDb(App.sApp);
        ContentValues values = new ContentValues(1);
        values.put("download", download);
        db.update(DbHelper.TABLE_AUDIO, values, "id=" + id, null);
    }

    /**
     * For the default account the value is kept only in memory and never stored; uploadAmount also
     * skips that account.
     */
    public void setAmount(long amount) {
        this.amount = amount;
        if (AccountTab.sAccountId == Constants.DEFAULT_ACCOUNT_ID) {
            return;
        }
        SQLiteDatabase db = DbHelper.getDb(App.sApp);
        String[] whereArgs = new String[]{String.valueOf(id), String.valueOf(AccountTab.sAccountId)};
        Cursor cursor = db.query(DbHelper.TABLE_ACCOUNT_AUDIO, new String[]{"playing_amount"},
                "audio_id=? and account_id=?", whereArgs, null, null, null);
        if (cursor.moveToNext()) {
            long t = cursor.getLong(0);
            if (t != amount) {
                ContentValues values = new ContentValues(1);
                values.put("playing_amount", amount);
                db.update(DbHelper.TABLE_ACCOUNT_AUDIO, values, "audio_id=? and account_id=?", whereArgs);
            }
        } else {
            insertAccountInfo();
        }
        cursor.close();
    }

    /**
     * Refreshes only download and size from the audio table, leaving both fields unchanged when
     * the row is missing.
     */
    public void syncDownloadInfo() {
        SQLiteDatabase db = DbHelper.getDb(App.sApp);
        Cursor cursor = db.query(DbHelper.TABLE_AUDIO, new String[]{
                        "download", "size"},
                "id=" + id, null, null, null, null, null);
        if (cursor.moveToNext()) {
            download = cursor.getInt(0);
            size = cursor.getInt(1);
        }
        cursor.close();
    }

    /**
     * When the current account has no row, the fields keep their present values, e.g. played 0 and
     * STATE_DEFAULT on a new instance.
     */
    public void syncAccountInfo() {
        int accountId = AccountTab.sAccountId;
        SQLiteDatabase db = DbHelper.getDb(App.sApp);
        Cursor cursor = db.query(DbHelper.TABLE_ACCOUNT_AUDIO, new String[]{
                        "played", "favorite", "state", "playing_amount"},
                "audio_id=? and account_id=?", new String[]{String.valueOf(id), String.valueOf(accountId)},
                null, null, null);
        if (cursor.moveToNext()) {
            played = cursor.getDouble(0);
            favorite = cursor.getInt(1);
            state = cursor.getInt(2);
            amount = cursor.getLong(3);
        }
        cursor.close();
    }


    /**
     * Insert-only by id, writing id, name, url and album_id; size and download take the table
     * defaults of 0.
     */
    public void save() {
        SQLiteDatabase db = DbHelper.getDb(App.sApp);
        Cursor cursor = db.query(DbHelper.TABLE_AUDIO, new String[]{"id"}, "id=" + id, null, null, null, null);
        if (!cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("name", name);
            values.put("url", url);
            values.put("album_id", albumId);
            db.insert(DbHelper.TABLE_AUDIO, null, values);
        }
        cursor.close();
    }

    /**
     * Writes every per-account field in one row; the setters call it only after their query found
     * no row for this audio and account.
     */
    private void insertAccountInfo() {
        SQLiteDatabase db = DbHelper.getDb(App.sApp);
        ContentValues values = new ContentValues(3);
        values.put("audio_id", id);
        values.put("account_id", AccountTab.sAccountId);
        values.put("played", played);
        values.put("favorite", favorite);
        values.put("state", state);
        values.put("playing_amount", amount);
        try {
            db.insert(DbHelper.TABLE_ACCOUNT_AUDIO, null, values);
        } catch (SQLiteConstraintException e) {
            MyLogger.e(TAG, String.format("duplicate insertion account=%d, audio=%d", AccountTab.sAccountId, id));
        }
    }

    /**
     * Returns null when no audio row has this id; otherwise the result also carries the current
     * account's data.
     */
    public static Audio readLocal(int id) {
        SQLiteDatabase db = DbHelper.getDb(App.sApp);
        Cursor cursor = db.query(DbHelper.TABLE_AUDIO, null, "id=" + id, null, null, null, null);
        Audio audio = null;
        if (cursor.moveToNext()) {
            audio = new Audio(cursor);
        }
        cursor.close();
        return audio;
    }

    /**
     * Keeps this instance to one upload at a time; it is cleared in the response callback whether
     * or not the request failed.
     */
    private boolean isUploadingAmount;

    /**
     * Skips when there is nothing to send, for the default account, or while a previous upload is
     * pending.
     */
    public void uploadAmount() {
        if (amount == 0 || AccountTab.sAccountId == Constants.DEFAULT_ACCOUNT_ID || isUploadingAmount) {
            return;
        }
        isUploadingAmount = true;
        // amount is treated as milliseconds: 65400 sends seconds=65, with the remaining 400
        // dropped by integer division.
        final long newAmount = amount / 1000;
        Network.postSilently(String.format("https://media.example/api/v3/listeners/audios/%d/play_time", id),
                Utils.createParams("seconds", newAmount), new Callback() {
                    @Override
                    public void onResponse(JSONObject rsp, Map<String, String> headers, VolleyError error) {
                        isUploadingAmount = false;
                        if (error == null) {
                            // On success the in-memory and stored amount are reset to 0 through
                            // setAmount; on error they are kept, so a later call sends the same
                            // total again.
                            setAmount(0);
                        }
                    }
                });
    }

}
