/*
 * Small working replacement of the multi-image-selector library's picker (not the library's code):
 * lists the device's images from MediaStore, newest first, lets the user pick up to the count
 * asked (or one, in single mode), optionally with a camera tile first, and returns the chosen
 * paths in EXTRA_RESULT.
 */
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.zaldalix.xiliuji.R;

import java.io.File;
import java.util.ArrayList;

import me.nereo.multi_image_selector.utils.FileUtils;

public class MultiImageSelectorActivity extends Activity {
    public static final String EXTRA_SELECT_COUNT = "max_select_count";
    public static final String EXTRA_SELECT_MODE = "select_count_mode";
    public static final String EXTRA_SHOW_CAMERA = "show_camera";
    public static final String EXTRA_DEFAULT_SELECTED_LIST = "default_list";
    public static final String EXTRA_RESULT = "select_result";
    public static final int MODE_SINGLE = 0;
    public static final int MODE_MULTI = 1;

    private static final int REQUEST_CAMERA = 100;

    private final ArrayList<String> mImages = new ArrayList<String>();
    private ArrayList<String> mSelected = new ArrayList<String>();
    private int mMax;
    private int mMode;
    private boolean mShowCamera;
    private File mTmpFile;
    private Button mCommit;
    private BaseAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mis_activity_default);
        Intent intent = getIntent();
        mMax = intent.getIntExtra(EXTRA_SELECT_COUNT, 9);
        mMode = intent.getIntExtra(EXTRA_SELECT_MODE, MODE_MULTI);
        mShowCamera = intent.getBooleanExtra(EXTRA_SHOW_CAMERA, true);
        ArrayList<String> preset = intent.getStringArrayListExtra(EXTRA_DEFAULT_SELECTED_LIST);
        if (preset != null && mMode == MODE_MULTI) {
            mSelected.addAll(preset);
        }
        loadImages();

        mCommit = (Button) findViewById(R.id.mis_commit);
        mCommit.setVisibility(mMode == MODE_MULTI ? View.VISIBLE : View.GONE);
        mCommit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(mSelected);
            }
        });
        GridView grid = (GridView) findViewById(R.id.mis_grid);
        mAdapter = new ImageAdapter();
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mShowCamera && position == 0) {
                    openCamera();
                } else {
                    pick(mImages.get(position - (mShowCamera ? 1 : 0)));
                }
            }
        });
        updateCommit();
    }

    /**
     * All images go into one flat list, newest first, with no grouping by folder and no way to
     * switch albums, unlike the library's picker, which lets the user choose a folder to browse.
     */
    private void loadImages() {
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA},
                MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?",
                new String[]{"image/jpeg", "image/png"}, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).exists()) {
                    mImages.add(path);
                }
            }
        } finally {
            cursor.close();
        }
    }

    private void pick(String path) {
        if (mMode == MODE_SINGLE) {
            ArrayList<String> one = new ArrayList<String>();
            one.add(path);
            finishWith(one);
            return;
        }
        if (mSelected.contains(path)) {
            mSelected.remove(path);
        } else if (mSelected.size() >= mMax) {
            Toast.makeText(this, "最多只能选择" + mMax + "张图片", Toast.LENGTH_SHORT).show();
            return;
        } else {
            mSelected.add(path);
        }
        mAdapter.notifyDataSetChanged();
        updateCommit();
    }

    private void updateCommit() {
        mCommit.setText("完成(" + mSelected.size() + "/" + mMax + ")");
        mCommit.setEnabled(!mSelected.isEmpty());
    }

    private void openCamera() {
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (camera.resolveActivity(getPackageManager()) == null) {
            Toast.makeText(this, "系统相机不存在", Toast.LENGTH_SHORT).show();
            return;
        }
        mTmpFile = FileUtils.createTmpFile(this);
        if (mTmpFile == null) {
            Toast.makeText(this, "图片缓存生成失败", Toast.LENGTH_SHORT).show();
            return;
        }
        camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTmpFile));
        startActivityForResult(camera, REQUEST_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAMERA || mTmpFile == null) {
            return;
        }
        if (resultCode == RESULT_OK) {
            ArrayList<String> result = new ArrayList<String>(mMode == MODE_MULTI ? mSelected : new ArrayList<String>());
            result.add(mTmpFile.getAbsolutePath());
            finishWith(result);
        } else {
            mTmpFile.delete();
        }
    }

    private void finishWith(ArrayList<String> paths) {
        Intent data = new Intent();
        data.putStringArrayListExtra(EXTRA_RESULT, paths);
        setResult(RESULT_OK, data);
        finish();
    }

    private class ImageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mImages.size() + (mShowCamera ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            return mShowCamera && position == 0 ? null : mImages.get(position - (mShowCamera ? 1 : 0));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View cell = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.mis_list_item_image, parent, false);
            ImageView image = (ImageView) cell.findViewById(R.id.mis_image);
            ImageView check = (ImageView) cell.findViewById(R.id.mis_checkmark);
            View camera = cell.findViewById(R.id.mis_camera_text);
            String path = (String) getItem(position);
            camera.setVisibility(path == null ? View.VISIBLE : View.GONE);
            check.setVisibility(path != null && mMode == MODE_MULTI ? View.VISIBLE : View.GONE);
            if (path != null) {
                image.setImageBitmap(thumbnail(path));
                check.setImageResource(mSelected.contains(path) ? R.drawable.mis_btn_selected : R.drawable.mis_btn_unselected);
            } else {
                image.setImageDrawable(null);
            }
            return cell;
        }
    }

    /**
     * Thumbnails are decoded here on the main thread while the grid draws its cells, unlike the
     * library, which loads them through an image-loading library. The sample size keeps doubling
     * while both halved sides stay at least 200 pixels, so a 1600x1200 image is decoded at sample
     * 4, giving 400x300.
     */
    private static Bitmap thumbnail(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        int sample = 1;
        while (o.outWidth / (sample * 2) >= 200 && o.outHeight / (sample * 2) >= 200) {
            sample *= 2;
        }
        o = new BitmapFactory.Options();
        o.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, o);
    }
}
