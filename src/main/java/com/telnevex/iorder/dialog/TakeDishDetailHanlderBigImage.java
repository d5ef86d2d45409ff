/*
 * Drives a dish-detail view hosted in an AbDialog. It keeps a working TakeDishInfo for the chosen
 * dish and lets the user step the quantity, edit the unit, and enter a piece count for weighed
 * dishes. The expected order is setDishListItem, then onCreateHandler to bind the views, then
 * refreshForDish, which resolves the menu Dish and fills the views. The shown count is kept as a
 * BigDecimal tag on dish_count_bigImage. Every quantity change passes through that tag, and
 * getTakeDishDetail reads it back into the TakeDishInfo after validation.
 */
package com.telnevex.iorder.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.RUtils;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.db.TakeDishInfo;
import com.telnevex.iorder.ui.BigDecimalDisplay;
import com.telnevex.iorder.ui.ExTextWatcher;
import com.telnevex.iorder.ui.adapter.DishListItem;
import com.telnevex.iorder.ui.handler.DishListDataHandler;
import com.telnevex.iorder.ui.handler.TakeDishManager;
import com.telnevex.iorder.utils.TelnevexCheckUtil;
import com.telnevex.iorder.utils.UtilPackage;
import com.telnevex.iorder.view.FontAwesomeView;

import java.math.BigDecimal;
import java.util.Map;

public class TakeDishDetailHanlderBigImage {
	private Holder mHolder;
	private AbDialog mDialog;
	private Activity mActivity;
	private Map<String, String> selected;
	private TakeDishInfo mTakeDishInfo;
	private DishListItem mDishListItem;
	private TakeDishDetailHandler.OnCountChangedListener mOnCountChangedListener;
	/**
	 * When true, the minus button can bring the count down to 0, which swaps the stepper back for
	 * the select button; when false, the lowest count is 1.
	 */
	private boolean mCanSubToZero = true;


	public TakeDishDetailHanlderBigImage(AbDialog dialog) {
		this.mDialog = dialog;
		this.mActivity = this.mDialog.getActivity();
	}

