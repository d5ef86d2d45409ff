/*
 * A dialog that splits a bill's diners among consumer types by tapping grid cells, each tap adding
 * one to that type's count. The Builder fills the private fields before show(), and onCreate then
 * reads the consumer list and the cap, so both setters must be called first. A running total,
 * capped at maxPeopleCount, drives the title and the confirm check. Confirm hands the same list,
 * edited in place, to the callback and leaves dismissing to the caller; cancel and clear act only
 * on the dialog and the counts.
 */
package com.telnevex.iorder.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.model.BillConsumer;
import com.telnevex.iorder.ui.adapter.ConsumerTypeAdapter;

import java.util.List;

public class ConsumerTypesDialog extends AbDialog implements View.OnClickListener {
    /**
     * One %d placeholder filled by setTitleCount, so a total of 3 shows as "人数：3 人".
     */
    private static String titleFormatStr = "人数：%d 人";
    /**
     * Edited in place: the counts set here are what the callback receives, not a copy.
     */
    private List<BillConsumer> mConsumers;
    private ConsumerTypeAdapter mAdapter;
    /**
     * Kept in step with the sum of the consumers' counts by each tap, by clear and by the recount
     * at the end of onCreate.
     */
    private int mTotalCount = 0;
    private CallbackListener mCallbackListener;
    private ConsumerTypesDialog.Holder mHolder;
    /**
     * Defaults to 0 when the Builder never sets it; then every tap is refused and confirm passes
     * at once.
     */
    private int maxPeopleCount;

    public interface CallbackListener {

        /**
         * @param selected 修改后的数据
         */
        void onCallback(Dialog dialog, List<BillConsumer> selected);
    }

    private ConsumerTypesDialog(Context context) {
        super(context, 0);
    }

    private ConsumerTypesDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView; placing it ahead of super.onCreate keeps it ahead of any
        // content the base dialog might set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iorder_consumer_types_dialog);
        mHolder = ViewHolderUtils.initViewHolder(getWindow().getDecorView(), Holder.class);

        mHolder.btn_clear.setOnClickListener(this);
        mHolder.btn_confirm.setOnClickListener(this);
        mHolder.btn_cancel.setOnClickListener(this);

        mAdapter = new ConsumerTypeAdapter(mConsumers, getContext());
        mHolder.gv_consumer_types.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener((parent, view, position, id) -> {
            // Caps the total so a tap cannot push it above the diner count; with a cap of 4 and a
            // total of 4, the fifth tap only shows a toast.
            if (mTotalCount >= maxPeopleCount){
                AlertUtil.toast("人数不能超过就餐人数");
                return;
            }
            mTotalCount++;
            BillConsumer billConsumer = mConsumers.get(position);
            billConsumer.setCount(billConsumer.getCount() + 1);
            mAdapter.notifyDataSetChanged();
            setTitleCount(mTotalCount);
        });
        // Recounts from the counts the caller passed in, so a list that already holds counts opens
        // with the right title and cap.
        mTotalCount = getTotalCount();
        setTitleCount(mTotalCount);
    }

    private int getTotalCount() {
        int count = 0;
        for (BillConsumer consumer : mConsumers) {
            count = count + consumer.getCount();
        }
        return count;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_clear) {
            onBtnClearclick();
        } else if (v.getId() == R.id.btn_confirm) {
            onBtnConfirmClick();
        } else if (v.getId() == R.id.btn_cancel) {
            onBtnCancelClick();
        }
    }

    private void setTitleCount(int count) {
        String title = String.format(titleFormatStr, count);
        mHolder.tv_title.setText(title);
    }

    public void onBtnClearclick() {
        // Already at zero, so there is nothing to reset or redraw.
        if (mTotalCount <= 0) {
            return;
        }
        for (BillConsumer consumer : mConsumers) {
            consumer.setCount(0);
        }
        mAdapter.notifyDataSetChanged();
        mTotalCount = 0;
        setTitleCount(mTotalCount);
    }

    public void onBtnConfirmClick() {
        // Because taps stop at the cap, this effectively requires the total to equal
        // maxPeopleCount; with a cap of 4, a total of 3 is rejected.
        if (mTotalCount < maxPeopleCount) {
            AlertUtil.toast("人数与账单人数不符合");
            return;
        }
        if (mCallbackListener != null) {
            mCallbackListener.onCallback(this, mConsumers);
        }
    }

    public void onBtnCancelClick() {
        cancel();
    }

    public static class Builder {
        private ConsumerTypesDialog dialog;

        /**
         * The dialog is created at once with theme 0, so each setter below writes straight into
         * that instance.
         */
        public Builder(ExActivity activity) {
            dialog = new ConsumerTypesDialog(activity);
        }

        public ConsumerTypesDialog.Builder setCancelable(Boolean bool) {
            dialog.setCancelable(bool);
            return this;
        }

        public ConsumerTypesDialog.Builder setCallbackListener(CallbackListener listener) {
            dialog.mCallbackListener = listener;
            return this;
        }

        public ConsumerTypesDialog.Builder setConsumers(List<BillConsumer> consumers) {
            dialog.mConsumers = consumers;
            return this;
        }
        public ConsumerTypesDialog.Builder setMaxPeopleCount(int peopleCount) {
            dialog.maxPeopleCount = peopleCount;
            return this;
        }

        public ConsumerTypesDialog.Builder show() {
            dialog.show();
            return this;
        }
    }

    /**
     * Field names match the view ids used in onClick and the layout's other views.
     */
    public static class Holder implements ViewHolder {
        private TextView tv_title;
        private GridView gv_consumer_types;
        private TextView btn_cancel;
        private TextView btn_confirm;
        private TextView btn_clear;
    }
}
