/*
 * Opens a popup below an anchor view where the user edits a bill's free-text request and toggles
 * preset customer requirements into it. show waits for the anchor's size, then inflates the popup
 * and tags the anchor with this handler, so a second show closes the open popup instead of opening
 * another. onCreatePopupWindow fills the editor and the grid of CustomerRequirement items. Tapping
 * an item adds or strips its name followed by a space at the front of the text, and each redraw
 * recomputes every item's selected state from that text. Confirm passes the final text to the
 * callback, and both confirm and cancel dismiss the popup and clear the anchor's tag.
 */
package com.telnevex.iorder.ui.handler;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.CustomerRequirement;
import com.telnevex.iorder.ui.CpffPopupWindow;
import com.telnevex.iorder.ui.UtilCallback;

import java.util.List;

public class CusReqHandler {

    private ExActivity activity;
    private View view;
    private String billRequest;
    private UtilCallback<String> callback;

    public CusReqHandler(ExActivity activity, View view, String billRequest, UtilCallback<String> callback) {
        this.activity = activity;
        this.view = view;
        // Null becomes an empty string so that setText and length() in onCreatePopupWindow work on
        // any input.
        this.billRequest = billRequest == null ? "" : billRequest;
        this.callback = callback;
    }

    private List<CustomerRequirement> mList;
    private CusReqDialogAdapter mAdapter;
    private PopupWindow mPopupWindow;
    private Holder mHolder;

    public void show() {
        ViewUtils.getWidthHeight(view, new ViewUtils.GetWidthHeightCallback() {
            @Override
            public void callback(View v, int width, int height) {
                int customer_requirement_dialog = R.layout.core_dialog_cus_req;
                CusReqHandler cusReqHandler = (CusReqHandler) view.getTag(customer_requirement_dialog);

                // A second tap while the popup is open closes it instead
                if (cusReqHandler != null) {
                    cusReqHandler.on_cancel_btn_click();
                    return;
                }

                // The tag, keyed by the layout id, marks this anchor as having an open popup until
                // the popup is dismissed. This keeps one popup per anchor.
                view.setTag(customer_requirement_dialog, CusReqHandler.this);

                // This local view shadows the anchor field; from here on, view means the popup's
                // content.
                View view = View.inflate(activity, customer_requirement_dialog, null);

                int wid = ViewUtils.dp2px(400);
                CpffPopupWindow popupWindow = new CpffPopupWindow(view, wid, ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setFocusable(true);
                // The x offset is -(wid - 2 * anchor width). With wid 800px and an anchor 100px
                // wide, the offset is -600: the popup spans from 600px left of the anchor's left
                // edge to 200px past it, so it ends one anchor width beyond the anchor's right
                // edge.
                popupWindow.showAsDropDown(v, -(wid - width * 2), 0);

                onCreatePopupWindow(popupWindow);
            }
        });
    }

    private void onCreatePopupWindow(PopupWindow popupWindow) {
        mPopupWindow = popupWindow;
        // However the popup closes (outside tap, back key or the buttons), the anchor's tag is
        // cleared so the next show opens a fresh popup.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                view.setTag(R.layout.core_dialog_cus_req, null);
            }
        });

        // This must run before the adapter is set, because getView reads mHolder.text.
        mHolder = InjectHandler.init(this, popupWindow.getContentView(), Holder.class);

        // Loaded before setAdapter because getCount reads mList.
        mList = CustomerRequirement.findAll();
        mHolder.text.setText(billRequest);
        mHolder.text.setSelection(billRequest.length());
        mAdapter = new CusReqDialogAdapter();
        mHolder.def_req_list.setAdapter(mAdapter);
    }

    public void on_confirm_btn_click() {
        if (callback != null) {
            // The callback receives the text before the popup is dismissed.
            callback.callback(mHolder.text.getText().toString());
        }
        on_cancel_btn_click();
    }

    public void on_cancel_btn_click() {
        // Only works after onCreatePopupWindow has set mPopupWindow.
        mPopupWindow.dismiss();
        view.setTag(R.layout.core_dialog_cus_req, null);
    }

    public void on_btn_text_clear_click() {
        mHolder.text.setText("");
        // The redraw deselects every item, since no name remains in the text.
        mAdapter.notifyDataSetChanged();
    }

    private static class Holder implements VHolder {
        @VInjectClick
        private View confirm_btn;
        @VInjectClick
        private View cancel_btn;
        @VInjectClick
        private View btn_text_clear;
        private TextView title;
        private EditText text;
        private GridView def_req_list;
    }

    /**
     * Per-row view holder, stored as the row view's tag; position records which item the possibly
     * recycled row currently shows.
     */
    private static class EntityHolder implements VHolder {
        private TextView name;

        private View ll_amount;

        private int position;

        @VInjectClick
        private View req_item;
    }

    public class CusReqDialogAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public CustomerRequirement getItem(int i) {
            return mList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        public void on_req_item_click(View view) {
            EntityHolder holder = getEntityHolder(view);
            if (holder != null) {
                CustomerRequirement entity = getItem(holder.position);

                // Every occurrence of the name plus a space is removed first, so adding never
                // duplicates it. Example: with text "less salt " and item "spicy", an unselected
                // tap gives "spicy less salt ", and a tap while selected gives back "less salt ".
                String mc = entity.getMc() + " ";
                String text = mHolder.text.getText().toString().replace(mc, "");

                // The selected state was set in getView from whether the text contains the name
                // followed by a space.
                if (!view.isSelected()) {
                    mHolder.text.setText(mc + text);
                } else {
                    mHolder.text.setText(text);
                }

                // The redraw updates the selected state of every row to match the new text.
                notifyDataSetChanged();
            }
        }

        /**
         * The click may come from a child of the row, so the method walks up through parent views
         * until it finds one tagged with an EntityHolder; it returns null if none is found.
         */
        private EntityHolder getEntityHolder(View view) {
            if (view == null) {
                return null;
            }

            EntityHolder entityHolder = (EntityHolder) view.getTag();
            if (entityHolder != null) {
                return entityHolder;
            }

            return getEntityHolder((View) view.getParent());
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            EntityHolder holder;
            if (view == null) {
                view = View.inflate(activity, R.layout.cpff_cus_req_dialog_item, null);
                holder = InjectHandler.init(this, view, EntityHolder.class);
                view.setTag(holder);
            } else {
                holder = (EntityHolder) view.getTag();
            }

            CustomerRequirement entity = getItem(i);
            // The amount area is hidden on every row of this dialog.
            holder.ll_amount.setVisibility(View.GONE);
            holder.name.setText(entity.getMc());
            // Reset on each bind so that a recycled row's clicks map to the item it now shows.
            holder.position = i;

            String text = mHolder.text.getText().toString();
            // A match needs the trailing space, the same form on_req_item_click writes, so a name
            // counts as chosen only when followed by a space.
            if (text.contains(entity.getMc() + " ")) {
                holder.req_item.setSelected(true);
            } else {
                holder.req_item.setSelected(false);
            }
            return view;
        }
    }
}
