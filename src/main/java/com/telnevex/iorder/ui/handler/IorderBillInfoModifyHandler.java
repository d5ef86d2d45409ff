/*
 * Entry point and shared definitions for the bill-edit dialog: execute packs the activity and bill
 * as tags and runs an IorderBillInfoModifyCallback through InnerMethodUtil.
 */
package com.telnevex.iorder.ui.handler;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.InnerMethodUtil;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.iorder.db.BillInfo;
import com.telnevex.iorder.ui.UtilCallback;

public class IorderBillInfoModifyHandler{

	/**
	 * Passed to the caller's UtilCallback by ModifyTableTask once the server confirms the edit.
	 * NO_CHANGE is passed when every input matches the bill.
	 */
	public static final String HAS_CHANGE = "1";
	public static final String NO_CHANGE = "0";

	/**
	 * The tags array order is the order in which IorderBillInfoModifyCallback.callback casts them.
	 */
	public static void execute(ExActivity context , BillInfo billInfo , UtilCallback<String> callback){
		Object[] tags = new Object[]{context , billInfo};
		InnerMethodUtil.execute(new IorderBillInfoModifyCallback(callback), tags);
	}

	/**
	 * ViewHolderUtils.initViewHolder fills these fields from the inflated bill-edit layout.
	 */
	public static class Holder implements ViewHolder{
        public EditText edit;

        public EditText edit_table_card_number;
        
        public TextView tv_dining_type;
        
        public View ll_dining_type;
        
        public GridView connect_table_grid_view;
    }
}
