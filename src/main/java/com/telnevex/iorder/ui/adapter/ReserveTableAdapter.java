/*
 * Renders each table of one table group as a card in a RecyclerView, colouring its border and
 * status bar by reservation or current dining state. Colours and the border width are resolved
 * once in the constructor. onCreateViewHolder saves the layout's default backgrounds from the
 * first holder; onBindViewHolder then either restores fresh copies of those or asks getCopy for
 * recoloured gradients, which are cached by colour and stroke in a static map shared by all
 * instances. Clicks read the position stored in the item view's tag during binding and hand that
 * table to the host activity when it is IOrderReserveMainActivity.
 */
package com.telnevex.iorder.ui.adapter;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.RUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.db.Reserve;
import com.telnevex.iorder.db.TableGroup;
import com.telnevex.iorder.db.TableState;
import com.telnevex.iorder.ui.IOrderReserveMainActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ReserveTableAdapter extends RecyclerView.Adapter<ReserveTableAdapter.Holder> {

    private ExActivity mContext;
    private List<DishTable> mTableList;
    public ReserveTableAdapter(ExActivity context, TableGroup tableGroup) {
        this.mContext = context;
        // getItemCount treats a null list as empty, so a group without tables shows no cards.
        this.mTableList = tableGroup.getDishTables();

        bgClearing = RUtils.getColor(R.color.ts_clearing);
        bgBroken = RUtils.getColor(R.color.ts_broken);
        bgSelected = RUtils.getColor(R.color.table_bg_selected);
        bgWait = RUtils.getColor(R.color.iorder_primary_color);
        bgUsed = RUtils.getColor(R.color.table_bg_used);

        // 2dp converted to pixels for this screen's density, used as the stroke width of the
        // coloured card border.
        backBorderWidth = ViewUtils.getDipPx(context.getResources(), 2.0F);
    }

    /**
     * Cache of recoloured backgrounds keyed by getCopy; being static, it is shared by every
     * adapter instance, and nothing here clears it, so each bound view with the same key gets the
     * same drawable object.
     */
    private static Map<String, GradientDrawable> mCopyBackgroundMap = new HashMap<>();

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_reserve_table_v2, parent, false); //创建新view
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        // Overrides the inflated width so each card fills the width the RecyclerView gives it.
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        v.setLayoutParams(layoutParams);

        Holder holder = InjectHandler.bind(v, new Holder(v)); //绑holder
        // Saved only once, from the first holder, so tables with no status colour can later get a
        // new default background instead of keeping the recoloured one a recycled view last had.
        if (mBoxBgState == null && holder.ll_table_box.getBackground() != null) {
            mBoxBgState = holder.ll_table_box.getBackground().getConstantState();
        }
        if (mStatBarBgState == null && holder.tv_stat_bar_txt.getBackground() != null) {
            mStatBarBgState = holder.tv_stat_bar_txt.getBackground().getConstantState();
        }
        return holder;
    }

    private int bgClearing;
    private int bgBroken;
    private int bgSelected;
    private int bgWait;
    private int bgUsed;
    private final int backBorderWidth;
    private Drawable.ConstantState mBoxBgState;
    private Drawable.ConstantState mStatBarBgState;

    /**
     * Gives a new drawable from the saved state, or null (no background) if the layout had none to
     * save.
     */
    private static Drawable newBg(Drawable.ConstantState state) {
        return state == null ? null : state.newDrawable();
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        DishTable table = mTableList.get(position);

        // Rewritten on every bind because holders are recycled; the click listener in Holder reads
        // it to find the table.
        holder.itemView.setTag(position);

        // Optional rows are hidden first because a recycled holder may still show rows from its
        // previous table.
        holder.tv_table_reserve_type.setVisibility(View.GONE);
        holder.tv_table_reserve_phone.setVisibility(View.GONE);
        holder.tv_stat_bar_txt.setVisibility(View.GONE);
        holder.tv_table_desc.setVisibility(View.GONE);
        if (table != null) {
            holder.tv_table_name.setText(table.getMc()); // 设置台位名称

            holder.tv_stat_bar_txt.setVisibility(View.VISIBLE);
            String tableDesc = null;
            Integer statBarBg = null;
            // A reservation takes priority: when one exists, the live table state is not consulted
            // at all.
            Reserve reserve = IOrderReserveMainActivity.getTableReserve(table.getBh());
            if (reserve != null) { // 预订的
                tableDesc = reserve.getCustomer_name();

                if (reserve.isLock()) { // 锁台
                    // 锁台
                    holder.tv_stat_bar_txt.setText("\uf023 " + reserve.getSales_name());

                    statBarBg = bgWait;

                } else { // 预订
                    // For example, a customer_num of 4 shows "已预订 4人".
                    holder.tv_stat_bar_txt.setText("已预订" + " " + reserve.getCustomer_num() + "人");
                    statBarBg = bgSelected;

                    if (StringUtil.isNotEmpty(reserve.getReserve_type())) {
                        holder.tv_table_reserve_type.setVisibility(View.VISIBLE);
                        holder.tv_table_reserve_type.setText(reserve.getReserve_type());
                    }

                    if (StringUtil.isNotEmpty(reserve.getTelephone())) {
                        holder.tv_table_reserve_phone.setVisibility(View.VISIBLE);
                        holder.tv_table_reserve_phone.setText(StringUtil.securityTelephone(reserve.getTelephone()));
                    }
                }

            } else { // 当前用餐台位
                // With no reservation the status bar stays hidden unless a state below picks a
                // colour.
                holder.tv_stat_bar_txt.setVisibility(View.GONE);

                String basic = "";
                String zdxfrs = table.getZDXFRS();
                if (StringUtil.isNotEmpty(zdxfrs)) {
                    basic = zdxfrs + "-";
                }
                // For example, ZDXFRS "2" and zws 6 give "2-6人"; an empty ZDXFRS gives just "6人".
                tableDesc = basic + table.getZws() + "人";

                TableState tableState = IOrderReserveMainActivity.getTableState(table.getBh());
                if (tableState != null) {
                    // Only codes "3", "0" and "4" choose a colour; any other code leaves statBarBg
                    // null, so the card keeps default backgrounds and a hidden status bar.
                    if ("3".equals(tableState.getZt())) {

                        tableDesc = tableState.getKtsj() + "开台";

                        statBarBg = bgUsed;

                    } else if ("0".equals(tableState.getZt())) { // 损坏不显示
                        statBarBg = bgBroken;

                        tableDesc = "";

                    } else if ("4".equals(tableState.getZt())) { // 清台不显示
                        statBarBg = bgClearing;

                        tableDesc = "";
                    }
                    // The state label is written only when one of the codes above chose a colour,
                    // matching the later branch that shows the bar.
                    if (statBarBg != null) {
                        holder.tv_stat_bar_txt.setText(tableState.getStateLabel());
                    }

                }
            }
            if (statBarBg != null) {
                holder.tv_stat_bar_txt.setVisibility(View.VISIBLE);

                // The box gets only a stroke in the status colour and the bar gets only a fill, so
                // their cache keys differ by type and by which colour slot is used.
                holder.ll_table_box.setBackground(getCopy("BoxBorder", null, statBarBg, backBorderWidth, holder.ll_table_box));

                holder.tv_stat_bar_txt.setBackground(getCopy("StatBar", statBarBg, null, 0, holder.tv_stat_bar_txt));
            } else {
                holder.ll_table_box.setBackground(newBg(mBoxBgState));
                holder.tv_stat_bar_txt.setBackground(newBg(mStatBarBgState));
            }

            if (StringUtil.isNotEmpty(tableDesc)) {
                holder.tv_table_desc.setVisibility(View.VISIBLE);
                holder.tv_table_desc.setText(tableDesc);
            }

            checkHideCenterBox(holder);
        }

    }

    private static Drawable getCopy(String type, Integer color, Integer strokeColor, int strokeWidth, View from) {
        // For example, a bar fill with colour c and no stroke gives the key "StatBar.null.0.c".
        String key = type + "." + strokeColor + "." + strokeWidth + "." + color;
        GradientDrawable drawable = mCopyBackgroundMap.get(key);

        if (drawable != null) {
            return drawable;
        }

        // Requires the view's current background to be a GradientDrawable; the cast throws
        // otherwise.
        GradientDrawable gd = (GradientDrawable) from.getBackground();

        GradientDrawable newDraw = (GradientDrawable) gd.mutate().getConstantState().newDrawable();
        // A null colour or stroke colour leaves that part as in the copied background.
        if (color != null) {
            newDraw.setColor(color);
        }
        if (strokeColor != null) {
            newDraw.setStroke(strokeWidth, strokeColor);
        }

        mCopyBackgroundMap.put(key, newDraw);

        return newDraw;
    }

    /**
     * 如果中间区域没有任何显示，隐藏。否则显示
     * @param holder
     */
    private void checkHideCenterBox(Holder holder) {
        // AtomicBoolean serves as a mutable flag the lambda can set, since a captured local must
        // be effectively final.
        AtomicBoolean centerBoxHasShown = new AtomicBoolean(false);
        ViewUtils.eachChild(holder.ll_center_box, child -> {
            if (!centerBoxHasShown.get() && child.getVisibility() == View.VISIBLE) {
                centerBoxHasShown.set(true);
            }
        });

        if (centerBoxHasShown.get()) { // 说明内部有显示的
            holder.ll_center_box.setVisibility(View.VISIBLE);
        } else {
            holder.ll_center_box.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return mTableList == null ? 0 : mTableList.size();
    }

    class Holder extends RecyclerView.ViewHolder implements VHolder {

        private TextView tv_table_name;
        private View ll_center_box;
        private TextView tv_table_reserve_type;
        private TextView tv_table_reserve_phone;

        private TextView tv_stat_bar_txt;

        private TextView tv_table_desc;

        private View ll_table_box;

        public Holder(View itemView) {
            super(itemView);

            // 设置点击事件
            itemView.setOnClickListener( v -> {
                // Relies on the tag set in onBindViewHolder, so the view must have been bound
                // before it can be clicked.
                int position = (int) v.getTag();
                DishTable item = mTableList.get(position);
                // In any other host activity the click is ignored.
                if (mContext instanceof IOrderReserveMainActivity) {
                    ((IOrderReserveMainActivity) mContext).onItemClickListener(item);
                }
            });
        }
    }
}
