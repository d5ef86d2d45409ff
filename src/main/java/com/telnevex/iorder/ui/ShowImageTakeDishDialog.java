/*
 * Shows a full-screen dialog with a swipeable slider of dish pictures and an ordering panel for
 * the dish in view. The panel's changes go to the caller's OnChangedListener after a short delay.
 * The dishes come from a static list shared by every dialog. That list is loaded once through the
 * category loader, and callers that arrive during the load are queued until it finishes; onCreate
 * waits on it before building the slider. The Builder setters must run before show(), because
 * onCreate and the page handlers read the dish number, bill number and listener they set. While
 * attached, the dialog closes on a send-success event and keeps a selected-count badge up to date.
 */
package com.telnevex.iorder.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.event.OnSendDishesSuccessEvent;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.FileUtils;
import com.telnevex.core.utils.RUtils;
import com.telnevex.core.utils.TagRunnable;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.db.DishGroup;
import com.telnevex.iorder.db.TakeDishInfo;
import com.telnevex.iorder.db.TcDish;
import com.telnevex.iorder.dialog.AbDialog;
import com.telnevex.iorder.dialog.TakeDishDetailHandler;
import com.telnevex.iorder.dialog.TakeDishDetailHanlderBigImage;
import com.telnevex.iorder.tool.DishDefaultImageTool;
import com.telnevex.iorder.ui.adapter.DishListItem;
import com.telnevex.iorder.ui.fragment.CpffSettingFragment;
import com.telnevex.iorder.ui.handler.CpffCategoryLoader;
import com.telnevex.iorder.ui.handler.CpffDishListLoader;
import com.telnevex.iorder.ui.handler.CpffMineDishListHandler;
import com.telnevex.iorder.ui.handler.DishImageHandler;
import com.telnevex.iorder.ui.handler.DishListDataHandler;
import com.telnevex.iorder.ui.handler.TakeDishManager;
import com.telnevex.iorder.ui.silder.MySliderView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ShowImageTakeDishDialog extends AbDialog {

    /**
     * Shared cache of dishes that have an image. Null means not loaded or cleared; it is non-null
     * but may still be empty while a load is in progress.
     */
    static List<DishListItem> mDishImageList;
    /**
     * Callbacks waiting on the load in progress. It is non-null only from the first queued request
     * until that load's result is handled, which is how callers tell "loading" from "loaded".
     */
    private static List<UtilCallback<Void>> sPendingCallbacks;

    Holder mHolder;
    private String mFirstShowDishNo;
    private String mBillNo;
    private TakeDishDetailHandler mTakeDishDetailHandler;
    private ExActivity mActivity;
    private OnChangedListener mOnChangedListener;
    private File mNoImageFile;
    private DishListItem mCurrentSelected;
    private boolean mShowMineDishListBtn = false;
    private TakeDishDetailHanlderBigImage mBigImageDishDetailHandler;
    private boolean isFullScreenImageModel = false;
    //普通的商品详情点菜回调
    private TakeDishDetailHandler.OnCountChangedListener mOnCountChangedListener = new TakeDishDetailHandler.OnCountChangedListener() {
        @Override
        public void onChanged() {
            // Reports the edited detail 50 ms later, through saveCurrentTakeDishInfo.
            saveCurrentTakeDishInfo(50);
        }
    };

    private CpffMineDishListHandler.MineDishCountChangedListener mineDishCountChangedListener = new CpffMineDishListHandler.MineDishCountChangedListener() {
        @Override
        public void onChanged(BigDecimal totalSelectCount, BigDecimal totalCount) {
            // Drives the badge: a total of 3 shows "3" and makes the badge visible, while zero or
            // less empties and hides it.
            if (totalSelectCount.compareTo(BigDecimal.ZERO) > 0) {
                mHolder.mine_dish_count_tip.setText(BigDecimalDisplay.toString(totalSelectCount));
                mHolder.mine_dish_count_tip.setVisibility(View.VISIBLE);
            } else {
                mHolder.mine_dish_count_tip.setText("");
                mHolder.mine_dish_count_tip.setVisibility(View.GONE);
            }
        }
    };

    /**
     * The normal detail panel is laid out with 3 cook-way columns and 8 dp spacing. The big-image
     * handler is built here in every mode, but onCreate only wires it up in full-screen mode.
     */
    private ShowImageTakeDishDialog(ExActivity context, int theme) {
        super(context, theme);
        mActivity = context;
        mTakeDishDetailHandler = new TakeDishDetailHandler(this);
        mTakeDishDetailHandler.setCookWayNumColumns(3);
        mTakeDishDetailHandler.setCookWayItemSpacingDp(8);
        mBigImageDishDetailHandler = new TakeDishDetailHanlderBigImage(this);
    }

    //初始化时加载图片
    public synchronized static void loadDishImageList() {
        // No-op callback, for callers that only want the load started.
        loadDishImageList(new UtilCallback<Void>() {
            @Override
            public void callback(Void obj) {
            }
        });
    }

    public synchronized static void loadDishImageList(final UtilCallback<Void> loadFinishedCallback) {
        // The list is assigned before the loader runs, so a call during loading starts no second
        // load and gets its callback when that load finishes.
        if (null == mDishImageList) {
            mDishImageList = new ArrayList<>();
            final List<DishListItem> loadingList = mDishImageList;
            if (null == sPendingCallbacks) sPendingCallbacks = new ArrayList<>();
            sPendingCallbacks.add(loadFinishedCallback);
            //获取菜品列表数据
            CpffCategoryLoader.load(null, null, new UtilCallback() {
                @Override
                public void callback(Object o) {
                    List<UtilCallback<Void>> callbacks;
                    synchronized (ShowImageTakeDishDialog.class) {
                    if (mDishImageList != loadingList) return;
                    // The loader result is taken to be a list of DishGroup.
                    List<DishGroup> dishGroups = (List<DishGroup>) o;
                    for (DishGroup dishGroup : dishGroups) {
                        List<DishListItem> dishListItems = CpffDishListLoader.get(dishGroup);
                        for (DishListItem dishListItem : dishListItems) {
                            if (DishImageHandler.has(dishListItem.getDishNO())) {
                                // Only dishes with a stored image are kept, and TcDish items are
                                // excluded.
                                if (!(dishListItem instanceof TcDish)) {
                                    loadingList.add(dishListItem);
                                }
                            }
                        }
                    }
                    // The callbacks are taken and cleared under the lock but run outside it. A
                    // callback that calls loadDishImageList again therefore sees a loaded list
                    // with no queue and is called at once.
                    callbacks = sPendingCallbacks;
                    sPendingCallbacks = null;
                    }
                    for (UtilCallback<Void> callback : callbacks) {
                        callback.callback(null);
                    }
                }
            });
        } else if (null != sPendingCallbacks) {
            sPendingCallbacks.add(loadFinishedCallback);
        } else {
            loadFinishedCallback.callback(null);
        }
    }

    /**
     * Drops the cache and starts a fresh load with no completion callback.
     */
    static void reLoadDishImageList() {
        clearCache();
        loadDishImageList();
    }

    public synchronized static void clearCache() {
        // Emptying the list before nulling it also empties the list object held by any in-flight
        // loader or open reference.
        if (null != mDishImageList) mDishImageList.clear();
        mDishImageList = null;
    }

    /**
     * Returns true as soon as a load has been started, even if it hasn't finished, so the list may
     * still be empty. The first call only starts the load and shows a toast.
     */
    public static boolean loadData(ExActivity context) {
        if (mDishImageList == null) {
            loadDishImageList();
            AlertUtil.toast("图片加载中，请稍后再试！");
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iorder_show_image_v2);
        // The Holder fields are filled from the layout here. Everything below uses mHolder, so
        // this must come before them.
        mHolder = InjectHandler.init(this, Holder.class);
        DishDefaultImageTool.set(mHolder.image);
        mHolder.v_round_image_fg.setVisibility(View.VISIBLE);
        // The count listener is attached only after the handler reports that it has been created.
        mTakeDishDetailHandler.onCreateHandler(mHolder.rl_detail_info, new UtilCallback() {
            @Override
            public void callback(Object obj) {
                mTakeDishDetailHandler.setOnCountChangedListener(mOnCountChangedListener);
            }
        });
        //是否是全屏展示模式
        isFullScreenImageModel = CpffSettingFragment.cpff_show_bigImg_full_screen();
        if (isFullScreenImageModel) {
            mBigImageDishDetailHandler.onCreateHandler(mHolder.rl_dish_detail_info_bigImage);
            mBigImageDishDetailHandler.setOnCountChangeListener(mOnCountChangedListener);
        }
        // Runs at once if the list is already loaded; otherwise it runs from the loader's
        // completion.
        loadDishImageList(new UtilCallback<Void>() {
            @Override
            public void callback(Void obj) {
                onCreateLoadDishImageList();
            }
        });
    }


    private void onCreateLoadDishImageList() {
        // The first dish is looked up by mFirstShowDishNo. If nothing is found, onDishSelected
        // receives null and only clears mCurrentSelected.
        final Dish showImageDish = DishListDataHandler.findDishByBH(mFirstShowDishNo);
        initFullScreenModel();
        //恢复点菜和展示是否可选等状态
        onDishSelected(showImageDish);
        // An empty list shows the no-image panel and skips the slider, so the page handlers never
        // run.
        if (mDishImageList.isEmpty()) {
            mHolder.rl_no_image.setVisibility(View.VISIBLE);
            mHolder.rl_image.setVisibility(View.GONE);
        } else {
            mHolder.rl_image.setVisibility(View.VISIBLE);
            mHolder.rl_no_image.setVisibility(View.GONE);
            initSilder();
        }
        if (mShowMineDishListBtn) {
            mHolder.mine_dish_list_btn_c.setVisibility(View.VISIBLE);
        } else {
            mHolder.mine_dish_list_btn_c.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is paired with the unregister calls in onDetachedFromWindow.
        EventBus.getDefault().register(this);
        CpffMineDishListHandler.addMineDishCountChangedListener(mineDishCountChangedListener);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSendDishesSuccess(OnSendDishesSuccessEvent onSendDishesSuccessEvent) {
        if (isShowing()) {
            cancel();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
        CpffMineDishListHandler.removeMineDishCountChangedListener(mineDishCountChangedListener);
    }

    /**
     * Adds one slide per cached dish, in list order, so a slider position is also an index into
     * mDishImageList. It then jumps to the requested dish after 200 ms.
     */
    public void initSilder() {
        // 先加dish列表
        int firstShowDishPosition = 0;
        for (int i = 0; i < mDishImageList.size(); i++) {
            DishListItem dish = mDishImageList.get(i);
            String dishNO = dish.getDishNO();
            // mFirstShowDishNo must be non-null. If the number repeats, the last match wins; if it
            // never matches, index 0 is used.
            if (mFirstShowDishNo.equals(dishNO)) {
                firstShowDishPosition = i;
            }
            File file = DishImageHandler.getFile(dishNO, "max");
            // A dish with no "max" image file falls back to the shared placeholder file.
            if (file == null) {
                // 如果file为空，那么使用默认的“没有图片”文件
                file = getNoImageFile();
            }

            MySliderView mySliderView = new MySliderView(mActivity);
            mySliderView.image(file).setScaleType(BaseSliderView.ScaleType.CenterCrop).setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                @Override
                public void onSliderClick(BaseSliderView baseSliderView) {
                }
            });

            mHolder.slider.addSlider(mySliderView);
        }

        mHolder.slider.setPresetTransformer(SliderLayout.Transformer.Default);
        // Auto-cycling is off, so pages change only by swipe or by the previous/next buttons.
        mHolder.slider.stopAutoCycle();
        mHolder.slider.addOnPageChangeListener(new ViewPagerEx.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                //保存上一个点菜信息
                saveCurrentTakeDishInfo(400);
                // Looks up the dish at that index; this works because the slides were added in
                // list order.
                DishListItem dish = mDishImageList.get(position);
                onDishSelected(dish);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        final int firstShowIndex = firstShowDishPosition;
        ExApplication.postDelayed(new Runnable() {
            @Override
            public void run() {
                mHolder.slider.setCurrentPosition(firstShowIndex, true);
                // At index 0 the detail is saved explicitly, with the same 400 ms delay that
                // onPageSelected uses.
                if (firstShowIndex == 0) {
                    saveCurrentTakeDishInfo(400);
                }
                final DishListItem dish = mDishImageList.get(firstShowIndex);
                onDishSelected(dish);
                File file = DishImageHandler.getFile(dish.getDishNO(), "max");
                if (file != null) {
                    // Loads the large image into the overlay ImageView, then hides the image panel
                    // 1000 ms after the read returns. This only happens when the first dish has an
                    // image file.
                    DishImageHandler.read(dish.getDishNO(), "max", new UtilCallback() {
                        @Override
                        public void callback(Object obj) {
                            Bitmap bitmap = (Bitmap) obj;
                            if (bitmap != null) {
                                mHolder.image.setImageBitmap(bitmap);
                            }
                            ExApplication.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mHolder.rl_image.setVisibility(View.GONE);
                                }
                            }, 1000);
                        }
                    });
                }
            }
        }, 200);
    }


    //保存当前的点菜详情
    final void saveCurrentTakeDishInfo(int delayed) {
        // Reads from whichever panel is active: the big-image handler in full-screen mode,
        // otherwise the normal one.
        TakeDishInfo takeDishInfo;
        if (isFullScreenImageModel) {
            takeDishInfo = mBigImageDishDetailHandler.getTakeDishDetail();
        } else {
            takeDishInfo = mTakeDishDetailHandler.getTakeDishDetail();
        }
        // The TagRunnable holds the TakeDishInfo read now, so the listener gets this snapshot even
        // though it runs later. Callers use delays of 50, 100 and 400 ms.
        ExApplication.postDelayed(new TagRunnable<TakeDishInfo>(takeDishInfo) {
            @Override
            public void run() {
                mOnChangedListener.onChanged(getTag());
            }
        }, delayed);
    }

    /**
     * Binds the detail panel, and in full-screen mode the big-image panel too, to the dish. A null
     * item only clears mCurrentSelected.
     */
    final void onDishSelected(DishListItem dishListItem) {
        mCurrentSelected = dishListItem;
        if (dishListItem != null) {
            // 把图片与数据关联
            TakeDishInfo takeDishInfo = TakeDishManager.findTakeDishInfo(mBillNo, dishListItem.getDishNO());
            // 如果takeDishInfo为空说明这道菜还未点，那么新建一个TakeDishInfo用于显示
            if (takeDishInfo == null && dishListItem instanceof Dish) {
                // A dish not yet ordered on this bill is shown from a new TakeDishInfo with count
                // zero, tied to mBillNo. A non-Dish item with no record reaches the error alert.
                takeDishInfo = TakeDishInfo.convertFromDish((Dish) dishListItem);
                takeDishInfo.setBillNO(mBillNo);
                takeDishInfo.setCount(BigDecimal.ZERO);
            }
            // 如果takeDishInfo仍然为null，说明出问题了，给出提示
            if (takeDishInfo == null) {
                AlertUtil.alert(getActivity(), "数据错误，请重试！");
            } else {
                // In the normal panel, notes can be entered, cook-way remarks are shown, the
                // picture is hidden, the count may go down to zero and the wait flag is shown.
                mTakeDishDetailHandler.setCanInputNote(true)
                        .setHideCookWayRemark(false)
                        .setShowImage(false)
                        .setCanSubToZero(true)
                        .setDishListItem(takeDishInfo)
                        .setShowWaitFlag(true)
                        .refreshForDish();
                if (isFullScreenImageModel) {
                    mBigImageDishDetailHandler.setDishListItem(takeDishInfo)
                            .refreshForDish();
                }
            }
        }
    }

    private void initFullScreenModel() {
        if (isFullScreenImageModel) {
            mHolder.rl_detail_info.setVisibility(View.GONE);
            mHolder.rl_dish_detail_info_bigImage.setVisibility(View.VISIBLE);
        } else {
            mHolder.rl_detail_info.setVisibility(View.VISIBLE);
            mHolder.rl_dish_detail_info_bigImage.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the placeholder file once per dialog by copying the bundled asset into the external
     * cache, or into files/cache if there is none. It throws a RuntimeException if the folder
     * can't be made or the copy fails.
     */
    private File getNoImageFile() {
        if (mNoImageFile == null) {
            File cacheDir = mActivity.getExternalCacheDir();
            if (cacheDir == null) {
                // 如果外存不可用，使用内存
                cacheDir = new File(mActivity.getFilesDir(), "cache");
            }
            String assertFileName = "no_dish_image.jpg";
            File file = new File(cacheDir, assertFileName);
            // A file copied earlier is reused, so the copy happens only on the first use on the
            // device.
            if (!file.exists()) {
                if (!cacheDir.exists()) {
                    if (!cacheDir.mkdirs()) {
                        throw new RuntimeException("can not create cache dir");
                    }
                }

                try {
                    InputStream is = mActivity.getAssets().open(assertFileName);
                    FileUtils.copyInputStreamToFile(is, file);
                    is.close();
                } catch (IOException e) {
                    throw new RuntimeException("copy no_dish_image failure(" + e.getMessage() + ")");
                }
            }

            mNoImageFile = file;
        }

        return mNoImageFile;
    }

    private void onKeyBackClicked() {
        on_btn_close_click();
    }

    /**
     * Back is handled like the close button, so the current detail is saved before the dialog
     * closes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onKeyBackClicked();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void on_tv_pre_dish_click() {
        // Animated moves fire onPageSelected, which saves the previous dish and shows the new one.
        mHolder.slider.movePrevPosition(true);
    }

    public void on_tv_next_dish_click() {
        mHolder.slider.moveNextPosition(true);
    }

    public void on_mine_dish_list_btn_click() {
        // The activity is opened only while the dialog still has an owning activity. It gets 100
        // dp margins and the same slide-in animation for enter and exit.
        final Activity activity = getActivity();
        if (null != activity) {
            Intent recordCameraIntent = new Intent();
            recordCameraIntent.putExtra("contentMarginTopDp", 100);
            recordCameraIntent.putExtra("arrowMarginRightDp", 100);
            recordCameraIntent.setClass(activity, CpffMineDishListActivity.class);
            activity.startActivity(recordCameraIntent);
            activity.overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_in_from_top);
        }
    }

    public void on_btn_close_click() {
        mHolder.slider.stopAutoCycle();
        // The save is posted with a 100 ms delay, so the listener is called after cancel() has
        // run.
        saveCurrentTakeDishInfo(100);
        cancel();
    }

    /**
     * Gets the TakeDishInfo of the dish that was just edited or left.
     */
    public static interface OnChangedListener {
        void onChanged(TakeDishInfo takeDishInfo);
    }

    /**
     * The setters write straight into the dialog's fields. Call them before show(), since onCreate
     * reads them.
     */
    public static class Builder {
        private ShowImageTakeDishDialog dialog;

        public Builder(ExActivity context) {
            // The full-screen transparent theme is looked up by its resource name.
            dialog = new ShowImageTakeDishDialog(context, RUtils.getRStyleID("Theme_CPFF_Light_Transparent_Fullscreen"));

        }

        public Builder setShowDishNo(String dishNo) {
            dialog.mFirstShowDishNo = dishNo;

            return this;
        }

        public Builder setBillNo(String billNo) {
            dialog.mBillNo = billNo;
            // The bill number goes both to the dialog, for lookups, and to the normal detail
            // handler.
            dialog.mTakeDishDetailHandler.setBillNo(billNo);
            return this;
        }

        public Builder setShowMineDishListBtn(boolean showFlag) {
            dialog.mShowMineDishListBtn = showFlag;
            return this;
        }

        public Builder show() {
            dialog.show();
            return this;
        }

        public Builder setOnChangedListener(OnChangedListener onChangedListener) {
            dialog.mOnChangedListener = onChangedListener;

            return this;
        }
    }

    public static class Holder implements VHolder {
        public ImageView image;
        public SliderLayout slider;
        public View ll_slider;
        public View rl_no_image;
        public View rl_image;
        public View rl_detail_info;

        @VInjectClick
        public View btn_close;

        @VInjectClick
        public View tv_pre_dish;

        @VInjectClick
        public View tv_next_dish;

        @VInjectClick
        public View mine_dish_list_btn;
        public View mine_dish_list_btn_c;
        public TextView mine_dish_count_tip;
        public View v_round_image_fg;
        public RelativeLayout rl_dish_detail_info_bigImage;
    }
}
