/*
 * Binds the ordering screen's list of chosen dishes into rows. Each row shows the name, count with
 * unit, line amount, cooking remark and an edit or sent marker, and the adapter also sums totals
 * over the same list. The list passed to the constructor is held by reference and is overwritten
 * in place when a dish edit is confirmed. Clicks on row controls walk up the view parents to the
 * root's EntityHolder tag and use its position to act. An editable row opens an edit dialog, or is
 * removed through the activity; a package dish is removed as a whole package after confirmation.
 * Prices stay hidden until onResume reads the hide-price setting.
 */
package com.telnevex.iorder.ui.adapter;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.BillDish;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.db.TakeDishInfo;
import com.telnevex.iorder.dialog.TakeDishDetailDialog;
import com.telnevex.iorder.model.OpenBillInfo;
import com.telnevex.iorder.ui.BigDecimalDisplay;
import com.telnevex.iorder.ui.CpffSelfServiceActivity;
import com.telnevex.iorder.ui.CpffSelfServiceModeHolder;
import com.telnevex.iorder.ui.UtilBillDishListItem;
import com.telnevex.iorder.ui.fragment.CpffSettingFragment;
import com.telnevex.iorder.ui.handler.TCHandler;
import com.telnevex.iorder.ui.handler.TakeDishRemark;
import com.telnevex.iorder.utils.TextFontSizeUtil;
import com.telnevex.iorder.utils.UtilPackage;

import java.math.BigDecimal;
import java.util.List;

public class CpffSelfServiceLeftListAdapter extends BaseAdapter {

    private ListView mListView;
    /**
     * Rows in display order, indexed by holder.position in the click handlers; the same instance
     * is written to when an edit is confirmed.
     */
    private List<DishListItem> mList;
    private CpffSelfServiceModeHolder mModeHolder;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private OpenBillInfo mOpenBillInfo;
    final int SHOW_MORE_SPEED_TIME = 400;
    final float SHOW_MORE_ONCE_ADD_HEIGHT = 20;
    /**
     * -1 means no row is marked. It is reset to -1 when the marked row is removed, and is
     * otherwise set or cleared by callers through the two public methods at the end.
     */
    public int mShowMoreContainerPosition = -1;
    /**
     * Starts as true, so amounts are hidden until onResume loads the setting.
     */
    private boolean mHideProductPrice = true;

    /**
     * An eight-digit colour string is read as alpha then RGB, so the highlight is translucent
     * (alpha 0x60 of 0xFF).
     */
    private int signBgColor = Color.parseColor("#60ff9900");

    private CpffSelfServiceActivity activity;

    /**
     * The open bill info is read once here; later removals and edit dialogs reuse this object for
     * the bill number.
     */
    public CpffSelfServiceLeftListAdapter(CpffSelfServiceActivity activity, ListView lv, List<DishListItem> saleList) {
        this.activity = activity;
        mListView = lv;
        mList = saleList;

        mOpenBillInfo = activity.getOpenBillInfo();
    }

    /**
     * Must be called before rows are drawn, or the default of hiding prices stays in force.
     */
    public void onResume() {
        mHideProductPrice = CpffSettingFragment.cpff_self_service_hide_product_price();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public DishListItem getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across list changes.
        return position;
    }

    public static class EntityHolder implements VHolder {
        public TextView name_tv;
        public TextView cnt_tv;
        public TextView amount_str_tv;
        public TextView cus_req;
        public View cnt_amount_ll;
        @VInjectClick
        public View customer_req_btn;
        @VInjectClick
        public View more_btn;
        @VInjectClick
        public View send_marker_edit;
        public View send_marker_check;
        public View sale_list_info_ll;
        @VInjectClick
        public LinearLayout select_container;
        public int position;
    }

