/*
 * Opens a dining table from a form holding a guest count and an optional table card number. The
 * table to open arrives as a parcelable intent extra. The title, the card field's visibility and
 * the button listeners are set in onCreate, and the guest-count field is focused shortly after the
 * first resume. A click on the open button checks both inputs, then passes them with the current
 * session to UtilOpenDishTable.open, whose callback returns the result to the caller and closes
 * the screen.
 */
package com.telnevex.iorder.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.app.session.SessionHandler;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.ui.fragment.ParamSettingFragment;
import com.telnevex.iorder.ui.handler.SoftInputHandler;

/**
 * 开台页面
 */
public class OpenTableActivity extends ExActivity implements View.OnClickListener {

    private DishTable mDishTable;
    private Holder mHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iorder_open_table);

        final Intent intent = getIntent();
        // The caller must put a DishTable under "dish_table", because its number is read straight
        // away for the title.
        this.mDishTable = intent.getParcelableExtra("dish_table");
        mHolder = ViewHolderUtils.initViewHolder(getWindow().getDecorView(), Holder.class);

        mHolder.title.setText(mDishTable.getBh() + "号台开台");
        mHolder.cancel_btn.setOnClickListener(this);
        mHolder.open_table_btn.setOnClickListener(this);

        // When this setting hides the card field and the field is left empty, the card number is
        // sent as an empty string.
        if (ParamSettingFragment.isShowOpenTableCard()) {
            mHolder.table_card_no.setVisibility(View.VISIBLE);
        } else {
            mHolder.table_card_no.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.open_table_btn) {
            onOpenTableBtnClicked();
        } else if (v.getId() == R.id.cancel_btn) {
            onCancelBtnClicked();
        }
    }

    @Override
    protected void onResumeFirst() {
        super.onResumeFirst();

        // A no-arg Handler built here posts to the main thread's looper, so focusing and showing
        // the keyboard runs on the UI thread 200 ms later.
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                SoftInputHandler.requestFocusAndShow(mHolder.people_number);
            }
        }.sendEmptyMessageDelayed(0, 200);
    }

    private void onCancelBtnClicked() {
        finish();
    }

    /**
     * Checks run in a fixed order: parse the guest count, parse the card, require count > 0, then
     * require card > 0 if one was given. So "" or "abc" for the guest count, or a value too large
     * for an int such as "99999999999", hits the first "enter a number" alert, and "0" passes
     * parsing but fails the positive check.
     */
    private void onOpenTableBtnClicked() {
        Integer people_number, table_card_no;
        try {
            people_number = Integer.valueOf(mHolder.people_number.getText().toString().trim());
        } catch (NumberFormatException e) {
            alert("请输入数字");
            return;
        }
        try {
            String cardStr = mHolder.table_card_no.getText().toString().trim();
            // An empty card text is allowed and becomes null, which is then skipped by the card >
            // 0 check below.
            if (StringUtil.isNotEmpty(cardStr)) {
                table_card_no = Integer.valueOf(cardStr);
            } else {
                table_card_no = null;
            }
        } catch (NumberFormatException e) {
            alert("请输入数字");
            return;
        }
        if (people_number <= 0) {
            alert("请输入大于零的人数");
            return;
        }

        if (table_card_no != null && table_card_no <= 0) {
            alert("输入的台卡号不合法");
            return;
        }


        // The session is read on each click, so the values used are those current at the moment of
        // opening.
        final Session session = SessionHandler.readSession();

        final String cardNo = table_card_no == null ? "" : String.valueOf(table_card_no);
        // On success, the callback's OpenBillInfo is returned under
        // "open_bill_info" with RESULT_OK. Cancel finishes without setting a result, so the caller
        // gets RESULT_CANCELED.
        UtilOpenDishTable.open(getExActivity(), session, mDishTable.getBh(), mDishTable.getMc(), "", "", cardNo, String.valueOf(people_number), true, openBillInfo -> {
            Intent intent = new Intent();
            intent.putExtra("open_bill_info", openBillInfo);
            setResult(Activity.RESULT_OK, intent);
            finish();
        });
    }


    public static class Holder implements ViewHolder {
        private TextView title;
        private EditText people_number;
        private EditText table_card_no;
        private Button open_table_btn;
        private Button cancel_btn;
    }
}
