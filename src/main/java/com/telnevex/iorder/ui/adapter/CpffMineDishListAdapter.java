/*
 * Puts a CpffDishListAdapter in front of a list of the current bill's taken dishes, filled from
 * CpffMineDishListHandler in selection order. Saves and removes made through that adapter both
 * fire the handler's data-changed notice. onMineDishListChanged then refills the same list
 * instance and rebinds. getAdapter returns the wrapped adapter for attaching to the view.
 */
package com.telnevex.iorder.ui.adapter;

import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.telnevex.iorder.db.TakeDishInfo;
import com.telnevex.iorder.ui.handler.CpffMineDishListHandler;

import java.util.ArrayList;
import java.util.List;

public class CpffMineDishListAdapter {

    private final CpffDishListAdapter mHandler;
    private final List<TakeDishInfo> mList = new ArrayList<>();

    public CpffMineDishListAdapter(AbsListView listView) {

        mList.addAll(CpffMineDishListHandler.getMineDishListOrderBySelect());

        mHandler = new CpffDishListAdapter(listView, mList, CpffMineDishListHandler.getBillNO());

        mHandler.setCollect(new CpffDishListAdapter.CpffDishListAdapterCollect() {

            @Override
            public void onRemoveDishInfo(String billNO, TakeDishInfo item) {
                CpffMineDishListHandler.fireMinDishListDataChanged();
            }

            @Override
            public void onSaveDishInfo(String billNO, TakeDishInfo item) {
                CpffMineDishListHandler.fireMinDishListDataChanged();
            }
        });
    }

    public BaseAdapter getAdapter() {
        return mHandler;
    }

    public void onMineDishListChanged() {

        mList.clear();
        mList.addAll(CpffMineDishListHandler.getMineDishListOrderBySelect());

        mHandler.notifyDataSetChanged();

    }

}
