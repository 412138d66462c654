/*
 * Lets the user pick images from MediaStore, browsed one folder at a time, and returns their file
 * paths. onCreate reads the extras, shows an empty grid and asks for the read permission when
 * needed; loadImages fills mFolders, and showFolder copies one folder's list into mShown, which
 * the grid adapter shows directly. Taps toggle paths in mSelected, which keeps its entries when
 * the user switches folders and is returned on commit. The camera tile inserts a MediaStore entry,
 * and onActivityResult either returns its path alone or deletes that entry.
 */
package gallery.picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Picks up to "max" images from the device (a grid of MediaStore images, one folder at a time)
 * and returns their absolute paths as the "result" string list. With "camera" true the first
 * tile takes a photo instead, which is returned at once.
 */
public class ImagePicker extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Request code for the capture, checked in onActivityResult.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_PERMISSION = 2;
    /**
     * Key of the all-images list in mFolders, also shown as its label.
     */
    private static final String ALL = "所有图片";

    /**
     * At least 1, as set in onCreate.
     */
    private int mMax;
    private boolean mCamera;
    /**
     * Insertion order puts ALL first and then the folders in the order of their newest image,
     * because the query sorts newest first.
     */
    private final LinkedHashMap<String, ArrayList<String>> mFolders = new LinkedHashMap<>();
    /**
     * The key now shown; chooseFolder uses it to mark the current row.
     */
    private String mFolder = ALL;
    /**
     * Paths in the order they were tapped.
     */
    private final ArrayList<String> mSelected = new ArrayList<>();
    /**
     * The MediaStore entry waiting for a capture, or null when none is pending.
     */
    private Uri mCameraUri;

    private TextView mCommit, mCategory;
    /** The grid's items: the paths of the current folder, after a null for the camera tile. */
    private final ArrayList<String> mShown = new ArrayList<>();
    /**
     * Backed by mShown itself, so showFolder only has to change mShown and notify.
     */
    private ArrayAdapter<String> mAdapter;

    private ArrayAdapter<String> createGridAdapter() {
        // Resource 0 is never used because getView inflates its own rows.
        return new ArrayAdapter<String>(this, 0, mShown) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                String path = getItem(position);
                // The camera tile is inflated fresh each time and never reused.
                if (path == null) {
                    return getLayoutInflater().inflate(R.layout.list_item_camera, parent, false);
                }
                // A recycled view is reused only if it contains R.id.image; otherwise an image
                // tile is inflated.
                View v = convertView != null && convertView.findViewById(R.id.image) != null ? convertView
                        : getLayoutInflater().inflate(R.layout.list_item_image, parent, false);
                ImageView image = (ImageView) v.findViewById(R.id.image);
                ImageLoader.getInstance().displayImage("file://" + path, image);
                ((ImageView) v.findViewById(R.id.checkmark)).setImageResource(
                        mSelected.contains(path) ? R.drawable.btn_selected : R.drawable.btn_unselected);
                return v;
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_picker);
        // A missing, zero or negative "max" counts as 1.
        mMax = Math.max(1, getIntent().getIntExtra("max", 1));
        mCamera = getIntent().getBooleanExtra("camera", false);
        findViewById(R.id.iv_back).setOnClickListener(this);
        mCommit = (TextView) findViewById(R.id.bt_commit);
        mCommit.setOnClickListener(this);
        mCategory = (TextView) findViewById(R.id.tv_category);
        mCategory.setOnClickListener(this);
        GridView grid = (GridView) findViewById(R.id.gv_images);
        mAdapter = createGridAdapter();
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(this);
        // Before any load the button is disabled and the grid holds at most the camera tile.
        updateCommit();
        showFolder(ALL);

        // API 33 and later use READ_MEDIA_IMAGES, while older versions use READ_EXTERNAL_STORAGE.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "android.permission.READ_MEDIA_IMAGES"
                : "android.permission.READ_EXTERNAL_STORAGE";
        // Below API 23 the permission is granted at install, so loading starts right away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{permission}, REQUEST_PERMISSION);
        } else {
            loadImages();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Loads whatever the user answered; a denial is left to the SecurityException catch in
        // loadImages.
        loadImages();
    }

    /** Reads every image path, newest first, into "all" and one list per parent folder. */
    private void loadImages() {
        // Cleared first, so a second load does not list images twice.
        mFolders.clear();
        ArrayList<String> all = new ArrayList<>();
        mFolders.put(ALL, all);
        // try-with-resources closes the cursor; the DATA column holds the file path.
        try (Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (c != null && c.moveToNext()) {
                String path = c.getString(0);
                // Skips rows with no path or whose path is not an existing file.
                if (path == null || !new File(path).isFile()) {
                    continue;
                }
                all.add(path);
                String folder = new File(path).getParent();
                // A folder's list is created at its first image, so each list is newest-first too.
                if (!mFolders.containsKey(folder)) {
                    mFolders.put(folder, new ArrayList<String>());
                }
                mFolders.get(folder).add(path);
            }
        } catch (SecurityException e) {
            Toast.makeText(this, "无法读取图片", Toast.LENGTH_SHORT).show();
        }
        // Always returns to the all-images view after a load.
        showFolder(ALL);
    }

    private void showFolder(String folder) {
        mFolder = folder;
        // A folder is labelled by its last path segment, e.g. "/sdcard/DCIM/Camera" shows
        // "Camera".
        mCategory.setText(ALL.equals(folder) ? ALL : new File(folder).getName());
        mShown.clear();
        if (mCamera) {
            // The null makes position 0 the camera tile and moves every image one position later.
            mShown.add(null);
        }
        // An unknown key, such as ALL before any load, leaves only the camera tile.
        if (mFolders.containsKey(folder)) {
            mShown.addAll(mFolders.get(folder));
        }
        mAdapter.notifyDataSetChanged();
    }

    private void updateCommit() {
        // With 2 of 9 picked it reads "完成(2/9)"; with nothing picked it is disabled.
        mCommit.setText(mSelected.isEmpty() ? "完成" : "完成(" + mSelected.size() + "/" + mMax + ")");
        mCommit.setEnabled(!mSelected.isEmpty());
    }

    private void finishWith(ArrayList<String> paths) {
        // Only this path sets RESULT_OK; the back button leaves the activity's default result.
        setResult(RESULT_OK, new Intent().putStringArrayListExtra("result", paths));
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            finish();
        } else if (v.getId() == R.id.bt_commit) {
            // Returns a copy of the selection in tap order.
            finishWith(new ArrayList<>(mSelected));
        } else if (v.getId() == R.id.tv_category) {
            chooseFolder();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String path = mShown.get(position);
        if (path == null) {
            takePhoto();
            return;
        }
        // A tap on a selected image removes it. With max 1 a new tap replaces the choice; with max
        // 3 and three picked, a fourth tap only shows the toast.
        if (mSelected.contains(path)) {
            mSelected.remove(path);
        } else if (mMax == 1) {
            mSelected.clear();
            mSelected.add(path);
        } else if (mSelected.size() < mMax) {
            mSelected.add(path);
        } else {
            Toast.makeText(this, "最多选择" + mMax + "张", Toast.LENGTH_SHORT).show();
        }
        updateCommit();
        // Redraws the grid so the checkmarks match mSelected.
        mAdapter.notifyDataSetChanged();
    }

    /** Lists the folders with cover, name, path and count; the current one shows the indicator. */
    private void chooseFolder() {
        // A snapshot of the keys, so the index passed to the dialog's click matches the row that
        // was drawn.
        final ArrayList<String> keys = new ArrayList<>(mFolders.keySet());
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 0, keys) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Every folder row uses the same layout, so any recycled view fits.
                View v = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.list_item_folder, parent, false);
                String key = keys.get(position);
                ArrayList<String> list = mFolders.get(key);
                ImageView cover = (ImageView) v.findViewById(R.id.cover);
                // Only an empty list, such as ALL when nothing loaded, gets the default cover;
                // otherwise the newest image is the cover.
                if (list.isEmpty()) {
                    cover.setImageResource(R.drawable.default_img);
                } else {
                    ImageLoader.getInstance().displayImage("file://" + list.get(0), cover);
                }
                ((TextView) v.findViewById(R.id.name)).setText(ALL.equals(key) ? ALL : new File(key).getName());
                TextView path = (TextView) v.findViewById(R.id.path);
                path.setText(key);
                // The ALL row has no real path, so it hides that line.
                path.setVisibility(ALL.equals(key) ? View.GONE : View.VISIBLE);
                ((TextView) v.findViewById(R.id.size)).setText(list.size() + "张");
                v.findViewById(R.id.indicator).setVisibility(key.equals(mFolder) ? View.VISIBLE : View.INVISIBLE);
                return v;
            }
        };
        new AlertDialog.Builder(this).setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showFolder(keys.get(which));
            }
        }).show();
    }

    /** The camera writes into a new MediaStore entry, so no file provider is needed. */
    private void takePhoto() {
        // An empty JPEG entry that the camera app writes into through EXTRA_OUTPUT.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        try {
            mCameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, mCameraUri);
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (RuntimeException e) {
            deleteCameraEntry();
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Safe to call more than once because it clears the field.
     */
    private void deleteCameraEntry() {
        if (mCameraUri != null) {
            getContentResolver().delete(mCameraUri, null, null);
            mCameraUri = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes and results that arrive with no pending entry.
        if (requestCode != REQUEST_CAMERA || mCameraUri == null) {
            return;
        }
        String path = null;
        if (resultCode == RESULT_OK) {
            try (Cursor c = getContentResolver().query(mCameraUri,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    path = c.getString(0);
                }
            }
        }
        // A cancelled capture or a missing file deletes the placeholder entry and keeps the picker
        // open.
        if (path == null || !new File(path).isFile()) {
            deleteCameraEntry();
            return;
        }
        ArrayList<String> result = new ArrayList<>();
        result.add(path);
        // The photo is returned alone, whatever was selected in the grid.
        finishWith(result);
    }
}
