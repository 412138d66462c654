package net.brarerio.ghostworld.bean;

import java.util.List;

/**
 * Reply of the legacy getReadersAlbums call: a reader's programs.
 */
public class HostClickBean {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        /** The album id, sent as a string. */
        private String id;
        private String name;
        private String img_url;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getImg_url() {
            return img_url;
        }
    }
}
