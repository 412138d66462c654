package gallery.picker;

public final class R {
    public static final class dimen {
        public static final int folder_cover_size = 0x7f0900bd;
    }

    public static final class drawable {
        public static final int btn_selected = 0x7f020066;
        public static final int btn_unselected = 0x7f020067;
        public static final int default_img = 0x7f02008f;
        public static final int action_btn = 0x7f020053;
        public static final int asy = 0x7f020056;
        public static final int default_check = 0x7f02008e;
        public static final int text_indicator = 0x7f0200ec;
    }

    public static final class id {
        public static final int bt_commit = 0x7f0d00a3;
        public static final int checkmark = 0x7f0d00c7;
        public static final int cover = 0x7f0d00c2;
        public static final int gv_images = 0x7f0d00a4;
        public static final int image = 0x7f0d002e;
        public static final int indicator = 0x7f0d00c3;
        public static final int iv_back = 0x7f0d00a2;
        public static final int name = 0x7f0d00c4;
        public static final int path = 0x7f0d00c5;
        public static final int size = 0x7f0d00c6;
        public static final int tv_category = 0x7f0d00a5;
    }

    public static final class layout {
        public static final int list_item_folder = 0x7f04004d;
        public static final int list_item_image = 0x7f04004e;
        public static final int list_item_camera = 0x7f04004c;
        public static final int image_picker = 0x7f04002c;
    }

    public static final class style {
        public static final int AppTheme = 0x7f0a00a3;
    }
}
