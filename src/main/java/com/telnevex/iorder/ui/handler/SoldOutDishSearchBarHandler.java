/*
 * Drives a slide-in search panel that queries the local Dish table as the user types and lists the
 * matches through SoldOutDishListAdapter. Each text change starts a background LIKE query, and
 * blank input clears the list at once. Tapping a result shows the dish name in an alert, and the
 * done button hides the panel along with the soft keyboard.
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
import com.telnevex.core.ndb.DBInterface;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.ui.adapter.SoldOutDishListAdapter;
import com.telnevex.iorder.utils.AnimationLoader;
import com.telnevex.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class SoldOutDishSearchBarHandler extends BaseHandler
    implements View.OnClickListener, AdapterView.OnItemClickListener {

  /**
   * Bound from the root view by ViewHolderUtils.initViewHolder; the constructor uses
   * search_dish_list, search_text and search_done_btn directly.
   */
  public static class Holder implements ViewHolder {
    private View search_bar;
    private View search_result_container;
    private ListView search_dish_list;
    private EditText search_text;
    private Button search_done_btn;
  }


  private View mRootView;
  private Holder mHolder;
  /**
   * Owned here but shared with the adapter: it is changed in place and the adapter is then
   * notified, never replaced.
   */
  private final List<Dish> mDishList = new ArrayList<>();
  private SoldOutDishListAdapter mSearchResultAdapter;


  public SoldOutDishSearchBarHandler(View root) {
    // The root view's context must be an ExActivity, or this cast throws.
    super((ExActivity) root.getContext());
    mRootView = root;
    mHolder = ViewHolderUtils.initViewHolder(root, Holder.class);

    //search listView
    mSearchResultAdapter = new SoldOutDishListAdapter(activity, mHolder.search_dish_list, mDishList);
    mSearchResultAdapter.setOnItemClickListener(this);
    mHolder.search_dish_list.setAdapter(mSearchResultAdapter);

    mHolder.search_done_btn.setOnClickListener(this);
    mHolder.search_text.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        onSearchTextChanged(s.toString());
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });
  }


  /**
   * The last text seen, untrimmed, used to skip repeated queries and to drop stale results.
   */
  private String lastSearchWord = "";

  private void onSearchTextChanged(final String word) {
    // Whitespace-only input clears the results without querying and records the word, so typing
    // the same non-blank word again afterwards queries again.
    if ("".equals(word.trim())) {
      lastSearchWord = word;
      mDishList.clear();
      mSearchResultAdapter.notifyDataSetChanged();
      return;
    } else if (word.equals(lastSearchWord)) {
      return;
    }

    lastSearchWord = word;

    // Each change starts its own query, and onPostExecute replaces the list with that query's
    // result only while its word is still the current one.
    new AsyncTask<String, Void, List<Dish>>() {

      @Override
      protected List<Dish> doInBackground(String... params) {
        // Name and spelling match anywhere, while the id must start with the word, e.g. "ab" finds
        // "crab" by name but only ids beginning with "ab".
        String finalSearchStr = "%" + params[0] + "%";
        return DBInterface.readByWhere(Dish.class, "NAME LIKE ? OR SPELL LIKE ? OR _ID like ?",
            finalSearchStr, finalSearchStr, params[0] + "%");
      }

      @Override
      protected void onPostExecute(List<Dish> dishList) {
        if (!word.equals(lastSearchWord)) {
          return;
        }
        mDishList.clear();
        if (dishList != null) {
          mDishList.addAll(dishList);
        }
        mSearchResultAdapter.notifyDataSetChanged();
      }
    }.execute(word);
  }


  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The position indexes into the adapter's items, which are the current mDishList.
    activity.alert(mSearchResultAdapter.getItem(position).getName());
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.search_done_btn) {
      hide();
    }
  }


  /**
   * Lets outside code redraw the current results without querying again.
   */
  public void notifyDataSetChanged() {
    if (null != mSearchResultAdapter) {
      mSearchResultAdapter.notifyDataSetChanged();
    }

  }

  public void show() {
    AnimationLoader.startAnimationShow(mRootView, R.anim.slide_in_from_right);
    SoftInputHandler.requestFocusAndShow(mHolder.search_text);
  }

  public void hide() {
    AnimationLoader.startAnimationHide(mRootView, R.anim.slide_out_from_right);
    SoftInputHandler.hide(mHolder.search_text);
  }

  /**
   * Based on the root view's visibility.
   */
  public boolean isShow() {
    return ViewUtils.isVisible(mRootView);
  }
}
