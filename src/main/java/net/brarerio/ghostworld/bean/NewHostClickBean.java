/*
 * Holds a success flag and a list of album entries, each with cover, type, id and name.
 */
package net.brarerio.ghostworld.bean;

import java.util.List;

public class NewHostClickBean {

    public boolean success;
    public List<AlbumsBean> albums;

    public static class AlbumsBean {

        public String cover;
        public String type;
        public int id;
        public String album_name;
    }
}
