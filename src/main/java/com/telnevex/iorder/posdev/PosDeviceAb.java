/*
 * Base for POS devices that adds a created flag and lazy loading of supported payments. A creator
 * calls create, which runs the onCreate hook and marks the device created only when the hook
 * returns true. getSupportPayments loads the list once per device from the system parameters.
 * Those parameters are read once and shared by all devices through a static field, and hasPayment
 * matches against that list.
 */
package com.telnevex.iorder.posdev;

import android.content.Context;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.iorder.db.BillInfo;
import com.telnevex.iorder.db.Payment;
import com.telnevex.iorder.db.SystemParam;
import com.telnevex.iorder.db.trade.PayTrade;
import com.telnevex.iorder.utils.SystemParamLoader;

import java.util.List;

public abstract class PosDeviceAb implements PosDevice {

    private boolean isCreated = false;

    private Context mContext;
    /**
     * Static, so the first device to need the parameters loads them and every device after that
     * reuses the same object.
     */
    private static SystemParam mSystemParam;
    private List<Payment> mSupportPayments;

    public PosDeviceAb(Context context) {
        this.mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    protected abstract List<Payment> loadSupportPayments(SystemParam param);

    public boolean isCreated() {
        return isCreated;
    }

    boolean create() {
        if (onCreate()) {
            this.isCreated = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean hasPayment(Payment payment) {
        List<Payment> payments = getSupportPayments();
        for (Payment p : payments) {
            // A payment matches only when both its getBh and getMc values are equal to those of a
            // listed payment.
            if (p.getBh().equals(payment.getBh()) && p.getMc().equals(payment.getMc())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<Payment> getSupportPayments() {
        if (mSupportPayments == null) {
            SystemParam systemParam = loadSystemParam();
            mSupportPayments = loadSupportPayments(systemParam);
        }

        return mSupportPayments;
    }

    @Override
    public void cancelPay(ExActivity activity, BillInfo billInfo, PayTrade payTrade, PosCancelPayCallback callBack) {
        // Subclasses that support cancellation must override this, because the base always throws.
        throw new RuntimeException("not support now.");
    }

    static SystemParam loadSystemParam() {
        if (mSystemParam == null) {
            mSystemParam = SystemParamLoader.read();
        }

        return mSystemParam;
    }

    protected boolean onCreate() {
        return true;
    }

}
