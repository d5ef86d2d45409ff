/*
 * Shows the pending dish list as an overlay screen, where the user edits the bill-wide request
 * text, print flag, table and party size, clears the list or sends the order. All bill state lives
 * in static methods of CpffMineDishListHandler. This activity registers as its count-changed
 * listener, and every change posts a message to a main-thread Handler, which re-reads the table,
 * the people count, the request text and the totals. Sending runs as a chain of callbacks: get the
 * table (stored, or picked in CpffSelectATableActivity), get the people count (stored, or typed in
 * a keypad dialog), confirm, log in if needed, open the bill, then call UtilSendDishList. The
 * table picker's answer comes back through onActivityResult into a static callback held by
 * UtilGetTableNOHandler, so onActivityResult must keep forwarding to it.
 */
package com.telnevex.iorder.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.event.OnSendDishesSuccessEvent;
import com.telnevex.core.utils.ActivityAnimationSwitcherUtils;
import com.telnevex.core.utils.RUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.UtilClearSelectBillDish;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.app.session.SessionHandler;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.db.TakeDishInfo;
import com.telnevex.iorder.db.TableState;
import com.telnevex.iorder.dialog.AlertDialog;
import com.telnevex.iorder.dialog.Key9Dialog;
import com.telnevex.iorder.dialog.LoginDialog;
import com.telnevex.iorder.model.OpenBillInfo;
import com.telnevex.iorder.ui.adapter.CpffMineDishListAdapter;
import com.telnevex.iorder.ui.handler.CpffMineDishListHandler;
import com.telnevex.iorder.ui.handler.CusReqHandler;
import com.telnevex.iorder.ui.handler.TakeDishManager;
import com.telnevex.iorder.utils.TelnevexCheckUtil;
import com.soldeno.droppy.DroppyMenuPopup;
import com.soldeno.droppy.DroppyMenuSeparator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Implements the count-changed listener so bill changes made anywhere reach this screen, and the
 * item-selected listener so keyboard focus moves into each row's update button.
 */
