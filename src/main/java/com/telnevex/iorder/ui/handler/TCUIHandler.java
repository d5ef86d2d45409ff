/*
 * Shows a dish group's packages in a list inside the activity window and lets the user add or
 * change a package on the open bill. The constructor binds the list view and attaches the inner
 * adapter, which reads the shared `list` field. show() refills that field from the group's number
 * and refreshes it. Each row's controls go through one click handler to
 * TCHandler.addOrModByPackageId with the open bill; when that finishes, the adapter refreshes and
 * the optional bill-list listener is told. Each row's count comes from shared preferences, keyed
 * by bill number and package number.
 */
package com.telnevex.iorder.ui.handler;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.utils.SharedPreferencesUtils;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.DishGroup;
import com.telnevex.iorder.db.IOrderPackage;
import com.telnevex.iorder.model.OpenBillInfo;
import com.telnevex.iorder.ui.BigDecimalDisplay;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.ui.adapter.OnBillListChangeListener;
import com.telnevex.os.AsyncTask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class TCUIHandler extends BaseHandler {

    /**
     * The bill whose number keys each row's count and which is passed to every add or modify call.
     */
    private OpenBillInfo mOpenBillInfo;
    /**
     * A single final instance that the adapter reads directly, so show() clears and refills it in
     * place rather than replacing it.
     */
    private final List<IOrderPackage> list = new ArrayList<IOrderPackage>();
    private TCAdapter mTCAdapter;
    private OnBillListChangeListener mOnBillListChangeListener;
    private Holder mHolder;

    public TCUIHandler(ExActivity activity, OpenBillInfo mOpenBillInfo) {
        super(activity);

        this.mOpenBillInfo = mOpenBillInfo;

        // The holder's views are looked up across the whole decor view, so the activity's layout
        // must already hold tc_list when this constructor runs.
        mHolder = ViewHolderUtils.initViewHolder(activity.getWindow().getDecorView(), Holder.class);

        mTCAdapter = new TCAdapter();
        mHolder.tc_list.setAdapter(mTCAdapter);


    }

    public void setOnBillListChangeListener(OnBillListChangeListener mOnBillListChangeListener) {
        this.mOnBillListChangeListener = mOnBillListChangeListener;
    }

    public void show(DishGroup dishGroup) {
        // This local list shadows the field. A null or empty result leaves the field empty after
        // clear(), and the list is still made visible with no rows.
        List<IOrderPackage> list = IOrderPackage.getPackageList(dishGroup.getBh());

        this.list.clear();
        if (list != null && !list.isEmpty()) {
            this.list.addAll(list);
        }

        mTCAdapter.notifyDataSetChanged();
        ViewUtils.setVisibility(mHolder.tc_list, View.VISIBLE);
    }

    /**
     * Rebinds the rows, and each visible row rereads its count from preferences.
     */
    public void onNotifyDataChanged() {
        if (mTCAdapter != null) {
            mTCAdapter.notifyDataSetChanged();
        }
    }

    private void loadIOrderPackageList() {
        new AsyncTask<Void, Void, List<IOrderPackage>>() {
            @Override
            protected List<IOrderPackage> doInBackground(Void... params) {
                return DishListDataHandler.readAllPackage();
            }

            @Override
            protected void onPostExecute(List<IOrderPackage> iOrderPackages) {
                list.addAll(iOrderPackages);
            }
        }.execute();
    }

    /**
     * One adapter instance is the click listener for every row and every row button, so onClick
     * tells them apart by view id.
     */
    public class TCAdapter extends BaseAdapter implements View.OnClickListener {

        private SharedPreferences mSharedPreferences;

        public TCAdapter() {
            mSharedPreferences = SharedPreferencesUtils.getMinJieKaiFaProperties(ExApplication.get());
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public IOrderPackage getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift whenever show() refills the list.
            return position;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.add_btn_zero) {
                onAddZeroBtnClicked(v);
            } else if (v.getId() == R.id.add_btn) {
                onAddBtnClicked(v);
            } else if (v.getId() == R.id.mod_btn) {
                onModBtnClicked(v);
            } else if (v.getId() == R.id.list_entity) {
                onListItemClicked(v);
            }

        }

        /**
         * A tap on the row body adds with alertDialog set to true, the add button adds with false,
         * and the modify button passes isAdd false.
         */
        private void onListItemClicked(View v) {
            onAddOrModBtnClicked(v, true, true);
        }

        private void onModBtnClicked(View v) {
            onAddOrModBtnClicked(v, false, false);
        }

        private void onAddBtnClicked(View v) {
            onAddOrModBtnClicked(v, true, false);
        }

        /**
         * Walks up from the clicked control to its row, then reads the position that getView saved
         * in the row's tag. That position picks the package whose number is sent.
         */
        private void onAddOrModBtnClicked(View v, Boolean isAdd, boolean alertDialog) {
            View entity = findEntityView(v);
            if (entity != null) {
                TCEntityHolder holder = (TCEntityHolder) entity.getTag();
                IOrderPackage owd = getItem(holder.position);
                String packageId = owd.getBH();
                TCHandler.addOrModByPackageId(activity, mOpenBillInfo, packageId, isAdd, alertDialog, new TCHandler.AddOrModPackageListener() {
                    @Override
                    public void onDone() {
                        // Refreshes first so the row's count and container reflect the change
                        // before the bill list is notified.
                        notifyDataSetChanged();
                        if (mOnBillListChangeListener != null) {
                            mOnBillListChangeListener.onBillListChanged();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });

            }

        }


        /**
         * This button is visible only while the count is 0, and it acts exactly as add.
         */
        private void onAddZeroBtnClicked(View v) {
            onAddBtnClicked(v);
        }

        /**
         * Every clicked view was registered inside an inflated row whose root has id list_entity,
         * so the walk ends at that root. A click on the row itself returns at once.
         */
        private View findEntityView(View v) {
            if (v.getId() == R.id.list_entity) {
                return v;
            }
            return findEntityView((View) v.getParent());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            TCEntityHolder holder;
            // Listeners and the strike-through flag are set only when a row is inflated, because
            // they persist on recycled views.
            if (convertView == null) {
                convertView = View.inflate(activity, R.layout.iorder_tc_list_entity, null);
                holder = ViewHolderUtils.initViewHolder(convertView, TCEntityHolder.class);

                holder.add_btn_zero.setOnClickListener(this);
                holder.add_btn.setOnClickListener(this);
                holder.mod_btn.setOnClickListener(this);
                holder.orig_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                convertView.setOnClickListener(this);


                convertView.setTag(holder);
            } else {
                holder = (TCEntityHolder) convertView.getTag();
            }

            IOrderPackage iOrderPackage = getItem(position);
            BigDecimal tcPrice = iOrderPackage.getTCZJ();
            BigDecimal origPrice = iOrderPackage.getYJ();
            // The count is unboxed by the comparison below, so this lookup must not return null.
            Integer count = TCHandler.getAddPackageCount(mSharedPreferences, mOpenBillInfo.getBillNO(), iOrderPackage.getBH());


            holder.orig_price.setText(String.format("原价:￥%s", BigDecimalDisplay.toString(origPrice)));
            holder.price.setText(String.format("现价:￥%s", BigDecimalDisplay.toString(tcPrice)));

            // For example, a count of 2 shows "2", shows the count container and hides the
            // zero-add button. A count of 0 hides the container and shows that button instead.
            if (count > 0) {
                holder.count.setText(String.valueOf(count));
                ViewUtils.setVisibility(holder.has_tc_container, View.VISIBLE);
                ViewUtils.setVisibility(holder.add_btn_zero, View.GONE);
            } else {
                holder.count.setText("0");
                ViewUtils.setVisibility(holder.has_tc_container, View.GONE);
                ViewUtils.setVisibility(holder.add_btn_zero, View.VISIBLE);
            }

            holder.name.setText(iOrderPackage.getMC());
            // This must be reset on every bind, because a recycled row now stands for a different
            // item and the click handlers map the row back to its item by this value.
            holder.position = position;

            setDishImage(holder.tc_image, iOrderPackage.getBH());

            return convertView;
        }

    }

    /**
     * Each bind tags the image view with a fresh token. The callback applies its bitmap only if
     * the tag still holds that token, so a late result for a package the row no longer shows is
     * dropped. A null bitmap hides the image.
     */
    private void setDishImage(final ImageView iv, String dishNo) {
        final Object token = new Object();
        iv.setTag(R.id.tc_image, token);
        DishImageHandler.read(dishNo, new UtilCallback<Bitmap>() {
            @Override
            public void callback(Bitmap param) {
                if (iv.getTag(R.id.tc_image) != token) {
                    return;
                }
                if (param != null) {
                    iv.setVisibility(View.VISIBLE);
                    iv.setImageBitmap(param);
                } else {
                    iv.setVisibility(View.GONE);
                }
            }
        });
    }


    public void hide() {
        ViewUtils.setVisibility(mHolder.tc_list, View.GONE);

    }

    public static class TCEntityHolder implements ViewHolder {
        public View has_tc_container;
        public Button add_btn_zero;
        public Button add_btn;
        public Button mod_btn;
        public TextView count;
        public TextView price;
        public TextView orig_price;
        public TextView name;
        public ImageView tc_image;
        /**
         * Set by getView on each bind and read by the click handlers.
         */
        public int position;
    }

    public static class Holder implements ViewHolder {
        public ListView tc_list;
    }
}
