// Stand-in for PictureSelector 2.x (com.luck.picture.lib.config.PictureMimeType): the members this app calls.
package com.luck.picture.lib.config;

/**
 * Media kinds: 1 image, 2 video, 3 audio.
 */
public final class PictureMimeType {
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_AUDIO = 3;

    public static int ofImage() {
        return TYPE_IMAGE;
    }

    /** The kind of a MIME type such as "image/jpeg"; an unknown one counts as an image. */
    public static int isPictureType(String pictureType) {
        if (pictureType != null && pictureType.startsWith("video")) {
            return TYPE_VIDEO;
        }
        if (pictureType != null && pictureType.startsWith("audio")) {
            return TYPE_AUDIO;
        }
        return TYPE_IMAGE;
    }
}
