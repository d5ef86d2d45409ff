/*
 * Checks that the deposit payment adapter reports no selected payment until a row is checked, and
 * that the selection then follows whichever row was checked last. The adapter is built from a
 * two-payment list and an activity from Robolectric; selection is read back by identity.
 */
package com.telnevex.iorder.ui;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.iorder.db.Payment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = com.telnevex.core.app.Application.class)
public class IOrderReserveDetailDepositPaymentAdapterTest {

    @Test
    public void noPaymentUntilOneIsCheckedThenOnlyTheLastChecked() {
        // setup() takes the activity through create, start and resume, so the adapter gets a fully
        // started context.
        ExActivity activity = Robolectric.buildActivity(ExActivity.class).setup().get();
        List<Payment> payments = Arrays.asList(new Payment("10101", "现金"), new Payment("10208", "微信二维码"));
        IOrderReserveDetailDepositPaymentAdapter adapter = new IOrderReserveDetailDepositPaymentAdapter(activity, payments);

        // The dialog refuses to pay ("请选择付款方式！") while this is null.
        assertNull(adapter.getSelectedItem());
        // Checking the second row first shows that selection does not depend on row order.
        adapter.checked(1);
        assertSame(payments.get(1), adapter.getSelectedItem());
        // Checking another row replaces the earlier choice rather than adding to it.
        adapter.checked(0);
        assertSame(payments.get(0), adapter.getSelectedItem());
    }
}
