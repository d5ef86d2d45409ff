package com.telnevex.iorder.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.AbstractCoreApplication;
import com.telnevex.core.utils.AlertUtil;

/**
 * Base of the fragments that keep their root view across onCreateView calls (mRoot) and work with
 * the activity they are attached to (mActivity, null while detached).
 */
public class ExFragment extends com.telnevex.core.app.ExFragment {

    protected View mRoot;
    protected Activity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    /**
     * The resources of the attached activity, or of the application while detached.
     */
    public Resources getExResources() {
        if (mActivity != null) {
            return mActivity.getResources();
        }
        return AbstractCoreApplication.getInstance().getResources();
    }

    public void alert(String msg) {
        if (mActivity != null) {
            AlertUtil.alert(mActivity, msg);
        }
    }

    public void showProgressDialog(String msg) {
        if (mActivity instanceof ExActivity) {
            ((ExActivity) mActivity).showProgressDialog(msg);
        }
    }

    public void closeProgressDialog() {
        if (mActivity instanceof ExActivity) {
            ((ExActivity) mActivity).closeProgressDialog();
        }
    }
}
