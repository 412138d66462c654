/*
 * Static helpers shared by the app's screens: they fill views from JSON, build dialogs, compute
 * digests, and read and write per-account state in shared preferences and the local SQLite
 * database. Most database helpers filter by the static AccountTab.sAccountId, and getAccountSp
 * picks a preference file named after the id stored in the "sys" preferences, so both must agree
 * on the signed-in account. The code that resolves playing audio decodes one int: an album id when
 * it is zero or more, -2 for the saved playlist and -3 for the saved collection. onLogout resets
 * this shared account state, and uploadPlayedTime sends locally accumulated play time to the
 * server one audio at a time.
 */
package net.brarerio.ghostworld.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.norroro.network.volley.Callback;
import com.norroro.network.volley.Network;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;

import net.brarerio.ghostworld.App;
import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.Tab;
import net.brarerio.ghostworld.account.AccountTab;
import net.brarerio.ghostworld.account.CoinTab;
import net.brarerio.ghostworld.account.PersonalInfoTab;
import net.brarerio.ghostworld.data.Album;
import net.brarerio.ghostworld.data.Audio;
import net.brarerio.ghostworld.data.DbHelper;
import net.brarerio.ghostworld.player.PlayerService;
import net.brarerio.ghostworld.utils.download.Downloader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {


    /**
     * Hashes the string's bytes in the platform default charset with SHA-256 and returns the
     * 32-byte digest as Base64 with no line breaks (44 characters); returns null if the algorithm
     * is unavailable, because the exception is swallowed.
     */
    public static String getSha256(String value) {
        String encoded = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = value.getBytes();
            byte[] data = digest.digest(bytes);
            encoded = Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (GeneralSecurityException ex) {
        }
        return encoded;
    }

    public static void setText(View v, int id, String s) {
        TextView tv = (TextView) v.findViewById(id);
        tv.setText(s);
    }

    /**
     * A null or empty array shows a fixed placeholder text instead of leaving the view blank or
     * showing null.
     */
    public static void setText(View v, int id, JSONArray array) {
        TextView tv = (TextView) v.findViewById(id);
        if (array == null || array.length() == 0) {
            tv.setText("未知");
        } else {
            String text = toString(array);
            tv.setText(text);
        }
    }

    /**
     * Joins the "name" field of each object in the array with single spaces, e.g.
     * [{"name":"A"},{"name":"B"}] gives "A B"; a missing name adds an empty string, and an empty
     * or null array gives null rather than "".
     */
    public static String toString(JSONArray array) {
        String result;
        if (array == null || array.length() == 0)
            result = null;
        else {
            // The builder is seeded with the first name so the loop can put the separator before
            // each later name, which leaves no trailing space.
            StringBuilder sb = new StringBuilder(
                    array.optJSONObject(0).optString("name"));
            for (int i = 1; i < array.length(); i++) {
                sb.append(" ");
                sb.append(array.optJSONObject(i).optString("name"));
            }
            result = sb.toString();
        }
        return result;
    }

    /**
     * Loads the image at the JSON "original" path through the shared ImageLoader, or shows the
     * default drawable when json is null.
     */
    public static void setImage(View v, int id, JSONObject json) {
        ImageView iv = (ImageView) v.findViewById(id);
        if (json == null) {
            iv.setImageResource(R.drawable.default_img);
        } else {
            String s = json.optString("original");

            MyLogger.i("setAvatar", "convert: String==" + s);
            // The path is prefixed with the server base as is, so it must already start with a
            // slash to form a valid address.
            s = "https://app3.audio-api.example" + s;
            MyLogger.i("setAvatar", "convert: setImage==" + s);
            ImageLoader.getInstance().displayImage(s, iv);
        }
    }

    /**
     * Like setImage, but uses the avatar default drawable and App.sAvatarOptions, and normalises
     * the path separator.
     */
    public static void setAvatar(View v, int id, JSONObject json) {
        ImageView iv = (ImageView) v.findViewById(id);
        if (json == null) {
            iv.setImageResource(R.drawable.avatar_default);
        } else {

            String s = json.optString("original");
            MyLogger.i("setAvatar", "convert:setAvatar  String==" + s);

            // Only a path without a leading slash gets one inserted, e.g. "img/a.png" becomes base
            // + "/img/a.png", while "/img/a.png" is appended directly, so no double slash appears.
            if (s.startsWith("/")) {
                s = "https://app3.audio-api.example" + s;
            } else {
                s = "https://app3.audio-api.example/" + s;
            }

            MyLogger.i("setAvatar", "convert: setAvatar==" + s);

            ImageLoader.getInstance().displayImage(s, iv, App.sAvatarOptions);
        }
    }

    /**
     * Same loading as setAvatar, but the click listener is attached only when json is non-null, so
     * the default avatar stays unclickable.
     */
    public static void setAvatarOnClickListener(View v, int id, JSONObject json,
                                                View.OnClickListener listener) {

        ImageView iv = (ImageView) v.findViewById(id);
        if (json == null) {
            iv.setImageResource(R.drawable.avatar_default);
        } else {

            String s = json.optString("original");

            if (s.startsWith("/")) {
                s = "https://app3.audio-api.example" + s;
            } else {
                s = "https://app3.audio-api.example/" + s;
            }

            ImageLoader.getInstance().displayImage(s, iv, App.sAvatarOptions);
            iv.setOnClickListener(listener);
        }
    }

    /**
     * The input is divided by 1,000,000 to get whole seconds, so the caller must pass
     * microseconds; e.g. 125,000,000 gives 125 s, which formats as "2:05".
     */
    public static String formatTime(long time) {

        int seconds = (int) (time / 1000000);
        int min = seconds / 60;
        int sec = seconds % 60;

        // %02d pads seconds to two digits; minutes are not wrapped into hours, so 3,700 s shows as
        // "61:40".
        return String.format("%d:%02d", min, sec);
    }

    public static void toast(Context context, String error) {
        Toast t = Toast.makeText(context, error, Toast.LENGTH_SHORT);
        t.setGravity(Gravity.CENTER, 0, 0);
        t.show();
    }

    /**
     * Gives a title-less dialog pinned to the bottom of the window with a transparent background,
     * so only its content view draws; the caller must set the content and show it.
     */
    public static Dialog createBottomSlideDialog(Context context) {
        Dialog dialog = new Dialog(context, R.style.BottomSlideDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        return dialog;
    }

    /**
     * Builds a dialog from the dialog_confirm layout that cannot be dismissed by touching outside;
     * the caller wires the ok and cancel buttons and shows it.
     */
    public static Dialog createConfirmDialog(Context context,
                                             String title, String msg) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm);
        dialog.setCanceledOnTouchOutside(false);


        // The title view is made visible only when a non-empty title is given, so null or ""
        // leaves it in the layout's default state.
        if (!TextUtils.isEmpty(title)) {
            TextView tv = (TextView) dialog.findViewById(R.id.tv_title);
            tv.setText(title);
            tv.setVisibility(View.VISIBLE);
        }

        TextView tv = (TextView) dialog.findViewById(R.id.tv_message);
        tv.setText(msg);
        return dialog;
    }

    /**
     * Confirm dialog with a fixed title whose ok button, relabelled, opens CoinTab with host as
     * the tab to return to; cancel only dismisses. The caller must call show().
     */
    public static Dialog createRechargeDialog(final HomeActivity activity,
                                              final Tab host, String msg) {
        final Dialog dialog = createConfirmDialog(activity, "兑换失败", msg);

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tv_ok:
                        activity.setTab(new CoinTab(activity, host));
                        dialog.dismiss();
                        break;
                    case R.id.tv_cancel:

                        dialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        };

        TextView tv = (TextView) dialog.findViewById(R.id.tv_ok);
        tv.setText("充值");
        tv.setOnClickListener(listener);
        dialog.findViewById(R.id.tv_cancel).setOnClickListener(listener);

        return dialog;
    }

    /**
     * On ok it opens the personal-info screen through PersonalInfoTab.newInstance; on cancel it
     * switches to a new AccountTab. Both paths dismiss the dialog, and the caller must show it.
     */
    public static Dialog createDialog(final HomeActivity activity,
                                      String title, String msg, String confirm) {
        final Dialog dialog = createConfirmDialog(activity, title, msg);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tv_ok:
                        PersonalInfoTab.newInstance(activity);
                        dialog.dismiss();
                        break;
                    case R.id.tv_cancel:
                        activity.setTab(new AccountTab());
                        dialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        };

        TextView tv = (TextView) dialog.findViewById(R.id.tv_ok);
        tv.setText(confirm);
        tv.setOnClickListener(listener);
        dialog.findViewById(R.id.tv_cancel).setOnClickListener(listener);

        return dialog;
    }


    /**
     * Behaves like createRechargeDialog, except the caller supplies the title and ok-button label.
     */
    public static Dialog createUserCoinsDialog(final HomeActivity activity,
                                               final Tab host, String title, String msg, String confirm) {
        final Dialog dialog = createConfirmDialog(activity, title, msg);

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tv_ok:
                        activity.setTab(new CoinTab(activity, host));
                        dialog.dismiss();
                        break;
                    case R.id.tv_cancel:

                        dialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        };

        TextView tv = (TextView) dialog.findViewById(R.id.tv_ok);
        tv.setText(confirm);
        tv.setOnClickListener(listener);
        dialog.findViewById(R.id.tv_cancel).setOnClickListener(listener);

        return dialog;
    }

    /**
     * Showing needs the target view itself, while hiding needs only its window token, so the view
     * must be attached to a window for the hide to work.
     */
    public static void setSoftInput(Context context, View view, boolean open) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        if (open)
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        else
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    /**
     * Treats the arguments as alternating key/value pairs, using String.valueOf on each key; e.g.
     * createParams("seconds", 30) gives {"seconds":30}. An even count is required, since an odd
     * count reads past the end of the array.
     */
    public static JSONObject createParams(Object... args) {
        JSONObject params = new JSONObject();

        // The whole loop sits in one try, so a JSONException from put stops the remaining pairs
        // from being added and returns the pairs stored so far.
        try {
            for (int i = 0; i < args.length; i += 2) {
                params.put(String.valueOf(args[i]), args[i + 1]);
            }
        } catch (JSONException ignore) {
        }

        return params;
    }

    /**
     * Collects an identifier, OS string, device model and a fixed note into a JSON object through
     * createParams.
     */
    @SuppressLint("HardwareIds")
    public static JSONObject getDeviceInfo(Context context) {
        String deviceId = null;

        // Without the phone-state permission getDeviceId throws SecurityException; it is logged
        // and the identifier falls back to Build.SERIAL below, as it does when the id is null or
        // empty.
        try {
            TelephonyManager manager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            if (manager != null)
                deviceId = manager.getDeviceId();
        } catch (SecurityException ex) {
            Log.e("Utils", "No permission to read deviceId");
        }

        if (TextUtils.isEmpty(deviceId))
            deviceId = Build.SERIAL;

        // The OS string has the form "<release>/<sdk level>", and the model is the brand and model
        // joined by a space.
        String os = String.format("%s/%d", Build.VERSION.RELEASE,
                Build.VERSION.SDK_INT);
        String model = String.format("%s %s", Build.BRAND, Build.MODEL);

        return Utils.createParams("identifier", deviceId,
                "os", os,
                "model", model,
                "note", "Android"
        );
    }

    /**
     * Returns the MD5 of the string's default-charset bytes as 32 lowercase hex characters via
     * toString(byte[]), or null if MD5 is unavailable.
     */
    public static String digestPhrase(String phrase) {
        String result = null;

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ignore) {
            return result;
        }

        byte[] value = digest.digest(phrase.getBytes());
        result = toString(value);

        return result;
    }

    /**
     * Formats each byte as two lowercase hex digits; Formatter treats negative bytes as unsigned,
     * so -1 gives "ff" and 10 gives "0a", and the output is always twice the input length.
     */
    public static String toString(byte[] value) {
        StringBuilder sb = new StringBuilder(value.length * 2);
        for (byte b : value)
            sb.append(String.format("%02x", b));

        return sb.toString();
    }


    /**
     * App-wide preferences file "sys"; it holds the current account "id" and the login fields that
     * onLogout removes.
     */
    public static SharedPreferences getSystemSp(Context context) {
        return context.getSharedPreferences("sys", Context.MODE_PRIVATE);
    }

    /**
     * Each account has its own preference file named by its numeric id, e.g. id 42 uses the file
     * "42"; when no id is stored, the file for Constants.DEFAULT_ACCOUNT_ID is used.
     */
    public static SharedPreferences getAccountSp(Context context) {
        int id = getSystemSp(context).getInt("id", Constants.DEFAULT_ACCOUNT_ID);
        String name = String.valueOf(id);
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Writes the playing-album code (see getAudioIdsOfAlbum) only when it changed, which avoids a
     * disk write on every call; -1 is the stored default meaning none.
     */
    public static void savePlayingAlbum(Context context, int playing) {
        SharedPreferences sp = getAccountSp(context);
        int previous = sp.getInt("playing_album", -1);
        if (playing != previous) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("playing_album", playing);
            editor.apply();
        }
    }

    public static int getPlayingAlbum(Context context) {
        return getAccountSp(context).getInt("playing_album", -1);
    }

    /**
     * Returns the id saved by savePlayingAudio, or -1 when nothing is playing.
     */
    public static int getPlayingAudio(Context context) {
        return getAccountSp(context).getInt("playing_audio", -1);
    }

    /**
     * Reads the current account's per-album order flag from account_album; a missing row, or any
     * value other than 1, counts as not reversed.
     */
    public static boolean isReverseOfAlbum(int album) {
        SQLiteDatabase db = DbHelper.getDb(App.sApp);
        boolean bool = false;
        String[] columns = {"is_reverse"};
        String selection = "album_id=? and account_id=?";
        String[] args = {String.valueOf(album), String.valueOf(AccountTab.sAccountId)};
        Cursor cursor = db.query("account_album", columns, selection, args, null, null, null);
        if (cursor.moveToNext()) {
            bool = cursor.getInt(0) == 1;
        }
        cursor.close();
        return bool;
    }

    /**
     * Returns audio ids for a playing code: an album (>= 0) by id in its stored order, -2 from the
     * comma-separated "playlist" preference, -3 from the named collection ordered by "sort"; any
     * other code, or no rows, gives null rather than an empty array.
     */
    public static int[] getAudioIdsOfAlbum(int playing) {
        int[] ids;
        if (playing >= 0) { // normal album
            SQLiteDatabase db = DbHelper.getDb(App.sApp);
            boolean isReverse = isReverseOfAlbum(playing);
            String[] columns = {"id"};
            String selection = "album_id=?";
            String[] args = {String.valueOf(playing)};
            Cursor cursor;
            // The reverse flag only switches the sort direction, e.g. album audios 3, 4, 5 come
            // back as [5, 4, 3] when reversed.
            if (isReverse) {
                String orderby = "id desc";
                cursor = db.query("audio", columns, selection, args, null, null, orderby);
            } else {
                String orderby = "id asc";
                cursor = db.query("audio", columns, selection, args, null, null, orderby);
            }

            if (cursor.getCount() == 0) {
                ids = null;
                cursor.close();
            } else {
                ids = new int[cursor.getCount()];

                int i = 0;
                while (cursor.moveToNext()) {
                    ids[i++] = cursor.getInt(0);
                }
                cursor.close();
            }
        } else if (playing == -2) { // play list
            SharedPreferences sp = getAccountSp(App.sApp);
            String playlist = sp.getString("playlist", null);
            if (playlist == null) {
                ids = null;
            } else {
                // Each comma-separated token must parse as an int; e.g. "7,3,9" gives [7, 3, 9],
                // and a blank or non-numeric token throws NumberFormatException.
                String[] strings = playlist.split(",");
                ids = new int[strings.length];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = Integer.parseInt(strings[i]);
                }
            }
        } else if (playing == -3) { // collection
            SharedPreferences sp = getAccountSp(App.sApp);
            String collection = sp.getString("playing_colleciton", null);
            if (collection == null) {
                ids = null;
            } else {
                SQLiteDatabase db = DbHelper.getDb(App.sApp);
                String[] columns = {"audio_id"};
                // Rows with a null audio_id are skipped, so a collection row without an audio adds
                // no id.
                String selection = "name=? and account_id=? and audio_id " +
                        "is not null";
                String[] args = { collection,
                        String.valueOf(AccountTab.sAccountId) };
                String orderby = "sort asc";
                Cursor cursor = db.query("collection", columns, selection, args,
                        null, null, orderby);

                if (cursor.getCount() == 0) {
                    ids = null;
                    cursor.close();
                } else {
                    ids = new int[cursor.getCount()];

                    int i = 0;
                    while (cursor.moveToNext()) {
                        ids[i++] = cursor.getInt(0);
                    }
                    cursor.close();
                }
            }
        } else {
            ids = null;
        }
        return ids;
    }

    /**
     * Returns full Audio objects for the same playing codes as getAudioIdsOfAlbum, each with its
     * album attached; unlike the id variant, a normal album is always in ascending id order and
     * its rows load only if the album exists locally. Unknown codes or missing data give an empty
     * list, never null.
     */
    public static ArrayList<Audio> getAudiosOfAlbum(int playing) {
        ArrayList<Audio> list = new ArrayList<>();

        if (playing >= 0) { // normal album
            Album album = Album.readLocal(playing);
            if (album != null) {
                SQLiteDatabase db = DbHelper.getDb(App.sApp);

                String selection = "album_id=?";
                String[] args = { String.valueOf(playing) };
                Cursor cursor;

                String orderby = "id asc";
                cursor = db.query("audio", null, selection, args, null,
                        null, orderby);

                while (cursor.moveToNext()) {
                    Audio audio = new Audio(cursor);
                    audio.album = album;
                    list.add(audio);
                }

                cursor.close();
            }
        } else if (playing == -2) { // play list
            SharedPreferences sp = getAccountSp(App.sApp);
            String playlist = sp.getString("playlist", null);
            if (playlist != null) {
                String[] strings = playlist.split(",");
                // Caches albums by id so that playlist entries from the same album read it from
                // storage once; audios not found locally are dropped.
                SparseArray<Album> albumCache = new SparseArray<>();
                Audio audio;
                for (String string : strings) {
                    int id = Integer.parseInt(string);
                    audio = Audio.readLocal(id);
                    if (audio != null) {
                        Album album = albumCache.get(audio.albumId);
                        if (album == null) {
                            album = Album.readLocal(audio.albumId);
                            albumCache.put(audio.albumId, album);
                        }
                        audio.album = album;
                        list.add(audio);
                    }
                }
            }
        } else if (playing == -3) { // collection
            SharedPreferences sp = getAccountSp(App.sApp);
            String collection = sp.getString("playing_colleciton", null);
            if (collection != null) {
                SQLiteDatabase db = DbHelper.getDb(App.sApp);
                // The left join returns the full audio row for each collection entry of the
                // current account, ordered by the collection's sort column.
                String sql = "select audio.* from collection left join audio on " +
                        "audio.id = collection.audio_id where collection.name=? " +
                        "and collection.audio_id is not null and collection" +
                        ".account_id = ? order by sort asc";
                String[] args = { collection,
                        String.valueOf(AccountTab.sAccountId) };
                Cursor cursor = db.rawQuery(sql, args);

                SparseArray<Album> albumCache = new SparseArray<>();
                Audio audio;
                while (cursor.moveToNext()) {
                    audio = new Audio(cursor);
                    Album album = albumCache.get(audio.albumId);
                    if (album == null) {
                        album = Album.readLocal(audio.albumId);
                        albumCache.put(audio.albumId, album);
                    }
                    audio.album = album;
                    list.add(audio);
                }
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Builds the album from server JSON, saves it locally, and returns its "audios" array as Audio
     * objects linked to that album, aligned with the account's stored order preference.
     */
    public static ArrayList<Audio> getAudiosOfAlbum(JSONObject json) {
        Album album = new Album(json);
        album.save();
        JSONArray array = json.optJSONArray("audios");
        ArrayList<Audio> list = new ArrayList<>();

        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                Audio audio = new Audio(array.optJSONObject(i));
                audio.album = album;
                list.add(audio);
            }

            // The server order is inferred by comparing the first and last ids, e.g. ids 9..1 give
            // isReverse true; lists with fewer than two audios have no detectable order and are
            // left alone.
            if (list.size() > 1) {
                boolean isReverse = (list.get(0).id > list.get(list.size() - 1).id);
                // If the album syncs with a stored preference, the list is flipped only when the
                // stored flag and the server order disagree (XOR); otherwise the server order is
                // stored as the account's preference.
                if (album.sync(AccountTab.sAccountId)) {
                    if (album.isReverse ^ isReverse)
                        Collections.reverse(list);
                } else {
                    album.setReverse(isReverse, AccountTab.sAccountId);
                }
            }
        }

        return list;
    }

    /**
     * Stores the playing audio id, or -1 when playing is null, and writes only when the value
     * differs from the stored one.
     */
    public static void savePlayingAudio(Context context, Audio playing) {
        SharedPreferences sp = getAccountSp(context);
        int previous = sp.getInt("playing_audio", -1);

        SharedPreferences.Editor editor = null;

        if (playing == null) {
            if (previous != -1) {
                editor = sp.edit();
                editor.putInt("playing_audio", -1);
            }
        } else if (playing.id != previous) {
            editor = sp.edit();
            editor.putInt("playing_audio", playing.id);
        }

        if (editor != null)
            editor.apply();
    }

    /**
     * Records that the audio was played now for the current account, along with the comma-joined
     * id list of the playing code at that time, e.g. ids [3, 4, 5] are stored as "3,4,5" and an
     * empty or missing list as null.
     */
    public static void savePlayHistory(Audio audio, int album) {
        SQLiteDatabase db = DbHelper.getDb(App.sApp);
        String table = "play_history";
        String selection = "audio_id=? and account_id=?";
        String[] args = new String[]{
                String.valueOf(audio.id),
                String.valueOf(AccountTab.sAccountId)
        };
        // Formats the current local time as "yyyy-MM-dd HH:mm:ss" using the tF and tT conversions
        // on a single argument.
        String now = String.format("%1$tF %1$tT", Calendar.getInstance());
        Cursor cursor = db.query(table, null, selection, args, null, null, null);

        String currentPlaying = null;
        int[] ids = Utils.getAudioIdsOfAlbum(album);
        if (ids != null && ids.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (int id : ids) {
                sb.append(id).append(",");
            }
            // Drops the trailing comma added after the last id.
            currentPlaying = sb.substring(0, sb.length() - 1);
        }

        if (cursor.moveToNext()) {
            // Column index 3 of the play_history row is compared with the new list, so the list is
            // rewritten only when it changed, while played_at always updates.
            String history = cursor.getString(3);
            ContentValues values = new ContentValues(1);
            values.put("played_at", now);
            if (!TextUtils.equals(history, currentPlaying)) {
                values.put("play_list", currentPlaying);
            }
            db.update(table, values, selection, args);
        } else {
            ContentValues values = new ContentValues(3);
            values.put("account_id", AccountTab.sAccountId);
            values.put("audio_id", audio.id);
            values.put("played_at", now);
            values.put("play_list", currentPlaying);
            db.insert(table, null, values);
        }

        cursor.close();
    }

    /**
     * 查询当前下载数
     */
    public static int getDownloadingCount() {
        // Counts the account's audios in the download state that are still incomplete, meaning
        // fewer bytes downloaded than the size, or size 0 when the size is still unknown.
        SQLiteDatabase db = DbHelper.getDb(App.sApp);
        String[] args = { String.valueOf(AccountTab.sAccountId),
                String.valueOf(Audio.STATE_DOWNLOAD) };

        String sql = "select count(account_audio.audio_id) from audio left join " +
                "account_audio on audio.id = account_audio.audio_id where " +
                "account_id = ? and state = ? and (download < size or size = 0)";

        Cursor cursor = db.rawQuery(sql, args);
        // A count query always yields exactly one row, so moveToNext is not checked.
        cursor.moveToNext();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Same filter as getDownloadingCount, but returns the full audio rows in query order.
     */
    public static ArrayList<Audio> getDownloadings() {
        ArrayList<Audio> list = new ArrayList<>();
        SQLiteDatabase db = DbHelper.getDb(App.sApp);
        String[] args = { String.valueOf(AccountTab.sAccountId),
                String.valueOf(Audio.STATE_DOWNLOAD) };

        String sql = "select audio.* from audio left join account_audio on " +
                "audio.id = account_audio.audio_id where account_id = ? and " +
                "state = ? and (download < size or size = 0)";

        Cursor cursor = db.rawQuery(sql, args);
        while (cursor.moveToNext()) {
            list.add(new Audio(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * Asks before downloading over mobile data. When the "isWifi" preference is false, it only
     * shows a toast and returns without calling cb. Otherwise cb gets true for ok and false for
     * cancel or back.
     */
    public static void promptDataChannelForDownload(
            Activity activity, final ConfirmCallback cb) {

        if (!getSPUtils("isWifi")) {
            ToastUtil.showToast("当前网络是蜂窝网络,请到设置页面同意");
            return;
        }

        final Dialog dialog = createConfirmDialog(activity, null,
                "当前下载将使用手机流量，您确定下载吗？");
        dialog.show();

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tv_ok:
                        dialog.dismiss();
                        if (cb != null)
                            cb.onDismiss(true);
                        break;
                    case R.id.tv_cancel:
                        dialog.dismiss();
                        if (cb != null)
                            cb.onDismiss(false);
                        break;
                    default:
                        break;
                }
            }
        };

        // Back-press cancellation reports false to the callback; the button paths call dismiss,
        // which does not fire this listener, so cb runs once per path.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (cb != null)
                    cb.onDismiss(false);
            }
        });

        View button = dialog.findViewById(R.id.tv_ok);
        button.setOnClickListener(listener);
        dialog.findViewById(R.id.tv_cancel).setOnClickListener(listener);

        dialog.show();
    }

    /**
     * Reads a boolean preference through SPUtils with a default of true, so an unset key reads as
     * true; the cast requires the stored value to be a Boolean.
     */
    public static boolean getSPUtils(String key) {
        Object o = SPUtils.get(App.sApp, key, true);
        return (Boolean) o;
    }

    /**
     * Logout, to clean account data and cascaded objects
     *
     * @param context valid context
     */
    public static void onLogout(Context context) {
        // Clears the login fields from the system preferences; with "id" removed, getAccountSp
        // falls back to the default account's preference file.
        SharedPreferences.Editor editor = Utils.getSystemSp(context).edit();
        editor.remove("id");
        editor.remove("phone");
        editor.remove("email");
        editor.remove("avatar");
        editor.remove("premium");
        editor.remove("token");
        editor.apply();

        // Removes the auth header from shared network headers, so later requests go out
        // unauthenticated, and resets the static account id that the database queries filter on.
        Network.sCommonHeaders.remove("Authorization");
        AccountTab.sAccountId = Constants.DEFAULT_ACCOUNT_ID;

        // stop all downloads
        Downloader.stopAllDownloads();

        // The player service may not be bound, so it is cleared only when present, by removing the
        // player and setting the playing album to -1.
        PlayerService service = App.sApp.mService;
        if (null != service) {
            service.setPlayer(null);
            service.setPlayingAlbum(-1);
        }
    }

    /**
     * Generate a square photo file
     *
     * @param photoFile The original photo file
     */
    public static File processPhotoFile(Context context, String photoFile) {
        // The external cache is preferred and the internal cache is used when the external one is
        // missing or not writable.
        File dir = context.getExternalCacheDir();
        if (dir == null || !dir.canWrite())
            dir = context.getCacheDir();

        if (dir == null) return null;

        File target = null;
        Bitmap src = BitmapFactory.decodeFile(photoFile);
        if (src == null) return null;

        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        Rect srcRect;
        int target_side;

        // The longer side is trimmed equally on both ends, e.g. a 400x300 image uses the source
        // rect from (50,0) to (350,300), giving a 300-pixel square.
        if (srcWidth > srcHeight) {
            target_side = srcHeight;
            int scrollX = (srcWidth - srcHeight) / 2;
            srcRect = new Rect(scrollX, 0, srcWidth - scrollX, srcHeight);
        } else {
            target_side = srcWidth;
            int scrollY = (srcHeight - srcWidth) / 2;
            srcRect = new Rect(0, scrollY, srcWidth, srcHeight - scrollY);
        }

        if (target_side > Constants.MAX_AVATAR_SIZE)
            target_side = Constants.MAX_AVATAR_SIZE;

        Rect dstRect = new Rect(0, 0, target_side, target_side);
        Bitmap dst = Bitmap.createBitmap(target_side, target_side,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dst);
        canvas.drawBitmap(src, srcRect, dstRect, null);

        // Sources with alpha are saved as PNG to keep transparency, and others as JPEG; the
        // quality value 80 affects only JPEG.
        Bitmap.CompressFormat format;
        if (src.hasAlpha()) {
            format = Bitmap.CompressFormat.PNG;
            target = new File(dir, "square.png");
        } else {
            format = Bitmap.CompressFormat.JPEG;
            target = new File(dir, "square.jpg");
        }

        // The source is recycled once it has been drawn into dst, and dst is recycled in finally
        // after compressing, so neither bitmap can be used after this method.
        src.recycle();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(target);
            dst.compress(format, 80, fos);
        } catch (IOException ignore) {
            target = null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignore) {
                }
            }
            dst.recycle();
        }

        return target;
    }

    /**
     * Uploads accumulated play time for the signed-in account and does nothing for the default
     * account. Each call sends at most one audio, the first row with a positive playing_amount, so
     * repeated calls are needed to drain every row.
     */
    public static void uploadPlayedTime() {
        if (AccountTab.sAccountId == Constants.DEFAULT_ACCOUNT_ID)
            return;

        final String accountId = String.valueOf(AccountTab.sAccountId);
        SQLiteDatabase db = DbHelper.getDb(App.sApp);
        String[] columns = { "audio_id", "playing_amount" };
        String selection = "playing_amount > 0 and account_id=?";
        String[] args = { accountId };
        Cursor cursor = db.query("account_audio", columns, selection,
                args, null, null, null);

        Log.d("PlayedTime", "To upload " + cursor.getCount());

        // id and time are copied into finals because the cursor is closed before the asynchronous
        // callback runs.
        if (cursor.moveToNext()) {
            final int id = cursor.getInt(0);
            final long time = cursor.getLong(1);

            String url = String.format("https://app3.audio-api.example/api/v3/listeners" +
                    "/audios/%d/play_time", id);

            // playing_amount is sent divided by 1000 as "seconds", so it is held in milliseconds;
            // e.g. 95,500 sends 95.
            Network.postSilently(url, Utils.createParams("seconds", time / 1000), new Callback() {

                @Override
                public void onResponse(JSONObject json, Map<String, String> headers, VolleyError error) {

                    // The local counter is reset to 0 only on a successful response, so a failed
                    // upload keeps the time for a later call.
                    if (error == null) {
                        // clear current duration
                        SQLiteDatabase db = DbHelper.getDb(App.sApp);
                        String table = "account_audio";
                        ContentValues values = new ContentValues(1);
                        values.put("playing_amount", 0);
                        String whereClause = "audio_id=? and account_id=?";
                        String[] whereArgs = {
                                String.valueOf(id),
                                accountId
                        };
                        db.update(table, values, whereClause, whereArgs);
                        Log.d("PlayedTime", String.format("Uploaded[%d] %d", id, time));
                    }
                }
            });
        }
        cursor.close();
    }
}
