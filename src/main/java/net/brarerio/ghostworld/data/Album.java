/*
 * Holds one album's catalogue data and the current account's per-album settings, and moves them
 * between a server JSON object, the local album table and the account_album table. The JSON
 * constructor builds an instance from a response, save() inserts it into the album table, and
 * readLocal with the Cursor constructor reads it back by column position. Per-account values
 * (favorite, reverse order, purchase date) are loaded by sync() and written by the setters, which
 * update an existing account_album row or insert a new one.
 */
package net.brarerio.ghostworld.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.Serializable;

import net.brarerio.ghostworld.App;
import net.brarerio.ghostworld.utils.Utils;

import org.json.JSONObject;

public class Album implements Serializable {
    public int id;
    public String name;
    public String cover;
    public String thumb;
    public String writers;
    public String readers;
    public String desc;
    public String price;
    public boolean isVipContent;

    public int favorite;
    public boolean isReverse;
    public String purchaseDate;

    /**
     * Missing keys fall back to the optInt/optString defaults of 0 and empty string. Cover and
     * thumb stay null when the response has no cover object; otherwise the host is put in front of
     * each path to make an absolute URL.
     */
    public Album(JSONObject json) {
        id = json.optInt("id");
        name = json.optString("name");
        JSONObject cov = json.optJSONObject("cover");
        if (cov != null) {
            cover = "https://media.example" + cov.optString("original");
            thumb = "https://media.example" + cov.optString("thumb");
        }

        writers = Utils.toString(json.optJSONArray("writers"));
        readers = Utils.toString(json.optJSONArray("readers"));
        desc = json.optString("description");
        boolean isFree = json.optBoolean("is_free");
        if (isFree) {
            // A null price marks the album as free; otherwise price is the iap_price string as
            // sent.
            price = null;
        } else {
            price = json.optString("iap_price");

        }
        isVipContent = json.optBoolean("is_vip_content");
    }

    /**
     * Reads columns by index, so the cursor's columns must be in album table order: id, name,
     * cover, thumb, writers, readers, description, price, is_vip_content. readLocal queries all
     * columns to meet this.
     */
    public Album(Cursor cursor) {
        id = cursor.getInt(0);
        name = cursor.getString(1);
        cover = cursor.getString(2);
        thumb = cursor.getString(3);
        writers = cursor.getString(4);
        readers = cursor.getString(5);
        desc = cursor.getString(6);
        price = cursor.getString(7);
        isVipContent = cursor.getInt(8) == 1;
    }

    /**
     * Loads this account's favorite, reverse and purchase date into the fields and returns true,
     * or returns false and leaves the fields untouched when the account has no row for this album.
     */
    public boolean sync(int accountId) {
        SQLiteDatabase db = DbHelper.getDb(App.sApp);

        Cursor cursor = db.query(DbHelper.TABLE_ACCOUNT_ALBUM, new String[]{
                        "favorite", "is_reverse", "purchase_date"},
                "album_id=? and account_id=?", new String[]{String.valueOf(id), String.valueOf(accountId)},
                null, null, null);
        boolean exists = false;
        if (cursor.moveToNext()) {
            favorite = cursor.getInt(0);
            isReverse = cursor.getInt(1) == 1;
            purchaseDate = cursor.getString(2);
            exists = true;
        }
        cursor.close();

        return exists;
    }

    public void save() {
        SQLiteDatabase db = DbHelper.getDb(App.sApp);
        // Insert-only: an existing row is left as is, so later changes to name, cover or price are
        // not written by this method.
        Cursor cursor = db.query(DbHelper.TABLE_ALBUM, new String[]{"id"}, "id=" + id, null, null, null, null);
        if (!cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("name", name);
            values.put("cover", cover);
            values.put("thumb", thumb);
            values.put("writers", writers);
            values.put("readers", readers);
            values.put("description", desc);
            values.put("price", price);
            values.put("is_vip_content", isVipContent ? 1 : 0);
            db.insert(DbHelper.TABLE_ALBUM, null, values);
        }
        cursor.close();
    }

    public void setFavorite(int favorite, int accountId) {
        this.favorite = favorite;
        setValue("favorite", favorite, accountId);

    }

    public void setReverse(boolean isReverse, int accountId) {
        this.isReverse = isReverse;
        setValue("is_reverse", isReverse ? 1 : 0, accountId);
    }

    public void setPurchaseDate(String purchaseDate, int accountId) {
        SQLiteDatabase db = DbHelper.getDb(App.sApp);
        String[] whereArgs = new String[]{String.valueOf(id), String.valueOf(accountId)};
        Cursor cursor = db.query(DbHelper.TABLE_ACCOUNT_ALBUM, new String[]{"purchase_date"},
                "album_id=? and account_id=?", whereArgs, null, null, null);
        if (cursor.moveToNext()) {
            String date = cursor.getString(0);
            // TextUtils.equals treats two nulls as equal, so a stored null and a null argument
            // cause no update.
            if (!TextUtils.equals(date, purchaseDate)) {
                ContentValues values = new ContentValues(1);
                values.put("purchase_date", purchaseDate);
                db.update(DbHelper.TABLE_ACCOUNT_ALBUM, values, "album_id=? and account_id=?", whereArgs);
            }
        } else {
            // With no existing row, an empty or null date inserts nothing, so no account_album row
            // is created just to record an absent purchase.
            if (!TextUtils.isEmpty(purchaseDate)) {
                ContentValues values = new ContentValues();
                values.put("account_id", accountId);
                values.put("album_id", id);
                values.put("favorite", favorite);
                values.put("is_reverse", isReverse ? 1 : 0);
                values.put("purchase_date", purchaseDate);
                db.insert(DbHelper.TABLE_ACCOUNT_ALBUM, null, values);
            }
        }
        cursor.close();
        this.purchaseDate = purchaseDate;
    }

    /**
     * When a row exists, only the named column is compared and updated if it differs. When none
     * exists, a full row is inserted from the current favorite and isReverse fields, which is why
     * setFavorite and setReverse assign their field before calling this.
     */
    public void setValue(String key, int value, int accountId) {
        SQLiteDatabase db = DbHelper.getDb(App.sApp);
        String[] whereArgs = new String[]{String.valueOf(id), String.valueOf(accountId)};
        Cursor cursor = db.query(DbHelper.TABLE_ACCOUNT_ALBUM, new String[]{key},
                "album_id=? and account_id=?", whereArgs, null, null, null);
        if (cursor.moveToNext()) {
            int v = cursor.getInt(0);
            if (v != value) {
                ContentValues values = new ContentValues(1);
                values.put(key, value);
                db.update(DbHelper.TABLE_ACCOUNT_ALBUM, values, "album_id=? and account_id=?", whereArgs);
            }
        } else {
            ContentValues values = new ContentValues();
            values.put("account_id", accountId);
            values.put("album_id", id);
            values.put("favorite", favorite);
            values.put("is_reverse", isReverse ? 1 : 0);
            db.insert(DbHelper.TABLE_ACCOUNT_ALBUM, null, values);
        }
        cursor.close();
    }


    /**
     * Returns null when the album table has no row with this id.
     */
    public static Album readLocal(int id) {
        SQLiteDatabase db = DbHelper.getDb(App.sApp);
        Cursor cursor = db.query(DbHelper.TABLE_ALBUM, null, "id=" + id, null, null, null, null);
        Album album = null;
        if (cursor.moveToNext()) {
            album = new Album(cursor);
        }
        cursor.close();
        return album;
    }
}
