/*
 * Sends consume, refund, query, settle and print requests from the host app to a remote cashier
 * service over AIDL, and reports the outcome through a PayCallBack. Every public entry point works
 * on one shared singleton. unifyHandleCall validates and enriches the parameter map. bindService
 * then either calls a proxy it already holds or binds first, letting onServiceConnected replay the
 * stored action, and startInvoke dispatches to the matching remote method. A remote reply sets the
 * result code and is posted to the main thread after a delay, where the caller's callback runs, an
 * optional return activity is launched, and finish unbinds and clears the per-request fields.
 * Request state lives in instance fields, so a second call made before the first finishes
 * overwrites the first call's context, params and callback.
 */
package com.jalrarix.by.cashier3;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.jalrarix.by.cashier3.util.InvokeUtil;
import com.jalrarix.by.cashier3.util.LogUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 用于唤起收银组件、退款结算等操作
 * <p>
 * SDK入参统一使用HashMap，简单明了，方便客户端进行参数规格化。处理结果通过JSON返回
 * <p>
 * Function list
 * <p>
 * {@link #consume} 唤起消费收款动作
 * <p>
 * {@link #refund} 唤起退款动作
 * <p>
 * {@link #query} 唤起订单查询动作
 * <p>
 * {@link #settle} 唤起日结动作
 * <p>
 * {@link #print} 打印信息
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class CashierHelper {
    private static final String TAG = "CashierHelper";
    // Single instance, created lazily by getHelper and shared by every public static entry point.
    private static CashierHelper helper;
    // Bound to the main looper, so delayed results reach the caller's callback on the UI thread
    // whichever binder thread delivered them.
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    // Operation code (1 consume, 2 refund, 3 query, 4 settle, 5 print), held only while a bind is
    // pending so onServiceConnected can replay it; it is reset to 0 once read and by clear.
    private int action = 0;
    // Built with the no-argument constructor, so it uses the looper of the thread that first
    // constructs the singleton; onServiceConnected posts the deferred invoke through it.
    private Handler handler = new Handler();
    private Context context;
    // Remote proxy; while it is non-null, bindService calls it directly instead of binding again.
    private IConsume consume;
    // Stub handed to the remote side, kept so the invoke deferred until after binding can pass the
    // same callback.
    private IConsumeCallBack consumeCallBack;
    // Request parameters after checkParams and the app-info enrichment; goBackToActivity also
    // reads them to find the return target.
    private HashMap<String, String> params;
    /**
     * 本地回调对象
     */
    private PayCallBack localCallBack;
    /**
     * 保存处理结果
     */
    private int result;
    // Error body from makeErrInfo, holding errCode -1, empty data and the message; null after
    // clear.
    private JSONObject errInfo;

    // Private, so instances come only from getHelper.
    private CashierHelper() {
    }

    /**
     * 开始消费操作;
     * 发起消费请求
     *
     * @param context      上下文
     * @param params       参数
     * @param localCallBack CallBack
     */
    public static void consume(Context context, HashMap<String, String> params, PayCallBack localCallBack) {
        // Code 1 selects the consume checks in checkParams and consume.consume in startInvoke.
        CashierHelper.getHelper().unifyHandleCall(context, 1, params, localCallBack);
    }

    /**
     * 开始退款操作;
     * 发起退款请求
     */
    public static void refund(Context context, HashMap<String, String> params, PayCallBack localCallBack) {
        // Code 2 requires out_trade_no, and checkParams forces trade_type to refund.
        CashierHelper.getHelper().unifyHandleCall(context, 2, params, localCallBack);
    }

    /**
     * 开始查询操作
     * 查询交易结果
     */
    public static void query(Context context, HashMap<String, String> params, PayCallBack localCallBack) {
        // Code 3 requires out_trade_no, and trade_type is forced to query.
        CashierHelper.getHelper().unifyHandleCall(context, 3, params, localCallBack);
    }

    /**
     * 开始结算操作
     */
    public static void settle(Context context, HashMap<String, String> params, PayCallBack localCallBack) {
        // Code 4 needs only app_id, and trade_type is set to settle.
        CashierHelper.getHelper().unifyHandleCall(context, 4, params, localCallBack);
    }

    /**
     * 打印票据
     */
    public static void print(Context context, HashMap<String, String> params, PayCallBack localCallBack) {
        // Code 5 requires out_trade_no, and trade_type is set to print.
        CashierHelper.getHelper().unifyHandleCall(context, 5, params, localCallBack);
    }

    // Switches LogUtil's debug output through its static allowDebug flag.
    private static void setDebug(boolean flag) {
        LogUtil.allowDebug = flag;
    }

    // Both methods receive a JSON string; handleRemoteCallBack calls them on the main thread, but
    // a parameter-check failure calls failed directly on the caller's thread.
    public interface PayCallBack {
        void success(String data);

        void failed(String errInfo);
    }

    // Double-checked lazy creation: the unlocked test skips the monitor once the instance exists,
    // and the second test inside the lock stops two racing first calls from both constructing one.
    private static CashierHelper getHelper() {
        if (null == helper) {
            synchronized (CashierHelper.class) {
                if (null == helper) {
                    helper = new CashierHelper();
                }
            }
        }

        return helper;
    }

    /**
     * 服务断开
     */
    private void handleServiceException() {
        // Reports only when a caller is waiting; result 101 sends the error body to failed in
        // handleRemoteCallBack.
        if (null != localCallBack) {
            LogUtil.e(TAG, "旺收银服务已断开连接!");
            result = 101;
            makeErrInfo("旺收银服务已断开连接!");
            handleRemoteCallBack(errInfo.toString());
        }

        // Clears right away, before the posted result runs; that runnable then finds params null,
        // so goBackToActivity skips the return jump.
        clear();
    }

    /**
     * 消费，退款，查询 统一处理入口
     *
     * @param action    操作Action
     * @param params    参数
     * @param localCallBack CallBack对象
     */
    private void unifyHandleCall(Context context, final int action, HashMap<String, String> params, PayCallBack localCallBack) {
        LogUtil.i(TAG, "unifyHandleCall, action:" + action + ", params:" + params);
        // 保存临时信息
        this.context = context;
        // Stored before validation so the failure path and the later asynchronous callbacks can
        // reach it.
        this.localCallBack = localCallBack;

        // On failure checkParams has filled errInfo; the failed call happens synchronously, with
        // no binding or cleanup.
        if (!checkParams(action, params)) {
            localCallBack.failed(errInfo.toString());
            return;
        }

        // 包装Application基本信息，用于远程调用处理
        try {
            // If the package lookup fails, the app_* and origin keys are left out and the call
            // still goes ahead; without app_package, goBackToActivity will not jump back.
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            params.put("app_name", String.valueOf(appInfo.loadLabel(pm)));
            params.put("app_package", appInfo.packageName);
            params.put("app_process", appInfo.processName);
            params.put("origin", context.getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // 包装线程信息，用于远程调用处理
        params.put("app_thread", Thread.currentThread().toString());
        // 服务调用时间
        params.put("invoke_time", String.valueOf(System.currentTimeMillis()));
        // SDK 版本号
        params.put("sdk_version", "1.4");

        // 保存参数
        this.params = params;

        LogUtil.i(TAG, "参数准备完毕，Action:" + action + ", Params:" + params.toString());

        // The stub runs on a binder thread when the service answers and sets the shared result
        // code first, so the posted runnable picks success for 100 or failed for 101.
        bindService(action, params, new IConsumeCallBack.Stub() {
            @Override
            public void success(String data) throws RemoteException {
                result = 100;
                handleRemoteCallBack(data);
            }

            @Override
            public void failed(String errInfo) throws RemoteException {
                result = 101;
                handleRemoteCallBack(errInfo);
            }
        });
    }

    /**
     * 校验参数
     */
    private boolean checkParams(int action, HashMap<String, String> params) {
        LogUtil.i(TAG, "checkParams");

        // app_id is required for every action, before the per-action checks.
        if (InvokeUtil.isEmpty(params.get("app_id"))) {
            makeErrInfo("app_id不能为空");
            return false;
        }

        // A code outside 1 to 5 passes with only app_id checked and no trade_type set.
        switch (action) {
            case 1:
                // 消费参数检查
                if (InvokeUtil.isEmpty(params.get("out_trade_no"))) {
                    makeErrInfo("out_trade_no不能为空");
                    return false;
                }
                if (InvokeUtil.isEmpty(params.get("body"))) {
                    makeErrInfo("body不能为空");
                    return false;
                }
                if (InvokeUtil.isEmpty(params.get("pay_type"))) {
                    makeErrInfo("pay_type不能为空");
                    return false;
                }
                if (InvokeUtil.isEmpty(params.get("total_fee"))) {
                    makeErrInfo("total_fee不能为空");
                    return false;
                }

                // Consume keeps a trade_type the caller supplied and defaults to consume only when
                // it is empty; the other actions overwrite it.
                String trade_type = params.get("trade_type");
                if (InvokeUtil.isEmpty(trade_type)) {
                    params.put("trade_type", String.valueOf("consume"));
                }
                break;
            case 2:
                // 退款参数检查
                if (InvokeUtil.isEmpty(params.get("out_trade_no"))) {
                    makeErrInfo("out_trade_no不能为空");
                    return false;
                }

                params.put("trade_type", String.valueOf("refund"));
                break;
            case 3:
                // 查询参数检查
                if (InvokeUtil.isEmpty(params.get("out_trade_no"))) {
                    makeErrInfo("out_trade_no不能为空");
                    return false;
                }

                params.put("trade_type", String.valueOf("query"));
                break;
            case 4:
                // 结算，无需检查参数
                params.put("trade_type", String.valueOf("settle"));
                break;
            case 5:
                // 打印参数检查
                if (InvokeUtil.isEmpty(params.get("out_trade_no"))) {
                    makeErrInfo("out_trade_no不能为空");
                    return false;
                }
                params.put("trade_type", String.valueOf("print"));
                break;
        }

        return true;
    }

    /**
     * 生成错误消息体
     */
    private void makeErrInfo(String errMsg) {
        try {
            LogUtil.e(TAG, "makeErrInfo:" + errMsg);
            // Each call replaces errInfo with a fresh object, so only the latest message is kept.
            errInfo = new JSONObject();
            errInfo.put("errCode", -1);
            errInfo.put("data", "");
            errInfo.put("errMsg", errMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理远程调用结果回调
     *
     * @param data 消息体
     */
    private void handleRemoteCallBack(final String data) {
        LogUtil.i(TAG, "handleRemoteCallBack, " + Thread.currentThread().toString());
        // The runnable reads result and localCallBack when it runs, 500 ms later, not when it is
        // posted, so a new request in between changes what gets delivered.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtil.i(TAG, Thread.currentThread().toString());
                    // Codes other than 100 and 101 are only logged, but the return jump and finish
                    // still run.
                    if (null != localCallBack) {
                        switch (result) {
                            case 100:
                                localCallBack.success(data);
                                break;
                            case 101:
                                localCallBack.failed(data);
                                break;
                            default:
                                LogUtil.e(TAG, "未知的远程调用返回结果");
                                break;
                        }

                        // 处理页面回跳
                        goBackToActivity(data);
                    }
                }finally {
                    // The finally block unbinds and clears even if the caller's callback or the
                    // jump throws.
                    finish();
                }
            }
        }, 500);
    }

    /**
     * 处理页面回跳
     *
     * @param data result回调数据
     */
    private void goBackToActivity(String data) {
        LogUtil.i(TAG, "goBackToActivity");
        try {
            // params is null after clear, for example after handleServiceException, and then no
            // jump is made.
            if (null == params) {
                return;
            }

            String activity_path = params.get("activity_path");
            String app_package = params.get("app_package");

            // Both activity_path from the caller and app_package from the enrichment step must be
            // non-empty.
            if (InvokeUtil.isEmpty(activity_path, app_package)) {
                Log.i(TAG, "客户端App包名或者Activity路径为空，不跳转界面!");
                return;
            }

            ComponentName componentName = new ComponentName(app_package, activity_path);
            Intent intent = new Intent();
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("result", data);
            // 除完整结果外，将JSON拆分为单独字段传输，兼容按字段读取的客户端
            JSONObject json = new JSONObject(data);
            // getInt and getString throw a JSONException if data is not JSON or lacks errCode,
            // errMsg or data; the outer catch then drops the jump entirely.
            intent.putExtra("errCode", json.getInt("errCode"));
            intent.putExtra("errMsg", json.getString("errMsg"));
            intent.putExtra("data", json.getString("data"));
            intent.setComponent(componentName);
            try {
                // Launch errors, such as an unknown activity path, are caught here and shown to
                // the user as a toast.
                context.startActivity(intent);
                LogUtil.i(TAG, "跳转回调页面成功: " + intent);
            } catch (Exception e) {
                e.printStackTrace();

                LogUtil.i(TAG, "跳转回调页面失败: " + intent);
                InvokeUtil.toastLong(context, "回调页面不合法！");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 开始绑定组件服务
     *
     * @param action       操作类型
     * @param params       参数
     * @param callBack 回调对象
     */
    private void bindService(int action, HashMap<String, String> params, IConsumeCallBack callBack) {
        LogUtil.i(TAG, "bindService");
        // 保存远程回调对象
        consumeCallBack = callBack;

        // When a proxy is held the call goes out at once; otherwise the action is parked in the
        // field and binding starts.
        if (null != consume) {
            Log.i(TAG, "服务已绑定，直接发起调用");
            startInvoke(action, params, callBack);
        } else {
            Log.i(TAG, "服务未绑定，绑定服务");
            this.action = action;
            // Intent built on the service action string and made explicit by
            // InvokeUtil.getExplicitIntent before binding; BIND_AUTO_CREATE starts the service if
            // it is not running.
            Intent intent = new Intent("com.jalrarix.cashier.service.OUTER_INVOKE");
            intent.putExtra("origin", context.getPackageName());
            Intent eIntent = new Intent(InvokeUtil.getExplicitIntent(context, intent));
            context.bindService(eIntent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * 私有ServiceConnection回调，获取旺收银AIDL对象
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.e(TAG, "onServiceConnected");
            try {
                // asInterface wraps the binder in the proxy that startInvoke calls.
                consume = IConsume.Stub.asInterface(service);
                // 监听服务异常状态
                service.linkToDeath(deathRecipient, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // 绑定到远程服务成功后，开始调用操作
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int type = action;
                    action = 0;
                    startInvoke(type, params, consumeCallBack);
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Reports a failure if a caller is waiting, then unbinds; handleServiceException
            // already clears state, and finish clears it again.
            LogUtil.e(TAG, "onServiceDisconnected");
            handleServiceException();
            finish();
        }
    };

    /**
     * 远程服务死亡监测
     */
    private IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {

        }
    };

    /**
     * 开始远程调用服务
     *
     * @param action       操作Type
     * @param params       参数
     * @param callBack 回调
     */
    private void startInvoke(int action, HashMap<String, String> params, IConsumeCallBack callBack) {
        Log.i(TAG, "startInvoke");
        LogUtil.i(TAG, Thread.currentThread().toString());
        if (null != consume) {
            try {
                // Action codes match those in checkParams; an unknown code makes no remote call.
                switch (action) {
                    case 1:
                        consume.consume(params, callBack);
                        break;
                    case 2:
                        consume.refund(params, callBack);
                        break;
                    case 3:
                        consume.query(params, callBack);
                        break;
                    case 4:
                        consume.settle(params, callBack);
                        break;
                    case 5:
                        consume.print(params, callBack);
                        break;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                // A failed transaction is reported as a 101 failure, and the fields are cleared.
                handleServiceException();
            }
        } else {
            LogUtil.e(TAG, "consume is null");
        }
    }

    private void finish() {
        LogUtil.i(TAG, "finish");
        // 完毕操作时，解除绑定
        try {
            // context is null after an earlier clear, which skips unbinding.
            if (null != connection && null != context) {
                context.unbindService(connection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            clear();
        }
    }

    // Resets the per-request fields but leaves localCallBack and result in place, because the
    // delayed runnable in handleRemoteCallBack still reads them.
    private void clear() {
        LogUtil.i(TAG, "clear");
        context = null;
        params = null;
        consumeCallBack = null;
        action = 0;
        errInfo = null;
        // Dropping the proxy makes the next request bind again.
        consume = null;
    }
}
