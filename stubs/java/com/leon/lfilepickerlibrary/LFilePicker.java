// Stand-in for LFilePicker (the app's customised fork of the file-picker library; no registry
// serves it, and the published library lacks these calls): sets up and opens the picker screen,
// whose result comes back as an LFilePickerDoneEvent on EventBus.
package com.leon.lfilepickerlibrary;

import android.app.Activity;
import android.content.Intent;

import com.leon.lfilepickerlibrary.ui.LFilePickerActivity;

public class LFilePicker {

    private Activity mActivity;
    private boolean mSelectDir;
    private boolean mMultiMode = true;
    private String[] mFileFilter;
    private String mAddText;
    private String mCancelText;
    private int mRequestCode;

    public LFilePicker withActivity(Activity activity) {
        mActivity = activity;
        return this;
    }

    /** true: the picker chooses a folder (the one shown when "add" is pressed), not files. */
    public LFilePicker withSelectDir(boolean selectDir) {
        mSelectDir = selectDir;
        return this;
    }

    /** false: one file at most. */
    public LFilePicker withMutilyMode(boolean multiMode) {
        mMultiMode = multiMode;
        return this;
    }

    /** Only files whose names end with one of these (any case) are listed, e.g. ".jpg". */
    public LFilePicker withFileFilter(String... suffixes) {
        mFileFilter = suffixes;
        return this;
    }

    public LFilePicker withAddText(String text) {
        mAddText = text;
        return this;
    }

    public LFilePicker withCancelText(String text) {
        mCancelText = text;
        return this;
    }

    public LFilePicker withRequestCode(int requestCode) {
        mRequestCode = requestCode;
        return this;
    }

    public void start() {
        Intent intent = new Intent(mActivity, LFilePickerActivity.class);
        intent.putExtra(LFilePickerActivity.EXTRA_SELECT_DIR, mSelectDir);
        intent.putExtra(LFilePickerActivity.EXTRA_MULTI_MODE, mMultiMode);
        intent.putExtra(LFilePickerActivity.EXTRA_FILE_FILTER, mFileFilter);
        intent.putExtra(LFilePickerActivity.EXTRA_ADD_TEXT, mAddText);
        intent.putExtra(LFilePickerActivity.EXTRA_CANCEL_TEXT, mCancelText);
        intent.putExtra(LFilePickerActivity.EXTRA_REQUEST_CODE, mRequestCode);
        mActivity.startActivity(intent);
    }
}