    private EntityHolder getEntityHolder(View view) {
        if (view == null) {
            return null;
        }

        EntityHolder ret = (EntityHolder) view.getTag();
        if (ret != null) {
            return ret;
        }
        return getEntityHolder((View) view.getParent());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EntityHolder holder;
        if (convertView == null) {
            convertView = View.inflate(mListView.getContext(),
                    R.layout.cpff_self_service_left_list_item, null);
            holder = InjectHandler.init(this, convertView, EntityHolder.class);
            // Runs only when a view is inflated, so the font scale is applied once per created
            // view and is not repeated on reuse.
            setForTeaMode(convertView);
            convertView.setTag(holder);
        } else {
            holder = (EntityHolder) convertView.getTag();
        }

        DishListItem item = getItem(position);
        String nameStr = item.getName();
        // Package dishes get the package id in brackets before the name, for example id "12" and
        // name "Tea" give 套[12]Tea.
        if (isTcDish(item)) {
            String packageId = ((TakeDishInfo) item).getPackagesID();
            nameStr = "套[" + packageId + "]" + nameStr;
        }
        if (item instanceof TakeDishInfo) {
            TakeDishInfo info = (TakeDishInfo) item;
            // The wait marker is appended as an HTML font tag, which Html.fromHtml below turns
            // into blue text.
            if (info.isWaitFlag()) {
                nameStr += "<font color = blue>（等叫）</font>";
            }
        }

        holder.name_tv.setText(Html.fromHtml(nameStr));
        String count = BigDecimalDisplay.toString(item.getSelectedCount());
        holder.cnt_tv.setText(count + item.getUnitStr());

        // Line amount is selected count times price, for example 2 × 12.50 = 25.00, which is
        // passed to toYuan.
        holder.amount_str_tv.setText(BigDecimalDisplay.toYuan(item.getSelectedCount().multiply(item.getPrice())));
        holder.position = position;
        // The mode hook sees the holder after name, count, amount and position are set, but before
        // the remark, markers, colours and visibility. Those later steps override any change it
        // makes to the same views.
        if (mModeHolder != null) {
            if (mModeHolder.handler != null) {
                mModeHolder.handler.onCreateLeftListViewItem(holder, item);
            }
        }
        String cusReq = item.getCookWay();
        if (StringUtil.isNotEmpty(cusReq)) {
            holder.cus_req.setText(new TakeDishRemark(activity, cusReq.trim()));
            holder.cus_req.setVisibility(View.VISIBLE);
        } else {
            holder.cus_req.setVisibility(View.GONE);
        }

        // Both markers are hidden first so a reused view never keeps both; exactly one is then
        // shown: edit for editable items, check for the rest.
        holder.send_marker_edit.setVisibility(View.GONE);
        holder.send_marker_check.setVisibility(View.GONE);
        if (item.canEdit()) {
            holder.send_marker_edit.setVisibility(View.VISIBLE);
        } else {
            holder.send_marker_check.setVisibility(View.VISIBLE);
        }
        // Non-BillDish rows stay dark grey; a BillDish takes its colour from its Dish record,
        // looked up by dish number.
        int t = Color.DKGRAY;
        if (item instanceof BillDish) {
            Dish dish = Dish.findByBH(item.getDishNO());
            t = UtilBillDishListItem.getTextColor(dish, (BillDish) item);
        }
        holder.name_tv.setTextColor(t);
        holder.cus_req.setTextColor(t);
        holder.cnt_tv.setTextColor(t);
        holder.amount_str_tv.setTextColor(t);
        // INVISIBLE keeps the amount's space, so the row layout does not shift when prices are
        // hidden.
        if (mHideProductPrice) {
            holder.amount_str_tv.setVisibility(View.INVISIBLE);
        } else {
            holder.amount_str_tv.setVisibility(View.VISIBLE);
        }

        // The transparent branch is needed to clear the highlight left on a reused view.
        if (item.isSigned()) {
            holder.sale_list_info_ll.setBackgroundColor(signBgColor);
        } else {
            holder.sale_list_info_ll.setBackgroundColor(Color.TRANSPARENT);
        }
        return convertView;
    }

    private void setForTeaMode(View convertView) {
        if (CpffSettingFragment.isSelfServiceTeaMode()) {
            TextFontSizeUtil.set(convertView, UtilPackage.isCpff() ? 1.4f : 1);
        }
    }

    /**
     * Sums count times price over every row; an empty list gives ZERO. For example, rows (2, 3.00)
     * and (1, 5.50) give 11.50.
     */
    public BigDecimal getTotalAmount() {
        BigDecimal totalPrice = BigDecimal.ZERO;
        for (DishListItem item : mList) {
            totalPrice = totalPrice.add(item.getSelectedCount().multiply(item.getPrice()));
        }
        return totalPrice;
    }

    /**
     * Same sum as getTotalAmount, but only TakeDishInfo rows are counted, so BillDish rows add
     * nothing.
     */
    public BigDecimal getUnSendTotalAmount() {
        BigDecimal totalPrice = BigDecimal.ZERO;
        for (DishListItem item : mList) {
            if (item instanceof TakeDishInfo) {
                totalPrice = totalPrice.add(item.getSelectedCount().multiply(item.getPrice()));
            }
        }
        return totalPrice;
    }

    /**
     * Adds up the selected counts, so fractional weighed counts add fractionally, for example 2 +
     * 0.5 = 2.5.
     */
    public BigDecimal getTotalCount() {
        BigDecimal totalPrice = BigDecimal.ZERO;
        for (DishListItem item : mList) {
            totalPrice = totalPrice.add(item.getSelectedCount());
        }
        return totalPrice;
    }

    public void setMainModeHolder(CpffSelfServiceModeHolder mh) {
        mModeHolder = mh;
    }

    /**
     * The listener is only a gate here and is never called. When one is set and the row is
     * editable, this forwards the same view to the edit handler, which looks up the holder again.
     */
    public void on_select_container_click(View view) {
        EntityHolder h = findEntityHolder(view);
        if (h != null && mOnItemClickListener != null) {
            DishListItem item = getItem(h.position);
            if (item.canEdit()) {
                on_customer_req_btn_click(view);
            }
        }
    }

