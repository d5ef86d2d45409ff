/*
 * Shows a dialog for picking a payment method from a grid, with a search panel that filters the
 * same methods by name or number. The Builder supplies the list and a callback before show().
 * onCreate binds the main grid to that list, and initSearchView binds a second grid to searchList,
 * which onSearchTextChanged refills as the search text changes. Tapping an item in either grid
 * passes that Payment to the callback and closes the dialog, and onClick switches between the main
 * grid and the search panel.
 */
package com.telnevex.iorder.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.Payment;
import com.telnevex.iorder.ui.ExTextWatcher;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.ui.handler.SoftInputHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择支付方式的弹出框
 */
public class PaymentSelectDialog extends AbDialog implements View.OnClickListener {

    private ExActivity activity;
    private ArrayAdapter adapter;
    private ArrayAdapter searchAdapter;
    private GridView gridView;
    private GridView gridSearch;
    /**
     * Shown by the main grid; setPaymentList replaces it by reference, so the adapter displays the
     * caller's own list.
     */
    private List<Payment> list = new ArrayList<>();
    /**
     * Filtered view shown by the search grid; it is always cleared and refilled in place, so
     * searchAdapter keeps the same list object.
     */
    private List<Payment> searchList = new ArrayList<>();
    private EditText editSearch;
    private View llSearch;
    private View btnHideSearch;
    private View btnSearch;
    private UtilCallback<Payment> callback;
    /**
     * Last word filtered on, used to skip repeating a search for unchanged text.
     */
    private String mLastSearchWord = "";

    public PaymentSelectDialog(ExActivity activity) {
        super(activity, R.style.Theme_CPFF_Light_Dialog);
        this.activity = activity;
    }

    public static class Builder {
        private PaymentSelectDialog dialog;

        public Builder(ExActivity activity) {
            dialog = new PaymentSelectDialog(activity);
            DialogUtils.closeOnDestroy(activity, dialog);
        }

        public Builder setPaymentList(List<Payment> list) {
            // A null or empty list is ignored and the dialog keeps its empty default list.
            if (list != null && !list.isEmpty())
                dialog.list = list;
            return this;
        }

        public Builder setCancelable(Boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        public Builder setCallbackListener(UtilCallback<Payment> listener) {
            dialog.callback = listener;
            return this;
        }

        public Builder show() {
            this.dialog.show();
            return this;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_payment);
        DialogUtils.setWidthRate(this, 0.95f);
        gridView = (GridView) findViewById(R.id.grid_payment);

        btnSearch = findViewById(R.id.btn_search);
        gridSearch = (GridView) findViewById(R.id.grid_search);
        editSearch = (EditText) findViewById(R.id.search_text);
        btnHideSearch = findViewById(R.id.search_done_btn);
        llSearch = findViewById(R.id.ll_search);

        //关闭按钮
        View view = findViewById(R.id.btn_close);
        view.setOnClickListener(v -> cancel());

        // ArrayAdapter shows each Payment's toString() in the text1 view of the entity layout.
        adapter = new ArrayAdapter(activity, R.layout.core_dialog_payment_list_entity, R.id.text1, list);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener((parent, view1, position, id) -> onPaymentClick(list.get(position)));
        initSearchView();
    }

    //初始化搜索视图
    private void initSearchView() {
        searchAdapter = new ArrayAdapter(activity, R.layout.core_dialog_payment_list_entity, R.id.text1, searchList);
        gridSearch.setAdapter(searchAdapter);
        gridSearch.setOnItemClickListener((parent, view, position, id) -> onPaymentClick(searchList.get(position)));
        btnSearch.setOnClickListener(this);
        btnHideSearch.setOnClickListener(this);
        editSearch.addTextChangedListener(new ExTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onSearchTextChanged(s.toString());
            }
        });
    }

    private void onPaymentClick(Payment payment) {
        // The callback runs before the dialog closes.
        callback.callback(payment);
        cancel();
    }

    //按名称或编号过滤支付方式
    public void onSearchTextChanged(String word) {
        // Blank text, including spaces only, shows the full list and skips the repeat check below.
        if ("".equals(word.trim())) {
            mLastSearchWord = word;
            searchList.clear();
            searchList.addAll(list);
            searchAdapter.notifyDataSetChanged();
            return;
        }
        // Unchanged non-blank text leaves the current results as they are.
        if (word.equals(mLastSearchWord))
            return;
        mLastSearchWord = word;

        List<Payment> result = new ArrayList<Payment>();
        String name;
        String no;
        // Matching is a case-sensitive substring test on mc or bh using the untrimmed word; with
        // word 10 a payment whose bh is 1001 matches, but 10 followed by a space would not.
        for (Payment payment : list) {
            name = payment.getMc();
            no = payment.getBh();
            if (name.contains(word) || no.contains(word)) {
                result.add(payment);
            }
        }
        searchList.clear();
        searchList.addAll(result);
        searchAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (R.id.btn_search == v.getId()) {
            // Pressing search again while the panel is open does nothing.
            if (llSearch.getVisibility() != View.VISIBLE) {
                llSearch.setVisibility(View.VISIBLE);

                SoftInputHandler.requestFocusAndShow(editSearch);

                // INVISIBLE hides the main grid while keeping its space in the layout.
                gridView.setVisibility(View.INVISIBLE);

                // With empty search text the results start as the full list; otherwise the
                // previous search's results are kept.
                if (StringUtil.isEmpty(editSearch.getText().toString()) && list != null) {
                    searchList.clear();
                    searchList.addAll(list);
                    searchAdapter.notifyDataSetChanged();
                }
            }
        } else if (R.id.search_done_btn == v.getId()) {
            // Closing the panel keeps the typed text and its results, so reopening shows them
            // again.
            llSearch.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
        }
    }
}
