/*
 * Shows a dish-ordering detail dialog whose content is run by a TakeDishDetailHandler, and is
 * built only through the nested Builder because the constructor is private. Builder.show() creates
 * the dialog with a theme, copies each option it was given into the handler or the dialog's own
 * fields, then calls Dialog.show(), which runs onCreate on first display. onCreate inflates the
 * layout, runs the create callback, binds views through the injected Holder, and applies the title
 * and cancel-button settings. It then hands the window's root view to the handler. OK closes the
 * dialog only after the handler accepts the cook-way selection, and passes the resulting
 * TakeDishInfo to the OK listener.
 */
package com.telnevex.iorder.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.telnevex.core.utils.RUtils;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.TakeDishInfo;
import com.telnevex.iorder.model.OpenBillInfo;
import com.telnevex.iorder.ui.adapter.DishListItem;
import com.telnevex.iorder.utils.UtilPackage;

public class TakeDishDetailDialog extends AbDialog implements View.OnClickListener {
    private OnCancelBtnClickListener mOnCancelBtnClickListener;
    private OnOkBtnClickListener mOnOkBtnClickListener;
    private OnCreateDialogListener mOnCreateDialogListener;

    /**
     * Default title, replaced only when Builder.setTitle gave a non-null value; onCreate reads it
     * once, so changes after the first show never reach the view.
     */
    private String mTitle = "点菜";
    /**
     * Resolved when the dialog object is constructed, and overridden only by a color set on the
     * Builder.
     */
    private int mTitleColor = RUtils.getColor(R.color.gray4);

    /**
     * Null until onCreate fills it from the dialog's views.
     */
    private Holder mHolder;
    /**
     * Created in the constructor so the Builder can configure it before onCreate exists to run; it
     * owns the dish content, the cook-way check and the result object.
     */
    private TakeDishDetailHandler mTakeDishDetailHandler;
    /**
     * Boxed so null means the Builder never set it; only a non-null true hides the buttons.
     */
    private Boolean mHideCancelBtn;

    /**
     * Private so instances come only from Builder.show(); the same theme id is also handed to the
     * handler.
     */
    private TakeDishDetailDialog(Activity activity, int themeId) {
        super(activity, themeId);
        mTakeDishDetailHandler = new TakeDishDetailHandler(this);
        mTakeDishDetailHandler.setTheme(themeId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.core_dialog_take_dish_detail);

        // Runs after the layout is set but before the Holder is bound and the title applied, so
        // title text or color set here is overwritten below.
        if (mOnCreateDialogListener != null) {
            mOnCreateDialogListener.onCreate(this);
        }

        // 软键盘弹出时调整窗口大小
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Must follow setContentView so the layout's views exist when the Holder is filled.
        mHolder = InjectHandler.init(this, Holder.class);
        mHolder.cancel_btn.setOnClickListener(this);
        // The title-bar right button is routed to the same cancel path as cancel_btn in onClick.
        mHolder.title_right_btn.setOnClickListener(this);
        mHolder.ok_btn.setOnClickListener(this);

        mHolder.title.setText(mTitle);
        mHolder.title.setTextColor(mTitleColor);

        // Hides both controls that lead to onCancelBtnClicked; a false or unset value leaves them
        // visible.
        if (mHideCancelBtn != null && mHideCancelBtn) {
            mHolder.cancel_btn.setVisibility(View.GONE);
            mHolder.title_right_btn.setVisibility(View.GONE);
        }

        View dockerView = getWindow().getDecorView();
        // The callback passed here asks the handler to refresh its dish display.
        mTakeDishDetailHandler.onCreateHandler(dockerView, o -> {
            mTakeDishDetailHandler.refreshForDish();
        });
    }

    @Override
    public boolean needKeyboard() {
        // Answers false to the base dialog's keyboard query; the soft-input resize mode above is
        // set independently.
        return false;
    }

