/*
 * Base for the handlers that fill the dish list on the main ordering screen: subclasses supply
 * loadData and override the empty hooks they need. Each instance registers with
 * CpffMineDishListHandler when built and posts every ordered-dish count change through its own
 * Handler before calling the count listener. Setting that listener also reads the current bill's
 * counts once, so it starts with present values. Package-dish clicks go to TCHandler, and both
 * finishing and cancelling fire a data-changed event on the ordered list.
 */
package com.telnevex.iorder.ui.handler;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.telnevex.core.app.ExApplication;
import com.telnevex.core.utils.SharedPreferencesUtils;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.app.session.SessionHandler;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.db.DishGroup;
import com.telnevex.iorder.db.SystemParam;
import com.telnevex.iorder.ui.CpffMainActivity;
import com.telnevex.iorder.ui.UtilCallback;

import java.math.BigDecimal;
import java.util.HashMap;

public abstract class CpffMainDishListHandler extends BaseHandler implements
		CpffMineDishListHandler.MineDishCountChangedListener {

	/**
	 * Message codes for mUIHandler; they only need to differ from each other.
	 */
	protected static final int ON_AUTO_SCROLL_MESSAGE = 2;
	protected static final int ON_MINE_DISH_LIST_COUNT_CHANGED = 1;

	protected Handler mUIHandler;
	protected SharedPreferences mMJKFSharedPreferences = SharedPreferencesUtils
			.getMinJieKaiFaProperties(ExApplication.get());

	protected OnDishGroupChangedListener mOnDishGroupChangedListener;
	protected OnDishCountChangedListener mOnDishCountChangedListener;

	public CpffMainDishListHandler() {

		// 监听已点菜品异动
		CpffMineDishListHandler.addMineDishCountChangedListener(this);

		// 用于ui线程异步调用.
		mUIHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ON_MINE_DISH_LIST_COUNT_CHANGED:
					// obj is the two-element array built in onChanged: index 0 is
					// selectTotalCount, index 1 is dishCount.
					BigDecimal[] data = (BigDecimal[]) msg.obj;
					onMineDishListCountChanged(data[0], data[1]);
					break;
				case ON_AUTO_SCROLL_MESSAGE:
					onAutoScrollMessage();
					break;
				default:
					break;
				}
			}

		};

	}
	
	@Override
	public void onChanged(BigDecimal selectTotalCount, BigDecimal dishCount) {
		// Both values are packed into one array because a Message carries a single obj.
		mUIHandler.sendMessage(Message.obtain(mUIHandler,
				ON_MINE_DISH_LIST_COUNT_CHANGED, new BigDecimal[] { selectTotalCount, dishCount }));
	}
	
	public void setOnDishGroupChangedListener(
			OnDishGroupChangedListener listener) {
		this.mOnDishGroupChangedListener = listener;
	}

	public void setOnDishCountChangedListener(
			OnDishCountChangedListener listener) {
		this.mOnDishCountChangedListener = listener;
		// Reads the counts for the current bill number; "dish_count" becomes selectTotalCount and
		// "dish_length" becomes dishCount. A missing key gives null from HashMap.get, and that
		// null is passed on.
		TakeDishManager.UtilCountAndTotalPrice.read(CpffMineDishListHandler.getBillNO(),
				new UtilCallback<HashMap<String, BigDecimal>>() {
			@Override
			public void callback(HashMap<String, BigDecimal> result) {
				BigDecimal dishCount = result.get("dish_count");
				BigDecimal dishLength = result.get("dish_length");
				// Going through onChanged means this first reading is also delivered via
				// mUIHandler.
				onChanged(dishCount, dishLength);
			}
		});
	}

	public abstract void loadData(SystemParam sp);

	public void onResume() {

	};

	public void loadAndRefreshGroupDish(DishGroup group) {

	};

	public void onRowOrColumnChanged() {

	};

	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	};

	public boolean isAutoScroll() {
		return false;
	};

	public void autoScroll() {

	};

	public void cancelAutoScroll() {

	};

	public void notifyDataChanged() {

	};

	/**
	 * The Boolean return lets a subclass answer true, false or null; this default always returns
	 * null.
	 */
	public Boolean onKeyDown(int keyCode, KeyEvent event) {
		return null;
	};

	protected void onMineDishListCountChanged(BigDecimal selectTotalCount,
			BigDecimal dishCount) {
		// The listener is optional; with none set, count changes are dropped here.
		if (mOnDishCountChangedListener != null) {
			mOnDishCountChangedListener.onMineDishCountChanged(selectTotalCount, dishCount);
		}
	}

	protected void onTcDishClicked(Dish dish) {
		// Done and cancel fire the same event, so the ordered list is refreshed either way.
		onTcDishClicked(dish, new TCHandler.AddOrModPackageListener() {

			@Override
			public void onDone() {
				CpffMineDishListHandler.fireMinDishListDataChanged();
			}

			@Override
			public void onCancel() {
				CpffMineDishListHandler.fireMinDishListDataChanged();
			}

		});
	}

	protected void onTcDishClicked(Dish dish,
			TCHandler.AddOrModPackageListener listener) {
		// The dish id is passed to TCHandler as the package id, together with the current bill
		// number.
		String billNO = CpffMineDishListHandler.getBillNO();
		String packageId = dish.getId();
		TCHandler.addOrModByPackageId(activity, billNO, packageId, true, false,
				listener);
	}

	protected void onAutoScrollMessage() {

	};

	/**
	 * A null session counts as logged out. When logged in, the logout label shows the user name in
	 * brackets after the logout text.
	 */
	public void refreshUIForLogin(CpffMainActivity.Holder holder) {
		Session session = SessionHandler.readSession();
		if (session != null && session.isLogin()) {
			holder.login_btn.setVisibility(View.GONE);
			holder.server_enter_btn.setVisibility(View.VISIBLE);
			holder.reserve_enter_btn.setVisibility(View.VISIBLE);
			holder.login_out_btn.setVisibility(View.VISIBLE);
			holder.login_out_btn_txt.setText("注销(" + session.getUsrName() + ")");
		} else {
			holder.server_enter_btn.setVisibility(View.GONE);
			holder.reserve_enter_btn.setVisibility(View.GONE);
			holder.login_out_btn.setVisibility(View.GONE);
			holder.login_btn.setVisibility(View.VISIBLE);
		}
	}
	

	/**
	 * Receives the previous and the new group when the shown group changes.
	 */
	public static interface OnDishGroupChangedListener {
		public void onChanged(DishGroup oldGroup, DishGroup newGroup);
	}

	public static interface OnDishCountChangedListener {
		public void onMineDishCountChanged(BigDecimal selectTotalCount,
				BigDecimal dishCount);
	}

}
