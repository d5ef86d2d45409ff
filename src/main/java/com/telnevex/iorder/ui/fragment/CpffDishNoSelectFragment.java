/*
 * Lets the user pick a dish by typing its code on an in-app keyboard view, with the system soft
 * input disabled. Each distinct change of the input text starts a background lookup by code. On a
 * hit, the input is cleared; the dish then goes to the FragmentCallback, or an alert names it if
 * it is sold out. The back path hands the mode handler stored by setOrigModeHandler to the same
 * callback. mHolder exists only after onCreateView, and onResume, onDestroy and the click handlers
 * rely on it.
 */
package com.telnevex.iorder.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.ViewKeyboardHandler;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.ui.CpffSelfServiceModeHandler;
import com.telnevex.iorder.ui.ExTextWatcher;
import com.telnevex.iorder.ui.handler.SearchDishHandler;
import com.telnevex.iorder.ui.handler.SoldOutDishListHandler;
import com.telnevex.iorder.utils.HttpAsyncTask;

public class CpffDishNoSelectFragment extends com.telnevex.core.app.ExFragment {

    /**
     * Implemented by the host: onSelectProductClick receives an available dish found by code, and
     * onBackNormalBtnClick receives whatever was given to setOrigModeHandler, which may be null.
     */
    public interface FragmentCallback {
        void onSelectProductClick(Dish dish);

        void onBackNormalBtnClick(CpffSelfServiceModeHandler selfServiceModeHandler);
    }

    private FragmentCallback mFragmentCallback;
    private ViewKeyboardHandler mViewKeyboardHandler;
    private Holder mHolder;

    public static class Holder implements VHolder {
        public View keyboard_view; // 键盘
        public TextView input_et; // 输入框

        @VInjectClick
        public View fav_clear; // "清空"文字按钮
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(
                R.layout.cpff_self_service_fragment_dish_no_select, container, false);

        mHolder = InjectHandler.init(getActivity(), this, this, view, Holder.class);
        mHolder.input_et.addTextChangedListener(onInputEtTextChange);

        // System soft input is disabled for the holder's views, then the custom keyboard view is
        // started and pointed at input_et, so key presses land in the field and fire the text
        // watcher.
        ViewKeyboardHandler.disableAllShowSoftInput(mHolder);
        mViewKeyboardHandler = new ViewKeyboardHandler(getExActivity(), mHolder.keyboard_view);
        mViewKeyboardHandler.execute();
        mViewKeyboardHandler.setTextView(mHolder.input_et);
        return view;
    }


    public void onResume() {
        super.onResume();
        // For the first 300 ms after each resume the field reports TYPE_NULL, so input methods
        // treat it as non-editable; the posted runnable then restores plain text input.
        mHolder.input_et.setInputType(InputType.TYPE_NULL);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mHolder.input_et.setInputType(InputType.TYPE_CLASS_TEXT);
            }
        }, 300);
    }

    public void onDestroy() {
        super.onDestroy();
        // Assumes onCreateView ran, since the keyboard handler is created there.
        mViewKeyboardHandler.onDestroy();
    }

    public void setFragmentCallback(FragmentCallback fragmentCallback) {
        mFragmentCallback = fragmentCallback;
    }

    public void on_back_normal_btn_click() {
        if (null != mFragmentCallback) {
            mFragmentCallback.onBackNormalBtnClick(mOrigModeHandler);
        }
    }

    /**
     * lastText filters out callbacks that report the same text again. Example: typing 1 then 2
     * starts lookups for "1" and "12". Clearing the field after a hit starts one more lookup for
     * the empty string, because it differs from "12".
     */
    private ExTextWatcher onInputEtTextChange = new ExTextWatcher() {
        private String lastText;
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!s.toString().equals(lastText)) {
                lastText = s.toString();
                onTextChanged(lastText);
            }
        }

        private void onTextChanged(String newText) {
            // 编码查询菜品
            new HttpAsyncTask<String, Void, Dish>(getExActivity()) {
                @Override
                protected HttpResult<Dish> doInBackground() {

                    // 按编码查找菜品
                    Dish product = SearchDishHandler.findByBh(firstParam(), true);
                    if (product != null) {
                        return new HttpResult<Dish>(product);
                    } else {
                        return getErrorResult("not found.");
                    }
                }

                @Override
                protected void onSuccess(Dish product) {
                    // The input is cleared before the sold-out check, so both outcomes leave an
                    // empty field ready for the next code.
                    mHolder.input_et.setText("");
                    if (!SoldOutDishListHandler.isSoldOut(product._ID)) {
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onSelectProductClick(product);
                        }
                    } else {
                        AlertUtil.alert(getExActivity(), product.getName() + "已沽清");
                    }
                }

                @Override
                protected void onFailure(int errCode, String errMsg) {
                }
            }.execute(newText);
        }
    };

    public void on_fav_clear_click() {
        mHolder.input_et.setText("");
    }

    private CpffSelfServiceModeHandler mOrigModeHandler;

    public void setOrigModeHandler(CpffSelfServiceModeHandler oldModeHandler) {
        mOrigModeHandler = oldModeHandler;
    }

    public void back() {
        // Acts only while input_et is on screen; before onCreateView mHolder is null and nothing
        // happens.
        if (mHolder != null && mHolder.input_et.isShown()){
            on_back_normal_btn_click();
        }
    }
}
