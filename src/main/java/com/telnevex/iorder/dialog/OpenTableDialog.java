/*
 * Shows a dialog that opens a table by collecting a head count, an optional table card number, an
 * attached letter, a dining type and an optional salesman, then passing them to
 * UtilOpenDishTable.open. The Builder fills the fields before show(), and onCreate reads them to
 * set up the title, hint and visible rows. The salesman row stays hidden until an asynchronous
 * load returns a non-empty list. If extra tables were picked through the connect button, they are
 * joined to the new bill before the dialog closes and the OpenBillInfo goes to the callback.
 */
package com.telnevex.iorder.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.app.session.SessionHandler;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.OpenBillInfo;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.ui.UtilOpenDishTable;
import com.telnevex.iorder.ui.adapter.ConnectDishTableListAdapter;
import com.telnevex.iorder.ui.fragment.ParamSettingFragment;
import com.telnevex.iorder.ui.handler.SelectATableHandler;
import com.telnevex.iorder.ui.handler.SoftInputHandler;
import com.telnevex.iorder.utils.TelnevexCheckUtil;
import com.telnevex.iorder.utils.HttpAsyncTask;
import com.telnevex.iorder.v3model.SalesMan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Created only through Builder, because the constructor is private.
 */
public class OpenTableDialog extends AbDialog implements View.OnClickListener {

    /**
     * Table number; when non-empty it is sent as the table card number and cannot be picked again
     * as a connected table.
     */
    private String mTableNO;
    private String mTableMc;
    private String mVipCardNumber;
    /**
     * When empty, onCreate builds the title from mTableMc, so a name of "A1" gives "A1台开台".
     */
    private String mTitle = "";
    private String mLabel = "人　数";
    private Holder mHolder;
    /**
     * Tables chosen for connecting; the adapter holds this same list, so each change needs
     * notifyDataSetChanged to show.
     */
    private List<DishTable> mConnectTableList = new ArrayList<DishTable>();
    private ConnectDishTableListAdapter mConnectDishTableListAdapter;
    private UtilCallback<OpenBillInfo> mCallback;
    /**
     * May stay null after building; it is then read from SessionHandler when the table is opened.
     */
    private Session mSession;

    private ExActivity activity;

    /**
     * Passed unchanged to UtilOpenDishTable.open; true unless the Builder sets it.
     */
    private boolean mAutoAddDish = true;

    private OpenTableDialog(ExActivity context, int theme) {
        super(context, theme);
        this.activity = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.core_dialog_open_table);
        // mHolder must be filled here before any other view access in this class, including the
        // delayed focus request and the salesman load.
        mHolder = ViewHolderUtils.initViewHolder(getWindow().getDecorView(), Holder.class);

        String title = StringUtil.isEmpty(this.mTitle) ? this.mTableMc + "台开台" : this.mTitle;
        mHolder.title.setText(title);
        mHolder.connect_table_grid_view.setVisibility(View.VISIBLE);

        mHolder.cancel_btn.setOnClickListener(this);
        mHolder.open_table_btn.setOnClickListener(this);
        mHolder.connect_table_btn.setOnClickListener(this);
        mHolder.tv_other_datai.setOnClickListener(this);

        mHolder.dining_type_box.setOnClickListener(this);

        mHolder.rg_datai.setOnCheckedChangeListener(onDataiChangedListener);

        mConnectDishTableListAdapter = new ConnectDishTableListAdapter(activity, mConnectTableList);
        mHolder.connect_table_grid_view.setAdapter(mConnectDishTableListAdapter);
        mHolder.connect_table_grid_view.setFocusable(false);

        String label = mLabel.endsWith("：") ? mLabel.substring(0, mLabel.length() - 1) : mLabel;
        label = label.replace(" ", "").replace("　", "");

        mHolder.people_number.setHint("请输入" + label + "，默认：1人");

        if (ParamSettingFragment.isShowOpenTableCard()) {
            mHolder.table_card_no.setVisibility(View.VISIBLE);
        } else {
            mHolder.table_card_no.setVisibility(View.GONE);
        }
        if (ParamSettingFragment.isShowOpenAttachNumber()) {
            mHolder.ll_attach_number.setVisibility(View.VISIBLE);
        } else {
            mHolder.ll_attach_number.setVisibility(View.GONE);
        }

