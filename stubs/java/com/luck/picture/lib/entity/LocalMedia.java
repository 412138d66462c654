// Stand-in for PictureSelector 2.x (com.luck.picture.lib.entity.LocalMedia): the members this app calls.
package com.luck.picture.lib.entity;

import java.io.Serializable;

/**
 * One picked file: its absolute path and MIME type. This picker never compresses, so there is
 * no compressed copy.
 */
public class LocalMedia implements Serializable {
    private final String mPath;
    private final String mPictureType;

    public LocalMedia(String path, String pictureType) {
        mPath = path;
        mPictureType = pictureType;
    }

    public String getPath() {
        return mPath;
    }

    public String getPictureType() {
        return mPictureType;
    }

    public boolean isCompressed() {
        return false;
    }

    public String getCompressPath() {
        return null;
    }
}
