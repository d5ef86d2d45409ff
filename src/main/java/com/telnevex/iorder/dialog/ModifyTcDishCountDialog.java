/*
 * Edits the quantity of one package dish. It shows the dish name, its price as RMB and its current
 * count. The add and minus buttons step the count by the dish's base count, rounded to one
 * decimal, with the minus button never going below zero. The delete button only cancels; confirm
 * passes the parsed count to the listener supplied through the Builder.
 */
package com.telnevex.iorder.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.RUtils;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.PackageDish;
import com.telnevex.iorder.ui.BigDecimalDisplay;

import java.math.BigDecimal;

public class ModifyTcDishCountDialog extends AbDialog {
    private Holder mHolder;
    private PackageDish mDish;
    private OnConfirmListener confirmListener;

    public ModifyTcDishCountDialog(Context context, int theme, PackageDish dish) {
        super(context, theme);
        mDish = dish;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iorder_modify_tc_dish_count_dialog);
        // Must follow setContentView, because the holder is bound from the dialog's content.
        mHolder = InjectHandler.init(this, Holder.class);

        mHolder.tv_dish_name.setText(mDish.getDish().getName());
        mHolder.tv_dish_price.setText(BigDecimalDisplay.toRMB(mDish.getJG()));

        mHolder.count.setText(String.valueOf(mDish.getSL()));
    }

    /**
     * Adds one base-count step, e.g. 1.5 with a base of 0.5 shows 2.0.
     */
    public void on_add_btn_click(){
        float count = getCount();
        count = count + mDish.getBaseCount().floatValue();
        mHolder.count.setText(String.valueOf(scaleOneDot(count)));
    }

    /**
     * Does nothing at zero or below. Otherwise it subtracts one step clamped at zero, e.g. 0.3
     * with a base of 0.5 gives max(0, -0.2) and shows 0.0.
     */
    public void on_mod_btn_click(){
        float count = getCount();
        if (count>0) {
            float miniCount = mDish.getBaseCount().floatValue();
            count= Math.max(0, count - miniCount);
            mHolder.count.setText(String.valueOf(scaleOneDot(count)));
        }
    }

    /**
     * Unparsable text such as "abc" shows a toast and falls back to the dish's stored SL, not to
     * the last value displayed.
     */
    private float getCount(){
        String s = mHolder.count.getText().toString();
        float count;
        try {
            count = Float.parseFloat(s);
        } catch (Exception e){
            AlertUtil.toast("数量输入错误");
            count = mDish.getSL().floatValue();
        }
        return count;
    }

    /**
     * BigDecimal.valueOf widens the float to a double, e.g. 0.3f becomes 0.30000001192092896, and
     * HALF_UP at scale 1 brings it back to 0.3. This keeps float noise out of the displayed count.
     */
    private float scaleOneDot(float src){
        BigDecimal bigDecimal = BigDecimal.valueOf(src);
        bigDecimal = bigDecimal.setScale(1,BigDecimal.ROUND_HALF_UP);
        return bigDecimal.floatValue();
    }

    public void on_delete_btn_click(){
        cancel();
    }

    /**
     * confirmListener must have been set through the Builder. The dialog is not closed here; the
     * listener receives it along with the parsed count.
     */
    public void on_btn_confirm_click(){
        confirmListener.onConfirm(this,mDish,getCount());
    }


    /**
     * Creates the dialog at construction; show() returns the Builder rather than the dialog.
     */
    public static class Builder{
        private ModifyTcDishCountDialog dialog;

        public Builder(ExActivity activity,PackageDish dish){
            dialog = new ModifyTcDishCountDialog(activity, RUtils.getRStyleID("Theme_CPFF_Light_Dialog"),dish);
        }

        public Builder setOnConfirmListener(OnConfirmListener listener){
            dialog.confirmListener = listener;
            return this;
        }

        public Builder show(){
            dialog.show();
            return this;
        }

    }

    public interface OnConfirmListener{
        void onConfirm(ModifyTcDishCountDialog dialog,PackageDish dish,float count);
    }

    public static class Holder implements VHolder {
        public TextView tv_dish_name;
        public TextView tv_dish_price;
        @VInjectClick
        public Button add_btn;
        @VInjectClick
        public Button mod_btn;
        public TextView count;
        @VInjectClick
        public Button btn_confirm;
        @VInjectClick
        public View delete_btn;
    }
}