    @Override
    public void onClick(View v) {
        // This branch closes the dialog without calling the cancel listener.
        if (v.getId() == R.id.top_bar_left_more_btn) {
            onTopBarLeftBtnClicked();
        } else if (v.getId() == R.id.cancel_btn || v.getId() == R.id.title_right_btn) {
            onCancelBtnClicked();
        } else if (v.getId() == R.id.ok_btn) {
            onOkBtnClicked();
        }
    }

    private void onOkBtnClicked() {
        // When the check fails nothing happens and the dialog stays open for the user to correct
        // the selection.
        if (mTakeDishDetailHandler.checkCookWaysSelectedRight()) {
            TakeDishInfo mTakeDishInfo = mTakeDishDetailHandler.getTakeDishDetail();
            // The dialog is cancelled even when the result is null or no listener is set, so in
            // those cases the OK press produces no callback.
            if (mOnOkBtnClickListener != null && mTakeDishInfo != null) {
                mOnOkBtnClickListener.onOk(this, mTakeDishInfo);
            }
            cancel();
        }
    }

    private void onCancelBtnClicked() {
        // The listener is called before cancel(), so it still receives a showing dialog.
        if (mOnCancelBtnClickListener != null) {
            mOnCancelBtnClickListener.onCancel(this);
        }
        cancel();
    }

    private void onTopBarLeftBtnClicked() {
        cancel();
    }

    /**
     * Every option is boxed or a reference that starts null; show() copies only the non-null ones,
     * so unset options keep the dialog's and handler's defaults.
     */
    public static class Builder {
        private Activity mActivity;
        private DishListItem mDishListItem;
        private OpenBillInfo mBillInfo;
        private String mTitle;
        private Integer mTitleColor;
        private Boolean mHideCookWayRemark;
        private Boolean mShowWaitFlag;
        private Boolean mCanInputNote;
        private String mTipText;

        private OnCancelBtnClickListener mOnCancelBtnClickListener;
        private OnOkBtnClickListener mOnOkBtnClickListener;
        private OnCreateDialogListener mOnCreateDialogListener;
        private DialogInterface.OnDismissListener mOnDismissListener;
        private DialogInterface.OnShowListener mOnShowListener;
        private Boolean mCancelable;
        private Boolean mHideCancelBtn;

        public Builder(Activity activity) {
            this.mActivity = activity;
        }

        private int getTheme() {
            // Uses the fullscreen transparent style when UtilPackage.isCpff() is true, otherwise
            // the transparent no-action-bar style.
            if (UtilPackage.isCpff()) {
                return R.style.Theme_CPFF_Light_Transparent_Fullscreen;
            }
            return R.style.Theme_CPFF_Light_Transparent_NoActionBar;
        }

        public Builder setDishListItem(
                DishListItem DishListItem) {
            this.mDishListItem = DishListItem;
            return this;
        }

        public Builder setOpenBillInfo(OpenBillInfo billInfo) {
            this.mBillInfo = billInfo;
            return this;
        }

        public Builder setHideCancelBtn(boolean hideCancelBtn) {
            this.mHideCancelBtn = hideCancelBtn;
            return this;
        }

        public Builder setShowWaitFlag(Boolean showWaitFlag) {
            this.mShowWaitFlag = showWaitFlag;
            return this;
        }

        public Builder hideCookWayRemark(boolean hideCookWayRemark) {
            this.mHideCookWayRemark = hideCookWayRemark;
            return this;
        }

        public Builder setTitle(String title) {
            this.mTitle = title;
            return this;
        }

        public Builder setTitleColor(int color) {
            this.mTitleColor = color;
            return this;
        }

        public Builder setCanInputNote(boolean canInputNote) {
            this.mCanInputNote = canInputNote;
            return this;
        }

        public Builder setTipText(String text) {
            this.mTipText = text;
            return this;
        }

