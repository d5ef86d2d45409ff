/*
 * Runs the self-service ordering screen of the balance mode: the constructor binds the views into
 * a Holder, hides the normal ordering controls, starts the timer handler, the clock and the ad
 * slider, and loadData then fills titles and buttons from the SystemParam. A guest's order starts
 * at on_ss_start_dish_btn_click, which checks the table, looks up its bill, asks for the people
 * count, the card and maybe a phone number, opens the table and hands over to
 * CpffSelfServiceActivity through intoBillInfo. Server calls go through one operator Session that
 * getOperatorSession builds from the settings. openTable stores the customer and table in fields
 * that onGetPeopleCount reads later, so those two must run in that order.
 */
package com.telnevex.iorder.ui.handler;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.activity.ExitActivity;
import com.telnevex.core.event.OnSettingBtnShowEvent;
import com.telnevex.core.remote.HostTime;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.db.BillInfo;
import com.telnevex.iorder.db.SystemParam;
import com.telnevex.iorder.dialog.AbProgressDialog;
import com.telnevex.iorder.dialog.AlertDialog;
import com.telnevex.iorder.dto.VipCustomer;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.DescriptionGoneAnimation;
import com.telnevex.iorder.model.OpenBillInfo;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.ui.CpffMainActivity;
import com.telnevex.iorder.ui.CpffSelfServiceActivity;
import com.telnevex.iorder.ui.CpffSelfServiceBillDishListActivity;
import com.telnevex.iorder.ui.CpffSelfServiceCustomerCardActivity;
import com.telnevex.iorder.ui.CpffSelfServiceCustomerTelephoneActivity;
import com.telnevex.iorder.ui.CpffSelfServiceOperatorActivity;
import com.telnevex.iorder.ui.CpffSelfServicePeopleCountActivity;
import com.telnevex.iorder.ui.ParamsUtilCallback;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.ui.UtilCheckBillInfo;
import com.telnevex.iorder.ui.UtilOpenDishTable;
import com.telnevex.iorder.ui.UtilReadYHKNumber;
import com.telnevex.iorder.ui.fragment.CpffSettingFragment;
import com.telnevex.iorder.utils.CardFocusUtil;
import com.telnevex.iorder.utils.HttpAsyncTask;
import com.telnevex.os.AsyncTask;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 余额方式的自助点餐
 */
public class CpffMainDishListHandlerSelfServiceBalance extends CpffMainDishListHandler {

    /**
     * Shared formatter for the clock text: two-digit month, day, full weekday name and 24-hour
     * HH:mm, with the Chinese month and day marks between them. Its finest unit is the minute, so
     * a per-minute refresh is enough to keep it current.
     */
    private final static SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 EEEE HH:mm");
    /**
     * Request code that onActivityResult matches, with RESULT_OK, to read the "input_text" extra
     * as a card number.
     */
    private static final int REQ_READ_CARD_NUMBER = 128;
    /**
     * Request code that onActivityResult matches, with RESULT_OK, to read the "people_count"
     * extra.
     */
    private static final int REQ_READ_PEOPLE_COUNT = 129;
    /**
     * Created in the constructor around the self-service container; its onCreate runs once there
     * and its onResume on every onResume of this handler.
     */
    private CpffSelfServiceTimerHandler mTimerHandler;
    /**
     * Last SystemParam passed to loadData; null until then, and the customer-request, self-pay and
     * call-waiter handlers return early while it is null.
     */
    private SystemParam mSystemParam;
    /**
     * Cached operator session; read only through getOperatorSession, which replaces it when it is
     * null or no longer logged in.
     */
    private Session mOperatorSession;
    /**
     * Views bound by the constructor; also used by the EventBus handler to re-evaluate the pay
     * buttons.
     */
    private Holder holder;

