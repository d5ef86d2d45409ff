/*
 * Lists the TakeDishInfo entries of one bill, each row showing a 1-based index, the name with
 * package and print or wait prefixes, optional cooking remarks, the count with its unit, and the
 * price. The delete and edit buttons of every row are routed through onClick. The row's
 * EntityHolder is found by walking up from the button, and its position selects the dish. Edits go
 * through TakeDishDetailDialog and TakeDishManager.saveDish. Deletes confirm, then call
 * TakeDishManager.removeDish, except dishes with a package ID, which are removed as whole packages
 * through TCHandler. Each outcome is reported to mCollect with the bill number.
 */
package com.telnevex.iorder.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.ui.adapter.DishListItem;
import com.telnevex.iorder.db.TakeDishInfo;
import com.telnevex.iorder.dialog.AlertDialog;
import com.telnevex.iorder.dialog.TakeDishDetailDialog;
import com.telnevex.iorder.ui.BigDecimalDisplay;
import com.telnevex.iorder.ui.handler.TCHandler;
import com.telnevex.iorder.ui.handler.TakeDishManager;
import com.telnevex.iorder.ui.handler.TakeDishRemark;

import java.util.List;

public class CpffDishListAdapter extends BaseAdapter implements View.OnClickListener {
	/**
	 * Passed to every mCollect callback and to TCHandler, tying all changes to this one bill.
	 */
	final String mBillNO;
	private ExActivity mActivity;
	private final List<TakeDishInfo> mList;
	CpffDishListAdapterCollect mCollect;

	public CpffDishListAdapter(AbsListView listView, List<TakeDishInfo> list, String billNO) {
		// The list's context is cast to ExActivity, so this adapter only works in a list hosted by
		// an ExActivity.
		mActivity = (ExActivity) listView.getContext();
		mList = list;
		mBillNO = billNO;
		// A no-op default, so the callbacks can run before setCollect is called.
		mCollect = new CpffDishListAdapterCollect();
	}
	
