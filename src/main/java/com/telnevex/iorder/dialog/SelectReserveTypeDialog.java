/*
 * Shows a list of all reserve types stored in the local database and hands the one the user taps
 * to a listener, then closes itself. onCreate reads the types, indexes them by number and attaches
 * an adapter that draws each row with an indent based on its parent chain. The adapter reads the
 * dialog's list, map and listener directly. Builder creates the dialog as non-cancelable, stores
 * the listener and shows it.
 */
package com.telnevex.iorder.dialog;

import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.ndb.DBInterface;
import com.telnevex.core.utils.RUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.ReserveType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectReserveTypeDialog extends AbDialog {
    private Holder mHolder;
    /**
     * Keyed by each type's number so a row can find its parent; if two types share a number, the
     * later one read wins.
     */
    private Map<String, ReserveType> map = new HashMap<>();
    private ExActivity mActivity;
    private List<ReserveType> mReserveTypes;
    private OnSelectListener onSelectListener;

    public SelectReserveTypeDialog(ExActivity activity, int theme) {
        super(activity, theme);
        mActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iorder_dialog_select_reserve_type);
        mHolder = InjectHandler.init(this, Holder.class);
        // The list order returned here is the row order; the map is filled before the adapter is
        // attached so binding can already resolve parents.
        mReserveTypes = DBInterface.readAll(ReserveType.class);
        for (ReserveType type : mReserveTypes) {
            map.put(type.getNo(), type);
        }
        LinearLayoutManager lm = new LinearLayoutManager(mActivity);
        mHolder.recycler_reserve_type.setLayoutManager(lm);
        DividerItemDecoration decor = new DividerItemDecoration(mActivity, DividerItemDecoration.VERTICAL);
        decor.setDrawable(RUtils.getDrawable(R.drawable.gray00));
        mHolder.recycler_reserve_type.addItemDecoration(decor);
        mHolder.recycler_reserve_type.setAdapter(new ReserveTypeAdapter());
        // Because the Builder turns off cancelable, this view and a row tap are the only ways to
        // close the dialog.
        mHolder.fav_close.setOnClickListener(v -> cancel());
    }


    public static class Builder {
        private SelectReserveTypeDialog dialog;

        /**
         * Private so callers go through the public constructor, which picks the theme by its style
         * name.
         */
        private Builder(ExActivity activity, int theme) {
            dialog = new SelectReserveTypeDialog(activity, theme);
        }

        public Builder(ExActivity activity) {
            this(activity, RUtils.getRStyleID("Theme_CPFF_Light_Dialog"));
            // Stops the back key and outside touches from dismissing the dialog.
            dialog.setCancelable(false);
        }


        public Builder setOnSelectListener(OnSelectListener listener) {
            dialog.onSelectListener = listener;
            return this;
        }

        public Builder show() {
            dialog.show();
            return this;
        }
    }

    class ReserveTypeAdapter extends RecyclerView.Adapter<ReserveTypeAdapter.Holder> {

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mActivity).inflate(R.layout.item_reserve_type, parent, false);
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            ReserveType type = mReserveTypes.get(position);
            // Holders are reused, so the click listener set once in Holder reads the current
            // position from this tag instead of capturing it.
            holder.itemView.setTag(position);
            holder.tv_name.setText(type.getName());
            if (StringUtil.isEmpty(type.getParent_no())) {
                // Top-level types have no parent number and get no indent.
                holder.tv_place_holder.setVisibility(View.GONE);
            } else {
                // indent child types by their nesting depth
                ReserveType parent = map.get(type.getParent_no());
                // Indent depends on two levels only: a child of a top-level type gets 100 pixels,
                // anything deeper gets 200. Example: A (no parent) none, B under A 100, C under B
                // 200, D under C also 200.
                int holderWith;
                if (StringUtil.isEmpty(parent.getParent_no())) {
                    holderWith = 100;
                } else {
                    holderWith = 200;
                }
                holder.tv_place_holder.setWidth(holderWith);
                // Must be set again because a recycled holder may still be GONE from a top-level
                // row.
                holder.tv_place_holder.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return mReserveTypes.size();
        }

        class Holder extends RecyclerView.ViewHolder {

            private TextView tv_place_holder;
            private TextView tv_name;

            public Holder(View itemView) {
                super(itemView);
                tv_place_holder = (TextView) itemView.findViewById(R.id.tv_place_holder);
                tv_name = (TextView) itemView.findViewById(R.id.tv_name);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (Integer) v.getTag();
                        ReserveType type = mReserveTypes.get(position);
                        // The listener is called before the dialog closes, so it sees the choice
                        // while the dialog is still showing.
                        onSelectListener.onSelect(type);
                        cancel();
                    }
                });
            }
        }
    }


    /**
     * Its fields are filled from the dialog's layout by InjectHandler.init in onCreate.
     */
    public static class Holder implements VHolder {

        public View fav_close;
        public RecyclerView recycler_reserve_type;
    }

    public interface OnSelectListener {
        void onSelect(ReserveType type);
    }
}
