/*
 * Shows a dialog for editing a bill's people count, table card number and dining type, with a grid
 * of tables joined to the bill. callback() has to run first: it stores the activity and bill,
 * inflates the view, binds the shared table list to the adapter, starts loading the joined tables
 * and then builds the dialog. Joined table IDs come from the server and are matched to local
 * DishTable rows. A removal is sent to the server before the shared list changes. Confirming
 * either reports NO_CHANGE at once or hands the edited values to ModifyTableTask.
 */
package com.telnevex.iorder.ui.handler;

import android.content.DialogInterface;
import android.view.View;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.ndb.DBInterface;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.InnerMethodUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.BillInfo;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.db.ReserveType;
import com.telnevex.iorder.dialog.AbProgressDialog;
import com.telnevex.iorder.dialog.AlertDialog;
import com.telnevex.iorder.dialog.SelectReserveTypeDialog;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.ui.adapter.ConnectDishTableListAdapter;
import com.telnevex.iorder.ui.fragment.TableGroupFragment;
import com.telnevex.iorder.utils.XPathUtils;
import com.telnevex.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

final class IorderBillInfoModifyCallback implements InnerMethodUtil.Callback<Object, Object> {
	ExActivity activity;
	BillInfo billInfo;
	final UtilCallback callback;
	private IorderBillInfoModifyHandler.Holder holder;
	private View root;
	/**
	 * Built in the constructor but reads the activity and billInfo fields only when a table is
	 * removed, so it works only after callback() has set them.
	 */
	private ConnectDishTableListAdapter.OnTableRemoveListener onTableRemoveListener;
	/**
	 * The same list instance is handed to the adapter, so the query, add and remove paths change
	 * it in place and then call notifyDataSetChanged to redraw the grid.
	 */
	private List<DishTable> mConnectTableList;
	private ConnectDishTableListAdapter mConnectDishTableListAdapter;

	IorderBillInfoModifyCallback(UtilCallback callback) {
		this.callback = callback;
		mConnectTableList = new ArrayList<>();
		onTableRemoveListener = new ConnectDishTableListAdapter.OnTableRemoveListener() {
            @Override
            public void onRemove(final DishTable table) {
                // Each removal sends a single table number, and the table leaves the local list
                // only after both the transport and the XML head report success.
                new AsyncTask<Void, Void, HttpResult<String>>() {
                    AbProgressDialog mProgressDialog;

                    @Override
                    protected void onPreExecute() {
                        mProgressDialog = AbProgressDialog.show(activity, null, "删除中..");
                    }

                    @Override
                    protected HttpResult<String> doInBackground(Void... params) {
                        List<String> tableNOs = new ArrayList<>();
                        tableNOs.add(table.getBh());
                        return HttpAccess.billRemoveUnionTable(billInfo.getBH(), tableNOs);
                    }

                    @Override
                    protected void onPostExecute(HttpResult<String> result) {
                        mProgressDialog.cancel();
                        if (result.isSuccess()) {
                            XMLHead head = XMLHead.parse(result.getData());
                            if (head.isSuccess()) {
                                mConnectTableList.remove(table);
                                mConnectDishTableListAdapter.notifyDataSetChanged();
                                // Raises TableGroupFragment's static refresh flag, because this
                                // table is no longer joined to the bill.
                                TableGroupFragment.mRefreshTableStatus = true;
                            } else AlertUtil.alert(activity, head.ResultMsg);
                        } else AlertUtil.alert(activity, result.getMsg());
                    }
                }.execute();
            }
        };
    }

	@Override
	public Object callback(Object... tags) {
		// The tags order matches what IorderBillInfoModifyHandler.execute packs: the activity at
		// index 0 and the bill at index 1.
		activity = (ExActivity) tags[0];
		billInfo = (BillInfo) tags[1];

		// The root view is kept as a field because onCreate later passes it to the dialog with
		// setView.
		root = View.inflate(activity, R.layout.iorder_bill_info_modify, null);
		holder = ViewHolderUtils.initViewHolder(root, IorderBillInfoModifyHandler.Holder.class);

        mConnectDishTableListAdapter = new ConnectDishTableListAdapter(activity, mConnectTableList);
        mConnectDishTableListAdapter.setOnTableRemoveListener(onTableRemoveListener);
        holder.connect_table_grid_view.setAdapter(mConnectDishTableListAdapter);
        // The query is asynchronous, so the dialog opens first and the grid fills in when the
        // server answers.
        queryConnectTableInfo();
        onCreate();
		return null;
	}

