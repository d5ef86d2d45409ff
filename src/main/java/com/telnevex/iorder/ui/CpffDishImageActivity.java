/*
 * Shows one dish's large image with pinch zoom, plus a checkbox that adds the dish to or removes
 * it from the current order list. into() passes the Dish as an Intent extra, and onCreate reads it
 * back under the same key. A checkbox click either runs the sold-out check and then
 * CpffDishSelectedHandler.selected, or removes the dish. Each path then calls
 * checkAndSelectedSwitch, which re-syncs the box with the list's real state.
 */
package com.telnevex.iorder.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.ActivityAnimationSwitcherUtils;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.db.TakeDishInfo;
import com.telnevex.iorder.tool.DishDefaultImageTool;
import com.telnevex.iorder.ui.expimg.ExpImageTouchListener;
import com.telnevex.iorder.ui.expimg.ExpImageView;
import com.telnevex.iorder.ui.handler.CpffBackgroundHandler;
import com.telnevex.iorder.ui.handler.CpffMineDishListHandler;
import com.telnevex.iorder.ui.handler.DishImageHandler;
import com.telnevex.iorder.ui.handler.SoldOutDishListHandler;

public class CpffDishImageActivity extends CpffExActivity implements View.OnClickListener{

    private Holder mHolder;
    private Dish mDish;


    public static void into(ExActivity activity,Dish data) {
        Intent itt = new Intent();
        // The cast requires Dish to be Parcelable; the key must match the one read in onCreate.
        itt.putExtra("show_image_dish", (Parcelable) data);
        itt.setClass(activity, CpffDishImageActivity.class);
        activity.startActivity(itt);
        ActivityAnimationSwitcherUtils.start(activity);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cpff_dish_image);
        mHolder = ViewHolderUtils.initViewHolder(getWindow().getDecorView(), Holder.class);
        // The activity needs the extra written by into; without it mDish is null and the calls
        // below throw.
        mDish = getIntent().getParcelableExtra("show_image_dish");

        mHolder.back_btn.setOnClickListener(this);
        mHolder.switch_select.setOnClickListener(this);
        checkAndSelectedSwitch();

        // Example: name "Tea", price 8, unit "cup" gives the title "Tea(8元/cup)".
        mHolder.title.setText(mDish.getName() + "(" + mDish.getPrice() + "元/" + mDish.getUnitStr() + ")");


        // The default image shows while the "max" image loads; the callback replaces it, or
        // restores the default when no bitmap comes back.
        DishDefaultImageTool.set(mHolder.image);
        DishImageHandler.read(mDish.getDishNO(), "max", new UtilCallback() {
            @Override
            public void callback(Object data) {
                Bitmap bm = (Bitmap)data;
                if(bm == null){
                    DishDefaultImageTool.set(mHolder.image);
                }else{
                    mHolder.image.setImageBitmap(bm);
                }
            }
        });

        ExpImageTouchListener listener = new ExpImageTouchListener(mHolder.image);
        listener.setIsZoom(true);
        mHolder.image.setOnTouchListener(listener);
        showToast("请使用多点触控放大缩小。");
        CpffBackgroundHandler.execute(this);
    }


    /**
     * The box reflects list membership keyed by both dish number and group number, not the last
     * click.
     */
    private void checkAndSelectedSwitch() {
        if (CpffMineDishListHandler.contains(mDish.getDishNO(), mDish.getGroupNO())) {
            mHolder.switch_select.setChecked(true);
        } else {
            mHolder.switch_select.setChecked(false);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
            onBackBtnClicked();
        } else if (v.getId() == R.id.switch_select) {
            onSwitchSelectBtnClicked();
        }
    }

    private void onSwitchSelectBtnClicked() {
        // A CheckBox toggles before its click listener runs, so this is the state the user just
        // chose.
        boolean currentSwitch = mHolder.switch_select.isChecked();
        if (currentSwitch) {
            Boolean soldOut = SoldOutDishListHandler.isSoldOut(mDish.getDishNO());
            // A sold-out dish is refused with an alert, and the resync below unchecks the box
            // again.
            if (!soldOut) {
                String billNO = CpffMineDishListHandler.getBillNO();
                // Selection may open a detail dialog; onDone runs after its save or its cancel, so
                // the box ends up checked only if the dish really landed in the list.
                CpffDishSelectedHandler.selected(this, billNO, mDish, new CpffDishSelectedHandler.OnDoneListener() {
                    @Override
                    public void onDone(TakeDishInfo info) {
                        CpffMineDishListHandler.fireMinDishListDataChanged();
                        checkAndSelectedSwitch();
                    }
                });
            } else {
                alert("亲，当前菜品已售完。");
                checkAndSelectedSwitch();
            }

        } else {
            // Unchecking removes the dish at once, with no dialog.
            CpffMineDishListHandler.remove(mDish);
            checkAndSelectedSwitch();
        }
    }

    private void onBackBtnClicked() {
        ActivityAnimationSwitcherUtils.finish(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key takes the same animated finish; returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackBtnClicked();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public static class Holder implements ViewHolder {
        public View back_btn;
        public TextView title;
        public ExpImageView image;
        public CheckBox switch_select;
    }
}
