/*
 * Search screen for dishes: an embedded keyboard fragment types into input_et, and each distinct
 * text change runs SearchDishHandler.search off the main thread and replaces the result list.
 * Tapping a result clears the input. The dish then goes to the FragmentCallback, or an alert names
 * it if it is sold out. The back path returns the mode handler stored by setOrigModeHandler
 * through the same callback. The keyboard label setters and back act on mHolder, which exists only
 * after onCreateView.
 */
package com.telnevex.iorder.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.fragment.KeyboardFragment;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.ui.CpffSelfServiceModeHandler;
import com.telnevex.iorder.ui.ExTextWatcher;
import com.telnevex.iorder.ui.adapter.CpffSelfServiceSearchResultAdapter;
import com.telnevex.iorder.ui.handler.SearchDishHandler;
import com.telnevex.iorder.ui.handler.SoldOutDishListHandler;
import com.telnevex.iorder.utils.HttpAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class CpffDishSaleSearchFragment extends com.telnevex.core.app.ExFragment {

    public interface FragmentCallback {
        void onSelectProductClick(Dish dish);

        void onBackNormalBtnClick(CpffSelfServiceModeHandler selfServiceModeHandler);
    }

    private FragmentCallback mFragmentCallback;
    private Holder mHolder;
    /**
     * Backing list of the result adapter; each finished search clears and refills it in place.
     */
    private List<Dish> mListProduct = new ArrayList<Dish>();
    private CpffSelfServiceSearchResultAdapter mSearchResultAdapter;

    public static class Holder implements VHolder {
        /**
         * 预览区图片
         */
        public View cover_iv;
        public View cover_bg;
        /**
         * 预览区
         */
        public View preview_view;

        /**
         * 打开扫一扫按钮
         */
        public View start_camera_btn;
        /**
         * 切换摄像头
         */
        public View switch_camera;

        /**
         * 二维码扫描画框
         */
        public View viewfinder_view;

        /**
         * 键盘区域
         */
        public KeyboardFragment keyboard_fragment;

        /**
         * 输入区域
         */
        public EditText input_et;

        /**
         * 返回标准模式的按钮
         */
        @VInjectClick
        View back_normal_btn;

        /**
         * 清空输入框
         */
        @VInjectClick
        public View input_et_clear;

        /**
         * 型号
         */
        public TextView model_tv;

        public ListView search_results;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.cpff_self_service_fragment_sale_search, container, false);
        mHolder = InjectHandler.init(getActivity(), this, this, view,
                Holder.class);

        // 设置绑定的输入框
        mHolder.keyboard_fragment.setBindToken(mHolder.input_et);

        mHolder.input_et.addTextChangedListener(onInputEtTextChange);
        mSearchResultAdapter = new CpffSelfServiceSearchResultAdapter(getExActivity(), mListProduct);
        mHolder.search_results.setAdapter(mSearchResultAdapter);
        mHolder.search_results.setOnItemClickListener(onItemClickListener);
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

    public void setFragmentCallback(FragmentCallback fragmentCallback) {
        mFragmentCallback = fragmentCallback;
    }

    public void on_input_et_clear_click() {
        mHolder.input_et.setText("");
    }

    public void on_back_normal_btn_click() {
        if (null != mFragmentCallback) {
            mFragmentCallback.onBackNormalBtnClick(mOrigModeHandler);
        }
    }

    private ExTextWatcher onInputEtTextChange = new ExTextWatcher() {
        // lastText skips callbacks that repeat the previous text. Clearing the field after a pick
        // fires one more search for the empty string, since it differs from the last query.
        private String lastText;
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!s.toString().equals(lastText)) {
                lastText = s.toString();
                onTextChanged(lastText);
            }
        }

        private void onTextChanged(String newText) {
            new HttpAsyncTask<String, Void, List<Dish>>(getExActivity()) {
                @Override
                protected HttpResult<List<Dish>> doInBackground() {
                    // firstParam() is the text given to execute below; the search result is always
                    // wrapped as a success.
                    return new HttpResult<List<Dish>>(SearchDishHandler.search(firstParam()));
                }

                @Override
                protected void onSuccess(List<Dish> products) {
                    // Old results are dropped first, so an empty result leaves an empty list on
                    // screen.
                    mListProduct.clear();
                    if (products.size() > 0) {
                        mListProduct.addAll(products);
                    }
                    mSearchResultAdapter.notifyDataSetChanged();
                }
            }.execute(newText);
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The dish is taken from the adapter at the tapped position. The input is cleared
            // before the sold-out check, so both outcomes start from an empty field and trigger a
            // search for the empty string.
            Dish product = mSearchResultAdapter.getItem(position);
            mHolder.input_et.setText("");
            if (!SoldOutDishListHandler.isSoldOut(product._ID)) {
                if (mFragmentCallback != null) {
                    mFragmentCallback.onSelectProductClick(product);
                }
            } else {
                AlertUtil.alert(getExActivity(), product.getName() + "已沽清");
            }
        }
    };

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

    /**
     * These setters forward to the keyboard fragment and need onCreateView to have run first.
     */
    public void setAbcBtnText(String abc) {
        mHolder.keyboard_fragment.setAbcBtnText(abc);
    }

    public void set123BtnText(String txt) {
        mHolder.keyboard_fragment.set123BtnText(txt);
    }

    public void setOkBtnText(String okBtnText) {
        mHolder.keyboard_fragment.setOkBtnText(okBtnText);
    }

    public void hideNumRightView() {
        mHolder.keyboard_fragment.hideNumRightView();
    }
}
