/*
 * Bridges a ZeroMQ publisher to in-app callbacks. init starts one background thread that
 * subscribes to every message and rebroadcasts each topic/message pair as a broadcast limited to
 * this app's package. The first onEvent registers a receiver, which parses each message as JSON
 * with EVENT_NAME and DATA and passes DATA to every callback registered under that name. Static
 * flags make init and receiver registration happen once per process, and the no-argument init
 * reads the server address from the loaded SystemParam.
 */
package com.telnevex.core.mq;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.telnevex.core.app.ExApplication;
import com.telnevex.core.utils.ObjectUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.db.SystemParam;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.utils.GsonUtil;
import com.telnevex.iorder.utils.SystemParamLoader;
import com.telnevex.iorder.utils.TypeToken;
import com.qualenix.logger.Log;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.zeromq.ZMQ;

public class ZeroMqHandler {
    public static final String TAG = "ZeroMqHandler";

    public static final String ACTION = "com.telnevex.core.mq.ZeroMqHandler";
    public static final IntentFilter FILTER = new IntentFilter(ACTION);

    /**
     * Set once init starts the subscriber thread and never cleared, so later init calls return
     * early.
     */
    private static boolean isInit = false;
    private static HashSet<EventData> mEventDataSet = new HashSet<>();
    private static boolean isRegisterReceiver = false;

    /**
     * Must be called on the main thread. An empty address returns before isInit is set, so a later
     * call with a real address can still start the thread.
     */
    public synchronized static void init(String serverAdress) {
        Log.e(TAG, "init " + serverAdress);
        if (StringUtil.isEmpty(serverAdress)) {
            return;
        }
        if (isInit) {
            return;
        }
        if (!ExApplication.inMainThread()) {
            throw new RuntimeException("can not init from child thread.");
        }
        isInit = true;

        final String server = serverAdress;
        Thread thread = new Thread(() -> _init(server));
        thread.setName("MQHandlerThread");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.setDaemon(true);
        thread.start();
    }

    private static void _init(String serverAdress) {
        String topic, msg;
        ZMQ.Context context = ZMQ.context(1);

        ZMQ.Socket subscriber = context.socket(ZMQ.SUB);
        subscriber.connect(serverAdress);
        // Context with one I/O thread; the empty subscription prefix accepts every published
        // message.
        subscriber.subscribe("".getBytes(ZMQ.CHARSET));
        while (!Thread.currentThread().isInterrupted()) {
            // Each message is read as two frames, topic then body. recvStr blocks until a frame
            // arrives, and interruption is checked only between messages.
            topic = subscriber.recvStr();
            msg = subscriber.recvStr();
            Log.e(TAG, "receive topic:" + topic + ", message:" + msg);
            ExApplication appContext = ExApplication.get();
            // Messages with an empty topic, or that arrive before the application instance exists,
            // are dropped; a null body is sent as an empty string.
            if (appContext != null && StringUtil.isNotEmpty(topic)) {
                if (msg == null) msg = "";
                Intent intent = new Intent(ACTION);
                intent.setPackage(appContext.getPackageName());
                intent.putExtra("topic", topic);
                intent.putExtra("message", msg);
                appContext.sendBroadcast(intent);
            }
        }
        subscriber.close();
        context.term();
    }

    @SuppressWarnings("unchecked")
    public static void onEvent(String eventName, UtilCallback<Object> callback) {
        registerReceiver();
        mEventDataSet.add(new EventData(eventName, callback));
    }

    @SuppressWarnings("unchecked")
    public static void removeEvent(UtilCallback<Object> callback) {
        EventData eventData = null;
        for (EventData item : mEventDataSet) {
            if (item.callback == callback) {
                eventData = item;
                break;
            }
        }
        if (eventData != null) {
            mEventDataSet.remove(eventData);
        }
    }

    private synchronized static void registerReceiver() {
        if (isRegisterReceiver) {
            return;
        }
        isRegisterReceiver = true;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String from = intent.getStringExtra("message");
                //{"EVENT_NAME":"xxx","DATA":{}}
                Map<String, Object> jo;
                try {
                    jo = (Map) GsonUtil.fromJson(from,
                            TypeToken.getMap(LinkedHashMap.class, String.class, Object.class));
                } catch (RuntimeException e) {
                    Log.e(TAG, "invalid message: " + from);
                    return;
                }
                if (jo == null) {
                    return;
                }
                String eventName = (String) jo.get("EVENT_NAME");
                Object data = jo.get("DATA");
                fireEvent(eventName, data);
            }
        };
        // From API 33 the receiver is registered as not exported, so only this app can deliver to
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ExApplication.get().registerReceiver(receiver, FILTER, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ExApplication.get().registerReceiver(receiver, FILTER);
        }
    }

    private static void fireEvent(String eventName, Object data) {
        // Iterates over a copy, so a callback may add or remove registrations without disturbing
        // this loop.
        HashSet<EventData> eventDatas = new HashSet<>(mEventDataSet);
        for (EventData eventData : eventDatas) {
            if (ObjectUtils.equals(eventData.eventName, eventName)) {
                eventData.callback.callback(data);
            }
        }
    }

    /**
     * Loads system parameters and starts the subscriber with their MessagePublishServerAddress; a
     * null result starts nothing.
     */
    public static void init() {
        SystemParamLoader.load(new UtilCallback() {
            @Override
            public void callback(Object o) {
                SystemParam result = (SystemParam) o;
                if (result != null) {
                    init(result.MessagePublishServerAddress);
                }
            }
        });
    }

    private static class EventData {
        private String eventName;
        private UtilCallback<Object> callback;

        public EventData(String eventName, UtilCallback<Object> callback) {
            this.eventName = eventName;
            this.callback = callback;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            EventData eventData = (EventData) o;

            if (!ObjectUtils.equals(eventName, eventData.eventName)) return false;
            if (!ObjectUtils.equals(callback, eventData.callback)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return ObjectUtils.hash(eventName, callback);
        }
    }

}
