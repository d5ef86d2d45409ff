/*
 * Looks up VIP customers on the server by card number or by keyword. getVipCustomer and
 * searchVipCustomer run the request synchronously and turn a failed HTTP result or an unsuccessful
 * XML head into an IllegalAccessException carrying the message. checkCardNumber wraps
 * getVipCustomer in an HttpAsyncTask with a progress message and hands the parsed customer to the
 * callback.
 */
package com.telnevex.iorder.ui;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.dto.VipCustomer;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.utils.HttpAsyncTask;
import com.telnevex.iorder.utils.XPathUtils;

import java.util.List;

public class UtilReadYHKNumber {


    public static void readCard(final ExActivity activity, final Session session, final UtilCallback<VipCustomer> callback) {

    }


    public static void checkCardNumber(final ExActivity activity, final Session session, final String cardNumber, final UtilCallback<VipCustomer> callback) {
        // Delegates with the default progress text for a card check.
        checkCardNumber(activity, session, cardNumber, "检查优惠卡...", callback);
    }

    public static void checkCardNumber(final ExActivity activity, final Session session, final String cardNumber, String loading, final UtilCallback<VipCustomer> callback) {
        new HttpAsyncTask<Void, Void, VipCustomer>(activity) {
            @Override
            protected HttpResult<VipCustomer> doInBackground() {
                try {
                    VipCustomer vipCustomer = getVipCustomer(session, cardNumber);
                    return new HttpResult<VipCustomer>(vipCustomer);
                } catch (IllegalAccessException e) {
                    // The thrown message becomes an error result with code -1, so onSuccess is not
                    // given a customer for this case.
                    return getErrorResult(-1, e.getMessage());
                }
            }

            @Override
            protected void onSuccess(VipCustomer vipCustomer) {
                callback.callback(vipCustomer);
            }
        }.setProgressMsg(loading).execute();

    }


    /**
     * Blocks on the request, which is why checkCardNumber calls it from doInBackground; failure is
     * signalled by exception, never by a null return from these branches.
     */
    public static VipCustomer getVipCustomer(Session session, String cardNumber) throws IllegalAccessException {
        HttpResult<String> result = HttpAccess.getVipCustomer(session, cardNumber);

        if (result.isSuccess()) {
            XMLHead head = XMLHead.parse(result.getData());
            if (head.isSuccess()) {
                // Only the body nodes named VipCustomer are mapped, into a single VipCustomer
                // object.
                VipCustomer vipCustomer = XPathUtils.format(VipCustomer.class, head.getBodyNodeList("VipCustomer"));
                return vipCustomer;
            } else {
                throw new IllegalAccessException(head.ResultMsg);
            }
        } else {
            throw new IllegalAccessException(result.getMsg());
        }
    }

    public static List<VipCustomer> searchVipCustomer(Session session, String keywords) throws IllegalAccessException {
        HttpResult<String> result = HttpAccess.searchVipCustomer(session, keywords);
        if (result.isSuccess()) {
            XMLHead head = XMLHead.parse(result.getData());
            if (head.isSuccess()) {
                // Unlike getVipCustomer, the whole body node list is mapped, giving a list rather
                // than one customer.
                return XPathUtils.formatList(VipCustomer.class, head.getBodyNodeList());
            } else {
                throw new IllegalAccessException(head.ResultMsg);
            }
        } else {
            throw new IllegalAccessException(result.getMsg());
        }
    }

}