        public Builder setOnCancelBtnClickListener(
                OnCancelBtnClickListener onCancelBtnClickListener) {
            this.mOnCancelBtnClickListener = onCancelBtnClickListener;
            return this;
        }

        public Builder setOnOkBtnClickListener(OnOkBtnClickListener onOkBtnClickListener) {
            this.mOnOkBtnClickListener = onOkBtnClickListener;
            return this;
        }

        public Builder setOnCreateDialogListener(OnCreateDialogListener onCreateDialogListener) {
            mOnCreateDialogListener = onCreateDialogListener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
            mOnDismissListener = onDismissListener;
            return this;
        }

        public Builder setOnShowListener(DialogInterface.OnShowListener onShowListener) {
            mOnShowListener = onShowListener;
            return this;
        }

        public Builder setCancelable(Boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        /**
         * Each call builds and shows a new dialog; all fields must be copied before dialog.show()
         * because onCreate reads the title, color, hide flag and create listener during that first
         * show.
         */
        public TakeDishDetailDialog show() {
            TakeDishDetailDialog dialog =
                    new TakeDishDetailDialog(mActivity, getTheme());

            // Handler options are set while the dialog is not yet shown, before onCreate gives the
            // handler the view tree.
            if (mDishListItem != null) {
                dialog.mTakeDishDetailHandler
                        .setDishListItem(mDishListItem);
            }

            if (mBillInfo != null) {
                dialog.mTakeDishDetailHandler.setOpenBillInfo(mBillInfo);
            }

            if (mShowWaitFlag != null) {
                dialog.mTakeDishDetailHandler.setShowWaitFlag(mShowWaitFlag);
            }

            if (mHideCookWayRemark != null) {
                dialog.mTakeDishDetailHandler.setHideCookWayRemark(mHideCookWayRemark);
            }

            if (mTitle != null) {
                dialog.mTitle = mTitle;
            }
            if (mTitleColor != null) {
                dialog.mTitleColor = mTitleColor;
            }

            if (mCanInputNote != null) {
                dialog.mTakeDishDetailHandler.setCanInputNote(mCanInputNote);
            }

            if (mTipText != null) {
                dialog.mTakeDishDetailHandler.setTipText(mTipText);
            }

            if (mOnCancelBtnClickListener != null) {
                dialog.mOnCancelBtnClickListener = mOnCancelBtnClickListener;
            }

            if (mOnOkBtnClickListener != null) {
                dialog.mOnOkBtnClickListener = mOnOkBtnClickListener;
            }

            if (mOnDismissListener != null) {
                dialog.setOnDismissListener(mOnDismissListener);
            }

            if (mOnShowListener != null) {
                dialog.setOnShowListener(mOnShowListener);
            }

            // Left untouched when unset, so the Dialog default cancelable behaviour applies.
            if (mCancelable != null) {
                dialog.setCancelable(mCancelable);
            }
            if (mOnCreateDialogListener != null) {
                dialog.mOnCreateDialogListener = mOnCreateDialogListener;
            }

            if (mHideCancelBtn != null) {
                dialog.mHideCancelBtn = mHideCancelBtn;
            }

            // Triggers onCreate, which uses every value copied above.
            dialog.show();
            return dialog;
        }
    }

    public interface OnCancelBtnClickListener {
        void onCancel(Dialog dialog);
    }

    /**
     * Called only after the cook-way check passes and with a non-null TakeDishInfo; the dialog
     * cancels itself right after.
     */
    public interface OnOkBtnClickListener {
        void onOk(Dialog dialog, TakeDishInfo TakeDishInfo);
    }

    public interface OnCreateDialogListener {
        void onCreate(TakeDishDetailDialog dialog);
    }

    public static class Holder implements VHolder {
        public ViewGroup ll_dialog_detail;

        public View ll_dialog_title;
        public TextView title;
        public View title_right_btn;

        public View ok_btn;
        public View cancel_btn;
    }
}
