/*
 * Shows a dialog for choosing a discount card, either by typing a card number and confirming or by
 * tapping one of the cards from DishListDataHandler. onCreate loads the cards into the list
 * adapter and wires the confirm, cancel and delete buttons and the list to this class's handlers.
 * A chosen card number goes to CallbackListener.onConfirm, while the delete button calls
 * onDeleteDiscount and leaves the dialog open.
 */
package com.telnevex.iorder.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.DiscountCard;
import com.telnevex.iorder.ui.handler.DishListDataHandler;

import java.util.ArrayList;
import java.util.List;

public class SelectDiscountCardDialog extends AbDialog implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Filled from DishListDataHandler in onCreate, which adds to whatever the list already holds.
     */
    private List<DiscountCard> list = new ArrayList<DiscountCard>();
    private ArrayAdapter adapter;
    private CallbackListener mCallbackListener;
    private Activity activity;

    public interface CallbackListener {
        void onConfirm(String KH);
        void onCancel();
        void onDeleteDiscount();
    }

    public static class Builder {
        private SelectDiscountCardDialog dialog;

        public Builder(ExActivity activity, int theme) {
            dialog = new SelectDiscountCardDialog(activity, theme);
            DialogUtils.closeOnPause(activity, dialog);
        }

        public Builder setCancelable(Boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        public Builder setCallbackListener(CallbackListener listener) {
            dialog.mCallbackListener = listener;
            return this;
        }


        public Builder show() {
            this.dialog.show();
            return this;
        }
    }

    private SelectDiscountCardDialog(Activity activity, int theme) {
        super(activity, theme);
        this.activity = activity;
    }

    public static class Holder implements ViewHolder {
        public TextView title;
        public EditText text;
        public View confirm_btn;
        public View cancel_btn;
        public ListView list;
        public View delete_discount;
    }

    private Holder holder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so these calls come first.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.core_dialog_select_discount);

        // Cards are read once, when the dialog is first created, not on each show.
        list.addAll(DishListDataHandler.getDiscountCardList());

        holder = ViewHolderUtils.initViewHolder(getWindow().getDecorView(), Holder.class);

        holder.confirm_btn.setOnClickListener(this);
        holder.cancel_btn.setOnClickListener(this);

        // This ArrayAdapter constructor needs the entity layout to be a single TextView and shows
        // each card's toString().
        adapter = new ArrayAdapter(activity, R.layout.core_dialog_select_discount_entity, list);
        holder.list.setAdapter(adapter);
        holder.list.setOnItemClickListener(this);

        holder.delete_discount.setOnClickListener(this);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The dialog closes before any callback and stays closed even when no listener is set; the
        // number passed is the tapped card's KH field.
        cancel();
        if (mCallbackListener != null) {
            DiscountCard discountCard = (DiscountCard) adapter.getItem(position);

            mCallbackListener.onConfirm(discountCard.KH);
        }
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        // Ids are looked up by name through getRID and compared with the clicked view's id.
        if (id == getRID("confirm_btn")) {
            onConfirmBtnClicked();
        } else if (id == getRID("cancel_btn")) {
            onCancelBtnClicked();
        } else if (id == getRID("delete_discount")) {
            mCallbackListener.onDeleteDiscount();
        }

    }

    /**
     * Closes the dialog without calling any listener method.
     */
    private void onCancelBtnClicked() {
        cancel();
    }

    private void onConfirmBtnClicked() {
        String cardNO = holder.text.getText().toString();

        // Empty input shows an alert and leaves the dialog open for another try.
        if (StringUtil.isEmpty(cardNO)) {
            AlertUtil.alert(activity, "请输入折扣卡号或选择折扣卡");
            return;
        }
        // Without a listener the dialog stays open; with one, it closes before onConfirm receives
        // the typed number.
        if (mCallbackListener != null) {
            cancel();
            mCallbackListener.onConfirm(cardNO);
        }
    }
}
