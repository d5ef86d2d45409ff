/*
 * Runs the dish search panel for CpffSingleTableBillInfoActivity. Each edit of search_text starts
 * a background SearchDishHandler.search, and the results are copied into mDishList, which the
 * DishListAdapter displays. lastSearchWord is used both to skip repeated words and to drop late
 * results for an older word. Bill changes made through the adapter are forwarded to the activity's
 * onBillDishListChanged. The keyboard fragment is bound to search_text for input.
 */
package com.telnevex.iorder.ui.handler;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.fragment.KeyboardFragment;
import com.telnevex.iorder.model.OpenBillInfo;
import com.telnevex.iorder.ui.CpffSingleTableBillInfoActivity;
import com.telnevex.iorder.ui.adapter.DishListAdapter;
import com.telnevex.iorder.ui.adapter.OnBillListChangeListener;
import com.telnevex.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class CpffSingleTableSearchHandler implements View.OnClickListener, AdapterView.OnItemClickListener {

    private CpffSingleTableBillInfoActivity activity;
    private OpenBillInfo openBillInfo;
    private Holder holder;
    /**
     * Must be changed in place, because the adapter keeps this reference.
     */
    private final List<Dish> mDishList = new ArrayList<Dish>();
    private DishListAdapter mSearchResultAdapter;
    private String lastSearchWord;
    private OnBillListChangeListener mOnBillListChangeListener = new OnBillListChangeListener() {
        @Override
        public void onBillListChanged() {
            activity.onBillDishListChanged();
        }
    };

    public CpffSingleTableSearchHandler(CpffSingleTableBillInfoActivity activity) {
        this.activity = activity;
        this.holder = InjectHandler.init(this, activity.getWindow().getDecorView(), Holder.class);

        openBillInfo = activity.getOpenBillInfo();
        mSearchResultAdapter = new DishListAdapter(activity, holder.search_dish_list, mDishList, openBillInfo);
        mSearchResultAdapter.setOnItemClickListener(this);
        mSearchResultAdapter.setOnBillListChangeListener(mOnBillListChangeListener);
        holder.search_dish_list.setAdapter(mSearchResultAdapter);
        holder.search_done_btn.setOnClickListener(this);
        holder.search_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence text, int i, int i2, int i3) {
                // A "no_clear" tag suppresses the search for one edit; afterTextChanged then
                // resets the tag, so only that single change is skipped.
                if(!"no_clear".equals(holder.search_text.getTag())){
                    onSearchTextChanged(text.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                holder.search_text.setTag("");
            }
        });
        holder.keyboard_fragment.setBindToken(holder.search_text);
    }


    /**
     * Blank input clears the results at once without a search and records the text. Typing the
     * same word again after clearing therefore searches again; for example "ab", then "", then
     * "ab" runs two searches.
     */
    private void onSearchTextChanged(String text) {
        if ("".equals(text.trim())) {
            lastSearchWord = text;
            mDishList.clear();
            mSearchResultAdapter.notifyDataSetChanged();
            return;
        }

        // The comparison is not trimmed, so "ab" and "ab " are searched separately.
        if (text.equals(lastSearchWord)) {
            return;
        }
        lastSearchWord = text;
        final String searchWord = text;

        new AsyncTask<String, Void, List<Dish>>() {

            @Override
            protected List<Dish> doInBackground(String... params) {
                return SearchDishHandler.search(params[0]);
            }

            @Override
            protected void onPostExecute(List<Dish> results){
                // Results for a word that is no longer the latest are discarded. For example,
                // after typing "a" then "ab", a late reply for "a" leaves the list as it is; a
                // search still running when the text is cleared is discarded the same way.
                if (!searchWord.equals(lastSearchWord)) {
                    return;
                }
                mDishList.clear();
                // A null result leaves the list empty.
                if(results != null){
                    mDishList.addAll(results);
                }
                mSearchResultAdapter.notifyDataSetChanged();
            }
        }.execute(text);
    }


    /**
     * Redraws the current results without searching again.
     */
    public void notifySearchListChanged() {
        if (mSearchResultAdapter != null) {
            mSearchResultAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.search_done_btn) {
            hide();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    public void show() {
        holder.search_area.setVisibility(View.VISIBLE);
    }

    /**
     * Clearing the text goes through the watcher, which empties the results unless the tag is
     * "no_clear", so the panel reopens without the previous list.
     */
    public void hide() {
        if (isShow()) {
            holder.search_text.setText("");
            holder.search_area.setVisibility(View.GONE);
        }
    }

    public boolean isShow() {
        return holder.search_area.getVisibility() == View.VISIBLE;
    }

    public static class Holder implements VHolder {

        public View search_area;
        public TextView search_text;
        public View search_done_btn;
        public ListView search_dish_list;

        public KeyboardFragment keyboard_fragment;

    }
}