    private void queryConnectTableInfo(){
        new AsyncTask<Void, Void, HttpResult<String>>(){
            @Override
            protected HttpResult<String> doInBackground(Void... params) {
                return HttpAccess.getBillUnionTable(billInfo.getBH());
            }

            @Override
            protected void onPostExecute(HttpResult<String> result) {
                if (result.isSuccess()) {
                    XMLHead head = XMLHead.parse(result.getData());
                    if (head.isSuccess()) {
                        List<String> list = XPathUtils.formatStringList(head.getBodyNodeList("TableIDs"), "ID");
                        // Skipping an empty ID list also avoids substring with a negative end on
                        // an empty builder, which would throw.
                        if (list.size() > 0){
                            // builds "BH=? or BH=? ..." and drops the trailing " or "
                            StringBuilder whereSB = new StringBuilder();
                            List<String> params = new ArrayList<>();
                            for (String tableNO : list) {
                                whereSB.append("BH=? or ");
                                params.add(tableNO);
                            }
                            // For IDs A and B the builder holds "BH=? or BH=? or " (16 chars) and
                            // is cut to "BH=? or BH=?" (12 chars), with A and B bound in order.
                            String where = whereSB.substring(0, whereSB.length() - 4).trim();
                            List<DishTable> tables = DBInterface.readByWhere(DishTable.class, where, params.toArray(new String[params.size()]));
                            // IDs that have no local DishTable row are simply left out of the
                            // grid.
                            if (tables.size() > 0){
                                mConnectTableList.addAll(tables);
                                mConnectDishTableListAdapter.notifyDataSetChanged();
                            }
                        }
                    } else AlertUtil.alert(activity, head.ResultMsg);
                } else AlertUtil.alert(activity, result.getMsg());
            }
        }.execute();
    }

	private void onCreate() {
        SoftInputHandler.requestFocusAndShow(holder.edit , 300);
		
		final String rs = billInfo.getRS();
		final String ktk = billInfo.getKTK();
		final String dinType = billInfo.getJCLX();
		holder.edit.setText(rs);
		holder.edit_table_card_number.setText(ktk);
		holder.edit.requestFocus();
		holder.tv_dining_type.setText(dinType);
		holder.edit.selectAll();
		holder.tv_dining_type.setText(billInfo.getJCLX());
		// Choosing a reserve type only changes this label, and the OK handler reads the label's
		// text as the dining type to compare and send.
		holder.ll_dining_type.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new SelectReserveTypeDialog.Builder(activity)
				.setOnSelectListener(new SelectReserveTypeDialog.OnSelectListener(){
					@Override
					public void onSelect(ReserveType t) {
						holder.tv_dining_type.setText(t.getName());
					}
				}).show();
			}
		});

        AlertDialog.createBuilder(activity)
				.setTitle("修改账单(" + billInfo.getBH() + ")").setView(root)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The early returns below skip the matching MakeCanCancelDialog call at
						// the end of this handler.
						DialogUtils.MakeNotCancelDialog(dialog);
						
						String cardNo = holder.edit_table_card_number.getText().toString().trim();
						String changeRsStr = holder.edit.getText().toString().trim();
						if (StringUtil.isEmpty(changeRsStr)){
                            AlertUtil.toast(activity, "请输入人数");
                            return;
						}
						String diningType = holder.tv_dining_type.getText().toString().trim();
						int cusCount;
						try {
							// Input "abc" fails here with a toast. Input "0" parses but is
							// rejected by the next check.
							cusCount = Integer.parseInt(changeRsStr);
						} catch (NumberFormatException e) {
                            AlertUtil.toast(activity, "人数输入错误");
							return;
						}
						if (cusCount <= 0){
                            AlertUtil.toast(activity, "人数必须大于0");
							return;
						}
						
						// The trimmed inputs are compared with the bill's original values. For
						// example, if rs is "4" and the user typed " 4 ", the trimmed input equals
						// rs, so no request is sent when the other two fields are also unchanged.
						if (changeRsStr.equals(rs) && cardNo.equals(ktk) && dinType.equals(diningType)){
							callback.callback(IorderBillInfoModifyHandler.NO_CHANGE);
						}else {
							// The argument order (people count, card number, dining type) must
							// match the indexes that ModifyTableTask.doInBackground reads.
							new ModifyTableTask(IorderBillInfoModifyCallback.this, callback).execute(changeRsStr, cardNo, diningType);
						}
						
						DialogUtils.MakeCanCancelDialog(dialog);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DialogUtils.MakeCanCancelDialog(dialog);
					}
				}).setCancelable(false).show();

	}

	/**
	 * Sends every table number in one request and adds the tables to the shared list only if the
	 * server head reports success.
	 */
	private void onAddTableListToBillInfo(final List<DishTable> tables) {
        new AsyncTask<Void, Void, HttpResult<String>>() {
            private AbProgressDialog mProgressDialog;

            @Override
            protected void onPreExecute() {
                mProgressDialog = AbProgressDialog.show(activity, null, "连台中...");
            }

            @Override
            protected HttpResult<String> doInBackground(Void... params) {
                List<String> tableNOs = new ArrayList<>();
                for (DishTable table : tables) {
                    tableNOs.add(table.getBh());
                }
                return HttpAccess.billAddUnionTable(billInfo.getBH(), tableNOs);
            }

            @Override
            protected void onPostExecute(HttpResult<String> result) {
                mProgressDialog.cancel();
                if (result.isSuccess()) {
                    XMLHead head = XMLHead.parse(result.getData());
                    if (head.isSuccess()) {
                        mConnectTableList.addAll(tables);
                        mConnectDishTableListAdapter.notifyDataSetChanged();
                    } else AlertUtil.alert(activity, head.ResultMsg);
                } else AlertUtil.alert(activity, result.getMsg());
            }
        }.execute();
    }
}
