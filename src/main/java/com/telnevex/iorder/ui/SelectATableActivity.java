/*
 * Lets the user pick dining tables from one table group at a time, either one table returned at
 * once or several toggled and returned on confirm. The "muti" intent extra chooses the mode and
 * shows or hides the confirm/cancel bar. An optional TableChecker, taken from the forward params,
 * can reject a tapped table with a message. DishTableListHandler supplies the current group and
 * its dropdown, and the TableGroupFragment in the layout draws that group's tables and reports
 * taps to onDishTableSelected. Results go back on the launch intent: "dish_table"/"table_state"
 * for one table, "dish_tables"/"table_states" arrays for several, and RESULT_CANCELED on back or
 * cancel.
 */
package com.telnevex.iorder.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.utils.ActivityAnimationSwitcherUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.TranslucentDecorUtil;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.db.TableGroup;
import com.telnevex.iorder.db.TableState;
import com.telnevex.iorder.ui.fragment.ParamSettingFragment;
import com.telnevex.iorder.ui.fragment.TableGroupFragment;
import com.telnevex.iorder.ui.handler.DishTableListHandler;
import com.telnevex.iorder.utils.UtilPackage;
import com.telnevex.iorder.view.WmfTopBar;
import com.jaeger.library.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;

public class SelectATableActivity extends ExActivity implements View.OnClickListener,
		DishTableListHandler.OnTableGroupSelectedListener, TableGroupFragment.OnSelectedDishTableListener {

	private DishTableListHandler mDishTableListHandler;
	private Holder mHolder;
	/**
	 * Optional validator from the forward params; when it is null every tapped table is accepted.
	 */
	private TableChecker mTableChecker;
	/**
	 * True when launched with the "muti" extra; taps then toggle entries in mSelected instead of
	 * returning at once.
	 */
	private Boolean mIsMuti = false;
	private WmfTopBar mTopBar;
	private TableGroupFragment mTableGroupFragment;
	/**
	 * Tables picked so far in multi mode, in tap order; membership follows DishTableState.equals,
	 * which compares only the table.
	 */
	private List<DishTableState> mSelected = new ArrayList<>();

	@Override
	protected void beforeOnCreate(Bundle savedInstanceState) {
		super.beforeOnCreate(savedInstanceState);
		TranslucentDecorUtil.set(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (UtilPackage.isPhoneApp()) {
			setRequestedOrientation(ParamSettingFragment.getScreenOrientation());
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.iorder_select_a_table);
		StatusBarUtil.setColor(this, getResources().getColor(R.color.white), 0);
		StatusBarUtil.setLightMode(this);

		mHolder = ViewHolderUtils.initViewHolder(getWindow().getDecorView(), Holder.class);

		// Null when the launcher passed no checker, which turns off the check in
		// onDishTableSelected.
		mTableChecker = (TableChecker) takeForwardParams("table_checker");

		mIsMuti = getIntent().getBooleanExtra("muti", false);
		if (mIsMuti) {
			mHolder.muti_btns_container.setVisibility(View.VISIBLE);
		} else {
			mHolder.muti_btns_container.setVisibility(View.GONE);
		}

		mHolder.confirm_btn.setOnClickListener(this);
		mHolder.cancel_btn.setOnClickListener(this);

		mTopBar = new WmfTopBar(getWindow().getDecorView(), "");
		mTopBar.showLeftBtn0Icon(R.string.fa_chevron_left, 20);
		mTopBar.showRightBtn0Icon(R.string.fa_refresh);
		mTopBar.setOnLeftBtn0ClickListener(this);
		mTopBar.setOnRightBtn0ClickListener(this);

		// Must run after mTopBar is built, because onSynData sets the top bar title from the
		// current group.
		onSynData(true);
	}

	/**
	 * Builds the group handler and wires the fragment only the first time; while
	 * mDishTableListHandler is non-null a later call does nothing. isOnCreate picks between an
	 * immediate refresh and one posted 200 ms later.
	 */
	private void onSynData(boolean isOnCreate) {
		if (mDishTableListHandler == null) {

			mDishTableListHandler = new DishTableListHandler(this);
			mDishTableListHandler.setOnTableGroupSelectedListener(this);

			mHolder = ViewHolderUtils.initViewHolder(this.getWindow().getDecorView(), Holder.class);

			mTopBar.setTitle(mDishTableListHandler.getSelected().getMc());
			mTopBar.setOnCenterTextClickListener(SelectATableActivity.this);
			mTopBar.showCenterTextRightIcon(R.string.fa_caret_down);

			// The fragment comes from the inflated layout and is looked up by id, not created
			// here.
			mTableGroupFragment = (TableGroupFragment) getSupportFragmentManager()
					.findFragmentById(R.id.table_group_items);
			mTableGroupFragment.setOnSelectedDishTableListener(this);
			mTableGroupFragment.setSelectTable(true);

			if (!isOnCreate) {
				mTableGroupFragment.refresh(mDishTableListHandler.getSelected(), true);
			} else {
				// On the onCreate path the first refresh is posted 200 ms later through a
				// main-thread Handler instead of running inside onCreate.
				new Handler() {
					@Override
					public void handleMessage(Message msg) {
						mTableGroupFragment.refresh(mDishTableListHandler.getSelected(), true);
					}
				}.sendMessageDelayed(Message.obtain(), 200);
			}
		}
	}

	@Override
	public void onDishTableSelected(DishTable table, TableState tableState) {

		// A non-null message from the checker blocks the tap: it is shown in an alert, and neither
		// mode records or returns the table.
		if (mTableChecker != null) {
			String errMsg = mTableChecker.check(table, tableState);
			if (errMsg != null) {
				AlertUtil.alert(getExActivity(), errMsg);
				return;
			}
		}

		if (mIsMuti) {
			// Toggle: a second tap on a table already in mSelected removes it and clears its mark.
			// Since equality ignores state, the same table tapped with another TableState still
			// matches the stored entry.
			DishTableState dishTableState = new DishTableState(table, tableState);

			if (mSelected.contains(dishTableState)) {
				mSelected.remove(dishTableState);
				mTableGroupFragment.markUnSelectedTable(table);
			} else {
				mSelected.add(dishTableState);
				mTableGroupFragment.markSelectedTable(table);
			}

		} else { // single selection mode
			onSelectDishTable(table, tableState);
		}
	}

	/**
	 * 单选台位
	 */
	private void onSelectDishTable(DishTable table, TableState tableState) {
		// The launch intent is reused as the result, so any extras the caller sent come back along
		// with the chosen table.
		Intent intent = getIntent();
		intent.putExtra("dish_table", (Parcelable) table);
		intent.putExtra("table_state", tableState);
		this.setResult(RESULT_OK, intent);
		ActivityAnimationSwitcherUtils.finish(getExActivity());
	}

	private void onSelectDishTables(List<DishTable> tables, List<TableState> tableStates) {
		Intent intent = getIntent();
		// Both arrays have the same length and order, so element i of "table_states" belongs to
		// element i of "dish_tables".
		intent.putExtra("dish_tables", tables.toArray(new Parcelable[tables.size()]));
		intent.putExtra("table_states", tableStates.toArray(new Parcelable[tableStates.size()]));
		this.setResult(RESULT_OK, intent);
		ActivityAnimationSwitcherUtils.finish(getExActivity());
	}

	private void onFinishCancel() {
		Intent intent = getIntent();
		this.setResult(RESULT_CANCELED, intent);
		ActivityAnimationSwitcherUtils.finish(getExActivity());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Hardware back works like the cancel button and reports RESULT_CANCELED.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onFinishCancel();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onTableGroupSelected(final TableGroup item) {
		// The chosen item is captured as final for the runnable; the title and the table grid
		// switch to that group 300 ms later.
		ExApplication.postDelayed(new Runnable() {
			@Override
			public void run() {
				mTopBar.setTitle(item.getMc());
				mTableGroupFragment.refresh(item, true);
			}
		}, 300);
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.center_text_btn) { // 标题
			mDishTableListHandler.show(v);
		} else if (v.getId() == R.id.top_bar_right_more_btn) { // 刷新
			// Refresh runs only once the handler exists and has a current group; the fragment
			// reloads the group it already shows.
			if (mDishTableListHandler != null)
				if (mDishTableListHandler.getSelected() != null) {
					mTableGroupFragment.refresh(true);
				}
		} else if (v.getId() == R.id.top_bar_left_more_btn) { // 返回
			// Closes the screen directly, not through onFinishCancel as hardware back and the
			// cancel button do.
			ActivityAnimationSwitcherUtils.finish(this);
		} else if (v.getId() == R.id.confirm_btn) { // 确定
			onConfirmBtnClicked();
		} else if (v.getId() == R.id.cancel_btn) { // 取消
			onCancelBtnClicked();
		}
	}

	private void onCancelBtnClicked() {
		onFinishCancel();
	}

	/**
	 * Splits mSelected into two parallel lists in tap order. With nothing selected it still
	 * returns RESULT_OK with two empty arrays.
	 */
	private void onConfirmBtnClicked() {
		List<DishTable> tables = new ArrayList<>();
		List<TableState> tableStates = new ArrayList<>();

		for (DishTableState item : mSelected) {
			tables.add(item.table);
			tableStates.add(item.state);
		}

		onSelectDishTables(tables, tableStates);
	}

	@Override
	protected void onResumeFirst() {
		super.onResumeFirst();
	}

	public static class Holder implements ViewHolder {
		public View confirm_btn;
		public View cancel_btn;
		public View muti_btns_container;
	}

	/**
	 * Returns null to accept a table, or a message that is shown to the user and rejects it.
	 */
	public static interface TableChecker {
		String check(DishTable dishTable, TableState tableState);
	}

	/**
	 * Pairs a table with its state for multi selection. equals and hashCode use only table, so
	 * table must be non-null; the one-argument constructor leaves state null.
	 */
	public static class DishTableState {
		public DishTable table;
		public TableState state;

		public DishTableState(DishTable table) {
			this.table = table;
		}

		public DishTableState(DishTable table, TableState state) {
			this.table = table;
			this.state = state;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (!(o instanceof DishTableState))
				return false;

			DishTableState that = (DishTableState) o;

			return table.equals(that.table);
		}

		@Override
		public int hashCode() {
			return table.hashCode();
		}
	}
}
