/*
 * Reads and writes single values in the private preferences file named by Constants.SYSTEM_SP. get
 * picks a typed getter from the class of the default, and put picks a typed setter from the class
 * of the value, then writes with apply.
 */
package net.brarerio.ghostworld.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed reads and writes of the "sys" preferences, the file Utils.getSystemSp uses.
 */
public class SPUtils {

    /**
     * Each call looks the file up again by name; MODE_PRIVATE keeps it to this app.
     */
    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(Constants.SYSTEM_SP, Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored value read as the default's type (String, Integer, Boolean, Float,
     * Long), or the default when nothing is stored.
     */
    public static Object get(Context context, String key, Object defaultValue) {
        SharedPreferences sp = sp(context);
        // The default picks the getter: get(ctx, "k", 0) calls getInt, which throws
        // ClassCastException if "k" was stored as a Long or a String.
        if (defaultValue instanceof String) {
            return sp.getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(key, (Float) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        }
        // A null default, or another type such as Double, gets the raw stored object of whatever
        // type it has.
        Object o = sp.getAll().get(key);
        return o != null ? o : defaultValue;
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = sp(context).edit();
        // A type not listed is stored as its text: put(ctx, "k", 1.5d) stores "1.5", and get(ctx,
        // "k", 0d) then returns the String "1.5".
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value == null) {
            // A null value removes the key, so later reads give back the default.
            editor.remove(key);
        } else {
            editor.putString(key, value.toString());
        }
        // apply writes to disk in the background, and get in this process sees the new value at
        // once.
        editor.apply();
    }
}
