/*
 * Runs a dish search panel. Each text change in search_text reruns SearchDishHandler.search, the
 * hits pass through OperatorDataFilter, and the result replaces the contents of mDishList, which
 * the DishListAdapter displays. When the adapter reports a bill change, the field is cleared with
 * a "no_clear" tag so the clearing does not trigger a search, and then the outer listener is told.
 * The done button hides the panel and the keyboard.
 */
package com.telnevex.iorder.ui.handler;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.dto.OperatorDataFilter;
import com.telnevex.iorder.model.OpenBillInfo;
import com.telnevex.iorder.ui.adapter.DishListAdapter;
import com.telnevex.iorder.ui.adapter.OnBillListChangeListener;
import com.telnevex.iorder.utils.AnimationLoader;

import java.util.ArrayList;
import java.util.List;

public class SelectBillDishSearchBarHandler extends BaseHandler implements View.OnClickListener, AdapterView.OnItemClickListener {
    private final List<Dish> mDishList = new ArrayList<Dish>();
    private Holder mHolder;
    private View mRootView;

    private DishListAdapter mSearchResultAdapter;
    /**
     * Holds the last text handled, so an unchanged text does not search again.
     */
    private String lastSearchWord = "";

    /**
     * Passed to search as justSearchGk.
     */
    private boolean mOnlySearchPublic = true;


    public SelectBillDishSearchBarHandler(View rootView, OpenBillInfo obi, boolean onlySearchPublic) {
        super((ExActivity) rootView.getContext());

        this.mRootView = rootView;

        mHolder = ViewHolderUtils.initViewHolder(rootView, Holder.class);

        mSearchResultAdapter = new DishListAdapter(activity, mHolder.search_dish_list, mDishList, obi);
        mSearchResultAdapter.setOnItemClickListener(this);
        mSearchResultAdapter.setShowDishId(true);
        mHolder.search_dish_list.setAdapter(mSearchResultAdapter);

        mHolder.search_done_btn.setOnClickListener(this);

        this.mOnlySearchPublic = onlySearchPublic;
        this.mHolder.search_text.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A "no_clear" tag suppresses the search for a text change made in code.
                // afterTextChanged runs after this and resets the tag to "", so later typing
                // searches again.
                if (!"no_clear".equals(mHolder.search_text.getTag())) {
                    onSearchTextChanged(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                mHolder.search_text.setTag("");
            }
        });
    }

    public void setOnBillListChangeListener(final OnBillListChangeListener billListener) {
        mSearchResultAdapter.setOnBillListChangeListener(new OnBillListChangeListener() {
            @Override
            public void onBillListChanged() {
                // Because the search is suppressed, mDishList and lastSearchWord keep their
                // previous values while the field is empty.
                mHolder.search_text.setTag("no_clear");
                mHolder.search_text.setText("");
                billListener.onBillListChanged();
            }
        });
    }

    private void onSearchTextChanged(String str) {
        // Whitespace-only text clears the results instead of searching.
        if ("".equals(str.trim())) {
            lastSearchWord = str;
            mDishList.clear();
            mSearchResultAdapter.notifyDataSetChanged();
            return;
        }

        if (str.equals(lastSearchWord)) {
            return;
        }
        lastSearchWord = str;
        List<Dish> dishList = SearchDishHandler.search(str, mOnlySearchPublic);

        // A null from the filter leaves the list empty after the clear below.
        dishList = OperatorDataFilter.filterDishList(dishList);

        mDishList.clear();
        if (dishList != null) {
            mDishList.addAll(dishList);
        }
        mSearchResultAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onClick(View v) {
        // search_done_btn is the only id handled.
        switch (v.getId()) {
            case R.id.search_done_btn:
                hide();
                break;
        }
    }

    /**
     * Slides the panel in, then focuses the field and opens the keyboard for it.
     */
    public void show() {
        AnimationLoader.startAnimationShow(mRootView, R.anim.slide_in_from_right);
        SoftInputHandler.requestFocusAndShow(mHolder.search_text);
    }

    public void hide() {
        AnimationLoader.startAnimationHide(mRootView, R.anim.slide_out_from_right);
        SoftInputHandler.hide(mHolder.search_text);
    }

    public boolean isShow() {
        return ViewUtils.isVisible(mRootView);
    }

    public static class Holder implements ViewHolder {
        public Button search_done_btn;
        public View search_bar;
        public EditText search_text;
        public View search_result_container;
        public ListView search_dish_list;
    }
}