public class CpffMineDishListActivity
        extends CpffExActivity
        implements
        View.OnClickListener,
        CpffMineDishListHandler.MineDishCountChangedListener,
        AdapterView.OnItemSelectedListener{

    private Holder mHolder;

    /**
     * Message code for the main-thread Handler; it is the only code the Handler acts on.
     */
    private static final int ON_MINE_DISH_LIST_CHANGED = 123 ;

    /**
     * Request code for the table picker; UtilGetTableNOHandler.onActivityResult ignores results
     * with any other code.
     */
    private static final int REQ_SELECT_DISH_TABLE = 122;

    private CpffMineDishListAdapter mCpffMineDishListAdapter ;

    /**
     * Created in onCreate, so it is bound to the main thread's looper and lets onChanged run the
     * UI refresh from whatever thread calls it.
     */
    private android.os.Handler uiHandler ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cpff_mine_dish_list);
        mHolder = ViewHolderUtils.initViewHolder(getWindow().getDecorView(), Holder.class);

        // Both offsets arrive in dp from the caller's intent, with defaults of 50 and 150, and are
        // converted with dp2px so the panel and its arrow can line up with whatever opened the
        // screen.
        int mSelectDishContentMarginTop = getIntent().getIntExtra("contentMarginTopDp", 50);
        int arrowMarginRight = getIntent().getIntExtra("arrowMarginRightDp", 150);

        ViewUtils.setMargin(mHolder.fl_content_view, null, ViewUtils.dp2px(mSelectDishContentMarginTop), null, null);
        ViewUtils.setMargin(mHolder.fa_arrow_top_1, null, null, ViewUtils.dp2px(arrowMarginRight), null);
        ViewUtils.setMargin(mHolder.fa_arrow_top_2, null, null, ViewUtils.dp2px(arrowMarginRight), null);
        // A tap on the root view outside the content closes the screen with the same animation as
        // the back key.
        mHolder.root_view.setOnClickListener(v -> back(v));

        mCpffMineDishListAdapter = new CpffMineDishListAdapter(mHolder.dish_list);

        // Lets focusable children inside rows take focus, which the onItemSelected handler relies
        // on.
        mHolder.dish_list.setItemsCanFocus(true);
        mHolder.dish_list.setAdapter(mCpffMineDishListAdapter.getAdapter());
        mHolder.dish_list.setOnItemSelectedListener(this);
        mHolder.dish_list_delete_btn.setOnClickListener(this);
        mHolder.dish_list_cus_req_btn.setOnClickListener(this);
        mHolder.dish_flag_items.setOnClickListener(this);

        mHolder.ll_table_no.setOnClickListener(this);
        mHolder.ll_people_number.setOnClickListener(this);

        mHolder.send_dish_list_btn.setOnClickListener(this);

        // Must be paired with removeMineDishCountChangedListener in onDestroy, or the static
        // handler keeps a reference to a finished activity.
        CpffMineDishListHandler.addMineDishCountChangedListener(this);

        uiHandler = newUIHandler();

        // Fills every label once at start, because the listener only fires on later changes.
        refreshWaitBtn();
        refreshPeopleNumber();
        refreshTableBH();
        refreshTotalCountAndPriceLabel();

        mHolder.table_no.requestFocus();
    }

    @Override
    public AlertDialog.ThemeVer getThemeVer() {
        return AlertDialog.ThemeVer.V1;
    }

    private android.os.Handler newUIHandler(){
        android.os.Handler handler = new android.os.Handler(){
            @Override
            public void handleMessage(Message msg) {
                if( msg.what == ON_MINE_DISH_LIST_CHANGED ){
                    onMineDishListChanged();
                }
            }
        };
        return handler ;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Each row view must contain an upd_btn; selecting a row with the keys moves focus
        // straight to that button.
        View view1 =  view.findViewById(R.id.upd_btn);
        view1.requestFocus();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Messages can still be queued after finish(), for example right after a successful send, so
     * the refresh is skipped once the activity is finishing.
     */
    private void onMineDishListChanged(){
        if( this.isFinishing() ){
            return;
        }

        refreshWaitBtn();
        refreshPeopleNumber();
        refreshTableBH();
        refreshTotalCountAndPriceLabel();
        refreshDishListAdapter();
    }

    private void refreshDishListAdapter(){
        if( mCpffMineDishListAdapter != null ){
            mCpffMineDishListAdapter.onMineDishListChanged();
        }
    }

    /**
     * Shows the table's mc name, or "未选" (not selected) when no table is stored yet.
     */
    private void refreshTableBH(){
        DishTable table = CpffMineDishListHandler.getBillDishTable();
        String name = "未选" ;
        if( table == null ){
            name= "未选" ;
        } else {
            name = table.getMc();
        }
        mHolder.table_no.setText(name);
    }

    private void refreshPeopleNumber(){
        String rs = CpffMineDishListHandler.getBillPeopleNumber();
        // An empty count shows "未选"; otherwise the unit is appended, so "4" becomes "4人".
        if( "".equals(rs) ){
            rs = "未选";
        } else {
            rs+= "人";
        }
        mHolder.people_number.setText(rs);
    }

    /**
     * Both amounts are ignored; the message triggers a full re-read of the handler state. Each
     * call queues its own message, so a burst of changes refreshes once per change.
     */
    @Override
    public void onChanged(BigDecimal selectTotalCount, BigDecimal dishCount) {
        uiHandler.sendEmptyMessage(ON_MINE_DISH_LIST_CHANGED);
    }

    private void refreshTotalCountAndPriceLabel(){
        // The totals arrive through a callback as a map keyed "dish_length" and "total_price". The
        // first %s receives the price and the second the number of dishes.
        CpffMineDishListHandler.UtilCountAndTotalPrice.read(new UtilCallback<HashMap<String, BigDecimal>>() {
            @Override
            public void callback(HashMap<String, BigDecimal> data) {
                // 合计：共#元，#种菜
                String format = "合计：共%s元，%s种菜。" ;
                BigDecimal dishLength = data.get("dish_length");
                BigDecimal totalPrice = data.get("total_price");
                mHolder.bottom_bar_1_text.setText(String.format(format,
                        BigDecimalDisplay.toString(totalPrice),
                        BigDecimalDisplay.toString(dishLength)
                ));
            }
        });
    }

    private void refreshWaitBtn(){
        setBottomShowDesc(CpffMineDishListHandler.getBillRequest());
    }

    private void setBottomShowDesc(String msg){
        // An empty request hides bottom_title with GONE, so it takes no space in the layout.
        if( StringUtil.isEmpty(msg) ){
            mHolder.bottom_title.setVisibility(View.GONE);
            return;
        }
        mHolder.bottom_title.setVisibility(View.VISIBLE);
        mHolder.bottom_title.setText(msg);
    }

    @Override
    public void onClick(View view) {
        if( view.getId() == R.id.dish_list_cus_req_btn ){
            onDishListCusReqBtnClicked(view);
        } else if ( view.getId() == R.id.dish_list_delete_btn ){
            onDishListDeleteBtnClicked();
        } else if ( view.getId() == R.id.dish_flag_items ){
            onDishFlagItemsClicked(view);
        } else if( view.getId() == R.id.ll_table_no ){
            onTableNOBtnClicked();
        } else if( view.getId() == R.id.ll_people_number ){
            // Called without a callback, so the typed count is only stored and nothing is sent.
            UtilGetPeopleNumberHandler.input(this);
        }
        else if( view.getId() == R.id.send_dish_list_btn ){
            onSendDishListBtnClicked(view);
        }
    }

    private void onSendDishListBtnClicked(View view){
        // Checked first so the user is not asked for a table or party size when there is nothing
        // to send.
        if( !CpffMineDishListHandler.hasDish() ){
            alert("菜单中没有任何菜品");
            return ;
        }

        // If a table is already stored, the callback runs at once. Otherwise it runs later, from
        // onActivityResult, after the picker returns.
        UtilGetTableNOHandler.get(this, new UtilCallback<DishTable>() {
            @Override
            public void callback(DishTable dishTable) {
                getPeopleNumberAndSend(dishTable);
            }

            private void getPeopleNumberAndSend(DishTable dishTable){
                // Same pattern for the party size: a stored positive count continues at once,
                // otherwise the keypad dialog supplies it.
                CpffMineDishListActivity.UtilGetPeopleNumberHandler.get(CpffMineDishListActivity.this, new UtilCallback<Integer>() {
                    @Override
                    public void callback(Integer data) {
                        sendDishList(dishTable, data);
                    }
                }); // end get people number
            }

            private void sendDishList(DishTable dishTable, Integer _peopleNumber){
                String peopleNumber = String.valueOf(_peopleNumber);
                alert("您确定要发送下单吗？", (dialog, which) -> {
                    Session session = SessionHandler.readSession();
                    // If the session is logged in, the order goes out directly. Otherwise
                    // LoginDialog is shown, and its success callback sends with the newly returned
                    // session.
                    if( session.isLogin() ){
                        sendDishList(session, dishTable.getBh(), dishTable.getMc(), peopleNumber);
                        return ;
                    }

                    // 需要登陆
                    new LoginDialog
                            .Builder(getExActivity())
                            .setOnLoginSuccessCallback(loggedInSession -> {
                                // The user may have left the screen while the login dialog was
                                // open, so nothing is sent once the activity is finishing.
                                if( isFinishing() ){
                                    return ;
                                }
                                sendDishList(loggedInSession, dishTable.getBh(), dishTable.getMc(), peopleNumber);
                            })
                            .setIsLoginCheck(false)
                            .setLoginBtnText("确定送单")
                            .show();
                }, true);
            }

            private void sendDishList(Session session, String tableNO, String tableMc, String peopleNumber){
                // Produces an OpenBillInfo for the chosen table and party size; the order can only
                // be sent once it supplies the bill number.
                UtilCheckAndOpenBillInfo.execute(
                        getExActivity(),
                        session,
                        tableNO,
                        tableMc,
                        null,
                        peopleNumber,
                        new UtilCallback<OpenBillInfo>() {
                            @Override
                            public void callback(OpenBillInfo openBillInfo) {

                                if( isFinishing() ){
                                    return ;
                                }

                                // Reads the request text and party size again here instead of
                                // reusing earlier values, so edits made while the dialogs were
                                // open are included.
                                List<TakeDishInfo> list = CpffMineDishListHandler.getMineDishListOrderBySelect();
                                String billNO = openBillInfo.getBillNO();
                                // The request id comes from the bill number.
                                String reqId = TakeDishManager.getReqId(billNO);

                                String billRequest = CpffMineDishListHandler.getBillRequest(); // 备注信息
                                String billPeopleNumber = CpffMineDishListHandler.getBillPeopleNumber(); // 就餐人数

                                // Sets billNO on the objects returned by copy(), not on the
                                // entries held by CpffMineDishListHandler.
                                List<TakeDishInfo> list2 = new ArrayList<>();
                                for(TakeDishInfo takeDishInfo : list){
                                    TakeDishInfo takeDishInfo2 = takeDishInfo.copy();
                                    takeDishInfo2.setBillNO(billNO);
                                    list2.add(takeDishInfo2);
                                }
                                String xsbcOrderByOnline = "" ;
                                String xstcOrderByOnline = "1" ;
                                boolean makeUp = false ;
                                UtilSendDishList.execute(CpffMineDishListActivity.this,
                                        session,
                                        reqId,
                                        list2,
                                        tableNO,
                                        billNO,
                                        billPeopleNumber,
                                        billRequest,
                                        xsbcOrderByOnline,
                                        xstcOrderByOnline,
                                        makeUp,
                                        result -> {
                                            // The result string uses a "success:" prefix followed
                                            // by a message; for example "success:OK" clears the
                                            // list and shows "OK". Any other string is shown as an
                                            // error, and the list is kept so the user can retry.
                                            if (result.startsWith("success:")) {
                                                CpffMineDishListHandler.clear();

                                                EventBus.getDefault().post(new OnSendDishesSuccessEvent());

                                                UtilClearSelectBillDish.execute(getExActivity(),CpffMineDishListHandler.getBillNO());

                                                // Notifies listeners, including this screen, so the
                                                // labels reset before the success dialog's button
                                                // closes the activity.
                                                CpffMineDishListHandler.fireMinDishListDataChanged();
                                                alert("点菜成功！", result.replace("success:", ""), (dialog12, which12) -> {
                                                    dialog12.cancel();
                                                    CpffMineDishListActivity.this.finish();
                                                });

                                            } else {
                                                alert(result);
                                            }
                                        });
                            }
                        }
                );
            }
        });
    }

    private void onTableNOBtnClicked(){
        // Clears any pending send callback first, so a table picked from the label is only stored
        // and does not start a send.
        UtilGetTableNOHandler.select(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded before super so a pending send chain resumes as soon as the picker returns.
        UtilGetTableNOHandler.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void onDishListCusReqBtnClicked(View view){
        String content = CpffMineDishListHandler.getBillRequest();
        // The edited request is stored and shown in the bottom label directly, without waiting for
        // the listener path.
        CusReqHandler handler = new CusReqHandler(getExActivity(), view, content, (UtilCallback) data -> {
            String request = (String) data;
            CpffMineDishListHandler.setBillRequest(request);
            setBottomShowDesc(request);
        });
        handler.show();
    }

    private void onDishListDeleteBtnClicked(){
        // 确认要删除全部吗？
        alert("确认要删除全部吗？", (dialog, which) -> {
            CpffMineDishListHandler.clear();
        },true);
    }

    private void onDishFlagItemsClicked(View anchorView){
        DroppyMenuPopup.Builder builder = new DroppyMenuPopup.Builder(getExActivity(), anchorView);
        // The clicked item's id becomes the print flag as a string: "0" normal, "1" wait for call,
        // "2" do not print.
        builder.setOnClick((clickAnchorView, id) ->CpffMineDishListHandler.setBillPrintFlag(String.valueOf(id)));
        onDishFlagItemsAddItem(builder, R.string.fc_menu, "设置成正常", 0);
        onDishFlagItemsAddItem(builder, R.string.fc_clock2, "设置成等叫", 1);
        onDishFlagItemsAddItem(builder, R.string.fc_no_print, "设置不打印", 2);
        builder.addMenuItem(new DroppyMenuSeparator());
        builder.show();
    }

    /**
     * Each menu item is inflated from popup_font_menu_item; the icon is a string resource rendered
     * as text, so its size is set with setTextSize like the title.
     */
    private void onDishFlagItemsAddItem(DroppyMenuPopup.Builder builder, int fontAwesomeIconResId, String title, int id){
        builder.addMenuItem(R.layout.popup_font_menu_item, id, view -> {
            TextView tv = (TextView)view.findViewById(R.id.tv_title);
            tv.setText(title);
            tv.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            tv.setTextColor(RUtils.getColor(R.color.gray2));
            tv.setTextSize(16);

            TextView fav_icon = (TextView)view.findViewById(R.id.fav_icon);
            fav_icon.setTextSize(24);
            fav_icon.setText(fontAwesomeIconResId);
        });
    }

    /**
     * Pairs finish() with the slide-out animation; the view argument is not used, so the back key
     * passes null.
     */
    final void back(View view){
        finish();
        overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_out_from_top);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CpffMineDishListHandler.removeMineDishCountChangedListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is intercepted so leaving the screen always uses the same slide animation.
        if( keyCode == KeyEvent.KEYCODE_BACK ){
            back(null);
            return true ;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Fields are filled by ViewHolderUtils.initViewHolder from the layout inflated in onCreate.
     */
    public static final class Holder implements ViewHolder {
        public TextView title;
        public ListView dish_list;
        public View dish_list_delete_btn ;
        public View dish_flag_items;
        public View dish_list_cus_req_btn ;
        public TextView bottom_title ;

        public View fa_arrow_top_1 ;
        public View fa_arrow_top_2 ;

        public View fl_content_view ;

        public View root_view;

        public TextView table_no ;
        public View ll_table_no ;
        public TextView people_number ;
        public View ll_people_number ;

        public View send_dish_list_btn ;

        public TextView bottom_bar_1_text ;
    }

    /**
     * Only one pending table request exists at a time. The callback is static, so a second get
     * replaces the first, and the field outlives the activity until a result or a select() clears
     * it.
     */
    public static class UtilGetTableNOHandler{
        private static UtilCallback<DishTable> callback ;

        private static void select(CpffMineDishListActivity sender){
            callback = null ;
            startSelect(sender);
        }

        private static void startSelect(CpffMineDishListActivity sender){
            Intent intent = new Intent();
            intent.setClass(sender, CpffSelectATableActivity.class);
            sender.startActivityForResult(intent, REQ_SELECT_DISH_TABLE);
            ActivityAnimationSwitcherUtils.start(sender);
        }

        /**
         * The callback is stored even when a table exists and is called at once; select() or a
         * later RESULT_OK replaces or clears it.
         */
        public static void get(CpffMineDishListActivity sender, UtilCallback<DishTable> callback ){
            DishTable table = CpffMineDishListHandler.getBillDishTable();
            UtilGetTableNOHandler.callback = callback ;
            if( table != null ){
                callback.callback(table);
                return ;
            }
            startSelect(sender);
        }

        public static void onActivityResult(int requestCode, int resultCode, Intent data){
            // Canceled or unrelated results leave both the stored table and the pending callback
            // untouched.
            if( Activity.RESULT_OK == resultCode && REQ_SELECT_DISH_TABLE == requestCode  ){
                DishTable dishTable = data.getParcelableExtra("dish_table");
                TableState tableState = data.getParcelableExtra("table_state");
                // When the picked table reports a people count (rs), it becomes the bill's party
                // size. For example "6" sets 6, and a value that does not parse is skipped without
                // error.
                if( tableState != null && StringUtil.isNotEmpty(tableState.getRs()) ){
                    try {
                        int rs = Integer.valueOf(tableState.getRs());
                        CpffMineDishListHandler.setBillPeopleNumber(rs);
                    } catch (Exception e){
                        // ignore
                    }

                }
                //操作餐台
                CpffMineDishListHandler.setBillDishTable(dishTable);
                // The callback is nulled after one use, so a later pick from the table label does
                // not send the order again.
                if( callback != null ){
                    callback.callback(dishTable);
                    callback = null ;
                }
            }
        }
    }

    public static class UtilGetPeopleNumberHandler{

        public static void input(CpffMineDishListActivity sender){
            onPeopleNumberBtnClicked(sender, null);
        }

        /**
         * A stored count that is empty, non-numeric or not above zero leaves peopleNumber at 0,
         * which opens the keypad. For example "3" continues at once with 3, while "" or "0"
         * prompts.
         */
        public static void get(CpffMineDishListActivity sender, UtilCallback<Integer> callback ){
            Integer peopleNumber = 0 ;
            try {
                String bh = CpffMineDishListHandler.getBillPeopleNumber();
                peopleNumber = Integer.valueOf(bh);
            } catch (Exception e){
                // ignore
            }
            if( peopleNumber > 0 ){
                callback.callback(peopleNumber);
                return ;
            }
            onPeopleNumberBtnClicked(sender, callback);
        }

        private static void onPeopleNumberBtnClicked(Activity sender, UtilCallback<Integer> callback){
            String people_number = CpffMineDishListHandler.getBillPeopleNumber();
            // The hint defaults to "1" when the stored count is empty or "0", so confirming
            // without typing seats one person.
            if( StringUtil.isEmpty(people_number) ){
                people_number = "1" ;
            } else if ( "0".equals(people_number.trim())){
                people_number = "1" ;
            }

            new Key9Dialog.Builder(sender)
                    .setTitle("请输入就餐人数")
                    .setTextHint(people_number)
                    .setCanDot(false)
                    .setConfirmListener( (dialog, text, textHint) -> {
                        // The dialog is made non-cancelable while the input is checked. If isCount
                        // rejects the value, the dialog stays open so the user can correct it.
                        DialogUtils.MakeNotCancelDialog(dialog);

                        BigDecimal value;
                        // Typed text takes precedence over the hint. With nothing typed and the
                        // hint "4", the value is 4.
                        if( StringUtil.isNotEmpty(text) ){
                            value = new BigDecimal(text);
                        } else {
                            value = new BigDecimal(textHint);
                        }

                        if( !TelnevexCheckUtil.isCount(sender, value) ){
                            return ;
                        }

                        // The count is stored before the callback runs, so a send started from
                        // here sees the same value through getBillPeopleNumber.
                        int _peopleNumber = value.intValue();
                        CpffMineDishListHandler.setBillPeopleNumber(_peopleNumber);

                        if( callback != null ){
                            callback.callback(_peopleNumber);
                        }

                        DialogUtils.MakeCanCancelDialog(dialog);
                        dialog.cancel();
                    })
                    .setCancelListener(dialog -> {
                        DialogUtils.MakeCanCancelDialog(dialog);
                        dialog.cancel();
                    })
                    .setCancelable(false)
                    .show();
        }
    }

}