	public void onCreateHandler(View view) {
		// The on_..._click methods at the end of the class match the names of the @VInjectClick
		// fields in Holder.
		mHolder = InjectHandler.init(this, view, Holder.class);

		// This listener writes to mTakeDishInfo, so it expects refreshForDish to have set that
		// field before the unit text changes.
		mHolder.dish_unit_bigImage.addTextChangedListener(new ExTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				super.onTextChanged(s, start, before, count);
				String unitStr = s.toString().trim();
				// Blank input is ignored, so clearing the field keeps the last stored unit;
				// otherwise the count text is redrawn so its unit suffix follows the new text.
				if (unitStr.length() > 0) {
					mTakeDishInfo.setUnitStr(unitStr);
					set_dish_count(getCurrentDishCount());
				}
			}
		});

	}

	public TakeDishDetailHanlderBigImage setDishListItem(DishListItem item) {
		this.mDishListItem = item;
		return this;
	}

	public TakeDishDetailHanlderBigImage setOnCountChangeListener(
			TakeDishDetailHandler.OnCountChangedListener onCountChangedListener) {
		this.mOnCountChangedListener = onCountChangedListener;
		return this;
	}

	public void refreshForDish() {
		DishListItem dishItem = mDishListItem;
		Dish dish;
		if (dishItem instanceof TakeDishInfo) {
			// An item that is already ordered is worked on through copy(), and its current menu
			// Dish is looked up by number; a lookup exception shows an alert whose OK button
			// closes the view.
			this.mTakeDishInfo = ((TakeDishInfo) dishItem).copy();

			try {
				dish = DishListDataHandler.findDishByBH(dishItem.getDishNO());
			} catch (Exception e) {
				e.printStackTrace();
				AlertUtil.alert(mActivity, "数据错误，请重启后重试", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						cancel();
					}
				});
				return;
			}
		} else {
			// Any item that is not a TakeDishInfo must be a Dish, or this cast throws.
			dish = (Dish) dishItem;
			this.mTakeDishInfo = TakeDishInfo.convertFromDish(dish);
		}

		// No menu Dish was found for this number. The alert cannot be dismissed by back press, so
		// the user must either delete the line from the order or cancel, and both close the view.
		if (dish == null) {
			AlertDialog.createBuilder(getContext())
					.setTitle("提示")
					.setMessage(
							"编号为：" + mTakeDishInfo.getDishNO() + ",菜名为："
									+ mTakeDishInfo.getName() + "\n已经不存在了，要删除吗？")
					.setPositiveButton("删除",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									TakeDishManager.removeDish(mTakeDishInfo);
									cancel();

								}
							}).setNeutralButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									cancel();
								}
							})
					.setCancelable(false).show();
			return;
		}

		fullView(dish);
	}

	private void fullView(Dish dish) {
		Holder h = mHolder;
		TakeDishInfo tkDish = mTakeDishInfo;

		h.tv_dish_name_bigImage.setText(tkDish.getName());

		set_dish_count(tkDish.getCount());

		h.dish_item_count_bigImage.setText(tkDish.getZs());

		h.dish_unit_bigImage.setText(tkDish.getUnitStr());
		if (mHolder.dish_vip_unit_bigImage != null) {
			mHolder.dish_vip_unit_bigImage.setText(tkDish.getUnitStr());

			h.dish_vip_unit_bigImage.setEnabled(false);
			h.dish_vip_unit_bigImage.setFocusable(false);
		}

		// Only temporary dishes allow editing of name, price and unit, and they take their price
		// and VIP price from the item itself.
		if (tkDish.isTempDish()) {
			h.tv_dish_name_bigImage.setEnabled(true);
			h.tv_dish_name_bigImage.setFocusable(true);

			h.dish_price_bigImage.setEnabled(true);
			h.dish_price_bigImage.setFocusable(true);

			h.dish_unit_bigImage.setEnabled(true);
			h.dish_unit_bigImage.setFocusable(true);

			set_dish_price_val(tkDish.getPrice());
			set_dish_vip_price_val(tkDish.vipPrice());
			ViewUtils.setVisibility(h.dish_item_count_container_bigImage,
					View.VISIBLE);
		} else {
			h.tv_dish_name_bigImage.setEnabled(false);
			h.tv_dish_name_bigImage.setFocusable(false);

			h.dish_price_bigImage.setEnabled(false);
			h.dish_price_bigImage.setFocusable(false);

			h.dish_unit_bigImage.setEnabled(false);
			h.dish_unit_bigImage.setFocusable(false);

			ViewUtils.setVisibility(h.dish_item_count_container_bigImage,
					View.GONE);
		}
		// selectUnit writes the prices again, so a temporary dish's VIP price set above is
		// replaced by the menu dish's vipPrice().
		selectUnit(dish, tkDish.getUnitStr(), tkDish.getPrice(),
				dish.vipPrice());

		// This visibility choice runs last, so it overrides the one made in the temporary-dish
		// branch; the piece-count row shows only for dishes sold by weight.
		if (dish.isPayByWeight()) {
			ViewUtils.setVisibility(h.dish_item_count_container_bigImage,
					View.VISIBLE);

			h.dish_item_count_bigImage.setEnabled(true);
			h.dish_item_count_bigImage.setFocusable(true);
			h.dish_item_count_bigImage.setClickable(true);
		} else {
			ViewUtils.setVisibility(h.dish_item_count_container_bigImage,
					View.GONE);

			h.dish_item_count_bigImage.setEnabled(false);
			h.dish_item_count_bigImage.setFocusable(false);

		}

	}

	private void selectUnit(Dish dish, String unitStr, BigDecimal price,
			BigDecimal vip_price) {

		// Unit code "0" is the only code this class ever sets.
		mTakeDishInfo.setUnit("0");
		mTakeDishInfo.setUnitStr(unitStr);

		mHolder.dish_unit_bigImage.setText(unitStr);
		if (mHolder.dish_vip_unit_bigImage != null) {
			mHolder.dish_vip_unit_bigImage.setText(unitStr);
		}
		set_dish_price_val(price);
		set_dish_vip_price_val(vip_price);
		set_dish_count(getCurrentDishCount());
	}

	/**
	 * The tag keeps the exact BigDecimal that getTakeDishDetail reads back; the text only shows
	 * the RMB-formatted value.
	 */
	private void set_dish_price_val(BigDecimal val) {
		this.mTakeDishInfo.setPrice(val);

		mHolder.dish_price_bigImage.setText(BigDecimalDisplay.toRMB(val));
		mHolder.dish_price_bigImage.setTag(val);
	}

	private void set_dish_vip_price_val(BigDecimal val) {
		// The VIP row and its text view are optional in the layout. A null price hides the row.
		if (mHolder.ll_vip_price_bigImage != null) {
			if (val == null) {
				mHolder.ll_vip_price_bigImage.setVisibility(View.GONE);
			} else {
				mHolder.ll_vip_price_bigImage.setVisibility(View.VISIBLE);

				if (mHolder.dish_vip_price_bigImage != null) {
					mHolder.dish_vip_price_bigImage.setText(BigDecimalDisplay
							.toRMB(val));
					mHolder.dish_vip_price_bigImage.setTag(val);
				}

			}
		}

	}

	public Context getContext() {
		if (this.mDialog != null) {
			return this.mDialog.getContext();
		}
		return this.mActivity;
	}

	public void cancel() {
		if (this.mDialog != null) {
			DialogUtils.cancel(this.mDialog);
		} else {
			this.mActivity.finish();
		}
	}

	/**
	 * Clamps the stepped count between a floor and 99999. Example: with mCanSubToZero true, a
	 * count of 1 minus 1 gives 0 and stays 0; with it false, the result rises to 1. A count of
	 * 99999 plus 1 gives 100000, which is cut back to 99999. The listener is notified even when
	 * clamping leaves the count unchanged.
	 */
	private void add_dish_count(int add) {

		BigDecimal count = getCurrentDishCount();
		count = count.add(new BigDecimal(add));

		BigDecimal minValue = BigDecimal.ONE;
		if (mCanSubToZero) {
			minValue = BigDecimal.ZERO;
		}

		BigDecimal value = count;
		if (value.compareTo(minValue) < 0) {
			count = minValue;
		}

		BigDecimal increaseFrequency = new BigDecimal(99999);
		if (count.compareTo(increaseFrequency) > 0) {
			count = increaseFrequency;
		}

		setDishCount(count);

		if (mOnCountChangedListener != null) {
			mOnCountChangedListener.onChanged();
		}
	}

	/**
	 * Updates both the model and the view, whereas set_dish_count alone only touches the view.
	 */
	private void setDishCount(BigDecimal val) {
		mTakeDishInfo.setCount(val);
		set_dish_count(val);

	}

	private BigDecimal getCurrentDishCount() {
		BigDecimal count = (BigDecimal) mHolder.dish_count_bigImage.getTag();
		// A missing tag is read as a count of 1.
		if (count == null) {
			count = BigDecimal.ONE;
		}
		return count;
	}

	private String getUnitStr() {
		return this.mTakeDishInfo.getUnitStr();
	}

	/**
	 * The tag holds the value and the text adds the unit. For example, a count of 2 with unit X
	 * shows "2X". The check uses compareTo, so 0.00 also counts as zero and brings back the select
	 * button.
	 */
	private void set_dish_count(BigDecimal count) {

		mHolder.dish_count_bigImage.setTag(count);
		if (count.compareTo(BigDecimal.ZERO) != 0) {
			mHolder.dish_count_bigImage.setText(BigDecimalDisplay
					.toString(count) + getUnitStr());
			show_add_count_view();
		} else {
			mHolder.dish_count_bigImage.setText(0 + getUnitStr());
			show_take_dish_view();
		}

	}

	/**
	 * Copies the view values into mTakeDishInfo and returns that same object, or returns null if
	 * the count or price check fails. The catch also covers a price tag that is not a BigDecimal.
	 */
	public TakeDishInfo getTakeDishDetail() {
		mTakeDishInfo.setName(mHolder.tv_dish_name_bigImage.getText()
				.toString());
		BigDecimal countVal = (BigDecimal) mHolder.dish_count_bigImage.getTag();
		if (!TelnevexCheckUtil.isCount(mActivity, countVal)) {
			return null;
		}
		mTakeDishInfo.setCount(countVal);

		mTakeDishInfo.setZs(mHolder.dish_item_count_bigImage.getText()
				.toString());
		mTakeDishInfo.setUnitStr(mHolder.dish_unit_bigImage.getText()
				.toString());
		try {
			BigDecimal val = (BigDecimal) mHolder.dish_price_bigImage.getTag();
			if (!TelnevexCheckUtil.isPrice(mActivity, val)) {
				return null;
			}
			mTakeDishInfo.setPrice(val);
		} catch (Exception e) {
			AlertUtil.alert(mActivity, "价格输入错误");
			return null;
		}
		return mTakeDishInfo;
	}

	private void show_add_count_view() {
		if (mHolder.btn_select_bigImage != null) {
			mHolder.btn_select_bigImage.setVisibility(View.GONE);
		}
		if (mHolder.ll_count_bigImage != null) {
			mHolder.ll_count_bigImage.setVisibility(View.VISIBLE);
		}

	}

	private void show_take_dish_view() {
		if (mHolder.ll_count_bigImage != null) {
			mHolder.ll_count_bigImage.setVisibility(View.GONE);
		}
		if (mHolder.btn_select_bigImage != null) {
			mHolder.btn_select_bigImage.setVisibility(View.VISIBLE);
		}

	}

	public static class Holder implements VHolder {
		@VInjectClick
		public TextView btn_select_bigImage;

		@VInjectClick
		public FontAwesomeView fav_add_count_bigImage;
		public TextView dish_count_bigImage;
		@VInjectClick
		public FontAwesomeView fav_sub_count_bigImage;

		public TextView dish_price_bigImage;
		public LinearLayout ll_vip_price_bigImage;
		public TextView dish_vip_price_bigImage;
		public EditText dish_unit_bigImage;
		public EditText dish_vip_unit_bigImage;
		@VInjectClick
		public LinearLayout dish_item_count_container_bigImage;
		public TextView dish_item_count_bigImage;

		public LinearLayout ll_count_bigImage;
		private TextView tv_dish_name_bigImage;

	}

	public int getRID(String name) {
		return RUtils.getRID(name);
	}

	/**
	 * Opens a keypad that accepts decimals for the piece count. While the input is parsed, the
	 * keypad cannot be cancelled. Bad input shows an alert and keeps the keypad open. Valid input
	 * is stored as val.toString(), so "1.50" keeps its scale, but it is shown in display format.
	 */
	private void onDishItemCountClicked() {
		new Key9Dialog.Builder(getContext(), getTheme())
				.setTitle("输入(" + this.mTakeDishInfo.getName() + ")的只数")
				.setCanDot(true)
				.setConfirmListener(new Key9Dialog.ConfirmBtnClickListener() {
					@Override
					public void onConfirm(DialogInterface dialog, String text, String textHint) {
						DialogUtils.MakeNotCancelDialog(dialog);
						try {
							BigDecimal val = new BigDecimal(text);
							mTakeDishInfo.setZs(val.toString());
							mHolder.dish_item_count_bigImage.setText(BigDecimalDisplay
									.toString(val));
						} catch (Exception e) {
							AlertUtil.alert(mActivity, "输入只数错误");
							return;
						}
						DialogUtils.MakeCanCancelDialog(dialog);
						dialog.cancel();
					}
				}).setCancelListener(new Key9Dialog.CancelBtnClickListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						DialogUtils.MakeCanCancelDialog(dialog);
						dialog.cancel();
					}
				}).setCancelable(false)
				.show();
	}

	/**
	 * The full-screen style is picked when UtilPackage.isCpff() is true; otherwise the style
	 * without an action bar is used.
	 */
	private int getTheme() {
		if (UtilPackage.isCpff()) {
			return RUtils.getRStyleID("Theme_CPFF_Light_Transparent_Fullscreen");
		}
		return RUtils.getRStyleID("Theme_CPFF_Light_Transparent_NoActionBar");
	}

	public void on_btn_select_bigImage_click() {
		// The stepper is shown at once, before add_dish_count redraws the count.
		show_add_count_view();
		add_dish_count(1);
	}

	public void on_fav_sub_count_bigImage_click() {
		add_dish_count(-1);
	}

	public void on_fav_add_count_bigImage_click() {
		add_dish_count(1);
	}

	public void on_dish_item_count_container_bigImage_click() {
		onDishItemCountClicked();
	}
}
