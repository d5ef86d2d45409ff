/*
 * Shows a dialog that lists the selected dishes of a set meal and lets the user swap a dish for
 * another entry that shares its CPZH group. setList, reached through Builder, fills mList with
 * wrappers of the selected PackageDish entries and fills mGroup with every entry that has a
 * non-empty CPZH, keyed by that value. TCDishListAdapter renders mList, and onItemClick opens a
 * picker built from mGroup that replaces the wrapped dish in place. getSelectedList reads the
 * current dish of each wrapper, so callers see any swaps. The confirm and cancel buttons only
 * forward to the registered listeners; the dialog does not dismiss itself on either one.
 */
package com.telnevex.iorder.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.db.PackageDish;
import com.telnevex.iorder.ui.BigDecimalDisplay;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.ui.handler.DishImageHandler;
import com.telnevex.iorder.ui.handler.SoldOutDishListHandler;
import com.telnevex.iorder.view.WmfTopBar;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as its own listener for both the confirm and cancel button clicks and the row clicks on
 * dish_list.
 */
public class SelectTcDishListDialog extends AbDialog implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * ViewHolderUtils.initViewHolder fills these fields from the dialog's decor view in onCreate.
     */
    public static class Holder implements ViewHolder {
        public View cancel_btn;
        public View confirm_btn;
        public ListView dish_list;
    }

    /**
     * Opaque value that only Builder.setTag sets and getTag returns; the dialog itself never reads
     * it.
     */
    private Object tag;
    private DialogInterface.OnClickListener mConfirmBtnClickListener;
    private DialogInterface.OnClickListener mCancelBtnClickListener;

    /**
     * Holds one wrapper per selected dish, in input order. A swap replaces the wrapper's dish, so
     * a row keeps its position while its content changes.
     */
    private ArrayList<PackageDishItem> mList = new ArrayList<PackageDishItem>();
    /**
     * Maps each non-empty CPZH to every entry carrying it, whether selected or not. These entries
     * are the choices offered when swapping.
     */
    private HashMap<String, List<PackageDish>> mGroup = new HashMap<String, List<PackageDish>>();

    private TCDishListAdapter mTCDishListAdapter;

    private Holder mHolder;

    private WmfTopBar mWmfTopBar;

    public SelectTcDishListDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Only the ExActivity constructor sets this field; the (Context, int) constructor leaves it
     * null.
     */
    private ExActivity mActivity;
    public SelectTcDishListDialog(ExActivity activity) {
        this(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        this.mActivity = activity;
    }

    /**
     * Appends to the existing state, so a second call adds rows again. Example: A (selected, group
     * g), B (unselected, g) and C (selected, no group) give mList [A, C] and mGroup {g: [A, B]}.
     * Nothing notifies the adapter here, so call this before show.
     */
    private void setList(List<PackageDish> list) {
        for (PackageDish item : list) {
            if (item.isSelected()) {
                mList.add(new PackageDishItem(item));
            }

            // Grouping ignores selection, so an unselected entry can still become a swap choice
            // for a selected one.
            String group = item.getCPZH();
            if (StringUtil.isNotEmpty(group)) {
                List<PackageDish> lst = mGroup.get(group);
                if (lst == null) {
                    lst = new ArrayList<PackageDish>();
                    mGroup.put(group, lst);
                }
                lst.add(item);
            }
        }
    }

    public Object getTag() {
        return this.tag;
    }

    public SelectTcDishListDialog setConfirmBtnClickedListener(DialogInterface.OnClickListener listener) {
        this.mConfirmBtnClickListener = listener;

        return this;
    }

    public SelectTcDishListDialog setCancelBtnClickedListener(DialogInterface.OnClickListener listener) {
        this.mCancelBtnClickListener = listener;

        return this;
    }

    /**
     * Builds a new list from each wrapper's current dish, so swaps made in the picker are
     * included.
     */
    public List<PackageDish> getSelectedList() {
        ArrayList<PackageDish> list = new ArrayList<PackageDish>();
        for(PackageDishItem item : mList) {
            list.add(item.dish);
        }
        return list;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iorder_select_tc_dish_list_dialog);
        // Binding must follow setContentView, because the views exist only after inflation.
        this.mHolder = ViewHolderUtils.initViewHolder(getWindow().getDecorView(), Holder.class);
        // Sets the top bar title and hides its other buttons, so the dialog shows only its own
        // confirm and cancel controls.
        mWmfTopBar = new WmfTopBar(getWindow().getDecorView(),"请确认套餐菜品");
        mWmfTopBar.hideCenterTextRightIcon();
        mWmfTopBar.hideRightBtn0();
        mWmfTopBar.hideLeftBtn0();
        this.mTCDishListAdapter = new TCDishListAdapter();
        this.mHolder.dish_list.setOnItemClickListener(this);
        this.mHolder.dish_list.setAdapter(this.mTCDishListAdapter);
        this.mHolder.confirm_btn.setOnClickListener(this);
        this.mHolder.cancel_btn.setOnClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final PackageDishItem dishItem = mTCDishListAdapter.getItem(position);
        final PackageDish dish = dishItem.dish;

        // Only rows with a non-empty CPZH open the picker; a click on any other row does nothing.
        if (StringUtil.isNotEmpty(dish.getCPZH())) {
            final GroupDishItem[] items = readGroupDishItemArray(dish.getCPZH());

            // GroupDishItem implements CharSequence, so the array can be passed to setItems
            // directly as item labels.
            AlertDialog.createBuilder(getContext())
                    .setTitle("请选择需要换的菜品")
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GroupDishItem item = items[which];
                            // Replaces only the wrapper's dish and then redraws the list. Every
                            // choice comes from the same CPZH group, so the row remains swappable
                            // afterwards.
                            dishItem.dish = item.dish;
                            mTCDishListAdapter.notifyDataSetChanged();
                        }
                    })
                    .setPositiveButton("取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closes only the picker. Because the picker is not cancelable, this
                            // button and the item choice are the only ways out of it.
                            dialog.cancel();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Callers pass the CPZH of a row in mList, and setList always registered that group. The
     * options follow the order in which setList received the entries.
     */
    private GroupDishItem[] readGroupDishItemArray(String GroupID) {
        List<PackageDish> dishs = mGroup.get(GroupID);
        GroupDishItem[] items = new GroupDishItem[dishs.size()];
        for (int i = 0; i < dishs.size(); i++) {
            items[i] = new GroupDishItem(dishs.get(i));
        }
        return items;
    }

    @Override
    public void onClick(View v) {
        // Both listeners receive this dialog with which set to 0. Dismissing the dialog is left to
        // the listener.
        if (v.getId() == getRID("confirm_btn")) {
            if (this.mConfirmBtnClickListener != null) {
                this.mConfirmBtnClickListener.onClick(this, 0);
            }
        } else if (v.getId() == getRID("cancel_btn")) {
            if (this.mCancelBtnClickListener != null) {
                this.mCancelBtnClickListener.onClick(this, 0);
            }
        }
    }

    /**
     * The setters write straight into the dialog's fields. Call setList before show, because later
     * additions are not announced to the adapter.
     */
    public static class Builder {
        private SelectTcDishListDialog dialog;

        public Builder(ExActivity activity) {
            this.dialog = new SelectTcDishListDialog(activity);
            // Registers the dialog with the activity through DialogUtils.closeOnPause.
            DialogUtils.closeOnPause(activity, this.dialog);
        }

        public Builder setList(List<PackageDish> list) {
            this.dialog.setList(list);
            return this;
        }

        public Builder setTag(Object tag) {
            this.dialog.tag = tag;
            return this;
        }

        public Builder setCancelBtnClickedListener(DialogInterface.OnClickListener listener) {
            this.dialog.mCancelBtnClickListener = listener;
            return this;
        }

        public Builder setConfirmBtnClickedListener(DialogInterface.OnClickListener listener) {
            this.dialog.mConfirmBtnClickListener = listener;
            return this;
        }

        public Builder setCancelable(Boolean isCancelable) {
            this.dialog.setCancelable(isCancelable);
            return this;
        }

        public Builder show() {
            this.dialog.show();
            return this;
        }
    }

    /**
     * An inner class, so it reads the outer mList live instead of keeping its own copy.
     */
    public class TCDishListAdapter extends BaseAdapter implements View.OnClickListener {

        private Drawable mDefaultImage;

        public TCDishListAdapter() {
            // Loaded once and reused whenever an image read returns a null bitmap.
            this.mDefaultImage = getContext().getResources().getDrawable(getRDrawableID("iorder_ic_dish"));
        }

        @Override
        public int getCount() {
            return SelectTcDishListDialog.this.mList.size();
        }

        @Override
        public PackageDishItem getItem(int position) {
            return SelectTcDishListDialog.this.mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == getRID("dish_image")) {
                onDishImageClicked(v);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EntityHolder holder = null;
            // New rows are inflated and given a holder. Recycled rows reuse the holder stored in
            // their tag, and that holder keeps its click listener.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.iorder_select_tc_dish_list_entity, null);
                holder = ViewHolderUtils.initViewHolder(convertView, EntityHolder.class);
                holder.dish_image.setOnClickListener(this);
                convertView.setTag(holder);
            } else {
                holder = (EntityHolder) convertView.getTag();
            }

            // Stores the position on the holder so a click on the image can be traced back to its
            // item.
            holder.position = position;
            PackageDishItem dishItem = getItem(holder.position);
            PackageDish item = dishItem.dish;
            Dish dish = item.getDish();
            // When there is no Dish, the original price shows as 0.0 and setDishName falls back to
            // CPH for the name.
            if(dish != null) {
                holder.orig_price.setText(String.format("原价:￥%s", BigDecimalDisplay.toString(dish.getPrice())));
            }else {
                holder.orig_price.setText(String.format("原价:￥%s", "0.0"));
            }
            holder.price.setText(String.format("套餐价:￥%s", BigDecimalDisplay.toString(item.getJG())));

            // Swappable rows get a prefix and the arrow. The arrow is set in both branches because
            // recycled rows keep their earlier visibility.
            if (StringUtil.isNotEmpty(item.getCPZH())) {
                setDishName(holder.name, "[可换]", dish, getCountStr(item, dish), item.getCPH());

                ViewUtils.setVisibility(holder.arrow_right, View.VISIBLE);
            } else {
                ViewUtils.setVisibility(holder.arrow_right, View.GONE);
                setDishName(holder.name, "", dish, getCountStr(item, dish), item.getCPH());
            }

            setDishImage(holder.dish_image, item.getCPH());

            // The sold-out marker is prepended to the name already set above. Colours are set in
            // both branches because a recycled row keeps the colours of its earlier item.
            if (SoldOutDishListHandler.isSoldOut(item.getCPH())) {
                holder.name.setText(" [已售完]"+holder.name.getText().toString());

                holder.name.setTextColor(getContext().getResources().getColor(getRColorID("gray2")));
                holder.price.setTextColor(getContext().getResources().getColor(getRColorID("gray2")));
                holder.orig_price.setTextColor(getContext().getResources().getColor(getRColorID("gray2")));
            } else {
                holder.name.setTextColor(getContext().getResources().getColor(getRColorID("gray4")));
                holder.price.setTextColor(getContext().getResources().getColor(getRColorID("red")));
                holder.orig_price.setTextColor(getContext().getResources().getColor(getRColorID("red")));
            }

            return convertView;
        }

        /**
         * Returns an empty string when SL equals 1. compareTo ignores scale, so 1.00 also counts
         * as 1. Any other quantity gives a space, the displayed SL and the unit string, or no unit
         * when there is no Dish.
         */
        private String getCountStr(PackageDish item, Dish dish) {
            if (item.getSL().compareTo(BigDecimal.ONE) != 0) {
                return " " + BigDecimalDisplay.toString(item.getSL()) + (dish != null ? dish.getUnitStr() : "");
            } else {
                return "";
            }
        }

        /**
         * Composes the name as prefix + (the Dish name, or cph when there is no Dish) + endfix.
         */
        private void setDishName(TextView text, String prefix, Dish dish, String endfix, String cph) {
            if(dish != null) {
                text.setText(prefix + dish.getName() + endfix);
            }else {
                text.setText(prefix + cph + endfix);
            }
        }

        /**
         * Walks up from the clicked image to its row and reads the position stored on that row's
         * holder.
         */
        private void onDishImageClicked(View v) {
            View entityView = findEntityView(v);
            if (entityView != null) {
                EntityHolder holder = (EntityHolder) entityView.getTag();
                getItem(holder.position);
            }
        }

        /**
         * Recurses through parent views until it reaches the one with id list_entity. Returns null
         * when v is null.
         */
        private View findEntityView(View v) {
            if (v == null) {
                return null;
            } else if (getRID("list_entity") == v.getId()) {
                return v;
            } else {
                return findEntityView((View) v.getParent());
            }
        }

        /**
         * Each call puts a new token on the ImageView. When the callback runs after a later call
         * for the same recycled view, the tokens differ and the old bitmap is dropped, so it
         * cannot overwrite the current row's image.
         */
        private void setDishImage(final ImageView image, String dishNO) {

            final Object token = new Object();
            image.setTag(R.id.dish_image, token);
            DishImageHandler.read(dishNO, new UtilCallback<Bitmap>() {
                @Override
                public void callback(Bitmap bitmap) {
                    if (image.getTag(R.id.dish_image) != token) {
                        return;
                    }
                    if (bitmap == null) {
                        image.setImageDrawable(mDefaultImage);
                    } else {
                        image.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }

    public static class EntityHolder implements ViewHolder {
        public View arrow_right;
        public ImageView dish_image;
        public TextView name;
        public TextView price;
        public TextView orig_price;

        /**
         * getView rewrites this on every bind, so it always matches the item the row currently
         * shows.
         */
        public int position;
    }

    /**
     * A mutable wrapper, so a swap can replace the dish without touching mList.
     */
    public static class PackageDishItem {

        PackageDish dish;

        public PackageDishItem(PackageDish dish) {
            this.dish = dish;
        }
    }

    /**
     * Lets a PackageDish act as a picker label. Every method recomputes the label, which is the
     * Dish name or, when there is no Dish, CPH.
     */
    public static class GroupDishItem implements CharSequence {
        public PackageDish dish;

        public GroupDishItem(PackageDish dish) {
            this.dish = dish;
        }

        @Override
        public int length() {
            Dish d = dish.getDish();
            String mc;
            if(d != null) {
                mc = d.getName();
            }else {
                mc = dish.getCPH();
            }
            return mc.length();
        }

        @Override
        public char charAt(int index) {
            Dish d = dish.getDish();
            String mc;
            if(d != null) {
                mc = d.getName();
            }else {
                mc = dish.getCPH();
            }
            return mc.charAt(index);
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            Dish d = dish.getDish();
            String mc;
            if(d != null) {
                mc = d.getName();
            }else {
                mc = dish.getCPH();
            }
            return mc.substring(start, end);
        }

        @Override
        public String toString() {
            Dish d = dish.getDish();
            String mc;
            if(d != null) {
                mc = d.getName();
            }else {
                mc = dish.getCPH();
            }
            return mc;
        }
    }
}
