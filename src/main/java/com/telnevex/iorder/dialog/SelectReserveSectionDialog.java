/*
 * Shows a list of meal sections and reports the one tapped. Callers configure it through Builder,
 * which creates the dialog and writes the title, section list and listener straight into its
 * fields. onCreate reads those fields when show() first creates the dialog, binds the views, and
 * hands the list to MealSectionAdapter. A tap on a row passes that row's MealSection to
 * OnSelectListener and then closes the dialog.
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
import com.telnevex.iorder.db.MealSection;

import java.util.List;

public class SelectReserveSectionDialog extends AbDialog {

    private ExActivity mActivity;

    private OnSelectListener onSelectListener;
    private String title;
    private Holder mHolder;
    /**
     * Rows shown by MealSectionAdapter. Both its item count and the click lookup index into this
     * list, which comes only from Builder.setSectionList.
     */
    private List<MealSection> mMealSections;

    public SelectReserveSectionDialog(ExActivity activity, int theme) {
        super(activity, theme);
        mActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iorder_dialog_select_reserve_type);

        // Binding comes after setContentView so the layout's views exist to fill Holder.
        mHolder = InjectHandler.init(this, Holder.class);

        // This database list is used only in the emptiness check below; the rows shown come from
        // mMealSections.
        List<MealSection> mealSections = DBInterface.readAll(MealSection.class);
        // With no meal sections stored and no list set through the Builder, setup stops here, so
        // no title, list or close handler is set.
        if ((mealSections == null || mealSections.isEmpty()) && mMealSections == null) {
            return;
        }

        if (StringUtil.isNotEmpty(title)) {
            mHolder.tv_title.setText(title);
        }

        LinearLayoutManager lm = new LinearLayoutManager(mActivity);
        mHolder.recycler_reserve_type.setLayoutManager(lm);
        mHolder.recycler_reserve_type.addItemDecoration(new DividerItemDecoration(mActivity, DividerItemDecoration.VERTICAL));
        mHolder.recycler_reserve_type.setAdapter(new MealSectionAdapter());

        mHolder.fav_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    /**
     * Setters must run before show(), since onCreate reads these fields only when the dialog is
     * first created.
     */
    public static class Builder {

        private SelectReserveSectionDialog dialog;

        private Builder(ExActivity activity, int theme) {
            dialog = new SelectReserveSectionDialog(activity, theme);
        }

        /**
         * Uses the dialog style looked up by name and disables cancelling by back key or outside
         * touch, leaving the close view and a row tap as the ways out.
         */
        public Builder(ExActivity activity) {
            this(activity, RUtils.getRStyleID("Theme_CPFF_Light_Dialog"));
            dialog.setCancelable(false);
        }

        public Builder setTitle(String title) {
            dialog.title = title;
            return this;
        }

        public Builder setSectionList(List<MealSection> mealSectionList) {
            dialog.mMealSections = mealSectionList;
            return this;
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

    public interface OnSelectListener {
        public void onSelect(MealSection type);
    }

    public static class Holder implements VHolder {
        public TextView tv_title;
        public RecyclerView recycler_reserve_type;
        public View fav_close;
    }

    /**
     * Inner rather than static, so it reads mMealSections, onSelectListener and cancel() from the
     * enclosing dialog.
     */
    class MealSectionAdapter extends RecyclerView.Adapter<MealSectionAdapter.Holder> {

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mActivity).inflate(R.layout.item_reserve_meal_section, parent, false);
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            MealSection section = mMealSections.get(position);

            // The click listener is built once per holder, so the current position travels in the
            // tag. For example, a row rebound from position 0 to 3 reports section 3 when tapped.
            holder.itemView.setTag(position);
            holder.tv_name.setText(section.getName());
        }

        @Override
        public int getItemCount() {
            return mMealSections.size();
        }

        class Holder extends RecyclerView.ViewHolder {

            private TextView tv_name;

            public Holder(View itemView) {
                super(itemView);

                tv_name = (TextView) itemView.findViewById(R.id.tv_name);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int) v.getTag();
                        MealSection type = mMealSections.get(position);
                        // The listener is called before the dialog closes.
                        onSelectListener.onSelect(type);
                        cancel();
                    }
                });

            }
        }

    }


}
