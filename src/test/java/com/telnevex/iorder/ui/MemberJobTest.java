package com.telnevex.iorder.ui;

import static com.telnevex.iorder.ui.JobSteps.click;
import static com.telnevex.iorder.ui.JobSteps.findList;
import static com.telnevex.iorder.ui.JobSteps.loginToHome;
import static com.telnevex.iorder.ui.JobSteps.texts;
import static com.telnevex.iorder.ui.JobSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.telnevex.iorder.R;
import com.telnevex.iorder.app.session.SessionHandler;
import com.telnevex.iorder.dto.VipCustomer;
import com.telnevex.iorder.ui.dialog.SelectVipCustomerDialog;
import com.telnevex.stub.server.MemberCards;
import com.telnevex.stub.server.RestaurantServer;
import com.telnevex.stub.server.RestaurantState;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Members: a card read through the keyboard-wedge card screen is looked up (GET_VIP_CUSTOMER), an
 * unknown card is refused with the server's message; the member dialog finds a member by card and
 * by name (SEARCH_VIP_CUSTOMER, several matches open a chooser); the member page shows the card,
 * its recent bill and favourite dishes, and its remark and labels are saved on the server; a
 * telephone typed on the self-service keypad is bound to the card.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberJobTest {
    private RestaurantServer server;

    @Before
    public void startServer() throws Exception {
        server = RestaurantServer.start("127.0.0.1", 0);
    }

    @After
    public void stopServer() throws Exception {
        JobSteps.stop(server);
    }

    @Test
    public void findMemberShowEditAndRefuseUnknownCard() throws Exception {
        IOrderHomeActivity home = loginToHome(server);

        // The card reader types the number and Enter into the card screen.
        assertEquals("8001", swipe("8001"));
        AtomicReference<VipCustomer> read = new AtomicReference<>();
        UtilReadYHKNumber.checkCardNumber(home, SessionHandler.readSession(), "8001", read::set);
        assertEquals("张三", waitFor(read::get).XM);
        UtilReadYHKNumber.checkCardNumber(home, SessionHandler.readSession(), swipe("9999"), read::set);
        waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("会员卡不存在"));
        assertEquals("张三", read.get().XM);

        // By card number: one match fills the panel.
        AtomicReference<VipCustomer> chosen = new AtomicReference<>();
        new SelectVipCustomerDialog.Builder(home, R.style.Theme_CPFF_Light_Dialog)
                .setTitleText("会员").setConfirmBtnText("确定").setShowBindBtn(false).setShowInputAmount(false)
                .setCallback(new SelectVipCustomerDialog.InputCallback() {
                    @Override
                    public void callback(SelectVipCustomerDialog dialog, VipCustomer vipCustomer, String pwd) {
                        chosen.set(vipCustomer);
                    }
                }).show();
        Dialog select = ShadowDialog.getLatestDialog();
        ((EditText) select.findViewById(R.id.et_keyword)).setText("8002");
        select.findViewById(R.id.btn_search).performClick();
        waitFor(() -> texts(select).contains("会员名字：李四"));
        assertTrue(texts(select).contains("储值余额：100元"));

        // By name: two members hold 张, the chooser lists both.
        ((EditText) select.findViewById(R.id.et_keyword)).setText("张");
        select.findViewById(R.id.btn_search).performClick();
        Dialog chooser = waitFor(() -> ShadowDialog.getLatestDialog() != select ? ShadowDialog.getLatestDialog() : null);
        assertTrue(texts(chooser).contains("张小红"));
        android.widget.ListView rows = findList(chooser.getWindow().getDecorView());
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        waitFor(() -> texts(select).contains("会员名字：张三"));
        select.findViewById(R.id.btn_confirm).performClick();
        assertEquals("C0001", chosen.get().KHBH);

        // The member page, opened by customer number as the bill screen does.
        MemberInfoActivity.into(home, chosen.get().KHBH);
        Intent intent = shadowOf(home).getNextStartedActivity();
        ActivityController<MemberInfoActivity> pageScreen = Robolectric.buildActivity(MemberInfoActivity.class, intent).setup();
        MemberInfoActivity page = pageScreen.get();
        View screen = page.getWindow().getDecorView();
        waitFor(() -> texts(screen).contains("宫保鸡丁") && texts(screen).contains("牡丹厅"));
        assertTrue(AppStart.texts(screen).toString(), AppStart.texts(screen).containsAll(Arrays.asList(
                "张三", "金卡", "320元", "1860", "靠窗座位", "常客", "2026-12-10", "268.00")));

        // Edit: a new remark and one more label, saved on the server; the page shows them.
        page.findViewById(R.id.tv_edit_remark).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.edt_remark)).setText("不要香菜");
        View tag = tagView(edit.findViewById(R.id.flow_tag), "素食");
        assertTrue(((View) tag.getParent()).performClick());
        edit.findViewById(R.id.btn_confirm).performClick();
        JsonObject member = MemberCards.member(server.getState(), "C0001");
        waitFor(() -> "不要香菜".equals(RestaurantState.str(member, "BZ")) && "常客,素食".equals(RestaurantState.str(member, "BQ")));
        waitFor(() -> texts(screen).contains("不要香菜") && texts(screen).contains("素食"));

        // A telephone typed on the keypad is bound to the card.
        AtomicReference<Object> bound = new AtomicReference<>();
        CpffSelfServiceCustomerTelephoneActivity.into(home, read.get(), objs -> bound.set(objs[0]));
        ActivityController<CpffSelfServiceCustomerTelephoneActivity> phoneScreen = Robolectric.buildActivity(
                CpffSelfServiceCustomerTelephoneActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        CpffSelfServiceCustomerTelephoneActivity phone = phoneScreen.get();
        for (char c : "13911112222".toCharArray()) {
            click(phone.getWindow().getDecorView(), String.valueOf(c));
        }
        phone.findViewById(R.id.confirm_btn).performClick();
        assertEquals(phone, bound.get());
        waitFor(() -> "13911112222".equals(RestaurantState.str(MemberCards.member(server.getState(), "8001"), "SJH")));
        CpffSelfServiceCustomerTelephoneActivity.clearCallback();
        phoneScreen.pause().stop().destroy();
        pageScreen.pause().stop().destroy();
    }

    /** Keys of the card number, then Enter, on the card screen; gives the text it returns. */
    private static String swipe(String card) {
        ActivityController<CpffSelfServiceCustomerCardActivity> screen = Robolectric.buildActivity(CpffSelfServiceCustomerCardActivity.class).setup();
        CpffSelfServiceCustomerCardActivity reader = screen.get();
        View input = reader.findViewById(R.id.title);
        for (char c : card.toCharArray()) {
            int code = KeyEvent.KEYCODE_0 + (c - '0');
            input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertTrue(reader.isFinishing());
        String text = shadowOf(reader).getResultIntent().getStringExtra("input_text");
        screen.pause().stop().destroy();
        return text;
    }

    private static View tagView(android.view.ViewGroup tags, String text) {
        for (int i = 0; i < tags.getChildCount(); i++) {
            android.widget.TextView tag = tags.getChildAt(i).findViewById(R.id.tv_tag);
            if (text.equals(tag.getText().toString())) {
                return tag;
            }
        }
        throw new AssertionError("no label " + text);
    }
}
