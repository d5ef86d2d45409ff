// Stand-in for ImagePicker's picture grid (com.lzy.imagepicker, not served by any registry): shows
// the device's pictures (newest first, with a camera tile first when the picker asks for it);
// in single mode a tap picks a picture, in multi mode taps mark up to the limit and the done
// button returns them. A picture picked in single mode with cropping on is cropped to the
// focus box's shape around its middle and scaled to the output size. The result goes back with
// ImagePicker.RESULT_CODE_ITEMS.
package com.lzy.imagepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImageGridActivity extends Activity {

    private static final int REQUEST_TAKE_PICTURE = 1001;

    private ImagePicker mPicker;
    private final List<String> mImages = new ArrayList<>();
    private final List<String> mSelected = new ArrayList<>();
    private GridAdapter mAdapter;
    private Button mDone;
    private File mTakePictureFile;
    private int mCellSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPicker = ImagePicker.getInstance();
        mCellSize = getResources().getDisplayMetrics().widthPixels / 3;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        mAdapter = new GridAdapter();
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener((parent, view, position, id) -> onItemClick(position));
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        if (mPicker.isMultiMode()) {
            mDone = new Button(this);
            mDone.setOnClickListener(v -> {
                if (!mSelected.isEmpty()) {
                    finishWith(new ArrayList<>(mSelected));
                }
            });
            root.addView(mDone);
            updateDone();
        }
        setContentView(root);
        loadImages();
    }

    /**
     * The library's grid asks for storage permission before it loads pictures, but this stub asks
     * for none. Without that permission, the SecurityException caught below only shows a toast,
     * and the grid keeps just the camera tile, if one is shown.
     */
    private void loadImages() {
        mImages.clear();
        String[] projection = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    if (path != null && new File(path).exists()) {
                        mImages.add(path);
                    }
                }
            }
        } catch (SecurityException e) {
            Toast.makeText(this, "没有读取图片的权限", Toast.LENGTH_SHORT).show();
        }
        mAdapter.notifyDataSetChanged();
    }

    private int cameraOffset() {
        return mPicker.isShowCamera() ? 1 : 0;
    }

    private void onItemClick(int position) {
        if (position < cameraOffset()) {
            takePicture();
            return;
        }
        String path = mImages.get(position - cameraOffset());
        if (!mPicker.isMultiMode()) {
            pickSingle(path);
            return;
        }
        if (mSelected.contains(path)) {
            mSelected.remove(path);
        } else if (mSelected.size() < mPicker.getSelectLimit()) {
            mSelected.add(path);
        } else {
            Toast.makeText(this, "最多选择" + mPicker.getSelectLimit() + "张图片", Toast.LENGTH_SHORT).show();
        }
        updateDone();
        mAdapter.notifyDataSetChanged();
    }

    private void updateDone() {
        if (mDone != null) {
            mDone.setText("完成(" + mSelected.size() + "/" + mPicker.getSelectLimit() + ")");
        }
    }

    /**
     * The library asks for camera permission before it opens the camera, but this stub does not
     * ask. It only checks that some app can handle the capture intent.
     */
    private void takePicture() {
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            Toast.makeText(this, "没有可用的存储空间", Toast.LENGTH_SHORT).show();
            return;
        }
        dir.mkdirs();
        mTakePictureFile = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", mTakePictureFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (intent.resolveActivity(getPackageManager()) == null) {
            Toast.makeText(this, "没有可用的相机", Toast.LENGTH_SHORT).show();
            return;
        }
        startActivityForResult(intent, REQUEST_TAKE_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_TAKE_PICTURE && resultCode == RESULT_OK
                && mTakePictureFile != null && mTakePictureFile.length() > 0) {
            pickSingle(mTakePictureFile.getAbsolutePath());
        }
    }

    private void pickSingle(String path) {
        List<String> paths = new ArrayList<>();
        if (mPicker.isCrop()) {
            String cropped = crop(path);
            if (cropped == null) {
                Toast.makeText(this, "图片裁剪失败", Toast.LENGTH_SHORT).show();
                return;
            }
            paths.add(cropped);
        } else {
            paths.add(path);
        }
        finishWith(paths);
    }

    /**
     * The largest box of the focus box's shape around the picture's middle, scaled to the output
     * size and written as a JPEG to the cache; null when the picture can't be read or written.
     */
    private String crop(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        int outX = mPicker.getOutPutX();
        int outY = mPicker.getOutPutY();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (bounds.outWidth / (options.inSampleSize * 2) >= outX
                && bounds.outHeight / (options.inSampleSize * 2) >= outY) {
            options.inSampleSize *= 2;
        }
        Bitmap source = BitmapFactory.decodeFile(path, options);
        if (source == null) {
            return null;
        }
        float ratio = (float) mPicker.getFocusWidth() / mPicker.getFocusHeight();
        int w = source.getWidth();
        int h = Math.round(w / ratio);
        if (h > source.getHeight()) {
            h = source.getHeight();
            w = Math.round(h * ratio);
        }
        Bitmap box = Bitmap.createBitmap(source, (source.getWidth() - w) / 2, (source.getHeight() - h) / 2, w, h);
        Bitmap scaled = Bitmap.createScaledBitmap(box, outX, outY, true);
        File dir = new File(getCacheDir(), "crop");
        dir.mkdirs();
        File out = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        } catch (IOException e) {
            return null;
        }
        return out.getAbsolutePath();
    }

    private void finishWith(List<String> paths) {
        ArrayList<ImageItem> items = new ArrayList<>();
        for (String path : paths) {
            ImageItem item = new ImageItem();
            item.path = path;
            items.add(item);
        }
        Intent data = new Intent();
        data.putExtra(ImagePicker.EXTRA_RESULT_ITEMS, items);
        setResult(ImagePicker.RESULT_CODE_ITEMS, data);
        finish();
    }

    private class GridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mImages.size() + cameraOffset();
        }

        @Override
        public Object getItem(int position) {
            return position < cameraOffset() ? null : mImages.get(position - cameraOffset());
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout cell = new FrameLayout(ImageGridActivity.this);
            cell.setLayoutParams(new ViewGroup.LayoutParams(mCellSize, mCellSize));
            if (position < cameraOffset()) {
                TextView camera = new TextView(ImageGridActivity.this);
                camera.setText("拍照");
                camera.setGravity(Gravity.CENTER);
                camera.setBackgroundColor(Color.DKGRAY);
                camera.setTextColor(Color.WHITE);
                cell.addView(camera, new FrameLayout.LayoutParams(mCellSize, mCellSize));
                return cell;
            }
            String path = mImages.get(position - cameraOffset());
            ImageView image = new ImageView(ImageGridActivity.this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (mPicker.getImageLoader() != null) {
                mPicker.getImageLoader().displayImage(ImageGridActivity.this, path, image, mCellSize, mCellSize);
            }
            cell.addView(image, new FrameLayout.LayoutParams(mCellSize, mCellSize));
            if (mSelected.contains(path)) {
                View mark = new View(ImageGridActivity.this);
                mark.setBackgroundColor(Color.argb(100, 0, 120, 255));
                cell.addView(mark, new FrameLayout.LayoutParams(mCellSize, mCellSize));
            }
            return cell;
        }
    }
}
