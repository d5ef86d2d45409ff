/*
 * Shows a dialog where the user picks one or more cancellation reasons as toggleable chips in a
 * flow layout, plus a send-SMS checkbox. Reasons are read from the database in onCreate.
 * Selections live in mSelectedMap, keyed by reason code, and every tap toggles that entry and
 * rebuilds all chips so their backgrounds match the map. Confirm joins the chosen reasons into one
 * string and passes it, with the checkbox state, to the callback; cancel only cancels the dialog.
 * Confirm does not close the dialog itself.
 */
package com.telnevex.iorder.dialog;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.ndb.DBInterface;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.RUtils;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.CancelPreOrderReason;
import com.telnevex.iorder.ui.UtilCallbackTwoParam;
import com.wefika.flowlayout.FlowLayout;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CancelReserveDialog extends android.app.AlertDialog implements View.OnClickListener {

    private ExActivity mActivity;

    private Holder mHolder;

    private UtilCallbackTwoParam<String, Boolean> mCallBack;
    private List<com.telnevex.iorder.db.CancelPreOrderReason> mReasonList;
    /**
     * Keyed by reason code, so two reasons that share a code select and deselect together.
     */
    private Map<String, com.telnevex.iorder.db.CancelPreOrderReason> mSelectedMap = new HashMap<>();

    /**
     * Loaded once in the constructor by resource name and shared by every chip.
     */
    private Drawable bgSelected;
    private Drawable bgNormal;

    public CancelReserveDialog(final ExActivity activity,
                               UtilCallbackTwoParam<String, Boolean> callBack) {
        super(activity);
        mActivity = activity;
        mCallBack = callBack;
        bgNormal = activity.getResources().getDrawable(RUtils.getRDrawableID("bg_cancel_reserve_reason_normal"));
        bgSelected = activity.getResources().getDrawable(RUtils.getRDrawableID("bg_cancel_reserve_reason_selected"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_iorder_cancel_reserve);
        // Binds the Holder fields from the inflated layout, so it has to run after setContentView.
        mHolder = InjectHandler.init(this, Holder.class);
        mHolder.btn_cancel.setOnClickListener(this);
        mHolder.btn_confirm.setOnClickListener(this);
        // The list is only filled here, so initFlowLayout must not be called before onCreate.
        mReasonList = DBInterface.readAll(com.telnevex.iorder.db.CancelPreOrderReason.class);
        initFlowLayout();
    }

    /**
     * Clears the layout and adds one chip per reason in list order, each bound to its reason and
     * its current selection; an empty list leaves the layout empty.
     */
    public void initFlowLayout() {
        mHolder.flow_cancel_reason.removeAllViews();
        int childCount = mHolder.flow_cancel_reason.getChildCount();

        for (int i = 0; i < mReasonList.size(); i++) {
            View childView;
            if (i < childCount) {
                childView = mHolder.flow_cancel_reason.getChildAt(i);
            } else {
                childView = View.inflate(mActivity, R.layout.item_dialog_cancel_reserve, null);
                FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
                mHolder.flow_cancel_reason.addView(childView, lp);
            }

            CancelPreOrderReason reason = mReasonList.get(i);
            bindCancelReasonItem(reason, childView);
            childView.setVisibility(View.VISIBLE);
        }
    }

    private void bindCancelReasonItem(com.telnevex.iorder.db.CancelPreOrderReason reason, View childView) {
        CancelReasonHolder holder = InjectHandler.init(this, childView, CancelReasonHolder.class);
        holder.tv_reason_name.setText(reason.getReason());

        // The background depends only on whether the code is in the map, so each rebuild redraws
        // every chip's selection.
        com.telnevex.iorder.db.CancelPreOrderReason select = mSelectedMap.get(reason.getCode());
        if (select == null) {
            holder.tv_reason_name.setBackground(bgNormal);
        } else {
            holder.tv_reason_name.setBackground(bgSelected);
        }

        // The click listener reads the clicked reason back from this tag.
        holder.ll_item_root.setTag(reason);
        holder.ll_item_root.setOnClickListener(v -> {
            com.telnevex.iorder.db.CancelPreOrderReason clicked = (com.telnevex.iorder.db.CancelPreOrderReason) v.getTag();
            com.telnevex.iorder.db.CancelPreOrderReason _select = mSelectedMap.get(clicked.getCode());
            // Toggle: the first tap on code c1 adds it and the chip turns selected; a second tap
            // removes it again.
            if (_select == null) {
                mSelectedMap.put(clicked.getCode(), clicked);
            } else {
                mSelectedMap.remove(clicked.getCode());
            }
            initFlowLayout();
        });
    }

    public void on_btn_cancel_click() {
        cancel();
    }

    public void on_btn_confirm_click() {
        boolean isSendSms = mHolder.check_box_send_sms.isChecked();
        Collection<com.telnevex.iorder.db.CancelPreOrderReason> values = mSelectedMap.values();
        // With nothing selected the user gets a toast and the callback is not called.
        if (mSelectedMap.isEmpty()) {
            AlertUtil.toast("请选择退订原因。");
            return;
        }

        Iterator<com.telnevex.iorder.db.CancelPreOrderReason> iter = values.iterator();
        StringBuilder strBuilder = new StringBuilder();
        // Each reason is followed by a space, e.g. "Late" and "Full" give "Late Full " with a
        // trailing space; the order follows HashMap iteration, not the list order.
        while (iter.hasNext()) {
            strBuilder.append(iter.next().getReason()).append(" ");
        }
        String cancelReason = strBuilder.toString();
        mCallBack.callback(cancelReason, isSendSms);
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view id are ignored.
        if (v.getId() == R.id.btn_cancel) {
            on_btn_cancel_click();
        } else if (v.getId() == R.id.btn_confirm) {
            on_btn_confirm_click();
        }
    }

    /**
     * Filled per chip view by InjectHandler.init in bindCancelReasonItem.
     */
    public static class CancelReasonHolder implements VHolder {
        public TextView tv_reason_name;
        public LinearLayout ll_item_root;
    }

    public static class Holder implements VHolder {
        public FlowLayout flow_cancel_reason;
        public TextView btn_cancel;
        public TextView btn_confirm;
        public CheckBox check_box_send_sms;
    }
}
