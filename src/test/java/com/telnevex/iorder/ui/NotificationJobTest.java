package com.telnevex.iorder.ui;

import static com.telnevex.iorder.ui.JobSteps.loginToTableList;
import static com.telnevex.iorder.ui.JobSteps.texts;
import static com.telnevex.iorder.ui.JobSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.telnevex.core.app.ExApplication;
import com.telnevex.iorder.db.CancelSoldOutDish;
import com.telnevex.iorder.db.SoldOutDish;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.ui.handler.BackOnBillOffHandler;
import com.telnevex.iorder.ui.handler.SoldOutDishListHandler;
import com.telnevex.stub.server.Notifications;
import com.telnevex.stub.server.OpenTableAndBill;
import com.telnevex.stub.server.RestaurantServer;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Live notifications: with the table list open, the app subscribes to the publisher that
 * GET_SYSTEMPARAM names (ZeroMqHandler); a dish sold out, limited or released on the server
 * (another handset's SOLDOUT_DISH, CANCEL_SOLDOUT_DISH) reaches the app's sold-out cache, and a bill
 * paid there shows the paid notification and, for the bill being worked on, an alert; a guest's
 * call for service at a self-service tablet shows the call's notification.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobTest {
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
    public void soldOutAndPaidBillReachTheTableList() throws Exception {
        loginToTableList(server);
        waitFor(() -> Notifications.awaitSubscriber(server.getState(), 20));
        assertFalse(SoldOutDishListHandler.isSoldOut("0101"));

        // Sold out by another handset: the single dish comes by the message.
        assertTrue(HttpAccess.addSoldOutList(new SoldOutDish("0101")).isSuccess());
        waitFor(() -> SoldOutDishListHandler.isSoldOut("0101"));
        assertFalse(SoldOutDishListHandler.isXlgq("0101"));

        // Limited to 2: what is left comes with it.
        assertTrue(HttpAccess.addSoldOutList(new SoldOutDish("0101", new BigDecimal(2))).isSuccess());
        waitFor(() -> SoldOutDishListHandler.isXlgq("0101"));
        assertEquals(0, new BigDecimal(2).compareTo(SoldOutDishListHandler.getLeftCount("0101")));

        // Released: the message names no dish, so the app fetches the whole list again.
        assertTrue(HttpAccess.cancelSoldOutDish(Collections.singletonList(new CancelSoldOutDish("0101"))).isSuccess());
        waitFor(() -> SoldOutDishListHandler.get("0101") == null);

        // A bill checked out at another handset: the paid notification; the bill being worked on
        // here gets an alert.
        String billNo = OpenTableAndBill.open(server.getState(), "A01", "2", "王经理", null, null, null, null, null)
                .get("BH").getAsString();
        BackOnBillOffHandler.add(billNo);
        assertTrue(HttpAccess.checkout(null, billNo).isSuccess());
        NotificationManager manager = (NotificationManager) ExApplication.get().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification paid = waitFor(() -> shadowOf(manager).getNotification(1));
        assertEquals("A01结账成功", paid.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A01结账成功,单号：" + billNo, paid.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("A01结账成功,单号：" + billNo));

        // A guest's call for service at a self-service tablet: the call's notification.
        assertTrue(HttpAccess.realTimeCustomerRequest(null, "V01", "催菜").isSuccess());
        Notification call = waitFor(() -> "牡丹厅 呼叫服务员".equals(shadowOf(manager).getNotification(1).extras
                .getString(Notification.EXTRA_TITLE)) ? shadowOf(manager).getNotification(1) : null);
        assertEquals("催菜", call.extras.getString(Notification.EXTRA_TEXT));
    }
}
