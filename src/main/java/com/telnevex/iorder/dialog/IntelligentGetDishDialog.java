/*
 * Proposes a full table's worth of dishes for a chosen number of diners and adds the proposal to
 * the current order. Builder.show first asks for the diner count in a grid dialog, then shows this
 * dialog, whose onCreate wires the views and either loads at once or prompts again. Each count
 * change clears both proposal lists and the list adapter, loads stored packages from the database
 * in the background and shows the first one, then loads temporary packages and shows the first of
 * those only if nothing is on screen yet. The neutral button swaps in a random different proposal,
 * and the positive button stamps the current bill number on every listed dish and hands them to
 * the order list. The supported diner counts are cached in a static field shared by all dialogs.
 */
package com.telnevex.iorder.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.ndb.DBInterface;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.RUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.IOrderPackage;
import com.telnevex.iorder.db.PackageDish;
import com.telnevex.iorder.db.TakeDishInfo;
import com.telnevex.iorder.db.TempPackage;
import com.telnevex.iorder.db.TempPackageDish;
import com.telnevex.iorder.tool.DishDefaultImageTool;
import com.telnevex.iorder.ui.BigDecimalDisplay;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.ui.handler.CpffMineDishListHandler;
import com.telnevex.iorder.ui.handler.DishImageHandler;
import com.telnevex.iorder.ui.handler.TCHandler;
import com.telnevex.iorder.view.FontInfo;
import com.telnevex.os.AsyncTask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class IntelligentGetDishDialog extends AlertDialog implements View.OnClickListener {
    /**
     * Bound in onCreate, so it is null before the dialog is first shown; every load and price
     * update writes through it.
     */
    private Holder mHolder;
    /**
     * The builder that created this dialog; it is only stored here.
     */
    private Builder mParams;
    /**
     * Null until a count is chosen; Builder.show sets it directly before showing, while the
     * in-dialog prompt goes through onSelectedPeopleNumber.
     */
    private Integer mPeopleNumber;

    // 已打包好的套餐菜品
    private List<PackageTakeDishs> mPackageTakeDishes = new ArrayList<>();
    // 临时的套餐菜品
    private List<PackageTakeDishs> mTempPackageTakeDishes = new ArrayList<>();
    /**
     * Sorted diner counts offered in the grid, loaded once by getPeopleNumberList and reused by
     * every later dialog without being reloaded.
     */
    private static PeopleNumber[] mSupportPeopleNumber;
    private IntelligentDishListAdapter mAdapter;
    private Activity mActivity;
    /**
     * Shared by all dialogs; incrementAndGet makes the first stored package get 501, the next 502,
     * and so on, so dishes from different packages carry different indexes.
     */
    private static AtomicInteger addPackageIdxGenerator = new AtomicInteger(500);


    /**
     * The positive button adds the dishes before making the dialog cancelable, while the neutral
     * button marks it not cancelable before swapping the proposal.
     */
    private AlertDialog.AlertParams createAlertParams(Activity activity) {
        return new AlertDialog.Builder(activity, 0)
                .setView(View.inflate(activity, R.layout.core_dialog_cpff_intl_get_dish, null))
                .setButtonMinHeight(55)
                .setPositiveButton("加入菜单", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onAddToDishMenuBtnClicked();
                        DialogUtils.MakeCanCancelDialog(dialog);
                    }
                })
                .setNeutralButton("换一桌", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogUtils.MakeNotCancelDialog(dialog);
                        onChangeBtnClicked();
                    }
                })
                .setThemeVer(ThemeVer.V1).getAlertParams();
    }

    /**
     * Private, so instances come only from Builder, which passes itself in.
     */
    private IntelligentGetDishDialog(Activity activity, int theme, Builder builder) {
        super(activity, theme);
        mParams = builder;
        mActivity = activity;
        setAlertParams(activity, createAlertParams(activity));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DialogUtils.setWidthHeight(this, ViewUtils.dp2px(600), 0.95f, ViewUtils.dp2px(800), 0.9f);
        mHolder = ViewHolderUtils.initViewHolder(getWindow().getDecorView(), Holder.class);
        mHolder.btn_close_intl_get_dish.setOnClickListener(this);
        mHolder.re_select_people_number_btn.setOnClickListener(this);

        mAdapter = new IntelligentDishListAdapter(mActivity);
        mHolder.dish_list.setAdapter(mAdapter);

        // A count preset by Builder.show loads immediately; without one the user is asked first.
        if (mPeopleNumber == null) {
            selectPeopleNumber();
        } else {
            onPeopleNumberChanged();
        }
    }

    private void selectPeopleNumber() {
        showSelectPeopleNumberDialog(mActivity, new UtilCallback() {
            @Override
            public void callback(Object o) {
                onSelectedPeopleNumber((Integer) o);
            }
        });
    }

    /**
     * Null and an unchanged count are ignored, so picking the same count again does not clear and
     * reload the lists.
     */
    final void onSelectedPeopleNumber(final Integer newPeopleNumber) {
        if (newPeopleNumber == null) {
            return;
        }
        if (newPeopleNumber.equals(mPeopleNumber)) {
            return;
        }
        mPeopleNumber = newPeopleNumber;
        onPeopleNumberChanged();
    }

    /**
     * Both lists and the adapter are emptied before loading, so proposals for the previous count
     * cannot be shown or picked by the swap button.
     */
    private void onPeopleNumberChanged() {
        if (mPeopleNumber == null) {
            AlertUtil.alert(mActivity, "错误，没有选择人数");
            return;
        }
        mHolder.people_number.setText(String.valueOf(mPeopleNumber));
        mPackageTakeDishes.clear();
        mTempPackageTakeDishes.clear();
        mHolder.total_price.setText(BigDecimalDisplay.toString(BigDecimal.ZERO) + "元");
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
        // Starts a chain: stored packages load first, and their onPostExecute starts the
        // temporary-package load.
        loadPackageTakeDishs();
    }

    /**
     * The worker thread fills mPackageTakeDishes directly, and onPostExecute reads it back on the
     * UI thread once that work is done.
     */
    private void loadPackageTakeDishs() {
        new AsyncTask<Integer, Void, Void>() {
            AbProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                progressDialog = AbProgressDialog.show(mActivity, null, "加载中...");
            }

            @Override
            protected Void doInBackground(Integer... params) {
                // The count is read from the field rather than from params and compared to column
                // RS as a string.
                List<IOrderPackage> iOrderPackages = DBInterface.readByWhere(IOrderPackage.class, "RS=?", String.valueOf(mPeopleNumber));
                if (iOrderPackages != null && iOrderPackages.size() > 0) {
                    for (IOrderPackage iOrderPackage : iOrderPackages) {
                        PackageTakeDishs packageTakeDishes = loadPackageTakeDishesFromPackage(iOrderPackage);
                        mPackageTakeDishes.add(packageTakeDishes);
                    }
                }
                return null;
            }

            // Builds one proposal from the package's dishes whose TCH equals its BH; a package
            // with no dishes yields a proposal with an empty list, which is still added and can
            // later be picked by the swap button.
            private PackageTakeDishs loadPackageTakeDishesFromPackage(IOrderPackage iOrderPackage) {
                List<PackageDish> packageDishs = DBInterface.readByWhere(PackageDish.class, "TCH=?", iOrderPackage.BH);
                PackageTakeDishs mPackage = new PackageTakeDishs();
                mPackage.list = new ArrayList<>();
                HashSet<String> dealZHs = new HashSet<>();

                if (!packageDishs.isEmpty()) {
                    PackageDish packageTitleDish = IOrderPackage.getPackageTitleDish(iOrderPackage);
                    // The package's title entry is put first, so it heads the list and is counted
                    // in the total price.
                    packageDishs.add(0, packageTitleDish);
                    // One index for the whole package, so every dish converted from it shares the
                    // same value.
                    final int addPackageIdx = addPackageIdxGenerator.incrementAndGet();
                    for (PackageDish packageDish : packageDishs) {
                        // 同一组合只取第一道菜
                        if (StringUtil.isNotEmpty(packageDish.CPZH)) {
                            // For example, dishes A and B both in group g1 plus C with no group
                            // give A and C; dishes without a group are never skipped.
                            if (dealZHs.contains(packageDish.CPZH)) {
                                continue;
                            }

                            dealZHs.add(packageDish.CPZH);
                        }
                        TakeDishInfo obj = TCHandler.convertTakeDishInfo(null, null, packageDish, addPackageIdx);
                        mPackage.list.add(obj);
                    }
                }
                return mPackage;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Shows the first stored proposal; if there is none the adapter stays empty, which
                // lets the temporary step fill it.
                if (!mPackageTakeDishes.isEmpty()) {
                    setPackageTakeDishs(mPackageTakeDishes.get(0));
                }

                progressDialog.cancel();

                // Started only after the stored list is complete, so the hasData check in the next
                // step sees the real result.
                loadTempPackageTakeDishs();
            }
        }.execute(mPeopleNumber);
    }

    /**
     * Recomputes the total, refills the list, and records the proposal in mLast so the swap button
     * can avoid repeating it.
     */
    private void setPackageTakeDishs(PackageTakeDishs packageTakeDishs) {
        countTotalPrice(packageTakeDishs);
        mAdapter.setPackageTakeDishs(packageTakeDishs);
        mAdapter.notifyDataSetChanged();
        mLast = packageTakeDishs;
    }

    /**
     * Sums count times price over every dish; for example 2 × 18.5 plus 1 × 30 gives 67, shown
     * with the 元 suffix.
     */
    private void countTotalPrice(PackageTakeDishs packageTakeDishs) {
        List<TakeDishInfo> list = packageTakeDishs.list;
        BigDecimal price = BigDecimal.ZERO;
        for (TakeDishInfo takeDishInfo : list) {
            price = price.add(takeDishInfo.getCount().multiply(takeDishInfo.getPrice()));
        }
        mHolder.total_price.setText(BigDecimalDisplay.toString(price) + "元");
    }

    private void loadTempPackageTakeDishs() {
        new AsyncTask<Integer, Void, List<TempPackage>>() {
            AbProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                progressDialog = AbProgressDialog.show(mActivity, null, "加载中...");
            }

            @Override
            protected List<TempPackage> doInBackground(Integer... params) {
                // params[0] is the count captured when execute was called.
                return TempPackage.read(params[0]);
            }

            @Override
            protected void onPostExecute(List<TempPackage> tempPackages) {
                if (tempPackages != null) {
                    List<PackageTakeDishs> listPackage = convertToPackageTakeDishs(tempPackages);
                    if (listPackage != null && listPackage.size() > 0) {
                        for (PackageTakeDishs packageTakeDishs : listPackage) {
                            // Temporary proposals with no convertible dishes are dropped, unlike
                            // empty stored ones.
                            if (packageTakeDishs.list != null && packageTakeDishs.list.size() > 0) {
                                mTempPackageTakeDishes.add(packageTakeDishs);
                            }
                        }
                    }
                    progressDialog.cancel();
                } else {
                    progressDialog.cancel();
                }

                // Falls back to the first temporary proposal only when the stored step displayed
                // nothing.
                if (!mAdapter.hasData() && !mTempPackageTakeDishes.isEmpty()) {
                    setPackageTakeDishs(mTempPackageTakeDishes.get(0));
                }
                // Warns that this diner count is unsupported when both lists ended up empty.
                checkAndAlertNoDishData();
            }

            // Dishes whose conversion returns null are left out, and a package without a dish list
            // becomes an empty proposal that the caller then discards.
            private List<PackageTakeDishs> convertToPackageTakeDishs(List<TempPackage> tempPackages) {
                List<PackageTakeDishs> packageDishs = new ArrayList<>();
                for (TempPackage tempPackage : tempPackages) {
                    PackageTakeDishs mPackage = new PackageTakeDishs();
                    mPackage.list = new ArrayList<>();
                    if (tempPackage.TempPackageDishs != null) {
                        for (TempPackageDish tempPackageDish : tempPackage.TempPackageDishs) {
                            TakeDishInfo takeDishInfo = tempPackageDish.convertToTakeDishInfo();
                            if (takeDishInfo != null) {
                                mPackage.list.add(takeDishInfo);
                            }
                        }
                    }
                    packageDishs.add(mPackage);
                }
                return packageDishs;
            }
        }.execute(mPeopleNumber);
    }

    private void checkAndAlertNoDishData() {
        if (mPackageTakeDishes.isEmpty() && mTempPackageTakeDishes.isEmpty()) {
            AlertUtil.alert(mActivity, "当前就餐人数不支持智能点菜。");
        }
    }

    /**
     * The dialog is created together with the builder; show prompts for the count, stores it and
     * then shows the dialog, so onCreate loads without prompting again.
     */
    public static class Builder {
        private IntelligentGetDishDialog dialog;

        public Builder(Activity activity, int theme) {
            dialog = new IntelligentGetDishDialog(activity, theme, this);
        }

        public Builder(Activity activity) {
            this(activity, 0);
        }

        public Builder show() {
            showSelectPeopleNumberDialog(dialog.mActivity, new UtilCallback() {
                @Override
                public void callback(Object o) {
                    dialog.mPeopleNumber = (Integer) o;
                    dialog.show();
                }
            });

            return this;
        }
    }

    /**
     * Holds the dishes of one proposal; the list stays null until a loader assigns it.
     */
    public static class PackageTakeDishs {
        List<TakeDishInfo> list;
    }

    /**
     * Pairs a diner count with its label; every CharSequence method and toString delegate to the
     * label text.
     */
    public static class PeopleNumber implements CharSequence {
        Integer value;
        String text;

        public PeopleNumber(Integer value, String text) {
            this.value = value;
            this.text = text;
        }

        @Override
        public int length() {
            return text.length();
        }

        @Override
        public char charAt(int index) {
            return text.charAt(index);
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return text.subSequence(start, end);
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Handles the two in-layout buttons here and passes any other view to the parent class.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.re_select_people_number_btn) {
            onReSelectPeopleNumberBtnClicked();
        } else if (id == R.id.btn_close_intl_get_dish) {
            onBtnCloseClick();
        } else {
            super.onClick(v);
        }
    }

    private void onBtnCloseClick() {
        DialogUtils.Cancel(this);
    }

    private void onReSelectPeopleNumberBtnClicked() {
        selectPeopleNumber();
    }

    /**
     * Picks a proposal at random: on a coin flip of 1 it takes a random stored one if any exist,
     * otherwise a random temporary one. When the pick is null or the proposal already shown, it
     * retries recursively as long as there are at least two proposals in total. For example, with
     * one stored proposal on screen and one temporary proposal, a stored pick repeats and retries
     * until the temporary one is drawn. With only one proposal it alerts instead.
     */
    private void onChangeBtnClicked() {
        if (mPackageTakeDishes.isEmpty() && mTempPackageTakeDishes.isEmpty()) {
            AlertUtil.toast(mActivity, "无推荐菜品");
        } else {
            PackageTakeDishs tosetdata = null;
            // A new Random is created for each draw.
            if (new Random().nextInt(2) == 1 && mPackageTakeDishes.size() > 0) {
                tosetdata = mPackageTakeDishes.get(new Random().nextInt(mPackageTakeDishes.size()));
            } else if (!mTempPackageTakeDishes.isEmpty()) {
                tosetdata = mTempPackageTakeDishes.get(new Random().nextInt(mTempPackageTakeDishes.size()));
            }

            if (tosetdata == null || tosetdata == mLast) {
                int total = mPackageTakeDishes.size() + mTempPackageTakeDishes.size();
                if (total > 1) {
                    onChangeBtnClicked();
                } else {
                    AlertUtil.alert(mActivity, "无可换的推荐菜品");
                }
            } else {
                this.setPackageTakeDishs(tosetdata);
            }
        }
    }

    /**
     * The adapter returns a copy of its list, but the items are the same objects, so setting the
     * bill number also changes the dishes held in the shown proposal.
     */
    private void onAddToDishMenuBtnClicked() {
        List<TakeDishInfo> list = mAdapter.getTakeDishInfoList();
        String billNO = CpffMineDishListHandler.getBillNO();
        for (TakeDishInfo takeDishInfo : list) {
            takeDishInfo.setBillNO(billNO);
        }
        CpffMineDishListHandler.add(list);
        cancel();
    }

    /**
     * Null until the first proposal is shown; compared by reference in onChangeBtnClicked.
     */
    private PackageTakeDishs mLast;

    public static class EntityHolder implements ViewHolder {

        public ImageView dish_image;
        public TextView name;
        public View remark_sp;
        public TextView remark;
        public TextView price_rmb;
        public TextView price;
        public TextView count_unit;
        public TextView count;
        public View list_entity;
        public TextView price_unit;
    }

    public static class Holder implements ViewHolder {

        public View btn_close_intl_get_dish;
        public ListView dish_list;
        public View re_select_people_number_btn;
        public TextView people_number;
        public TextView total_price;
    }

    /**
     * Shows the dishes of one proposal with name, price, unit, count and image.
     */
    public static class IntelligentDishListAdapter extends BaseAdapter {
        private List<TakeDishInfo> dishInfos = new ArrayList<>();
        private Activity mActivity;

        public IntelligentDishListAdapter(Activity activity) {
            this.mActivity = activity;
        }

        @Override
        public int getCount() {
            return dishInfos.size();
        }

        @Override
        public TakeDishInfo getItem(int position) {
            return dishInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public List<TakeDishInfo> getTakeDishInfoList() {
            // Returns a new list, so callers can change it without affecting what the adapter
            // displays.
            return new ArrayList<>(dishInfos);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EntityHolder entityHolder;
            // Rows are recycled: a new row stores its holder in the view tag, and a reused row
            // reads the holder back from it.
            if (convertView == null) {
                convertView = View.inflate(mActivity, R.layout.core_dialog_cpff_intelligent_list_entity, null);
                entityHolder = ViewHolderUtils.initViewHolder(convertView, EntityHolder.class);
                convertView.setTag(entityHolder);
            } else {
                entityHolder = (EntityHolder) convertView.getTag();
            }
            TakeDishInfo info = getItem(position);
            entityHolder.name.setText(info.getName());
            entityHolder.price.setText(BigDecimalDisplay.toString(info.getPrice()));
            // The unit is shown after a slash beside the price, and again beside the count.
            entityHolder.price_unit.setText(String.format("/%s", info.getUnitStr()));
            entityHolder.count.setText(String.valueOf(info.getCount()));
            entityHolder.count_unit.setText(info.getUnitStr());
            setDishImage(entityHolder.dish_image, info.getDishNO());
            return convertView;
        }

        /**
         * The default image is shown first, then a fresh token is put in the view tag. A read that
         * finishes after the row was recycled finds a different token and is ignored, so a late
         * bitmap cannot land on another dish. A null bitmap keeps the default image.
         */
        private void setDishImage(final ImageView image, String dishNO) {
            DishDefaultImageTool.set(image);
            final Object token = new Object();
            image.setTag(token);
            DishImageHandler.read(dishNO, new UtilCallback() {
                @Override
                public void callback(Object o) {
                    if (image.getTag() != token) {
                        return;
                    }
                    Bitmap bitMap = (Bitmap) o;
                    if (bitMap == null) {
                        DishDefaultImageTool.set(image);
                    } else {
                        image.setImageBitmap(bitMap);
                    }
                }
            });
        }

        public void clear() {
            dishInfos.clear();
        }

        public boolean hasData() {
            return dishInfos != null && dishInfos.size() > 0;
        }

        /**
         * Replaces the contents and notifies the list; setPackageTakeDishs in the dialog notifies
         * a second time.
         */
        public void setPackageTakeDishs(PackageTakeDishs packageTakeDishs) {
            dishInfos.clear();
            dishInfos.addAll(packageTakeDishs.list);
            notifyDataSetChanged();
        }
    }

    public interface LoadPeopleNumberCallback {
        void callback(PeopleNumber[] list);
    }

    /**
     * Returns cached counts right away when present. Otherwise it collects the distinct RS values
     * above zero from both the temporary and the stored packages, sorts them ascending, and labels
     * each with 人. For example, temporary counts {4, 2} and stored counts {4, 6} give 2人, 4人 and
     * 6人. Only the first load shows a progress dialog.
     */
    private static void getPeopleNumberList(final Activity mActivity, final LoadPeopleNumberCallback callback) {
        if (mSupportPeopleNumber == null) {
            new AsyncTask<Void, Void, PeopleNumber[]>() {
                AbProgressDialog progressDialog;

                @Override
                protected void onPreExecute() {
                    progressDialog = AbProgressDialog.show(mActivity, null, "加载中...");
                }

                @Override
                protected PeopleNumber[] doInBackground(Void... voids) {
                    List<TempPackage> dbTmpPackages = DBInterface.readNeedByWhere(TempPackage.class, "RS", "RS>?", "0");
                    HashSet<Integer> peopleNumberHashSet = new HashSet<>();
                    for (TempPackage dbTmpPackage : dbTmpPackages) {
                        peopleNumberHashSet.add(dbTmpPackage.RS);
                    }
                    List<IOrderPackage> iOrderPackages = DBInterface.readNeedByWhere(IOrderPackage.class, "RS", "RS>?", "0");
                    for (IOrderPackage iOrderPackage : iOrderPackages) {
                        // Stored package counts are reduced to int so they merge into the same set
                        // as the temporary ones.
                        peopleNumberHashSet.add(iOrderPackage.getRS().intValue());
                    }
                    ArrayList<Integer> ks = new ArrayList<>();
                    for (Integer integer : peopleNumberHashSet) {
                        ks.add(integer);
                    }
                    Collections.sort(ks);

                    PeopleNumber[] peopleNumbersRet = new PeopleNumber[ks.size()];
                    for (int i = 0; i < ks.size(); i++) {
                        peopleNumbersRet[i] = new PeopleNumber(ks.get(i), ks.get(i) + "人");
                    }
                    return peopleNumbersRet;
                }

                @Override
                protected void onPostExecute(PeopleNumber[] peopleNumbers) {
                    progressDialog.cancel();
                    mSupportPeopleNumber = peopleNumbers;
                    callback.callback(mSupportPeopleNumber);
                }
            }.execute();
        } else {
            callback.callback(mSupportPeopleNumber);
        }
    }

    /**
     * Grid item ids are the array indexes as strings, so the selected index maps straight back to
     * numbers[which].value.
     */
    private static void showSelectPeopleNumberDialog(final Activity activity, final UtilCallback<Integer> callback) {
        getPeopleNumberList(activity, new LoadPeopleNumberCallback() {
            @Override
            public void callback(final PeopleNumber[] numbers) {
                List<AlertUtil.GirdItem> girdItems = new ArrayList<>();
                for (int i = 0; i < numbers.length; i++) {
                    girdItems.add(new AlertUtil.GirdItem("" + i, numbers[i].text));
                }
                // Registers styling for the next dialog that is built and removes it in finally,
                // so the title, padding and close button apply only to this grid, even if showing
                // it throws.
                AlertDialog.BeforeCreateCallback callback1 = AlertDialog.addBeforeCreateCallback(
                        new AlertDialog.BeforeCreateCallback() {
                            @Override
                            public void callback(AlertDialog.Builder builder) {
                                builder.setDialogPadding(15);
                                builder.setContentPadding(0, 10, 0, 0);

                                builder.setTitle("请选择就餐人数", 26, null, null);
                                builder.setTitleRightButton(RUtils.getString(R.string.fa_times_circle), 48, RUtils.getColor(R.color.gray1), FontInfo.Awesome, null);
                            }
                        });
                try {
                    AlertUtil.selectItemGird((ExActivity) activity, null, girdItems, 4, 20, 100, true, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PeopleNumber peopleNumber = numbers[which];
                            callback.callback(peopleNumber.value);
                            DialogUtils.Cancel(dialog);
                        }
                    }, new AlertUtil.GirdItemViewCreatedCallback() {
                        @Override
                        public void callback(AlertUtil.GirdItem girdItem, View view, TextView icon, TextView text) {
                            // Empty grid items get the disabled background, and the others get the
                            // selectable one.
                            view.setBackgroundResource(girdItem.isEmpty() ? R.drawable.bg_iorder_block_disable_v2 : R.drawable.bg_iorder_block_selector_v2);
                            text.setTextSize(18);
                        }
                    });
                } finally {
                    AlertDialog.removeBeforeCreateCallback(callback1);
                }
            }
        });
    }

}
