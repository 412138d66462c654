/*
 * Holds a named group's name and item count, read by position from a cursor; audios is filled
 * separately.
 */
package net.brarerio.ghostworld.data;

import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;

public class Collection implements Serializable {
    public String name;
    public int count;
    public ArrayList<Audio> audios;

    public Collection(Cursor cursor) {
        name = cursor.getString(0);
        count = cursor.getInt(1);
    }

    public Collection() {
    }
}
