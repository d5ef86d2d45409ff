// Stand-in for LFilePicker's picker screen (the app's customised fork of the file-picker library;
// no registry serves it): browses the storage from the external storage root, folders first,
// lists the files that pass the filter, and on its add or cancel button posts an
// LFilePickerDoneEvent with the chosen files or the folder shown. Back closes it without an event.
package com.leon.lfilepickerlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.leon.lfilepickerlibrary.model.LFilePickerDoneEvent;
import com.leon.lfilepickerlibrary.utils.StringUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class LFilePickerActivity extends Activity {

    public static final String EXTRA_SELECT_DIR = "select_dir";
    public static final String EXTRA_MULTI_MODE = "multi_mode";
    public static final String EXTRA_FILE_FILTER = "file_filter";
    public static final String EXTRA_ADD_TEXT = "add_text";
    public static final String EXTRA_CANCEL_TEXT = "cancel_text";
    public static final String EXTRA_REQUEST_CODE = "request_code";

    private boolean mSelectDir;
    private boolean mMultiMode;
    private String[] mFileFilter;
    private int mRequestCode;

    private File mRoot;
    private File mCurrent;
    private final List<File> mFiles = new ArrayList<>();
    private final Set<String> mSelected = new LinkedHashSet<>();
    private TextView mPathView;
    private ListView mListView;
    private ArrayAdapter<File> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mSelectDir = intent.getBooleanExtra(EXTRA_SELECT_DIR, false);
        mMultiMode = intent.getBooleanExtra(EXTRA_MULTI_MODE, true);
        mFileFilter = intent.getStringArrayExtra(EXTRA_FILE_FILTER);
        mRequestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, 0);
        String addText = intent.getStringExtra(EXTRA_ADD_TEXT);
        String cancelText = intent.getStringExtra(EXTRA_CANCEL_TEXT);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout top = new LinearLayout(this);
        Button up = new Button(this);
        up.setText("上一级");
        up.setOnClickListener(v -> goUp());
        mPathView = new TextView(this);
        top.addView(up);
        top.addView(mPathView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(top);

        mListView = new ListView(this);
        mAdapter = new ArrayAdapter<File>(this, android.R.layout.simple_list_item_1, mFiles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                File file = getItem(position);
                view.setText(file.isDirectory() ? file.getName() + "/" : file.getName());
                view.setBackgroundColor(mSelected.contains(file.getAbsolutePath())
                        ? Color.argb(60, 0, 120, 255) : Color.TRANSPARENT);
                return view;
            }
        };
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener((parent, view, position, id) -> onItemClick(mFiles.get(position)));
        root.addView(mListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout bottom = new LinearLayout(this);
        Button cancel = new Button(this);
        cancel.setText(StringUtils.isEmpty(cancelText) ? "取消" : cancelText);
        cancel.setOnClickListener(v -> done("cancel"));
        Button add = new Button(this);
        add.setText(StringUtils.isEmpty(addText) ? "选中" : addText);
        add.setOnClickListener(v -> done("add"));
        bottom.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bottom.addView(add, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(bottom);

        setContentView(root);

        mRoot = Environment.getExternalStorageDirectory();
        show(mRoot);
    }

    private void show(File dir) {
        mCurrent = dir;
        mPathView.setText(dir.getAbsolutePath());
        mFiles.clear();
        File[] list = dir.listFiles();
        if (list != null) {
            List<File> dirs = new ArrayList<>();
            List<File> files = new ArrayList<>();
            for (File file : list) {
                if (file.isHidden()) {
                    continue;
                }
                if (file.isDirectory()) {
                    dirs.add(file);
                } else if (!mSelectDir && accept(file.getName())) {
                    files.add(file);
                }
            }
            dirs.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
            files.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
            mFiles.addAll(dirs);
            mFiles.addAll(files);
        }
        mAdapter.notifyDataSetChanged();
    }

    private boolean accept(String name) {
        if (mFileFilter == null || mFileFilter.length == 0) {
            return true;
        }
        String lower = name.toLowerCase();
        for (String suffix : mFileFilter) {
            if (lower.endsWith(suffix.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    private void goUp() {
        File parent = mCurrent.getParentFile();
        if (parent != null && !mCurrent.equals(mRoot)) {
            show(parent);
        }
    }

    private void onItemClick(File file) {
        if (file.isDirectory()) {
            show(file);
            return;
        }
        String path = file.getAbsolutePath();
        if (mSelected.contains(path)) {
            mSelected.remove(path);
        } else {
            if (!mMultiMode) {
                mSelected.clear();
            }
            mSelected.add(path);
        }
        mAdapter.notifyDataSetChanged();
    }

    private void done(String button) {
        Intent data = new Intent();
        data.putExtra("click_btn", button);
        data.putStringArrayListExtra("paths", new ArrayList<>(mSelected));
        data.putExtra("dir", mCurrent.getAbsolutePath());
        EventBus.getDefault().post(new LFilePickerDoneEvent(mRequestCode, data));
        finish();
    }
}