    /**
     * Builds the balance-mode screen; the timer handler, clock and slider start here, so they run
     * once per handler instance.
     */
    public CpffMainDishListHandlerSelfServiceBalance(ExActivity activity) {
        setActivity(activity);

        View content = activity.getWindow().getDecorView();
        View layout = content.findViewById(R.id.cpff_self_service_mode_balance);
        // Binds the Holder fields within the balance-mode layout first; the add call below then
        // resolves more fields against the whole decor view into the same holder instance.
        holder = InjectHandler.init(this, layout, Holder.class);
        holder = InjectHandler.add(this, content, Holder.class, holder);

        // Hides the normal ordering controls (category, intelligent call, my-dish list, settings,
        // top and bottom bars, category list) and shows the self-service container and the
        // call-waiter pay button.
        holder.dish_category_btn.setVisibility(View.GONE);
        holder.intelligent_call_dish_btn.setVisibility(View.GONE);
        holder.mine_dish_list_btn_c.setVisibility(View.GONE);
        holder.top_bar_left_title.setVisibility(View.VISIBLE);

        holder.cpff_setting_btn.setVisibility(View.GONE);
        holder.self_service_mode.setVisibility(View.VISIBLE);

        // The customer-request button starts hidden; loadData shows it only when the param has a
        // non-empty request type.
        holder.ss_customer_request_btn.setVisibility(View.GONE);
        holder.top_bar_container.setVisibility(View.GONE);
        holder.bottom_bar_container.setVisibility(View.GONE);
        holder.ss_call_waiter_pay_btn.setVisibility(View.VISIBLE);

        holder.dish_category_list_box.setVisibility(View.GONE);

        mTimerHandler = new CpffSelfServiceTimerHandler(activity, holder.self_service_mode);
        mTimerHandler.onCreate();
        initTimer(activity, holder.tv_timer);
        initSilder(activity, holder.slider, holder.rl_no_image);
    }

