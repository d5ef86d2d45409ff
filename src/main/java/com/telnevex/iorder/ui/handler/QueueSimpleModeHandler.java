/*
 * Shows the queue list in simple mode: the constructor binds the ListView through view injection,
 * and handle() attaches an adapter backed by a list this class owns. Each load then replaces that
 * list's contents in place.
 */
package com.telnevex.iorder.ui.handler;

import android.view.View;
import android.widget.ListView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.iorder.ui.QueueMainActivity;
import com.telnevex.iorder.ui.adapter.QueueSimpleModeListAdapter;

import java.util.ArrayList;
import java.util.List;

public class QueueSimpleModeHandler {

    private ExActivity mActivity;
    private View mRootView;
    private Holder mHolder;
    private QueueSimpleModeListAdapter mAdapter;
    private List<QueueMainActivity.QueueInfo> mDataList;

    public QueueSimpleModeHandler(ExActivity activity, View rootView) {
        mActivity = activity;
        mRootView = rootView;
        mHolder = InjectHandler.init(this, rootView, Holder.class);
    }

    /**
     * Must run before onLoadQueueInfoList, which uses the list and adapter created here.
     */
    public void handle() {
        mDataList = new ArrayList<>();
        mAdapter = new QueueSimpleModeListAdapter(mActivity, mDataList);
        mHolder.lv_simple_mode_list.setAdapter(mAdapter);
    }

    public void onLoadQueueInfoList(List<QueueMainActivity.QueueInfo> list) {
        // Null input keeps the rows already shown; an empty list clears them.
        if (list == null) {
            return;
        }
        // Replacing the contents rather than the list object keeps the adapter bound to the same
        // instance, so notifying it is enough to redraw.
        mDataList.clear();
        mDataList.addAll(list);
        mAdapter.notifyDataSetChanged();
    }

    public void refresh() {
    }

    public static class Holder implements VHolder {
        private ListView lv_simple_mode_list;
    }

}
