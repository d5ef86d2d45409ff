/*
 * A dialog for editing a customer remark and choosing labels from a tag cloud. The Builder stores
 * the remark, the current label string and the system label string before showing. onCreate splits
 * the comma-separated strings into a selected list and a display list, with the selected labels
 * placed first. It then draws one tag view for each entry in the display list. Clicking a tag
 * toggles it and redraws the whole layout, and showing or hiding the keyboard also redraws it.
 * Confirm joins the selected labels with commas and passes them with the remark to
 * OnConfirmListener.
 */
package com.telnevex.iorder.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.RUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.utils.SoftKeyBoardListener;
import com.wefika.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomerLabelEditDialog extends AbDialog {
    private Holder mHolder;
    private ExActivity mActivity;
    /**
     * The order in this list is the order of the output string; newly selected labels are appended
     * at the end.
     */
    private List<String> mSelectedLabels = new ArrayList<>();
    /**
     * This is the display order of the tags; it is filled only when systemLabel is non-empty.
     */
    private List<String> mAllLabels = new ArrayList<>();
    private OnConfirmListener confirmListener;
    private String mRemark;
    private String mLabel;
    private String systemLabel;
    public static final String SPLIT = ",";
    public CustomerLabelEditDialog(ExActivity activity, int themeResId) {
        super(activity, themeResId);
        this.mActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iorder_customer_label_edit_dialog);
        mHolder = InjectHandler.init(this, Holder.class);
        initData();
        initFlowLayout();
        setSoftKeyBoardListener();
    }

    /**
     * The layout is rebuilt on both keyboard show and keyboard hide; the height argument is
     * ignored.
     */
    private void setSoftKeyBoardListener() {
        SoftKeyBoardListener softKeyBoardListener = new SoftKeyBoardListener(mActivity);
        softKeyBoardListener.setOnSoftKeyBoardChangeListener(new SoftKeyBoardListener.OnChangeListener() {
            @Override
            public void keyBoardShow(int l) {
                initFlowLayout();
            }

            @Override
            public void keyBoardHide(int l) {
                initFlowLayout();
            }
        });
    }

    private void initData() {
        if (!StringUtil.isEmpty(mRemark)) {
            mHolder.edt_remark.setText(mRemark);
            // Places the cursor after the existing remark.
            mHolder.edt_remark.setSelection(mRemark.length());
        }
        mHolder.edt_remark.requestFocus();

        // The hint replaces the tag area only when both label strings are empty.
        if (StringUtil.isEmpty(mLabel) && StringUtil.isEmpty(systemLabel)) {
            mHolder.flow_tag.setVisibility(View.GONE);
            mHolder.tv_can_not_edit_hint.setVisibility(View.VISIBLE);
        } else {
            mHolder.flow_tag.setVisibility(View.VISIBLE);
            mHolder.tv_can_not_edit_hint.setVisibility(View.GONE);
        }

        if (StringUtil.isNotEmpty(mLabel)) {
            mSelectedLabels.clear();
            mSelectedLabels.addAll(labelStringToList(mLabel));
        }
        if (StringUtil.isNotEmpty(systemLabel)) {
            mAllLabels.clear();
            // Example: mLabel "VIP,老客" and systemLabel "新客,VIP" give [VIP, 老客, 新客]. Selected
            // labels that are missing from the system list still appear. If systemLabel is empty,
            // this list stays empty, so no tags are drawn even though flow_tag is visible.
            if (!mSelectedLabels.isEmpty()) {
                //已经选中的tag，放在最前面
                mAllLabels.addAll(mSelectedLabels);
            }
            List<String> labels = labelStringToList(systemLabel);
            for (String label : labels) {
                if (mAllLabels.contains(label)) {
                    continue;
                }
                mAllLabels.add(label);
            }
        }
    }

    /**
     * Removes every view and inflates a new one for each label. Any change in selection therefore
     * costs a full redraw.
     */
    public void initFlowLayout() {
        mHolder.flow_tag.removeAllViews();
        for (String memberTag : mAllLabels) {
            View view = View.inflate(mActivity, R.layout.item_member_tag_select, null);
            mHolder.flow_tag.addView(view, new FlowLayout.LayoutParams(
                    FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT));
            bindItemData(memberTag, view);
        }
    }

    private void bindItemData(String tag, View view) {
        TextView tv_tag = view.findViewById(R.id.tv_tag);
        tv_tag.setText(tag);
        if (mSelectedLabels.contains(tag)) {
            tv_tag.setSelected(true);
        } else {
            tv_tag.setSelected(false);
        }
        // The label is stored on the view so that the click handler can read back which tag was
        // pressed.
        view.setTag(tag);
        view.setOnClickListener(v -> {
            String tag1 = (String) v.getTag();
            if (mSelectedLabels.contains(tag1)) {
                // List.remove(Object) removes the first match, and the redraw that follows updates
                // the selected state of every tag.
                mSelectedLabels.remove(tag1);
            } else {
                mSelectedLabels.add(tag1);
            }
            initFlowLayout();
        });
    }

    /**
     * Parts are not trimmed, so "A, B" gives ["A", " B"]. String.split drops trailing empty parts,
     * so "A,B," gives [A, B], while ",A" keeps a leading "".
     */
    private List<String> labelStringToList(String labelStr) {
        List<String> results = new ArrayList<>();
        if (StringUtil.isEmpty(labelStr)) {
            return results;
        }
        if (!labelStr.contains(SPLIT)) {
            results.add(labelStr);
            return results;
        } else {
            String[] labels = labelStr.split(SPLIT);
            Collections.addAll(results, labels);
            return results;
        }
    }

    public void on_fav_close_click() {
        cancel();
    }

    public void on_btn_cancel_click() {
        cancel();
    }

    /**
     * Sends the remark exactly as typed, then closes the dialog.
     */
    public void on_btn_confirm_click() {
        String remark = mHolder.edt_remark.getText().toString();
        String label = getLabelStr();

        confirmListener.onConfirm(remark, label);
        cancel();
    }

    /**
     * [A, B, C] gives "A,B,C", and an empty selection gives "".
     */
    private String getLabelStr() {
        StringBuilder sb = new StringBuilder();
        int size = mSelectedLabels.size();
        for (int i = 0;i < size;i++){
            sb.append(mSelectedLabels.get(i));
            if (i < size - 1) {
                sb.append(",");
            }
        }

        return sb.toString();
    }

    public static class Builder {
        private CustomerLabelEditDialog dialog;

        private Builder(ExActivity activity, int themeResId) {
            dialog = new CustomerLabelEditDialog(activity, themeResId);
        }

        /**
         * The theme is looked up by name through RUtils, and dialogs built this way cannot be
         * cancelled.
         */
        public Builder(ExActivity activity) {
            this(activity, RUtils.getRStyleID("Theme_CPFF_Light_Dialog"));
            dialog.setCancelable(false);
        }

        public Builder setRemark(String remark) {
            dialog.mRemark = remark;
            return this;
        }

        public Builder setLabel(String label) {
            dialog.mLabel = label;
            return this;
        }

        public Builder setSystemLabel(String systemLabel) {
            dialog.systemLabel = systemLabel;
            return this;
        }

        public Builder setConfirmListener(OnConfirmListener confirmListener){
            dialog.confirmListener = confirmListener;
            return this;
        }

        /**
         * Returns the dialog without showing it, so the caller must call show() itself.
         */
        public CustomerLabelEditDialog build(){
            return dialog;
        }

        public Builder show() {
            dialog.show();
            return this;
        }
    }

    public static class Holder implements VHolder {
        public EditText edt_remark;
        public FlowLayout flow_tag;
        @VInjectClick
        public View btn_cancel;
        @VInjectClick
        public View btn_confirm;
        @VInjectClick
        public View fav_close;
        public View tv_can_not_edit_hint;
    }

    public interface OnConfirmListener{
        void onConfirm(String remark, String label);
    }
}