    /**
     * Shows the clock at once and then refreshes it on every ACTION_TIME_TICK broadcast, which the
     * system sends once a minute. The first text uses the device clock via new Date(), while each
     * tick uses HostTime.currentTimeMillis.
     */
    static void initTimer(final ExActivity activity, final TextView tv_timer) {
        tv_timer.setText(sdf.format(new Date()));
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                tv_timer.setText(sdf.format(new Date(HostTime.currentTimeMillis())));
            }
        }, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    /**
     * Always shows the clock first, then may hide it. It is hidden only when
     * HostTime.currentHostTimeMillis is negative, a param is given, and the device clock differs
     * from param.getWorkDateTime by more than 12 hours.
     */
    static void checkAndShowTime(SystemParam param, TextView tv_timer) {
        tv_timer.setVisibility(View.VISIBLE);
        tv_timer.setText(sdf.format(new Date(HostTime.currentTimeMillis())));
        if (HostTime.currentHostTimeMillis() < 0 && param != null) {
            long workDateTime = param.getWorkDateTime();
            // 12 * 3600 * 1000 = 43,200,000 ms. With the device clock 13 hours past the work date
            // time the difference is 46,800,000 ms and the clock is hidden; at 11 hours it stays
            // visible.
            long _12hour = 12 * 3600 * 1000L;
            if (Math.abs(System.currentTimeMillis() - workDateTime) > _12hour) {
                tv_timer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Loads the ad image URLs asynchronously and fills the slider from the callback. A null or
     * empty list shows the no-image view instead. The slider is set to INVISIBLE rather than GONE,
     * so it keeps its place in the layout.
     */
    public static void initSilder(final ExActivity activity, final SliderLayout sliderShow, final View rl_no_image) {
        AdImagesLoader.loadUrls(activity, new UtilCallback<List<String>>() {
            @Override
            public void callback(List<String> urls) {
                if (urls == null || urls.isEmpty()) {
                    rl_no_image.setVisibility(View.VISIBLE);
                    sliderShow.setVisibility(View.INVISIBLE);
                } else {
                    rl_no_image.setVisibility(View.INVISIBLE);
                    sliderShow.setVisibility(View.VISIBLE);
                    // One TextSliderView per URL, center-cropped, in the order the loader returned
                    // them.
                    for (String url : urls) {
                        TextSliderView textSliderView = new TextSliderView(activity);
                        textSliderView
                                .image(url)
                                .setScaleType(BaseSliderView.ScaleType.CenterCrop)//缩放
                                .setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                                    @Override
                                    public void onSliderClick(BaseSliderView baseSliderView) {
                                    }
                                });

                        sliderShow.addSlider(textSliderView);
                    }
                    sliderShow.setPresetTransformer(SliderLayout.Transformer.Default);
                    sliderShow.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
                    sliderShow.setCustomAnimation(new DescriptionGoneAnimation());
                    // Each slide stays for 8000 ms, i.e. 8 seconds, before the slider moves on.
                    sliderShow.setDuration(8000);
                    sliderShow.addOnPageChangeListener(new ViewPagerEx.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                        }

                        @Override
                        public void onPageSelected(int position) {

                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {

                        }
                    });
                }
            }
        });
    }

    /**
     * Looks up the bill of the configured self-service table with errors ignored and always opens
     * the operator screen, passing the bill or null when none was found.
     */
    public static void on_ss_operator_btn_click(final ExActivity activity, Session session) {
        String tableNO = CpffSettingFragment.get_cpff_self_service_table_no();
        CpffMainDishListHandlerSelfServiceUtil.checkAndSelectBillIgnoreError(activity, session, tableNO, new UtilCallback<BillInfo>() {
            @Override
            public void callback(BillInfo billInfo) {
                if (billInfo != null) {
                    CpffSelfServiceOperatorActivity.into(activity, billInfo);
                } else {
                    CpffSelfServiceOperatorActivity.into(activity, null);
                }
            }
        });
    }

    /**
     * Sets the button text only when the comma-separated request types hold exactly one item. For
     * example, "A" sets the text to "A", while "A,B" splits into two items and leaves the text
     * unchanged.
     */
    public static void setCustomerRequestBtnText(TextView tv_customer_request_btn, String realTimeCustomerRequestType) {
        if (StringUtil.isNotEmpty(realTimeCustomerRequestType)) {
            String[] items = realTimeCustomerRequestType.split(",");
            if (items.length == 1) {
                tv_customer_request_btn.setText(items[0]);
            }
        }
    }

    /**
     * Splits the configured request types on commas. With more than one item it shows a picker and
     * sends the chosen item. With one item it sends that item directly. An empty setting only
     * shows a toast.
     */
    public static void on_customer_request_btn_click(final ExActivity activity, SystemParam param) {
        String requestStr = param.getRealTimeCustomerRequestType();
        if (StringUtil.isNotEmpty(requestStr)) {
            final String[] items = requestStr.split(",");
            if (items.length > 1) {
                AlertDialog.createBuilder(activity)
                        .setTitle("请选择")
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String item = items[which];
                                realTimeCustomerRequest(activity, item);
                            }
                        })
                        .setPositiveButton("取消", null)
                        .show();
            } else {
                realTimeCustomerRequest(activity, items[0]);
            }
        } else {
            AlertUtil.toast("无内容");
        }
    }

    /**
     * Sends one request type for the configured table with a null session, showing a progress
     * dialog while it runs.
     */
    private static void realTimeCustomerRequest(final ExActivity activity, final String item) {
        String tableNO = CpffSettingFragment.get_cpff_self_service_table_no();
        final AbProgressDialog dialog = AbProgressDialog.show(activity, null, "发送中...");

        new AsyncTask<Void, Void, HttpResult<String>>() {
            @Override
            protected HttpResult<String> doInBackground(Void... voids) {
                return HttpAccess.realTimeCustomerRequest(null, tableNO, item);
            }

            @Override
            protected void onPostExecute(HttpResult<String> httpResult) {
                // Closes the progress dialog before any alert, on success and on failure alike.
                dialog.cancel();

                // After a successful transport the XML head's ResultMsg is shown whatever the head
                // reports; otherwise the transport message is shown.
                if (httpResult.isSuccess()) {
                    XMLHead xmlHead = XMLHead.parse(httpResult.getData());
                    AlertUtil.alert(activity, xmlHead.ResultMsg);
                } else {
                    AlertUtil.alert(activity, httpResult.getMsg());
                }
            }
        }.execute();
    }

    /**
     * Runs on the main thread whenever an OnSettingBtnShowEvent is posted and re-evaluates which
     * pay button to show from the last loaded param, which is null before loadData.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowSelfPayButtonChangedEvent(OnSettingBtnShowEvent event) {
        CpffMainDishListHandlerSelfServiceNormal.showPayBtn(mSystemParam,holder.ss_self_pay_btn,holder.ss_call_waiter_pay_btn);
    }

    /**
     * The parameter here is the activity's holder and shadows this class's holder field; the
     * login, logout, server and reserve buttons are all hidden in this mode.
     */
    @Override
    public void refreshUIForLogin(CpffMainActivity.Holder holder) {
        holder.server_enter_btn.setVisibility(View.GONE);
        holder.reserve_enter_btn.setVisibility(View.GONE);
        holder.login_btn.setVisibility(View.GONE);
        holder.login_out_btn.setVisibility(View.GONE);
    }

    /**
     * On every resume, if a self-service table is configured, checks whether it has bills; when
     * the result is null or empty, the shared self-service timer is stopped. With no table
     * configured no check is made and the timer is left alone.
     */
    @Override
    public void onResume() {
        super.onResume();
        mTimerHandler.onResume();

        //check bill is exist
        String tableNO = CpffSettingFragment.get_cpff_self_service_table_no();
        if (StringUtil.isNotEmpty(tableNO)) {
            UtilCheckBillInfo.check(activity, getOperatorSession(), tableNO, true, false, new UtilCallback<List<BillInfo>>() {
                @Override
                public void callback(List<BillInfo> billInfos) {
                    if (billInfos == null || billInfos.isEmpty()) {
                        CpffSelfServiceTimerHandler.stopTimer();
                    }
                }
            });
        }
    }

    @Override
    public Boolean onKeyDown(int keyCode, KeyEvent event) {
        // Clears the card-focus state on the title view for this key before the base class handles
        // the key.
        CardFocusUtil.clear(holder.top_bar_left_title, keyCode);
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Applies a new SystemParam; with a null param the title, welcome text and hotel title are
     * left as they were and the customer-request button is hidden.
     */
    @Override
    public void loadData(SystemParam param) {
        mSystemParam = param;
        if (param != null) {
            holder.top_bar_left_title.setText(param.getHotelName());
        }

        //检查是否可以输入宾客要求
        String realTimeCustomerRequestType = "";
        if (param != null && !StringUtil.isEmpty(param.getRealTimeCustomerRequestType())) {
            holder.ss_customer_request_btn.setVisibility(View.VISIBLE);
            realTimeCustomerRequestType = param.getRealTimeCustomerRequestType();
        } else {
            holder.ss_customer_request_btn.setVisibility(View.GONE);
        }
        // Chooses between the self-pay and call-waiter pay buttons from the same param.
        CpffMainDishListHandlerSelfServiceNormal.showPayBtn(param,holder.ss_self_pay_btn, holder.ss_call_waiter_pay_btn);

        if (param != null) {
            holder.welcome_text_sf_v2.setText(param.getWelcomeText());
            holder.tv_title.setText(param.getHotelName() + "欢迎您");
        }

        //显示台号的信息
        String tableName = CpffSettingFragment.get_cpff_self_service_table_name();
        // The center title shows the table name from the self-service settings, not from the
        // param.
        holder.tv_title_center.setText(tableName);
        // Gets the empty string when the param has no request type, so the button text is then
        // left unchanged.
        setCustomerRequestBtnText(holder.tv_customer_request_btn, realTimeCustomerRequestType);
        // Runs last, after the param is stored, so the clock check sees the newest work date time.
        checkAndShowTime(param, holder.tv_timer);
    }

    @Override
    public void notifyDataChanged() {
        super.notifyDataChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both checks are independent ifs; only a matching code with RESULT_OK reads the extras
        // from data.
        if (requestCode == REQ_READ_CARD_NUMBER && resultCode == Activity.RESULT_OK) {
            String cardNumber = data.getStringExtra("input_text");
            onGetCardNumber(activity, cardNumber);
        }
        if (requestCode == REQ_READ_PEOPLE_COUNT && resultCode == Activity.RESULT_OK) {
            String peopleCount = data.getStringExtra("people_count");
            // Integer.valueOf throws NumberFormatException when the extra is not a decimal
            // integer.
            onGetPeopleCount(activity, Integer.valueOf(peopleCount));
        }
    }

    /**
     * Existing-bill path driven by a card number: checks the table state (index 0 is the name,
     * index 1 the number), validates the card into a VipCustomer, then looks up the table's bill.
     * With no bill the table is opened through openTable; with a bill, intoBillInfo compares the
     * card against it.
     */
    private void onGetCardNumber(final ExActivity activity, final String cardNumber) {
        CpffMainDishListHandlerSelfServiceUtil.checkTableState(activity, new ParamsUtilCallback<String>() {
            @Override
            public void callback(final String... tableNameAndNo) {
                final Session session = getOperatorSession();
                final String tableName = tableNameAndNo[0];
                final String tableNO = tableNameAndNo[1];
                UtilReadYHKNumber.checkCardNumber(activity, session, cardNumber, new UtilCallback<VipCustomer>() {
                    @Override
                    public void callback(final VipCustomer vipCustomer) {
                        CpffMainDishListHandlerSelfServiceUtil.checkAndSelectBill(activity, getOperatorSession(), tableNO, new UtilCallback<BillInfo>() {
                            @Override
                            public void callback(BillInfo billInfo) {
                                if (billInfo == null) {
                                    openTable(activity, vipCustomer, tableName, tableNO);
                                } else {
                                    intoBillInfo(activity, vipCustomer, OpenBillInfo.create(billInfo));
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Context saved by openTable for onGetPeopleCount, because the people count arrives in a later
     * callback.
     */
    private VipCustomer openTableVipCustomer;
    private String openTableTableName;
    private String openTableTableNO;

    /**
     * Opens the table saved by openTable, with the saved customer's KH and the count as a string.
     * Precondition: openTable must have run first, or openTableVipCustomer is null and reading KH
     * throws. The table number is passed both as the table and again after KH.
     */
    private void onGetPeopleCount(final ExActivity activity, Integer peopleCount) {
        UtilOpenDishTable.open(activity, getOperatorSession(),
                openTableTableNO, openTableTableName, null, openTableVipCustomer.KH, openTableTableNO, String.valueOf(peopleCount), true, new UtilCallback<OpenBillInfo>() {
                    @Override
                    public void callback(OpenBillInfo openBillInfo) {
                        // Sets the display name on the returned bill info before the card check in
                        // intoBillInfo.
                        openBillInfo.tableName = openTableTableName;
                        intoBillInfo(activity, openTableVipCustomer, openBillInfo);
                    }
                });
    }

    /**
     * Stores the customer and table in fields before starting the people-count screen, whose
     * callback passes the screen itself and the count on to onGetPeopleCount.
     */
    private void openTable(final ExActivity activity, final VipCustomer vipCustomer,
                           final String tableName, final String tableNO) {
        openTableVipCustomer = vipCustomer;
        openTableTableName = tableName;
        openTableTableNO = tableNO;
        CpffSelfServicePeopleCountActivity.into(activity, new ParamsUtilCallback<Object>() {
            @Override
            public void callback(Object... objs) {
                final ExActivity activity = (ExActivity) objs[0];
                String peopleCount = (String) objs[1];
                onGetPeopleCount(activity, Integer.valueOf(peopleCount));
            }
        });
    }

    /**
     * Binds a discount card to a bill in the background with a progress message. It returns a
     * result holding "success" only when both the transport and the XML head succeed; otherwise it
     * holds the head's ResultMsg or the transport message.
     */
    private void bindVipCustomer(final Session session, final String billNO, final String cardNO, final UtilCallback<String> callback) {
        new HttpAsyncTask<Void, Void, String>(activity) {
            @Override
            protected HttpResult<String> doInBackground() {
                HttpResult<String> httpResult = HttpAccess.setDiscountCard(session, billNO, cardNO);
                if (httpResult.isSuccess()) {
                    XMLHead xmlHead = XMLHead.parse(httpResult.getData());
                    if (xmlHead.isSuccess()) {
                        return new HttpResult<String>("success");
                    } else {
                        return new HttpResult<String>(xmlHead.ResultMsg);
                    }
                }
                return new HttpResult<String>(httpResult.getMsg());
            }

            @Override
            protected void onSuccess(String s) {
                callback.callback(s);
            }
        }.setProgressMsg("绑定优惠卡...").execute();
    }

    /**
     * Gate into ordering: the customer's KH must equal the bill's YHKH. On a match the
     * self-service screen opens and the input screens are closed; on a mismatch an alert is shown
     * and the input screens stay open.
     */
    final void intoBillInfo(final ExActivity activity, final VipCustomer vipCustomer, final OpenBillInfo openBillInfo) {
        if (vipCustomer.KH.equals(openBillInfo.YHKH)) {
            CpffSelfServiceActivity.into(activity, vipCustomer, openBillInfo);
            finishInputActivity();
        } else {
            AlertUtil.alert(activity, "卡号不一致，请通知服务员处理");
        }
    }

    /**
     * Clears the static callbacks of the three input screens first, so a late event on those
     * screens cannot re-enter the flows above. The screens themselves are finished 300 ms later on
     * the looper of the calling thread.
     */
    private void finishInputActivity() {
        CpffSelfServicePeopleCountActivity.clearCallback();
        CpffSelfServiceCustomerCardActivity.clearCallback();
        CpffSelfServiceCustomerTelephoneActivity.clearCallback();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ExitActivity.finishActivity(CpffSelfServiceCustomerTelephoneActivity.class);
                ExitActivity.finishActivity(CpffSelfServicePeopleCountActivity.class);
                ExitActivity.finishActivity(CpffSelfServiceCustomerCardActivity.class);
            }
        }, 300);
    }

    /**
     * Start-ordering click, which enters the table-first flow.
     */
    public void on_ss_start_dish_btn_click() {
        checkBill_InputPeople_GetCard_OpenTable();
    }

    //顾客正式点菜
    private void getCard_CheckBill_InputPeople_OpenTable() {
        CpffSelfServiceCustomerCardActivity.into(activity, new ParamsUtilCallback<Object>() {
            @Override
            public void callback(Object... objs) {
                final ExActivity activity = (ExActivity) objs[0];
                final String cardNumber = (String) objs[1];
                onGetCardNumber(activity, cardNumber);
            }
        });
    }

    //顾客正式点菜
    private void checkBill_InputPeople_GetCard_OpenTable() {
        CpffMainDishListHandlerSelfServiceUtil.checkTableState(activity, new ParamsUtilCallback<String>() {
            @Override
            public void callback(final String... tableNameAndNo) {
                final String tableName = tableNameAndNo[0];
                final String tableNO = tableNameAndNo[1];
                final String tableMc = tableNameAndNo[2];
                CpffMainDishListHandlerSelfServiceUtil.checkAndSelectBill(activity, getOperatorSession(), tableNO, new UtilCallback<BillInfo>() {
                    @Override
                    public void callback(final BillInfo billInfo) {
                        if (billInfo == null) {
                            CpffSelfServicePeopleCountActivity.into(activity, new ParamsUtilCallback<Object>() {
                                @Override
                                public void callback(Object... objs) {
                                    final ExActivity activity = (ExActivity) objs[0];
                                    final String peopleCount = (String) objs[1];
                                    CpffSelfServiceCustomerCardActivity.into(activity, new ParamsUtilCallback<Object>() {
                                        @Override
                                        public void callback(Object... objs) {
                                            final ExActivity activity = (ExActivity) objs[0];
                                            final String cardNumber = (String) objs[1];
                                            UtilReadYHKNumber.checkCardNumber(activity, getOperatorSession(), cardNumber, new UtilCallback<VipCustomer>() {
                                                @Override
                                                public void callback(final VipCustomer vipCustomer) {
                                                    //显示输入电话号码的界面
                                                    if (StringUtil.isEmpty(vipCustomer.SJH)) {
                                                        CpffSelfServiceCustomerTelephoneActivity.into(activity, vipCustomer, new ParamsUtilCallback<Object>() {
                                                            @Override
                                                            public void callback(Object... objs) {
                                                                final ExActivity activity = (ExActivity) objs[0];
                                                                UtilOpenDishTable.open(activity, getOperatorSession(), tableNO, tableMc, null, vipCustomer.KH, null, String.valueOf(peopleCount), true, new UtilCallback<OpenBillInfo>() {
                                                                    @Override
                                                                    public void callback(OpenBillInfo openBillInfo) {
                                                                        openBillInfo.tableName = tableName;
                                                                        intoBillInfo(activity, vipCustomer, openBillInfo);
                                                                    }
                                                                });
                                                            }
                                                        });
                                                    }
                                                    else {
                                                        UtilOpenDishTable.open(activity, getOperatorSession(), tableNO, tableMc, null, vipCustomer.KH, null, String.valueOf(peopleCount), true, new UtilCallback<OpenBillInfo>() {
                                                            @Override
                                                            public void callback(OpenBillInfo openBillInfo) {
                                                                openBillInfo.tableName = tableName;
                                                                intoBillInfo(activity, vipCustomer, openBillInfo);
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        } else {
                            CpffSelfServiceCustomerCardActivity.into(activity, new ParamsUtilCallback<Object>() {
                                @Override
                                public void callback(Object... objs) {
                                    final ExActivity activity = (ExActivity) objs[0];
                                    final String cardNumber = (String) objs[1];
                                    UtilReadYHKNumber.checkCardNumber(activity, getOperatorSession(), cardNumber, new UtilCallback<VipCustomer>() {
                                        @Override
                                        public void callback(final VipCustomer vipCustomer) {
                                            intoBillInfo(activity, vipCustomer, OpenBillInfo.create(billInfo));
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns the cached operator session, building a new one from the configured operator name
     * and password when there is none or it is not logged in. So while login keeps failing, every
     * call creates a fresh Session.
     */
    final Session getOperatorSession() {
        if (mOperatorSession == null || !mOperatorSession.isLogin()) {
            String operator = CpffSettingFragment.get_cpff_self_service_operator();
            String operatorPwd = CpffSettingFragment.get_cpff_self_service_operator_pwd();
            mOperatorSession = new Session(operator, operatorPwd);
        }
        return mOperatorSession;
    }

    /**
     * Shows the table's bill dishes. A bill with an empty CZKH opens the list without a customer;
     * otherwise CZKH is first checked as a card and the list opens with that customer. With no
     * bill an alert names the table number.
     */
    public void on_ss_dish_list_btn_click() {
        CpffMainDishListHandlerSelfServiceUtil.checkTableState(activity, new ParamsUtilCallback<String>() {
            @Override
            public void callback(final String... params) {
                final String tableNO = params[1];
                CpffMainDishListHandlerSelfServiceUtil.checkAndSelectBill(activity, getOperatorSession(), tableNO, new UtilCallback<BillInfo>() {
                    @Override
                    public void callback(final BillInfo billInfo) {
                        if (billInfo != null) {
                            if (StringUtil.isEmpty(billInfo.CZKH)) {
                                CpffSelfServiceBillDishListActivity.into(activity, null, billInfo);
                            } else {
                                UtilReadYHKNumber.checkCardNumber(activity, getOperatorSession(), billInfo.CZKH, new UtilCallback<VipCustomer>() {
                                    @Override
                                    public void callback(VipCustomer vipCustomer) {
                                        CpffSelfServiceBillDishListActivity.into(activity, vipCustomer, billInfo);
                                    }
                                });
                            }
                        } else {
                            AlertUtil.alert(activity, "台(" + tableNO + ")没有找到账单.");
                        }
                    }
                });
            }
        });
    }

    public void on_ss_operator_btn_click() {
        on_ss_operator_btn_click(activity, getOperatorSession());
    }

    /**
     * Ignored until loadData has stored a param, because the request types come from it.
     */
    public void on_ss_customer_request_btn_click() {
        if (mSystemParam == null) {
            return;
        }
        on_customer_request_btn_click(activity, mSystemParam);
    }

    /**
     * Requires a loaded param and a configured table. With no bill it shows a toast; otherwise it
     * passes the single bill, wrapped in a one-element list, to the normal-mode self-pay handler
     * together with the param.
     */
    public void on_ss_self_pay_btn_click() {
        if (mSystemParam == null) {
            return;
        }
        final String tableNO = CpffSettingFragment.get_cpff_self_service_table_no();
        if (StringUtil.isEmpty(tableNO)) {
            AlertUtil.toast("请先设置自助台");
            return;
        }
        CpffMainDishListHandlerSelfServiceUtil.checkAndSelectBill(activity, getOperatorSession(), tableNO, new UtilCallback<BillInfo>() {
            @Override
            public void callback(final BillInfo billInfo) {
                if (billInfo == null) {
                    AlertUtil.toast("无账单可通知结账");
                } else {
                    CpffMainDishListHandlerSelfServiceNormal.on_ss_self_pay_btn_click(activity, mSystemParam, Collections.singletonList(billInfo));
                }
            }
        });
    }

    /**
     * Same guards and bill lookup as self-pay, but the normal-mode call-waiter handler is given
     * only the one-element bill list, not the param.
     */
    public void on_ss_call_waiter_pay_btn_click() {
        if (mSystemParam == null) {
            return;
        }
        final String tableNO = CpffSettingFragment.get_cpff_self_service_table_no();
        if (StringUtil.isEmpty(tableNO)) {
            AlertUtil.toast("请先设置自助台");
            return;
        }
        CpffMainDishListHandlerSelfServiceUtil.checkAndSelectBill(activity, getOperatorSession(), tableNO, new UtilCallback<BillInfo>() {
            @Override
            public void callback(final BillInfo billInfo) {
                if (billInfo == null) {
                    AlertUtil.toast("无账单可通知结账");
                } else {
                    CpffMainDishListHandlerSelfServiceNormal.on_ss_call_waiter_pay_btn_click(activity, Collections.singletonList(billInfo));
                }
            }
        });
    }

    public static class Holder implements VHolder {

        public View self_service_mode;
        public TextView top_bar_left_title;
        public SliderLayout slider;
        public View rl_no_image;
        @VInjectClick
        public View ss_start_dish_btn;

        @VInjectClick
        public View ss_dish_list_btn;

        @VInjectClick
        public View ss_operator_btn;

        @VInjectClick
        public View ss_customer_request_btn;

        @VInjectClick
        public View ss_self_pay_btn;
        @VInjectClick
        public View ss_call_waiter_pay_btn;
        public View top_bar_container;
        public View bottom_bar_container;
        public View dish_category_list_box;
        public TextView welcome_text_sf_v2;
        public TextView tv_title;
        public TextView tv_timer;
        public TextView tv_self_pay_btn;
        public TextView tv_customer_request_btn;
        public TextView tv_title_center;
        public View cpff_setting_btn;
        public View dish_category_btn;
        public View intelligent_call_dish_btn;
        public View mine_dish_list_btn_c;
        public View login_btn;
        public View login_out_btn;
    }
}