        // The Handler is made on the thread running onCreate, so the focus and soft-keyboard
        // request runs 200 ms later on that thread, after onCreate returns.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                SoftInputHandler.requestFocusAndShow(mHolder.people_number);
            }
        };
        handler.sendEmptyMessageDelayed(0, 200);

        // Runs last, after mHolder is bound, because the load hides and later shows
        // sales_main_box.
        loadSalesMan();
    }

    /**
     * The salesman row is hidden first; an empty or null result returns early and leaves it
     * hidden, so no salesman number is sent when opening.
     */
    private void loadSalesMan() {
        mHolder.sales_main_box.setVisibility(View.GONE);

        new HttpAsyncTask<Void, Void, List<SalesMan>>() {
            @Override
            protected HttpResult<List<SalesMan>> doInBackground() {
                return HttpAccess.getSalesmanList();
            }

            @Override
            protected void onSuccess(List<SalesMan> result) {
                if (result == null || result.isEmpty()) {
                    return;
                }
                onLoadSaleManList(result);
            }
        }.execute();
    }

    /**
     * Shows the row and, on each click, builds the list of names; the picked SalesMan is stored as
     * the tag of tv_sales_main and read back when opening.
     */
    private void onLoadSaleManList(final List<SalesMan> salesManList) {
        mHolder.sales_main_box.setVisibility(View.VISIBLE);
        mHolder.sales_main_box.setOnClickListener(v -> {
            String[] items = new String[salesManList.size()];
            for (int i = 0; i < items.length; i++) {
                items[i] = salesManList.get(i).getName();
            }

            AlertUtil.selectItem(activity, "请选择营销员", items, (di, i) -> {
                SalesMan salesMan = salesManList.get(i);
                mHolder.tv_sales_main.setTag(salesMan);
                mHolder.tv_sales_main.setText(salesMan.getName());
            });
        });
    }

    /**
     * Compares view ids against ids looked up by name; clicks from any other view do nothing.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == getRID("open_table_btn")) {
            this.onOpenTableBtnClicked();
        } else if (v.getId() == getRID("cancel_btn")) {
            this.onCancelBtnClicked();
        } else if (v.getId() == getRID("connect_table_btn")) {
            this.onConnectTableBtnClicked();
        } else if (v.getId() == getRID("tv_other_datai")) {
            this.on_tv_other_datai_click();
        } else if (v.getId() == getRID("dining_type_box")) {
            this.onTvDiningTypeClick();
        }
    }

    /**
     * Opens multi-table selection; the validator returns an error message to reject a table or
     * null to accept it.
     */
    private void onConnectTableBtnClicked() {

        Intent intent = new Intent();
        intent.putExtra("muti", true);// 开启多台选择

        SelectATableHandler.select(activity, intent, (table, status) -> {
            // With a null status the table is accepted without the state or duplicate checks.
            if (status != null) {
                if (!"1".equals(status.getZt())) {
                    return "不正确的餐台状态";
                }

                // Rejects a table already in the connect list or equal to this dialog's own table
                // number.
                if (mConnectTableList.contains(table) || (mTableNO != null && mTableNO.equals(table.getBh()))) {
                    return "餐台已选择";
                }
            }
            return null;
        }, data -> {

            // 多台
            Parcelable[] list = data.getParcelableArrayExtra("dish_tables");
            // Appends each returned table; nothing is deduplicated here beyond the validator
            // above.
            for (Parcelable parcelable : list) {
                DishTable t = (DishTable) parcelable;
                mConnectTableList.add(t);
                mConnectDishTableListAdapter.notifyDataSetChanged();
            }

            // Opening starts right after the selection returns, so picking tables to connect also
            // opens the current table.
            this.onOpenTableBtnClicked();
        });

    }

    private void onCancelBtnClicked() {
        cancel();
    }

    /**
     * Validates the inputs, resolves the card number, session and salesman, then opens the table
     * and, on success, connects any chosen tables.
     */
    private void onOpenTableBtnClicked() {
        String attachedNumber = mHolder.tv_other_datai.getText().toString().trim();

        BigDecimal people_number = null;
        try {
            // Empty input counts as 1; text such as "2.5" parses, while "abc" throws and shows an
            // alert.
            String numString = mHolder.people_number.getText().toString().trim();
            if (numString.length() == 0) {
                numString = "1";
            }
            people_number = new BigDecimal(numString);
        } catch (NumberFormatException e) {
            AlertUtil.alert(activity, "请输入数字");
            return;
        }

        if (!TelnevexCheckUtil.isCount(activity, people_number)) {
            return;
        }

        // A set table number takes priority over whatever was typed in the card field.
        String table_card_no;
        if (StringUtil.isNotEmpty(mTableNO)) {
            table_card_no = mTableNO;
        } else {
            table_card_no = mHolder.table_card_no.getText().toString().trim();
        }

        // Zero and negative counts are rejected after the isCount check; for example "0" stops
        // here.
        if (people_number.compareTo(BigDecimal.ZERO) <= 0) {
            AlertUtil.alert(activity, "请输入大于零的人数");
            return;
        }

        if (mSession == null) {
            mSession = SessionHandler.readSession();
        }

        String saleManNo = null;
        // A salesman is sent only when the list loaded and one was picked; otherwise saleManNo
        // stays null.
        if (mHolder.sales_main_box.getVisibility() == View.VISIBLE) {
            SalesMan salesMan = (SalesMan) mHolder.tv_sales_main.getTag();
            if (salesMan != null) {
                saleManNo = salesMan.getAccount();
            }
        }

        String diningType = mHolder.dining_type_text.getText().toString().trim();
        // The count is sent as the BigDecimal string, so an input of "3" is sent as "3".
        UtilOpenDishTable.open(activity, mSession, mTableNO, mTableMc, attachedNumber, mVipCardNumber, table_card_no,
                people_number + "", diningType, mAutoAddDish, saleManNo, info -> {
                    // Connecting uses the bill number just returned, and the callback fires only
                    // after connecting completes.
                    if (mConnectTableList.size() > 0) {
                        // 开台成功，开始并台
                        ConnectTableHandler.connect(activity, info.billNO, mConnectTableList, v -> onOpenTableSuccess(info));
                    } else {
                        onOpenTableSuccess(info);
                    }
                });
    }

    /**
     * Closes the dialog before handing the opened bill to the callback.
     */
    private void onOpenTableSuccess(OpenBillInfo info) {
        cancel();

        if (mCallback != null) {
            mCallback.callback(info);
        }
    }

    /**
     * Offers "自动" followed by the letters A to Z, 27 items in all; "自动" clears the attached number
     * and a letter sets it.
     */
    public void on_tv_other_datai_click() {
        char[] zimus = "0ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
        final String[] items = new String[zimus.length];

        for (int i = 0; i < items.length; i++) {
            String s = String.valueOf(zimus[i]);
            items[i] = "0".equals(s) ? "自动" : s;
        }

        AlertUtil.selectItem(activity, "请选择输入", items, (dialog, which) -> {
            boolean isNoAttach = "自动".equals(items[which]);

            mHolder.tv_other_datai.setText(isNoAttach ? "" : items[which]);
            // Clearing the radio group keeps a checked radio button from contradicting the letter
            // just picked.
            mHolder.rg_datai.clearCheck();
        });

    }

    public void onTvDiningTypeClick() {
        new SelectReserveTypeDialog.Builder(activity).setOnSelectListener(reserveType -> {
            mHolder.dining_type_text.setText(reserveType.getName());
        }).show();
    }

    /**
     * Copies the checked radio button's text into the attached-number field; clearCheck reports id
     * -1, where findViewById gives null, so the null check leaves the text as set.
     */
    private RadioGroup.OnCheckedChangeListener onDataiChangedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            TextView rb = ((TextView) group.findViewById(checkedId));
            if (rb != null) {
                mHolder.tv_other_datai.setText(rb.getText().toString());
            }
        }
    };

    public static class Builder {
        private OpenTableDialog dialog;

        public Builder(ExActivity context, int theme) {
            dialog = new OpenTableDialog(context, theme);
            if (context instanceof ExActivity) {
                DialogUtils.closeOnPause(context, dialog);
            }
        }

        public Builder setDishTableNO(String dishTableNO, String tableMC) {
            dialog.mTableNO = dishTableNO;
            dialog.mTableMc = tableMC;
            return this;
        }

        public Builder setVipCardNumber(String vipCardNumber) {
            dialog.mVipCardNumber = vipCardNumber;
            return this;
        }

        public Builder setLabel(String label) {
            dialog.mLabel = label;
            return this;
        }

        public Builder setSession(Session session) {
            dialog.mSession = session;
            return this;
        }

        public Builder setTitle(String title) {
            dialog.mTitle = title;
            return this;
        }

        public Builder setAutoAddDish(boolean autoAddDish) {
            dialog.mAutoAddDish = autoAddDish;
            return this;
        }

        public Builder setOnOpenCallback(UtilCallback<OpenBillInfo> callback) {
            dialog.mCallback = callback;
            return this;
        }

        /**
         * show() runs onCreate, so every setter must be called before this.
         */
        public Builder show() {
            dialog.show();
            return this;
        }
    }

    /**
     * Views bound by ViewHolderUtils.initViewHolder from the dialog's decor view in onCreate.
     */
    public static class Holder implements ViewHolder {
        public TextView title;
        public EditText table_card_no;
        public EditText people_number;
        public GridView connect_table_grid_view;
        public View cancel_btn;
        public View open_table_btn;
        public View connect_table_btn;

        public RadioGroup rg_datai;
        public TextView dining_type_text;
        public View dining_type_box;
        public TextView dining_type_fav;

        public View sales_main_box;
        public TextView tv_sales_main;
        public View ll_attach_number;

        @VInjectClick
        public TextView tv_other_datai;

    }
}
