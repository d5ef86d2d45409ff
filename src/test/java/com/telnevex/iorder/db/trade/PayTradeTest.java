/*
 * Runs PayTrade on a test database, named through a DBConfig override, and follows one trade from
 * creation through payment to refund, checking that it stays a single row.
 */
package com.telnevex.iorder.db.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telnevex.core.ndb.DBInterface;
import com.telnevex.core.ndb.config.DBConfig;
import com.telnevex.core.ndb.config.DBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = com.telnevex.core.app.Application.class)
public class PayTradeTest {

    @Before
    public void setUp() {
        // The configuration has to be in place before any PayTrade call opens the database;
        // tearDown closes it after each test.
        DBHelper.config(new DBConfig(RuntimeEnvironment.getApplication()) {
            @Override
            protected String getDBName() {
                return "pay-trade-test.db";
            }
        });
    }

    @After
    public void tearDown() {
        DBInterface.forceClose();
    }

    @Test
    public void tradeMovesFromNewToSuccessToRefundInOneRow() {
        PayTrade trade = PayTrade.createNew("op1", PayType.LAKALA, "B1");
        // read looks up the bill's open trade by operator, pay type and bill number; here it is
        // the trade just created.
        PayTrade open = PayTrade.read("op1", PayType.LAKALA, "B1");
        assertEquals(trade.id, open.id);
        assertEquals(PayState.NEW, open.state);

        PayTrade.success(open, "OUT1");
        PayTrade paid = PayTrade.findByOutTradeNo(PayType.LAKALA, "OUT1");
        assertEquals(PayState.SUCCESS, paid.state);
        assertEquals(trade.tradeNo, paid.tradeNo);
        // success updates the existing row instead of adding one, so the table still holds exactly
        // one trade.
        assertEquals(1, DBInterface.readAll(PayTrade.class).size());

        // A refunded trade is no longer the bill's open trade.
        PayTrade.refund(PayType.LAKALA, "OUT1", "退款");
        assertNull(PayTrade.read("op1", PayType.LAKALA, "B1"));
        assertEquals("退款", PayTrade.findByOutTradeNo("OUT1").remark);
    }
}
