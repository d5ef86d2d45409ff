// Stand-in for the AIDL callback of the cashier app's payment service (a separate app on the POS
// maker's devices; no registry serves it): the app implements Stub to hear the result.
package com.jalrarix.by.cashier3;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IConsumeCallBack extends IInterface {

    void success(String data) throws RemoteException;

    void failed(String errInfo) throws RemoteException;

    abstract class Stub extends Binder implements IConsumeCallBack {
        private static final String DESCRIPTOR = "com.jalrarix.by.cashier3.IConsumeCallBack";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
