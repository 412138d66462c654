// Stand-in for PictureSelector 2.x (com.luck.picture.lib.PictureSelectionModel): the members this app calls.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.Intent;

/**
 * The options of one pick, then the start of the picker activity.
 */
public class PictureSelectionModel {
    private final Activity mActivity;
    private int mMaxSelectNum = 9;

    PictureSelectionModel(Activity activity) {
        mActivity = activity;
    }

    public PictureSelectionModel maxSelectNum(int maxSelectNum) {
        mMaxSelectNum = maxSelectNum;
        return this;
    }

    public void forResult(int requestCode) {
        Intent intent = new Intent(mActivity, PictureSelectorActivity.class)
                .putExtra(PictureSelectorActivity.EXTRA_MAX, mMaxSelectNum);
        mActivity.startActivityForResult(intent, requestCode);
    }
}
