/*
 * Shows a dialog for returning one dish from a bill, where the user picks a quantity, an amount
 * for pay-by-weight dishes, a broken flag and reasons, then sends the return in one background
 * request. Reasons come from the local BackReason table, are toggled in a grid and mirrored in the
 * static selectedReasons map. That map is cleared at the start of every back call, and the reason
 * text view holds the joined names followed by any free text in parentheses. After a successful
 * return, a reason containing the sold-out keyword leads to a prompt that can call addSoldOutDish,
 * which posts the dish and then updates the local sold-out list.
 */
package com.telnevex.iorder.ui;

import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.ndb.DBInterface;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.db.BackReason;
import com.telnevex.iorder.db.BillDish;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.db.SoldOutDish;
import com.telnevex.iorder.dialog.AlertDialog;
import com.telnevex.iorder.dialog.Key9Dialog;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.BackGiftBillDishItem;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.ui.adapter.BackDishReasonListAdapter;
import com.telnevex.iorder.ui.handler.DishListDataHandler;
import com.telnevex.iorder.ui.handler.SoftInputHandler;
import com.telnevex.iorder.ui.handler.SoldOutDishListHandler;
import com.telnevex.iorder.utils.HttpAsyncTask;
import com.telnevex.os.AsyncTask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UtilBackBillDish {

    /**
     * Convenience overload that passes a null session to the full back method.
     */
    public static void back(final ExActivity activity, final BillDish billDish,
                            final UtilCallback<String> callback) {
        back(activity,null,billDish,callback);
    }

    /**
     * Keyed by reason code, so clicking the same reason twice removes it. The map is static and
     * shared between dialogs, which is why back clears it before each new dialog.
     */
    private static Map<String,BackReason> selectedReasons = new HashMap<>();

    /**
     * Toggles the reason in the map and rewrites the whole text from the map's values. Names
     * therefore follow HashMap iteration order, not click order. For example, selecting A and B
     * while the text ends in "(cold)" gives "A,B(cold)" or "B,A(cold)".
     */
    private static void selectOrRemoveBackReason(TextView tvReasons,BackReason backReason) {
        if(selectedReasons.containsKey(backReason.getBh())){
            selectedReasons.remove(backReason.getBh());
        }else {
            selectedReasons.put(backReason.getBh(),backReason);
        }

        List<BackReason> reasons = new ArrayList<>(selectedReasons.values());

        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < reasons.size(); i++) {
            BackReason reason = reasons.get(i);
            builder.append(reason.getMc());
            if(i<reasons.size()-1){
                builder.append(",");
            }
        }

        String selectedStr = builder.toString();

        // keep the free-text reason, which is shown in parentheses after the selected reasons
        String existInput = StringUtil.substring(tvReasons.getText().toString(),"(",")");
        // Without free text, the result is just the joined names, and an empty selection gives an
        // empty string.
        String allReasonStr = selectedStr;
        if(StringUtil.isNotEmpty(existInput)) {
            allReasonStr = selectedStr+"("+existInput+")";
        }

        tvReasons.setText(allReasonStr);
    }

    public static void back(final ExActivity activity,Session session, final BillDish billDish,
                            final UtilCallback<String> callback) {
        View view = View.inflate(activity, R.layout.iorder_bill_info_back_dish, null);
        final BackDishViewHolder holder = ViewHolderUtils
                .initViewHolder(view, BackDishViewHolder.class);

        // Clears reasons left over from an earlier dialog, because the map outlives each call.
        selectedReasons.clear();

        final List<BackReason> backReasons = DBInterface.readAll(BackReason.class);

        // The hint is the dish's full count, so leaving the field empty returns the whole quantity
        // through getTextOrHint at confirm time. The amount falls back to "0" the same way.
        holder.edit_count.setHint(BigDecimalDisplay.toString(billDish.getDCS()));
        holder.edit_amount.setHint("0");

        final BackDishReasonListAdapter adapter =
                new BackDishReasonListAdapter(backReasons,activity);


        holder.lv_back_reason.setAdapter(adapter);

        // Flips the row's own selected flag so the adapter redraws it, then keeps the map and
        // reason text in step.
        holder.lv_back_reason.setOnItemClickListener((AdapterView<?> parent, View view1, int position, long id) -> {
            BackReason reason = backReasons.get(position);
            boolean select = reason.isSelected();
            reason.setSelected(!select);
            adapter.notifyDataSetChanged();

            selectOrRemoveBackReason(holder.edit_reason,reason);
        });

        SoftInputHandler.requestFocusAndShow(holder.edit_count, 300);

        // Opens a text input prefilled with only the part in parentheses, so the selected names in
        // leftRequest are kept. Parentheses typed by the user are stripped so that the "(...)"
        // parse keeps working, and empty input drops the free-text part.
        holder.edit_reason.setOnClickListener(v -> {
            final String existReasons = holder.edit_reason.getText().toString();
            String existInput = StringUtil.substring(existReasons,"(",")");
            String needReplaceStr = "("+existInput+")";
            String leftRequest = existReasons.replace(needReplaceStr,"");

            AlertUtil.input(activity,
                    "请输入退菜原因",
                    existInput,
                    "",
                    1,(dialog,value)->{
                        String s = value.replace("(","").replace(")","");
                        DialogUtils.cancel(dialog);
                        String s1 = StringUtil.isEmpty(s) ? "" : " ("+s+")";
                        holder.edit_reason.setText(leftRequest+s1);
                        return true;
                    },true);
        });

        // Keypad input for the count, where empty or "0" falls back to the full ordered count. The
        // value must parse as a BigDecimal before it is copied into edit_count. Otherwise an alert
        // is shown and the keypad stays open.
        holder.btn_input_count.setOnClickListener(v -> {
            new Key9Dialog.Builder(activity)
                    .setCancelable(false)
                    .setTitle("输入退菜数量")
                    .setTextHint(BigDecimalDisplay.toString(billDish.getDCS()))
                    .setConfirmListener((dialog, text, textHint) -> {
                        String result = text;
                        if(StringUtil.isEmpty(result)){
                            result = BigDecimalDisplay.toString(billDish.getDCS());
                        }
                        result = result.trim();
                        if("0".equals(result)) {
                            result = BigDecimalDisplay.toString(billDish.getDCS());
                        }
                        try {
                            new BigDecimal(result);
                            holder.edit_count.setText(result);
                            holder.edit_count.setSelection(result.length());
                            dialog.cancel();
                        }catch (Exception e) {
                            AlertUtil.alert(activity,"输入数量错误");
                        }
                    })
            .show();
        });

        // The dish is looked up by the bill dish's CPH. If it is missing, the method alerts and
        // returns before the dialog is ever shown.
        final Dish dish = DishListDataHandler.findDishByBH(billDish.getCPH());

        if (dish == null) {
            AlertUtil.alert(activity, "菜品不存在，请尝试同步数据库，或者联系管理员");
            return;
        }

        // Only pay-by-weight dishes show the amount row, so other dishes always send the amount
        // hint "0".
        if (dish.isPayByWeight()) {
            holder.container_amount.setVisibility(View.VISIBLE);
        }

        AlertDialog.createBuilder(activity)
                .setTitle(billDish.getZWCM() + "退菜")
                .setTitleDivider(1, Color.parseColor("#dddddd"))
                .setView(view)

            .setPositiveButton("确定", (dialog, which) -> {
                // Each validation failure below returns before MakeCanCancelDialog is called, so
                // the dialog stays in the state set here and the user can correct the input.
                DialogUtils.MakeNotCancelDialog(dialog);
                final BigDecimal count;
                try {
                    count = new BigDecimal(ViewUtils.getTextOrHint(holder.edit_count));
                } catch (NumberFormatException e) {
                    AlertUtil.alert(activity, "退菜数量输入错误");
                    return;
                }

                // Rejects zero and negative counts. A blank field would give the full count from
                // the hint.
                if (count.compareTo(BigDecimal.ZERO) <= 0) {
                    AlertUtil.alert(activity, "退菜数量必须大于0");
                    return;
                }

                final BigDecimal amount;
                try {
                    amount = new BigDecimal(ViewUtils.getTextOrHint(holder.edit_amount));
                } catch (NumberFormatException e) {
                    AlertUtil.alert(activity, "退菜只数输入错误");
                    return;
                }

                // This text includes both the selected names and the free text, and at least one
                // of them is required.
                final String backReasons1 = holder.edit_reason.getText().toString().trim();

                if (StringUtil.isEmpty(backReasons1)) {
                    AlertUtil.alert(activity, "请填写退菜原因");
                    return;
                }

                final boolean backBroken = holder.cb_back_broken.isChecked();

                DialogUtils.MakeCanCancelDialog(dialog);

                // Runs the request off the UI path and routes the HttpResult to onSuccess or
                // onFailure.
                new HttpAsyncTask<Void, Void, String>(activity) {

                    @Override
                    protected HttpResult<String> doInBackground() {
                        String billNO = billDish.getZDH();
                        String billDishNO = billDish.getBH();
                        List<BackGiftBillDishItem> list = new ArrayList<>();
                        // A single-item list holding this bill dish's number, the validated count
                        // and the amount.
                        list.add(new BackGiftBillDishItem(billDishNO, count, amount));
                        return HttpAccess.returnBillDishes(billNO, backBroken, backReasons1, list);
                    }

                    @Override
                    protected void onSuccess(String resp) {
                        // On success the dialog closes and the caller is told "success" before any
                        // sold-out prompt appears.
                        AlertUtil.toast("退菜成功");

                        DialogUtils.cancel(dialog);

                        callback.callback("success");

                        // A keyword match anywhere in the reason text, including the free text,
                        // triggers the prompt. Confirming it looks the dish up by getDishNO and
                        // sends it as a sold-out entry.
                        if(backReasons1.contains("沽清")) {
                            AlertUtil.alert(activity, "是否沽清当前菜品", (dialog1, which1) -> {
                                Dish soldOutDish = Dish.findByBH(billDish.getDishNO());
                                addSoldOutDish(activity,new SoldOutDish(soldOutDish.getDishNO()));
                            },true);
                        }
                    }

                    @Override
                    protected void onFailure(int errCode, String errMsg) {
                        // The dialog is not closed on failure, so the user can retry or cancel
                        // after reading the message.
                        AlertUtil.alert(activity, errMsg);
                    }
                }.setProgressMsg("正在退菜...", 500)
                        .execute();

            })
                .setNeutralButton("取消", (dialog, which) -> {
                    DialogUtils.MakeCanCancelDialog(dialog);
                })
                .setCancelable(false)
                .show();

    }

    /**
     * Sends all dishes in one request. When the HTTP call succeeds and the XML head reports
     * success, each dish's ID and QTY is written to the local sold-out list.
     */
    public static void addSoldOutDish(final ExActivity activity,final SoldOutDish... dishes) {
        // The task ignores its params and sends the captured dishes array. An HTTP failure and a
        // failed XML head each alert and skip the local update.
        new AsyncTask<SoldOutDish,Void,HttpResult<String>>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected HttpResult<String> doInBackground(SoldOutDish... params) {
                return HttpAccess.addSoldOutList(dishes);
            }

            @Override
            protected void onPostExecute(HttpResult<String> result) {
                if(result.isSuccess()){
                    XMLHead head = XMLHead.parse(result.getData());
                    // The request can succeed at the HTTP level yet be refused in the response
                    // head, which is reported with ResultMsg.
                    if(!head.isSuccess()){
                        activity.alert(head.ResultMsg);
                        return;
                    }

                    for (SoldOutDish dish : dishes) {
                        // The local list is updated only after the server accepts the whole batch,
                        // one entry per dish from its ID and QTY.
                        SoldOutDishListHandler.set(dish.ID,dish.QTY);
                    }
                } else {
                    activity.alert(result.getMsg());
                }
            }
        }.execute(dishes);
    }

    /**
     * Fields are filled by ViewHolderUtils.initViewHolder from the inflated back-dish layout.
     */
    public static class BackDishViewHolder implements ViewHolder {

        public TextView label_count;

        public TextView label_amount;

        public EditText edit_count;

        public EditText edit_amount;

        /**
         * Holds the joined reason names plus optional "(free text)", which is also the string sent
         * as the return reason.
         */
        public TextView edit_reason;

        public View btn_input_count;

        public CheckBox cb_back_broken;

        public View container_count;

        /**
         * Made visible only for pay-by-weight dishes.
         */
        public View container_amount;

        /**
         * Grid of reasons read from BackReason, where each tap toggles one reason.
         */
        public GridView lv_back_reason;

        public View select_reason_btn;
    }

}
