/*
 * Shows the dishes currently marked sold out and lets staff cancel that state for one dish or for
 * a checked batch. Dishes are read from SoldOutDishListHandler into SoldOutDishListAdapter, which
 * wraps each Dish in an AdapterItem holding its checkbox state and binds rows through
 * DishListEntityHolder. Toolbar buttons switch between a normal bar and a batch bar; in batch mode
 * rows show checkboxes and the submit button shows the selected count. Cancelling sends dish ids
 * through cancelSoldOutDishList on a background task, then removes those dishes from the handler
 * and reloads the adapter.
 */
package com.telnevex.iorder.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.event.OnSoldOutChangedEvent;
import com.telnevex.core.utils.ActivityAnimationSwitcherUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.TranslucentDecorUtil;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.CancelSoldOutDish;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.dialog.AlertDialog;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.ui.handler.SoldOutDishListHandler;
import com.telnevex.iorder.view.WmfTopBar;
import com.telnevex.os.AsyncTask;
import com.jaeger.library.StatusBarUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SoldOutDishListActivity extends ExActivity implements View.OnClickListener {
    private Holder       mHolder;
    private WmfTopBar mWmfTopBar;
    /**
     * Rebuilt from the handler on resume, on change events and after a successful cancel; each
     * rebuild resets every checkbox because addAll creates fresh unchecked items.
     */
    private SoldOutDishListAdapter mSoldOutDishListAdapter;

    /**
     * Starts the list screen from another activity and applies the shared transition animation.
     */
    public static void into(ExActivity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, SoldOutDishListActivity.class);
        activity.startActivity(intent);
        ActivityAnimationSwitcherUtils.start(activity);
    }

    @Override
    protected void beforeOnCreate(Bundle savedInstanceState) {
        super.beforeOnCreate(savedInstanceState);
        TranslucentDecorUtil.set(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iorder_sold_out_dish_list);

        StatusBarUtil.setColor(this, getResources().getColor(R.color.white),0);
        StatusBarUtil.setLightMode(this);

        // Binds the Holder fields to views in the inflated layout, so it has to come after
        // setContentView.
        mHolder = ViewHolderUtils.initViewHolder(getWindow().getDecorView(), Holder.class);

        mWmfTopBar = new WmfTopBar(getWindow().getDecorView(), "已售完菜品列表");
        mWmfTopBar.showLeftBtn0Icon(R.string.fa_chevron_left, 20, v->finishThis());

        mSoldOutDishListAdapter = new SoldOutDishListAdapter();
        // First fill; onResume reloads again right after, once the handler has refreshed.
        List<Dish> list = SoldOutDishListHandler.getSoldOutDishList();
        mSoldOutDishListAdapter.addAll(list);

        mHolder.list.setAdapter(mSoldOutDishListAdapter);

        mHolder.add_sold_out_btn.setOnClickListener(this);
        mHolder.bat_cancel_sold_out_btn.setOnClickListener(this);
        mHolder.bat_cancel_select_all_btn.setOnClickListener(this);
        mHolder.bat_cancel_inverse_select_btn.setOnClickListener(this);
        mHolder.bat_cancel_cancel_btn.setOnClickListener(this);
        mHolder.bat_cancel_submit_btn.setOnClickListener(this);
    }


    @Override
    public AlertDialog.ThemeVer getThemeVer() {
        return AlertDialog.ThemeVer.V1;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSoldOutChangedEvent(OnSoldOutChangedEvent e) {
        if (mSoldOutDishListAdapter != null) {
            List<Dish> list = SoldOutDishListHandler.getSoldOutDishList();
            mSoldOutDishListAdapter.addAll(list);
            mSoldOutDishListAdapter.notifyDataSetChanged();
            mSoldOutDishListAdapter.refreshSubmitBtn();
        }
    }

    @Override
    public void onClick(View v) {

        if (R.id.add_sold_out_btn == v.getId()) {
            onAddSoldOutClicked();
        }
        if (R.id.bat_cancel_sold_out_btn == v.getId()) {
            onBatCancelSoldOutClicked();
        }
        if (R.id.bat_cancel_select_all_btn == v.getId()) {
            onBatCancelSelectAllClicked();
        }
        if (R.id.bat_cancel_inverse_select_btn == v.getId()) {
            onBatCancelInverseSelectClicked();
        }
        if (R.id.bat_cancel_cancel_btn == v.getId()) {
            onBatCancelCancelClicked();
        }
        if (R.id.bat_cancel_submit_btn == v.getId()) {
            onBatCancelSubmitClicked();
        }
    }

    @Override
    protected void onResumeFirst() {
        super.onResumeFirst();
        if (mSoldOutDishListAdapter.size() <= 0) {
            SoldOutAddActivity.into(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the handler before reading it, so dishes added on the add screen appear on
        // return; any checks made earlier are dropped by the rebuild.
        SoldOutDishListHandler.refreshSoldOutList();
        mSoldOutDishListAdapter.clear();
        mSoldOutDishListAdapter.addAll(SoldOutDishListHandler.getSoldOutDishList());
        mSoldOutDishListAdapter.notifyDataSetChanged();
        mSoldOutDishListAdapter.refreshSubmitBtn();
    }

    private void onBatCancelSubmitClicked() {
        List<Dish> dishes = mSoldOutDishListAdapter.getSelectItemList();
        soldOutList(dishes);
    }

    /**
     * An empty selection does nothing; otherwise a confirmation is shown and only its positive
     * button sends all selected dishes in one request.
     */
    private void soldOutList(final List<Dish> dishes) {
        if (dishes.size() > 0) {
            alert("确认取消沽清所选菜品吗？", (DialogInterface dialog, int which)->cancelSoldOutDishList(dishes.toArray(new Dish[0])), true);
        }
    }

    /**
     * Leaves batch mode but keeps each item's isChecked, so re-entering batch mode shows the
     * earlier checks until the list is rebuilt.
     */
    private void onBatCancelCancelClicked() {
        ViewUtils.setVisibility(mHolder.normal_bar, View.VISIBLE);
        ViewUtils.setVisibility(mHolder.bat_cancel_bar, View.GONE);
        mSoldOutDishListAdapter.setBatCancel(false);
        mSoldOutDishListAdapter.notifyDataSetChanged();
    }

    /**
     * Flips every item: with A checked and B unchecked, A becomes unchecked and B checked, and the
     * submit label then counts B.
     */
    private void onBatCancelInverseSelectClicked() {
        mSoldOutDishListAdapter.inverseSelected();
        mSoldOutDishListAdapter.notifyDataSetChanged();
        mSoldOutDishListAdapter.refreshSubmitBtn();
    }

    private void onBatCancelSelectAllClicked() {
        mSoldOutDishListAdapter.selectAll();
        mSoldOutDishListAdapter.notifyDataSetChanged();
        mSoldOutDishListAdapter.refreshSubmitBtn();
    }

    /**
     * refreshSubmitBtn runs here so that checks kept from an earlier batch session show the submit
     * button at once instead of cancel.
     */
    private void onBatCancelSoldOutClicked() {
        ViewUtils.setVisibility(mHolder.normal_bar, View.GONE);
        ViewUtils.setVisibility(mHolder.bat_cancel_bar, View.VISIBLE);
        mSoldOutDishListAdapter.setBatCancel(true);
        mSoldOutDishListAdapter.notifyDataSetChanged();
        mSoldOutDishListAdapter.refreshSubmitBtn();
    }

    private void onAddSoldOutClicked() {
        SoldOutAddActivity.into(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishThis();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void finishThis() {
        ActivityAnimationSwitcherUtils.finish(getExActivity());
    }


    /**
     * Keeps the row items and the batch-mode flag; every caller that changes them must call
     * notifyDataSetChanged, and refreshSubmitBtn when checks change.
     */
    public class SoldOutDishListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public AdapterItem getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // Walks up the view tree until a view tagged with the row holder is found.
        private DishListEntityHolder getDishListEntityHolder(View v) {
            if (v != null) {
                Object tag = v.getTag();
                if (tag != null && tag instanceof DishListEntityHolder) {
                    return (DishListEntityHolder) tag;
                }

                // Returns null when the walk reaches the top of the tree without finding a tagged
                // view.
                return getDishListEntityHolder((View)v.getParent());
            }

            return null;
        }

        /**
         * Shared by every row's button and checkbox; the row is found through the clicked view's
         * ancestors, and its holder.position gives the item currently bound there.
         */
        private View.OnClickListener mOnClickListener = v -> {
            DishListEntityHolder holder = getDishListEntityHolder(v);
                if (v != null) {
                if (v.getId() == R.id.cancel_sold_out_btn) {
                    onCancelSoldOutBtn(holder);
                }

                if (v.getId() == R.id.cancel_sold_out_checkbox) {
                    onCancelSoldOutCheckboxClicked(holder);
                }
            }
        };

        /**
         * Copies the checkbox's new state into the item, because getView later restores the check
         * from the item, not from the reused view.
         */
        public void onCancelSoldOutCheckboxClicked(DishListEntityHolder h) {
            if (h != null) {
                AdapterItem item = getItem(h.position);
                item.isChecked = h.cancel_sold_out_checkbox.isChecked();
                refreshSubmitBtn();
            }
        }

        private int getSelectedCount() {
            int count = 0;
            for (AdapterItem i : list) {
                if (i.isChecked) {
                    count++;
                }
            }

            return count;
        }

        /**
         * Shows submit when anything is checked and cancel otherwise; with three items checked the
         * label reads 提交(3).
         */
        private void refreshSubmitBtn() {
            int selectedCount = getSelectedCount();
            if (selectedCount > 0) {
                ViewUtils.setVisibility(mHolder.bat_cancel_submit_btn, View.VISIBLE);
                ViewUtils.setVisibility(mHolder.bat_cancel_cancel_btn, View.GONE);
                mHolder.bat_cancel_submit_btn.setText("提交(" + selectedCount + ")");
            } else {
                ViewUtils.setVisibility(mHolder.bat_cancel_submit_btn, View.GONE);
                ViewUtils.setVisibility(mHolder.bat_cancel_cancel_btn, View.VISIBLE);
            }
        }

        /**
         * Cancels this one dish straight away, without the confirmation the batch path asks for.
         */
        private void onCancelSoldOutBtn(DishListEntityHolder h) {
            AdapterItem item = getItem(h.position);
            cancelSoldOutDishList(item.dish);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            DishListEntityHolder holder;
            if (view == null) {
                view = View.inflate(getExActivity(), R.layout.iorder_soldout_dish_list_entity, null);
                holder = ViewHolderUtils.initViewHolder(view, DishListEntityHolder.class);
                holder.cancel_sold_out_btn.setOnClickListener(mOnClickListener);
                holder.cancel_sold_out_checkbox.setOnClickListener(mOnClickListener);
                view.setTag(holder);
            } else {
                holder = (DishListEntityHolder) view.getTag();
            }

            // Rewritten on every bind so clicks on a recycled row reach the item now shown there.
            holder.position = position;

            AdapterItem item = getItem(position);
            Dish dish = item.dish;

            String prefix = "";

            // A left count above zero gives a prefix with the trimmed count and the dish's unit
            // string; zero or below gives the sold-out prefix instead.
            BigDecimal leftCount = SoldOutDishListHandler.getLeftCount(dish.getDishNO());
            boolean soldOut = leftCount.compareTo(BigDecimal.ZERO) <= 0;

            if (!soldOut) {
                prefix = String.format("[剩%s%s]", BigDecimalDisplay.toStringTrimZeros(leftCount), dish.getUnitStr());
            }

            if (soldOut) {
                prefix = "[已售完]";
            }

            holder.name.setText(String.format("%s%s", prefix, dish.getName()));
            holder.price.setText(String.format("￥%s/%s", BigDecimalDisplay.toString(item.dish.getPrice()), item.dish.getUnitStr()));
            // Batch mode shows the per-row checkbox and hides the single-cancel button; normal
            // mode does the reverse.
            if (mIsBatCancel) {
                ViewUtils.setVisibility(holder.cancel_sold_out_checkbox, View.VISIBLE);
                ViewUtils.setVisibility(holder.cancel_sold_out_btn, View.GONE);
            } else {
                ViewUtils.setVisibility(holder.cancel_sold_out_checkbox, View.GONE);
                ViewUtils.setVisibility(holder.cancel_sold_out_btn, View.VISIBLE);
            }

            // Both branches set the state explicitly so a recycled checkbox never keeps the
            // previous row's check.
            if (item.isChecked) {
                holder.cancel_sold_out_checkbox.setChecked(true);
            } else {
                holder.cancel_sold_out_checkbox.setChecked(false);
            }

            return view;
        }

        private List<AdapterItem> list = new ArrayList<>();
        private boolean mIsBatCancel = false;

        public void setBatCancel(boolean isBatCancel) {
            this.mIsBatCancel = isBatCancel;
        }

        /**
         * Replaces the contents; every dish gets a new unchecked item.
         */
        public void addAll(List<Dish> list) {
            clear();
            for (Dish dish : list) {
                this.list.add(new AdapterItem(dish));
            }
        }

        public void clear() {
            this.list.clear();
        }

        public void inverseSelected() {
            for (AdapterItem item : list) {
                item.isChecked = !item.isChecked;
            }
        }

        public void selectAll() {
            for (AdapterItem item : list) {
                item.isChecked = true;
            }
        }

        public List<Dish> getSelectItemList() {
            List<Dish> selectedList = new ArrayList<>();
            for (AdapterItem item : list) {
                if (item.isChecked) {
                    selectedList.add(item.dish);
                }
            }

            return selectedList;
        }

        public int size() {
            return list.size();
        }
    }
    /**
     * Pairs a dish with its batch-selection flag, which lives here so it survives row recycling.
     */
    public static class AdapterItem {
        public AdapterItem(Dish dish) {
            this.dish = dish;
        }

        public Dish dish;
        public boolean isChecked = false;
    }

    /**
     * Filled by ViewHolderUtils when a row is inflated; position is set by getView on each bind.
     */
    public static class DishListEntityHolder implements ViewHolder {
        private int       position;
        private ImageView dish_image;
        private TextView  name;
        private TextView  price;
        private CheckBox  cancel_sold_out_checkbox;
        private Button cancel_sold_out_btn;
        private TextView remark;
        private View     remark_sp;
    }

    public static class Holder implements ViewHolder {
        public View    normal_bar;
        public View    bat_cancel_bar;
        public ListView list;
        public Button bat_cancel_submit_btn;

        //批量取消沽清，非编辑状态
        public View     add_sold_out_btn;
        public View     bat_cancel_sold_out_btn;

        //批量取消沽清，编辑状态时各按钮
        public View     bat_cancel_select_all_btn;
        public View     bat_cancel_inverse_select_btn;
        public View     bat_cancel_cancel_btn;
    }

    /**
     * Runs the cancel request off the main thread with a progress dialog shown from start to
     * result.
     */
    public void cancelSoldOutDishList(final Dish...dishes) {
        new AsyncTask<Dish, Void, HttpResult<String>>() {
            @Override
            protected void onPreExecute() {
                showProgressDialog("正在取消沽清...");
            }

            @Override
            protected HttpResult<String> doInBackground(Dish... values) {
                // The request carries each dish's id, while local removal afterwards uses the dish
                // number.
                List<CancelSoldOutDish> list = new ArrayList<>();
                for (Dish dish : values) {
                    list.add(new CancelSoldOutDish(dish.getId()));
                }

                return HttpAccess.cancelSoldOutDish(list);
            }

            @Override
            protected void onPostExecute(HttpResult<String> result) {
                closeProgressDialog();
                // Success needs both the HTTP call and the parsed response head to succeed; either
                // failure alerts its message and leaves the list unchanged.
                if (result.isSuccess()) {
                    XMLHead head = XMLHead.parse(result.getData());
                    if (head.isSuccess()) {
                        // Removing locally before reloading lets the rebuilt list drop the
                        // cancelled dishes without another handler refresh.
                        for (Dish dish : dishes) {
                            SoldOutDishListHandler.remove(dish.getDishNO());
                        }
                        AlertUtil.toast(head.ResultMsg);
                        refreshSoldOutList();
                    } else {
                        alert(head.ResultMsg);
                    }
                } else {
                    alert(result.getMsg());
                }
            }
        }.execute(dishes);
    }

    /**
     * Unlike onResume, this reloads from the handler without asking it to refresh first.
     */
    private void refreshSoldOutList() {
        mSoldOutDishListAdapter.clear();
        mSoldOutDishListAdapter.addAll(SoldOutDishListHandler.getSoldOutDishList());
        mSoldOutDishListAdapter.notifyDataSetChanged();
        mSoldOutDishListAdapter.refreshSubmitBtn();
    }
}
