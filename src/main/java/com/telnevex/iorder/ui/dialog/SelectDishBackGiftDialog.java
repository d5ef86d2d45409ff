/*
 * A full-screen dialog lets the user pick how many units of each bill dish to act on, select one
 * or more reason tags, and optionally tick a back-to-broken box, then passes the choice to a
 * Callback. The Builder writes configuration fields straight into the dialog, and onCreate reads
 * them when it builds the header, the reason tags and the visibility of optional controls. For
 * that reason every setter must run before the first show. Per-row counts live in
 * positionSelectCntMap. set_count and select-all write it, and getView and confirm read it.
 */
package com.telnevex.iorder.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.BillDish;
import com.telnevex.iorder.dialog.AlertDialog;
import com.telnevex.iorder.ui.BigDecimalDisplay;
import com.wefika.flowlayout.FlowLayout;

import java.beans.ConstructorProperties;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SelectDishBackGiftDialog extends AlertDialog {
	private boolean checkToBroken;
	private boolean showToBroken;
	private List<String> selectReasons;
	private boolean selectAllBtnShow = true;
	private String selectAllBtnText;
	private List<BillDish> billDishes;
	private String title;
	private String headCountLabel;
	private Holder holder;
	private ExActivity activity;
	private DishesAdapter dishesAdapter;

	/**
	 * Keys are indexes into billDishes. getView receives positions relative to the adapter, so the
	 * list header does not shift them. Entries of zero or below are kept, but getView and confirm
	 * treat them as unselected.
	 */
	private final Map<Integer, BigDecimal> positionSelectCntMap = new LinkedHashMap<Integer, BigDecimal>();
	private Callback callback;

	public SelectDishBackGiftDialog(ExActivity activity) {
		super(activity, R.style.Dialog_FullScreen);
		this.activity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_select_dish_back_gift);
		DialogUtils.fullScreen(this);
		holder = InjectHandler.init(this, Holder.class);

		View headView = View.inflate(getContext(),
				R.layout.dialog_select_dish_back_gift_entity_head, null);
		TextView headCountTxt = headView.findViewById(R.id.tv_count_txt);
		headCountTxt.setText(headCountLabel);
        holder.lv_dishes.addHeaderView(headView);
		dishesAdapter = new DishesAdapter();
		holder.lv_dishes.setAdapter(dishesAdapter);
        if(StringUtil.isNotEmpty(title)) {
            holder.tv_title.setText(title);
        }
		// The row is hidden first, so it is shown only when showToBroken is true. The checkbox is
		// preset from checkToBroken only in that case.
		holder.ll_back_broken.setVisibility(View.GONE);
		if(showToBroken) {
			holder.ll_back_broken.setVisibility(View.VISIBLE);
			holder.cb_back_broken.setChecked(checkToBroken);
		}
		holder.tv_select_all_dish.setVisibility(View.GONE);
		if(selectAllBtnShow) {
			holder.tv_select_all_dish.setVisibility(View.VISIBLE);
		}
		// The text is set even when the button is hidden. It is null unless setSelectAllBtnText
		// was called.
		holder.tv_select_all_dish.setText(selectAllBtnText);

		// The for-each in setSelectReasons needs a non-null list, so setSelectReasons must be
		// called on the Builder before show.
		setSelectReasons(selectReasons);
	}

	private void setSelectReasons(List<String> selectReasons) {
		holder.fl_reason.removeAllViews();
		// Each tag toggles its own selected state, so any number of reasons can be selected at
		// once. getSelectedReason later reads that state.
		View.OnClickListener clickListener = (View v) -> {
			TextView tv = (TextView) v;
			tv.setSelected(!tv.isSelected());
		};

		// The same params object is passed to every tag, giving each one 5dp top and right
		// margins.
		FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.topMargin = ViewUtils.dp2px(5);
		lp.rightMargin = ViewUtils.dp2px(5);
		for (String reason : selectReasons) {
			TextView tv = (TextView) View.inflate(getContext(), R.layout.dialog_select_dish_back_gift_entity_reason, null);
			tv.setText(reason);
			tv.setTag(reason);
			tv.setOnClickListener(clickListener);
			holder.fl_reason.addView(tv, lp);
		}
	}

	/**
	 * position is rewritten on every getView call, so a recycled row's buttons always refer to the
	 * dish it currently shows.
	 */
	private static class EntityHolder implements VHolder {
		private TextView tv_cnt, tv_name;

		@VInjectClick
		private TextView tv_selected_count;

		@VInjectClick
		private View tv_sub_cnt, tv_add_cnt;
		private int position;
	}

	private static class Holder implements VHolder {
		private TextView tv_title;
		@VInjectClick
		private TextView tv_select_all_dish;
		@VInjectClick
		private View btn_close, tv_confirm;
		private FlowLayout fl_reason;
		private ListView lv_dishes;
		private View ll_back_broken;
		private CheckBox cb_back_broken;
	}

	/**
	 * Each count is set to the dish's getDCS value, the same ceiling that set_count clamps to.
	 * This replaces any counts the user entered by hand.
	 */
	public void on_tv_select_all_dish_click() {
		for (int i = 0; i < billDishes.size(); i++) {
			BillDish dish = billDishes.get(i);
			positionSelectCntMap.put(i, dish.getDCS());
		}
		dishesAdapter.notifyDataSetChanged();
		AlertUtil.alert(activity, "已选择全部的" + headCountLabel);
	}

	/**
	 * An empty item list is rejected before the reason is checked. The dialog is not closed here;
	 * the callback gets the dialog and must close it itself. callback must have been set, or the
	 * call fails.
	 */
	private void onGetSelectedItems(List<SelectedItem> items) {
		if (!items.isEmpty()) {
			boolean backToBroken = holder.cb_back_broken.isChecked();
			String selectedReason = getSelectedReason();
			if(StringUtil.isEmpty(selectedReason)) {
				AlertUtil.alert(activity, "请选择原因");
				return;
			}
			callback.onSelected(this, items, selectedReason, backToBroken);

		} else {
			AlertUtil.alert(activity, "请填写菜品" + headCountLabel + "后操作");
		}
	}

	/**
	 * Every selected tag is prefixed with a comma, and the first comma is then dropped. For
	 * example, with tags A, B and C where A and C are selected, ",A,C" becomes "A,C". With none
	 * selected the result is an empty string, which onGetSelectedItems rejects.
	 */
	private String getSelectedReason() {
		int childCount = holder.fl_reason.getChildCount();
		StringBuilder reason = new StringBuilder();
		for(int i = 0; i < childCount; i++) {
			TextView view = (TextView) holder.fl_reason.getChildAt(i);
			if(view.isSelected()) {
				reason.append(",");
				reason.append(view.getText());
			}
		}
		if(reason.length() > 0) {
			reason = new StringBuilder(reason.substring(1));
		}
		return reason.toString();
	}

	/**
	 * Items come out in billDishes order and include only dishes whose stored count is above zero.
	 */
	public void on_tv_confirm_click() {
		List<SelectedItem> items = new ArrayList<SelectedItem>();
		for (int i = 0; i < billDishes.size(); i++) {
			BillDish dish = billDishes.get(i);
			BigDecimal count = positionSelectCntMap.get(i);
			if (count != null && count.compareTo(BigDecimal.ZERO) > 0) {
				items.add(new SelectedItem(dish, count));
			}
		}

		onGetSelectedItems(items);
	}

	class DishesAdapter extends BaseAdapter {

		private DishesAdapter() {
		}

		@Override
		public int getCount() {
			return billDishes.size();
		}

		@Override
		public BillDish getItem(int position) {
			return billDishes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled. The EntityHolder is stored as the view tag so a reused row skips
            // inflation and injection.
            EntityHolder entityHolder;
            if (convertView == null) {
				convertView = View.inflate(getContext(),
						R.layout.dialog_select_dish_back_gift_entity, null);
				entityHolder = InjectHandler.init(this, convertView, EntityHolder.class);
				convertView.setTag(entityHolder);
            } else {
                entityHolder = (EntityHolder) convertView.getTag();
            }

            BillDish dish = getItem(position);

            entityHolder.position = position;

            // This shows the dish's own selected count with its unit. The count picked in this
            // dialog is shown separately in tv_selected_count.
            String cntStr = BigDecimalDisplay.toStringTrimZeros(dish.getSelectedCount())
                    + dish.getUnitStr();

            entityHolder.tv_cnt.setText(cntStr);
            entityHolder.tv_name.setText(dish.getName());

            BigDecimal count = positionSelectCntMap.get(position);
            // The else branch clears text left over from the dish a recycled row showed before.
            if (count != null && count.compareTo(BigDecimal.ZERO) > 0) {
				entityHolder.tv_selected_count.setText(BigDecimalDisplay
						.toStringTrimZeros(count));
            } else {
				entityHolder.tv_selected_count.setText("");
            }

            return convertView;
        }

		/**
		 * The minus and plus buttons step the count by one through add_count, so clamping and
		 * blanking stay in set_count.
		 */
		public void on_tv_sub_cnt_click(View view) {
            add_count(view, BigDecimal.ONE.negate());
        }

        public void on_tv_add_cnt_click(View view) {
            add_count(view, BigDecimal.ONE);
        }

		public void on_tv_selected_count_click(final View view) {
            // The number keyboard accepts decimals, and the entered value goes through set_count,
            // so it is clamped the same way as button steps.
            AlertUtil.input(activity, "请输入", "", "填写" + headCountLabel,
                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, (di, text) -> {
						BigDecimal inputCount;
						try {
							inputCount = new BigDecimal(text);
						} catch (NumberFormatException e) {
							// An empty field or a lone decimal point counts as 0, as in add_count.
							inputCount = BigDecimal.ZERO;
						}
						set_count(view, inputCount);
						DialogUtils.cancel(di);
						return false;
					}, true, true);
        }

        /**
         * The current value is parsed from the row's displayed text, not from the map. An empty
         * field counts as 0. For example, text "2" plus 1 stores 3, and empty text minus 1 passes
         * -1 to set_count.
         */
        public void add_count(View view, BigDecimal count) {
            EntityHolder holder = ViewUtils.getViewTag(view, EntityHolder.class);
            String currentCountStr = holder.tv_selected_count.getText().toString();
            if (StringUtil.isEmpty(currentCountStr)) {
                currentCountStr = "0";
            }
            set_count(view, new BigDecimal(currentCountStr).add(count));
        }

		/**
		 * The upper clamp runs before the zero check. For example, with getDCS 3, an input of 5
		 * stores and shows 3, while -1 blanks the field but is still stored as -1.
		 */
		public void set_count(View view, BigDecimal count) {
            EntityHolder holder = ViewUtils.getViewTag(view, EntityHolder.class);
            BillDish dish = getItem(holder.position);

            if (count.compareTo(dish.getDCS()) > 0) {
                count = dish.getDCS();
            }

            if (count.compareTo(BigDecimal.ZERO) <= 0) {
				holder.tv_selected_count.setText("");
            } else {
				holder.tv_selected_count.setText(BigDecimalDisplay
						.toStringTrimZeros(count));
            }
			positionSelectCntMap.put(holder.position, count);
        }
    }

	/**
	 * An immutable pair of a dish and its chosen count above zero, built only by
	 * on_tv_confirm_click.
	 */
	public static class SelectedItem {
		private BillDish dish;
		private BigDecimal count;

		@ConstructorProperties({ "dish", "count" })
		public SelectedItem(BillDish dish, BigDecimal count) {
			this.dish = dish;
			this.count = count;
		}

		public BillDish getDish() {
			return dish;
		}

		public BigDecimal getCount() {
			return count;
		}
    }

	/**
	 * Receives the dialog, the chosen items, the comma-joined reasons and the checkbox state.
	 */
	public interface Callback {
		void onSelected(Dialog dialog, List<SelectedItem> items, String reason, boolean backToBroken);
	}

	public void on_btn_close_click() {
		DialogUtils.cancel(this);
	}

	/**
	 * Each Builder wraps one dialog instance, so build returns that same dialog on every call and
	 * repeated show calls reuse it.
	 */
	public static class Builder {
		private SelectDishBackGiftDialog dialog;

		public Builder(ExActivity activity) {
			dialog = new SelectDishBackGiftDialog(activity);
		}

		public Builder setCallback(Callback callback) {
			dialog.callback = callback;
			return this;
		}

        public Builder setTitle(String title) {
            dialog.title = title;
            return this;
        }

		public Builder setHeadCountLabel(String headCountLabel) {
			dialog.headCountLabel = headCountLabel;
			return this;
		}

		public Builder setSelectAllBtnShow(boolean selectAllBtnShow) {
			dialog.selectAllBtnShow = selectAllBtnShow;
			return this;
		}

		public Builder setSelectAllBtnText(String selectAllBtnText) {
			dialog.selectAllBtnText = selectAllBtnText;
			return this;
		}

		public Builder setBillDishes(List<BillDish> billDishes) {
			dialog.billDishes = billDishes;
			return this;
		}

		/**
		 * showToBroken controls whether the checkbox row appears. checkToBroken is its initial
		 * state and only takes effect when the row is shown.
		 */
		public Builder setToBroken(boolean showToBroken, boolean checkToBroken) {
			dialog.showToBroken = showToBroken;
			dialog.checkToBroken = checkToBroken;
			return this;
		}

		public Builder setSelectReasons(List<String> selectReasons) {
			dialog.selectReasons = selectReasons;
			return this;
		}

		public SelectDishBackGiftDialog build() {
			return dialog;
		}

		/**
		 * This is the same as calling build().show(), so onCreate then reads whatever was set on
		 * the Builder by this point.
		 */
		public void show() {
			build().show();
		}
	}

}
