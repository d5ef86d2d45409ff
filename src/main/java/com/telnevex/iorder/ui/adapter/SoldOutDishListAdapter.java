/*
 * Backs a ListView on the sold-out screen where each dish row can be marked sold out, given a
 * remaining quantity, or restored. getView fills each row from the dish list and the quantity kept
 * by SoldOutDishListHandler, and registers this adapter as the click listener for the row and its
 * buttons. onClick dispatches by view id; the button handlers climb the view tree to the row
 * holder to find the dish, then call addSoldOutDish or cancelSoldOutDishList. Both send the
 * request in an AsyncTask behind a progress dialog and update SoldOutDishListHandler only when the
 * server reports success.
 */
package com.telnevex.iorder.ui.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.RUtils;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.CancelSoldOutDish;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.db.SoldOutDish;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.ui.BigDecimalDisplay;
import com.telnevex.iorder.ui.ShowImageActivity;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.ui.handler.DishImageHandler;
import com.telnevex.iorder.ui.handler.SoldOutDishListHandler;
import com.telnevex.os.AsyncTask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class SoldOutDishListAdapter extends BaseAdapter implements View.OnClickListener {
    private ListView mListView;
    private ExActivity mActivity;
    private List<Dish> mDishList;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private Drawable mDefaultImage;

    public SoldOutDishListAdapter(ExActivity activity, ListView listView, List<Dish> dishList) {
        this.mListView = listView;
        // The activity is taken from the list view's context, which must be an ExActivity or the
        // cast throws.
        this.mActivity = (ExActivity) mListView.getContext();
        this.mDishList = dishList;
        // Shown whenever DishImageHandler returns no bitmap for a dish.
        mDefaultImage = mActivity.getResources().getDrawable(R.drawable.iorder_ic_dish);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    @Override
    public int getCount() {
        // Unlike a null-checked count, this requires mDishList to be non-null.
        return mDishList.size();
    }

    @Override
    public Dish getItem(int position) {
        return mDishList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions; onListItemClicked passes the same value for both.
        return position;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.select_dish_list_entity) {
            onListItemClicked(v);
        } else if (v.getId() == R.id.dish_image) {
            onDishImageClicked(v);
        } else if (v.getId() == R.id.cancel_sold_out_btn) {
            onCancelSoldOutBtnClicked(v);
        } else if (v.getId() == R.id.sold_out_btn) {
            // This button also acts as restore: getView sets its text to "恢复" when a partial
            // quantity remains, so the text decides whether to cancel or to mark sold out.
            TextView tv = (TextView) v;
            if ("恢复".equals(tv.getText().toString())) {
                onCancelSoldOutBtnClicked(v);
            } else {
                onSoldOutBtnClicked(v);
            }
        } else if (v.getId() == R.id.sold_out_btn_cnt) {
            onSoldOutBtnCntClicked(v);
        }
    }

    /**
     * The request runs off the UI thread. The local sold-out quantity for each dish is recorded
     * after both the HTTP call and the server's XML head report success.
     */
    public void addSoldOutDish(final SoldOutDish... sod) {
        // The same varargs are passed to execute for the request and captured for onPostExecute,
        // so the local update covers exactly the dishes that were sent.
        new AsyncTask<SoldOutDish, Void, HttpResult<String>>() {

            @Override
            protected void onPreExecute() {
                mActivity.showProgressDialog("提交中...");
            }

            @Override
            protected HttpResult<String> doInBackground(SoldOutDish... s) {
                return HttpAccess.addSoldOutList(s);
            }

            @Override
            protected void onPostExecute(HttpResult<String> result) {
                mActivity.closeProgressDialog();
                // Success needs two levels: the HTTP result and then the XML head; a failure at
                // either level shows that level's message.
                if (result.isSuccess()) {
                    XMLHead head = XMLHead.parse(result.getData());
                    if (!head.isSuccess()) {
                        mActivity.alert(head.ResultMsg);
                        return;
                    }

                    for (SoldOutDish d : sod) {
                        // Each dish's ID and quantity are recorded locally only after the server
                        // accepts the whole batch.
                        SoldOutDishListHandler.set(d.ID, d.QTY);
                    }

                } else {
                    mActivity.alert(result.getMsg());
                }
            }
        }.execute(sod);
    }

    public void cancelSoldOutDishList(Dish... dishes) {
        new AsyncTask<Dish, Void, HttpResult<String>>() {

            @Override
            protected void onPreExecute() {
                mActivity.showProgressDialog("正在取消沽清...");
            }

            @Override
            protected HttpResult<String> doInBackground(Dish... params) {
                // The request names each dish by getId, while on success the local record is
                // removed by getDishNO, the key getView reads.
                List<CancelSoldOutDish> list = new ArrayList<>();
                for (Dish dish : params) {
                    list.add(new CancelSoldOutDish(dish.getId()));
                }
                return HttpAccess.cancelSoldOutDish(list);
            }

            @Override
            protected void onPostExecute(HttpResult<String> result) {
                mActivity.closeProgressDialog();
                if (result.isSuccess()) {
                    XMLHead head = XMLHead.parse(result.getData());
                    if (head.isSuccess()) {
                        for (Dish dish : dishes) {
                            SoldOutDishListHandler.remove(dish.getDishNO());
                        }
                    } else {
                        mActivity.alert(head.ResultMsg);
                    }
                } else {
                    mActivity.alert(result.getMsg());
                }
            }
        }.execute(dishes);
    }

    private void onSoldOutBtnCntClicked(View v) {
        final DishListEntityHolder dleh = getDishListEntityHolder(v);
        if (dleh == null) {
            return;
        }
        final Dish dish = getItem(dleh.position);

        // The dialog asks for a decimal number; text that BigDecimal cannot parse, such as an
        // empty string or ".", shows an alert instead of submitting, while "2.5" is sent as the
        // remaining quantity.
        AlertUtil.input(mActivity, dish.getName(), "", "请输入剩余数量", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, (di, text) -> {
            BigDecimal qty;
            try {
                qty = new BigDecimal(text);
            } catch (NumberFormatException e) {
                mActivity.alert("请输入剩余数量");
                return false;
            }
            addSoldOutDish(new SoldOutDish(dish.getDishNO(), qty));
            return false;
        }, true, true);
    }

    private void onSoldOutBtnClicked(View v) {
        DishListEntityHolder dleh = getDishListEntityHolder(v);
        if (dleh != null) {
            // Marked sold out without a quantity, using the single-argument SoldOutDish
            // constructor.
            addSoldOutDish(new SoldOutDish(getItem(dleh.position).getDishNO()));
        }
    }

    private void onCancelSoldOutBtnClicked(View v) {
        DishListEntityHolder dleh = getDishListEntityHolder(v);
        if (dleh != null) {
            Dish dish = getItem(dleh.position);
            cancelSoldOutDishList(dish);
        }
    }

    /**
     * Checks the view and then each ancestor for a DishListEntityHolder tag; getView tags the row
     * view, so any button inside a row resolves to that row's position.
     */
    private DishListEntityHolder getDishListEntityHolder(View view) {
        if (view != null) {
            Object obj = view.getTag();
            if (obj instanceof DishListEntityHolder) {
                return (DishListEntityHolder) obj;
            }
            return getDishListEntityHolder((View) view.getParent());
        }
        return null;
    }

    private void onDishImageClicked(View v) {
        View entityView = findEntityView(v);
        if (entityView != null) {
            // The entity view carries the holder as its tag because getView sets it on the row it
            // inflates.
            DishListEntityHolder dleh = (DishListEntityHolder) entityView.getTag();
            Dish dish = getItem(dleh.position);
            ShowImageActivity.into(mActivity, dish.getDishNO(), "portrait");
        }
    }

    private void onListItemClicked(View view) {
        DishListEntityHolder dleh = (DishListEntityHolder) view.getTag();
        if (dleh != null && mOnItemClickListener != null) {
            // The position is passed both as position and as id, matching getItemId.
            mOnItemClickListener.onItemClick(mListView, view, dleh.position, dleh.position);

        }
    }

    private View findEntityView(View v) {
        if (v.getId() == R.id.select_dish_list_entity) {
            return v;
        }
        // Any failure while climbing the parent chain ends the search with null, so the image
        // click does nothing.
        try {
            return findEntityView((View) v.getParent());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DishListEntityHolder viewHolder;
        // A new row is inflated and its listeners registered only once; recycled rows reuse the
        // holder stored in the tag.
        if (convertView == null) {
            convertView = View.inflate(mActivity, R.layout.iorder_sold_out_manger_entity, null);
            viewHolder = ViewHolderUtils.initViewHolder(convertView, DishListEntityHolder.class);
            viewHolder.dish_image.setOnClickListener(this);
            viewHolder.cancel_sold_out_btn.setOnClickListener(this);
            viewHolder.sold_out_btn_cnt.setOnClickListener(this);
            viewHolder.sold_out_btn.setOnClickListener(this);
            convertView.setOnClickListener(this);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (DishListEntityHolder) convertView.getTag();
        }

        Dish dish = getItem(position);
        // Updated on every bind so the click handlers resolve the dish now shown in this recycled
        // row.
        viewHolder.position = position;
        final String showName = " " + dish.getName();
        viewHolder.name.setText(showName);
        viewHolder.price.setText(String.format("￥%s/%s", BigDecimalDisplay.toString(dish.getPrice()), dish.getUnitStr()));
        ViewUtils.setVisibility(viewHolder.remark, View.GONE);
        ViewUtils.setVisibility(viewHolder.remark_sp, View.VISIBLE);

        BigDecimal leftCount = SoldOutDishListHandler.getLeftCount(dish.getDishNO());

        // Text is reset to the defaults first because a recycled row may still show the previous
        // dish's quantity or "恢复".
        viewHolder.sold_out_btn_cnt_et.setText(RUtils.getString(R.string.fc_edit_text2));
        viewHolder.sold_out_btn.setText("沽清");
        // Three cases: a zero sold-out count shows only the cancel button; any other sold-out
        // count shows the quantity and turns the button into "恢复"; no count, or one the handler
        // does not treat as sold out, shows the default buttons.
        if (leftCount != null && SoldOutDishListHandler.isSoldOutCnt(leftCount)) {
            if (BigDecimal.ZERO.compareTo(leftCount) == 0) {
                ViewUtils.setVisibility(viewHolder.cancel_sold_out_btn, View.VISIBLE);
                ViewUtils.setVisibility(viewHolder.ll_sold_out_btn, View.GONE);
            } else {
                ViewUtils.setVisibility(viewHolder.cancel_sold_out_btn, View.GONE);
                ViewUtils.setVisibility(viewHolder.ll_sold_out_btn, View.VISIBLE);
                viewHolder.sold_out_btn.setText("恢复");
                String leftCntStr = BigDecimalDisplay.toStringTrimZeros(leftCount);
                viewHolder.sold_out_btn_cnt_et.setText(leftCntStr);
            }
        } else {
            ViewUtils.setVisibility(viewHolder.cancel_sold_out_btn, View.GONE);
            ViewUtils.setVisibility(viewHolder.ll_sold_out_btn, View.VISIBLE);
        }

        setDishImage(viewHolder.dish_image, dish.getDishNO());
        return convertView;
    }

    private void setDishImage(final ImageView image, String dishNo) {
        // A new token per bind lets a late image callback detect that the ImageView has since been
        // rebound to another dish and skip it.
        final Object token = new Object();
        image.setTag(R.id.dish_image, token);
        DishImageHandler.read(dishNo, new UtilCallback<Bitmap>() {
            @Override
            public void callback(Bitmap t) {
                if (image.getTag(R.id.dish_image) != token) {
                    return;
                }
                if (t == null) {
                    image.setImageDrawable(mDefaultImage);
                } else {
                    image.setImageBitmap(t);
                }
            }
        });
    }

    /**
     * Fields are filled by ViewHolderUtils.initViewHolder from the inflated row; position is set
     * by getView on each bind and read by every click handler.
     */
    public static class DishListEntityHolder implements ViewHolder {
        private ImageView dish_image;
        private TextView name;
        private TextView price;
        private TextView remark;
        private View remark_sp;
        private Button cancel_sold_out_btn;
        private int position;
        private View ll_sold_out_btn;
        private TextView sold_out_btn;
        private View sold_out_btn_cnt;
        private TextView sold_out_btn_cnt_et;
    }
}
