// Stand-in for PictureSelector 2.x (com.luck.picture.lib): a plain picker activity built in code.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the device's image files (MediaStore, newest first) by path. With a maximum of one a tap
 * returns that image; otherwise taps tick up to the maximum and "确定" returns them.
 */
public class PictureSelectorActivity extends Activity implements AdapterView.OnItemClickListener {
    static final String EXTRA_MAX = "com.luck.picture.lib.max";
    private static final int REQUEST_PERMISSION = 1;

    private final ArrayList<LocalMedia> mMedia = new ArrayList<>();
    private final ArrayList<String> mPaths = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private ListView mList;
    private int mMax;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("选择图片");
        mMax = Math.max(1, getIntent().getIntExtra(EXTRA_MAX, 1));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView empty = new TextView(this);
        empty.setText("没有图片");
        empty.setPadding(32, 32, 32, 32);
        // This stub lists bare file paths in a ListView, where PictureSelector shows a grid of
        // image thumbnails with a camera entry.
        mList = new ListView(this);
        mList.setEmptyView(empty);
        mAdapter = new ArrayAdapter<>(this, mMax > 1 ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_1, mPaths);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);
        root.addView(empty);
        root.addView(mList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        if (mMax > 1) {
            mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            Button done = new Button(this);
            done.setText("确定");
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<LocalMedia> picked = new ArrayList<>();
                    SparseBooleanArray checked = mList.getCheckedItemPositions();
                    for (int i = 0; i < mMedia.size(); i++) {
                        if (checked.get(i)) {
                            picked.add(mMedia.get(i));
                        }
                    }
                    finishWith(picked);
                }
            });
            root.addView(done);
        }
        setContentView(root);

        String permission = Build.VERSION.SDK_INT >= 33 ? "android.permission.READ_MEDIA_IMAGES"
                : "android.permission.READ_EXTERNAL_STORAGE";
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{permission}, REQUEST_PERMISSION);
        } else {
            load();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        load();
    }

    private void load() {
        mMedia.clear();
        mPaths.clear();
        try (Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (c != null && c.moveToNext()) {
                String path = c.getString(0);
                if (path != null && new File(path).isFile()) {
                    mMedia.add(new LocalMedia(path, c.getString(1) != null ? c.getString(1) : "image/jpeg"));
                    mPaths.add(path);
                }
            }
        } catch (SecurityException e) {
            Toast.makeText(this, "无法读取图片", Toast.LENGTH_SHORT).show();
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mMax == 1) {
            ArrayList<LocalMedia> picked = new ArrayList<>();
            picked.add(mMedia.get(position));
            finishWith(picked);
        } else if (mList.getCheckedItemCount() > mMax) {
            mList.setItemChecked(position, false);
            Toast.makeText(this, "最多选择" + mMax + "张", Toast.LENGTH_SHORT).show();
        }
    }

    private void finishWith(ArrayList<LocalMedia> picked) {
        setResult(RESULT_OK, new Intent().putExtra(PictureSelector.EXTRA_RESULT, picked));
        finish();
    }
}
