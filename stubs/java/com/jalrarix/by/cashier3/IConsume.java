// Stand-in for the AIDL interface of the cashier app's payment service (a separate app on the
// POS maker's devices; no registry serves it). Stub.asInterface answers an in-process binder only;
// no cashier service runs on this device.
package com.jalrarix.by.cashier3;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.HashMap;

public interface IConsume extends IInterface {

    void consume(HashMap<String, String> params, IConsumeCallBack callBack) throws RemoteException;

    void refund(HashMap<String, String> params, IConsumeCallBack callBack) throws RemoteException;

    void query(HashMap<String, String> params, IConsumeCallBack callBack) throws RemoteException;

    void settle(HashMap<String, String> params, IConsumeCallBack callBack) throws RemoteException;

    void print(HashMap<String, String> params, IConsumeCallBack callBack) throws RemoteException;

    abstract class Stub extends Binder implements IConsume {
        private static final String DESCRIPTOR = "com.jalrarix.by.cashier3.IConsume";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IConsume asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IConsume ? (IConsume) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
