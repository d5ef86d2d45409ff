/*
 * Shows the dishes taken for the open bill of CpffSingleTableBillInfoActivity in a panel that can
 * be shown and hidden. The list is copied from TakeDishManager for a bill number fixed at
 * construction. The adapter works on that same list instance, so each refresh clears and refills
 * it before notifying. Removing or saving a dish in the adapter is reported to the activity
 * through onBillDishListChanged. This handler's own onBillDishListChanged reloads only while the
 * panel is visible, and show always reloads.
 */
package com.telnevex.iorder.ui.handler;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.TakeDishInfo;
import com.telnevex.iorder.ui.CpffSingleTableBillInfoActivity;
import com.telnevex.iorder.ui.adapter.CpffDishListAdapter;

import java.util.ArrayList;
import java.util.List;

public class CpffSingleTableDishListHandler implements AdapterView.OnItemSelectedListener {

    /**
     * Must be changed in place rather than replaced, because the adapter keeps this reference.
     */
    private final List<TakeDishInfo> mList = new ArrayList<TakeDishInfo>();
    private CpffSingleTableBillInfoActivity mActivity;
    private final String mBillNO;
    private Holder mHolder;
    private CpffDishListAdapter.CpffDishListAdapterCollect mCpffDishListAdapterCollect = new CpffDishListAdapter.CpffDishListAdapterCollect() {
        @Override
        public void onRemoveDishInfo(String billNO, TakeDishInfo takeDishInfo) {
            mActivity.onBillDishListChanged();
        }

        @Override
        public void onSaveDishInfo(String billNO, TakeDishInfo takeDishInfo) {
            mActivity.onBillDishListChanged();
        }
    };
    private CpffDishListAdapter mCpffDishListAdapter;
    public CpffSingleTableDishListHandler(CpffSingleTableBillInfoActivity activity) {
        mActivity = activity;
        mBillNO = activity.getOpenBillInfo().getBillNO();
        mList.addAll(TakeDishManager.getTakeDishInfoList(mBillNO));
        // Views are found in the activity's decor view, so the panel is part of the activity
        // layout.
        mHolder = InjectHandler.init(this, activity.getWindow().getDecorView(), Holder.class);

        mCpffDishListAdapter = new CpffDishListAdapter(
                mHolder.dish_list,mList,mBillNO);
        mCpffDishListAdapter.setCollect(mCpffDishListAdapterCollect);
        // Lets views inside rows take focus, which onItemSelected needs in order to move focus to
        // the selected row's upd_btn.
        mHolder.dish_list.setItemsCanFocus(true);
        mHolder.dish_list.setAdapter(mCpffDishListAdapter);
        mHolder.dish_list.setOnItemSelectedListener(this);
    }

    public void show() {
        mHolder.bill_dish_list.setVisibility(View.VISIBLE);
        refreshDishListAdapter();
    }

    public void hide() {
        if (isShow()) {
            mHolder.bill_dish_list.setVisibility(View.GONE);
        }
    }

    public boolean isShow() {
        return mHolder.bill_dish_list.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        View upd_btn = view.findViewById(R.id.upd_btn);
        upd_btn.requestFocus();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    private void refreshDishListAdapter() {
        if (mCpffDishListAdapter != null) {
            mList.clear();
            mList.addAll(TakeDishManager.getTakeDishInfoList(mBillNO));
            mCpffDishListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A hidden panel skips the reload, and show reloads anyway, so no change is missed.
     */
    public void onBillDishListChanged() {
        if (isShow()) {
            refreshDishListAdapter();
        }
    }


    public static class Holder implements VHolder {
        public View bill_dish_list;
        public TextView bottom_bar_1_text;
        public ListView dish_list;
    }
}