	/**
	 * The edit and single-dish delete paths skip the callback when this is set to null.
	 */
	public void setCollect(CpffDishListAdapterCollect collect){
		mCollect = collect;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public TakeDishInfo getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public void onClick(View v) {
		// Only the delete and edit buttons are handled; clicks from any other id do nothing.
		if (v.getId() == R.id.del_btn) {
			onDelBtnClicked(v);
		} else if (v.getId() == R.id.upd_btn) {
			onUpdBtnClicked(v);
		}
	}

	private void onUpdBtnClicked(View v) {
		EntityHolder eh = findEntityHolder(v);
		if (eh != null) {
			final TakeDishInfo info = getItem(eh.position);

			// Only a package title row is refused. Other rows with a package ID still open the
			// edit dialog.
			if (StringUtil.isNotEmpty(info.getPackagesID()) && info.isPackageTitle()) {
				AlertUtil.alert(mActivity, "套餐商品不支持修改，可以删除后重新选择");
				return;
			}
			
			new TakeDishDetailDialog.Builder(mActivity)
					.setDishListItem(info)
					.setOnOkBtnClickListener((dialog, dish) -> {
						TakeDishManager.saveDish(dish);
						if (mCollect != null) {
							mCollect.onSaveDishInfo(mBillNO, dish);
						}
						DialogUtils.MakeCanCancelDialog(dialog);
					})
					.setTitle("修改" + info.getName() + "菜品")
					.setOnCreateDialogListener(dialog -> {
						View rootView = dialog.findViewById(R.id.rl_root_view);
						ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
						layoutParams.width = ViewUtils.dp2px(550);
						rootView.setLayoutParams(layoutParams);
					})
					.show();

		}
	}

	private void onDelBtnClicked(View v) {
		EntityHolder eh = findEntityHolder(v);
		if (eh != null) {
			final TakeDishInfo info = getItem(eh.position);
			// Any dish with a non-empty package ID leaves here for whole-package removal and never
			// reaches the single-dish confirmation.
			if (handleForPackageDish(info)) {
				return;
			}
			
			AlertDialog.createBuilder(mActivity)
					.setTitle("提示")
					.setMessage("确定要删除" + info.getName() + "吗？")
					.setPositiveButton("确定", (dialog, which) -> {
						// The dish is removed and reported only on the positive button; the
						// neutral button does nothing more.
						TakeDishManager.removeDish(info);
						if (mCollect != null) {
							mCollect.onRemoveDishInfo(mBillNO, info);
						}
					})
					.setNeutralButton("取消", (dialog, which) -> {
					})
					.show();
		}
	}

	/**
	 * Climbs from the clicked button through its parents to the first view with a tag, which in a
	 * row is the convertView tagged in getView. That tag is cast to EntityHolder, so it must hold
	 * one.
	 */
	private EntityHolder findEntityHolder(View v) {
		if (v == null) {
			return null;
		}
		EntityHolder tag = (EntityHolder) v.getTag();
		if (tag == null) {
			return findEntityHolder((View) v.getParent());
		}
		return tag;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EntityHolder eh = null;
		if (convertView == null) {
			convertView = View.inflate(mActivity, R.layout.cpff_mine_dish_entity, null);
			eh = ViewHolderUtils.initViewHolder(convertView, EntityHolder.class);
			eh.del_btn.setOnClickListener(this);
			eh.upd_btn.setOnClickListener(this);
			convertView.setTag(eh);
		} else {
			eh = (EntityHolder) convertView.getTag();
		}

		// Rewritten on every bind so the button handlers act on the dish now shown, not the one
		// the row was inflated for.
		eh.position = position;
		TakeDishInfo item = getItem(position);
		eh.index.setText(String.valueOf(position + 1));
        String nameStr = item.getName();
        if (isTcDish(item)) {
            String packageId = item.getPackagesID();
            // For a dish named "Soup" in package "P1" this gives 套[P1]Soup, before any flag prefix
            // is added.
            nameStr = "套[" + packageId + "]" + nameStr;
        }

        // The no-print flag takes precedence over the wait flag, so a row shows at most one of the
        // two prefixes.
        String waitFlag = item.isNoPrintFlag() ? "[不打印]" : (item.isWaitFlag() ? "[等叫]" : "");
        eh.name.setText(waitFlag + nameStr);

		// Both branches set visibility because a recycled row may still show the remarks of an
		// earlier dish.
		if (StringUtil.isNotEmpty(item.getCookWay())) {
			eh.req.setText(new TakeDishRemark(mActivity, item.getCookWay()));
			eh.req.setVisibility(View.VISIBLE);
		} else {
			eh.req.setVisibility(View.GONE);
		}
		// The count and price are formatted by BigDecimalDisplay, then the unit string and the 元
		// suffix are appended.
		eh.count.setText(BigDecimalDisplay.toString(item.getCount()) + item.getUnitStr());
		eh.price.setText(BigDecimalDisplay.toString(item.getPrice()) + "元");
		return convertView;
	}
	
	/**
	 * Returns true only when it has taken over the deletion, which tells onDelBtnClicked to stop.
	 */
	private boolean handleForPackageDish(DishListItem dish) {
		if (dish instanceof TakeDishInfo) {
			TakeDishInfo tDish = (TakeDishInfo)dish;
			if (StringUtil.isNotEmpty(tDish.getPackagesID())) {
				onModPackageBtnClicked(tDish);
				return true;
			}
		}
		return false;
	}
	
	private void onModPackageBtnClicked(TakeDishInfo dish) {
		
		mActivity.alert("您确定要移除整个套餐的已点未送菜品吗？",(di, i) -> {

			// Calls modPackageByID once per unit of the selected count, truncated by intValue. A
			// count of 2 gives two calls; 0 or less gives none.
			for (int j = 0, k = dish.getSelectedCount().intValue(); j < k; j++) {
				TCHandler.modPackageByID(mActivity, mBillNO, dish.getPackagesID(), new TCHandler.AddOrModPackageListener() {
					@Override
					public void onDone() {
						// Reports the removal with a null dish, so a collect receiver has to
						// accept null here.
						CpffDishListAdapter.this.mCollect.onRemoveDishInfo(CpffDishListAdapter.this.mBillNO, null);
					}

					@Override
					public void onCancel() {
					}
				});
			}
		}, true);
	}
	
	private boolean isTcDish(DishListItem item) {
        // True only for a TakeDishInfo whose package ID is non-empty; any other item type gives
        // false.
        return item != null && item instanceof TakeDishInfo
                && StringUtil.isNotEmpty(((TakeDishInfo) item).getPackagesID());
    }
	
	public static class EntityHolder implements ViewHolder {
		public View del_btn, upd_btn;
		public TextView count, price;
		public TextView index, name;
		public TextView req;
		public int position;
	}
	
	/**
	 * Both callbacks are empty, so a caller subclasses this and overrides only the events it
	 * needs.
	 */
	public static class CpffDishListAdapterCollect{
		
		public void onSaveDishInfo(String billNO, TakeDishInfo dish) {}

		public void onRemoveDishInfo(String billNO, TakeDishInfo dish) {}
		
	}
}