    public void on_more_btn_click(View view) {
    }

    /**
     * A dish counts as a package dish only if it is a TakeDishInfo with a non-empty package id.
     */
    private boolean isTcDish(DishListItem item) {
        return item instanceof TakeDishInfo && StringUtil.isNotEmpty(((TakeDishInfo) item).getPackagesID());
    }

    /**
     * Walks up parent views until a tag is an EntityHolder; tags of any other type are skipped.
     */
    private EntityHolder findEntityHolder(View view) {
        Object o = view.getTag();
        if (o != null) {
            if (o instanceof EntityHolder) {
                return (EntityHolder) o;
            }
        }
        return findEntityHolder((View) view.getParent());
    }

    /**
     * Returns true when it has taken over by showing the package removal prompt, so the caller
     * must stop there.
     */
    private boolean handleForPackageDish(DishListItem item) {
        if (item instanceof TakeDishInfo) {
            TakeDishInfo info = (TakeDishInfo) item;
            if (StringUtil.isNotEmpty(info.getPackagesID())) {
                onModPackageBtnClicked(info.getPackagesID());
                return true;
            }
        }
        return false;
    }

    /**
     * Asks for confirmation first. On confirm, it removes the package by bill number and package
     * id, and on completion tells the activity to refresh its list with false; cancelling does
     * nothing.
     */
    private void onModPackageBtnClicked(final String packagesID) {
        activity.alert("您确定要移除整个套餐的已点未送菜品吗？", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TCHandler.modPackageByID(activity, mOpenBillInfo.getBillNO(), packagesID, new TCHandler.AddOrModPackageListener() {
                    @Override
                    public void onDone() {
                        activity.onTakeDishInfoListChanged(false);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        }, true);
    }

    private void setLayoutParamsTopMargin(View v, int margin) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();

        if (margin == lp.topMargin) {
            return;
        }
        lp.topMargin = margin;
        v.setLayoutParams(lp);
    }

    private int getLayoutParamsTopMargin(View v) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
        return lp.topMargin;
    }

    /**
     * The count check ignores a stale position beyond the list end. Package dishes go to
     * whole-package removal; other editable dishes clear the marked position if it matches and are
     * removed through the activity.
     */
    public void on_send_marker_edit_click(View view) {
        EntityHolder h = findEntityHolder(view);
        if (h != null && getCount() > h.position) {
            TakeDishInfo item = (TakeDishInfo) getItem(h.position);
            if (item.canEdit()) {
                if (handleForPackageDish(item)) {
                    return;
                }

                if (mShowMoreContainerPosition == h.position) {
                    mShowMoreContainerPosition = -1;
                }
                activity.removeLeftDishItem(item);
            }
        }
    }

    /**
     * Package dishes and non-TakeDishInfo rows are ignored. The dialog cannot be cancelled by the
     * user, so only its OK and Cancel buttons close it.
     */
    public void on_customer_req_btn_click(View view) {
        final EntityHolder h = findEntityHolder(view);
        final DishListItem item = getItem(h.position);

        if (isTcDish(item)) {
            return;
        }
        if (item instanceof TakeDishInfo) {
            final TakeDishInfo info = (TakeDishInfo) item;
            new TakeDishDetailDialog.Builder(activity)
                    .setOpenBillInfo(mOpenBillInfo)
                    .setDishListItem(info)
                    .setShowWaitFlag(false)
                    .setTitle("修改(" + info.getName() + ")")
                    .setOnOkBtnClickListener(new TakeDishDetailDialog.OnOkBtnClickListener() {
                        @Override
                        public void onOk(Dialog dialog, TakeDishInfo newInfo) {
                            // The dialog is locked before the balance check. If the check fails,
                            // the method returns with the dialog still open and locked.
                            DialogUtils.MakeNotCancelDialog(dialog);
                            // The balance check compares the old price and count with the new
                            // ones; the list is only changed if it passes.
                            if (!activity.checkBalance(item.getPrice(), item.getSelectedCount(), newInfo.getPrice(), newInfo.getSelectedCount())) {
                                return;
                            }
                            // The new item replaces the old one at the same index before the
                            // activity saves it, and only then is the dialog unlocked and closed.
                            mList.set(h.position, newInfo);
                            activity.saveLeftDishItem(newInfo);
                            DialogUtils.MakeCanCancelDialog(dialog);
                            dialog.cancel();
                        }
                    })
                    .setOnCancelBtnClickListener(new TakeDishDetailDialog.OnCancelBtnClickListener() {
                        @Override
                        public void onCancel(Dialog dialog) {
                            DialogUtils.MakeCanCancelDialog(dialog);
                            dialog.cancel();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    public void setShowMoreContainerPosition(int position) {
        mShowMoreContainerPosition = position;
    }

    public void resetShowMoreContainer() {
        mShowMoreContainerPosition = -1;
    }
}
