/*
 * Keeps a local database of pre-orders in step with the server and reports pending counts per
 * table to the UI. A singleton owns a Handler that queues a polling task every 30 seconds while
 * started, and a broadcast receiver queues the same task on message-queue events. The task
 * downloads orders newer than the local maximum RowVersion and saves them with their details and
 * open users. It then posts messages back to the Handler to rebuild the cached table counts, call
 * the listener, and raise a new-order notification with sound. Queries only cover the sources and
 * tables selected in the parameter settings.
 */
package com.telnevex.iorder.ui.handler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.mq.ZeroMqHandler;
import com.telnevex.core.ndb.DBInterface;
import com.telnevex.core.ndb.Database;
import com.telnevex.core.utils.NetworkUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.db.OpenUser;
import com.telnevex.iorder.db.TakeDishInfo;
import com.telnevex.iorder.dto.PreOrder;
import com.telnevex.iorder.dto.PreOrderDetail;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHeadV2;
import com.telnevex.iorder.ui.fragment.ParamSettingFragment;
import com.telnevex.iorder.utils.GsonUtil;
import com.telnevex.iorder.utils.IorderNotificationHelper;
import com.telnevex.iorder.utils.Millis;
import com.telnevex.iorder.utils.SoundPlayUtil;
import com.telnevex.iorder.utils.TypeToken;
import com.telnevex.iorder.utils.XPathUtils;
import com.telnevex.os.AsyncTask;
import com.qualenix.logger.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PreOrderChecker {

    /**
     * This one-element array is both the busy flag and the lock: the flag lets a task return early
     * while a download is under way, and the lock serializes downloads across pool threads.
     */
    private static final boolean[] M_DOWNLOAD_STATUS = {false};
    private static final int INTERVAL = 30 * 1000;
    /**
     * Message codes handled by uiHandler: the periodic poll tick, a list refresh, and the
     * new-order tip.
     */
    private static final int WHAT_INTERVAL = 10282;
    private static final int WHAT_ON_CHANGED = 10283;
    private static final int WHAT_ON_NEW_ORDER_TIP = 10284;
    private static PreOrderChecker instance;
    private final Context context;
    private final Handler uiHandler;
    private final ExecutorService executorService;
    /**
     * Tasks wait in this queue when both core threads are busy; callers submit only while fewer
     * than three tasks are waiting, so missed ticks and events do not pile up.
     */
    private final LinkedBlockingQueue<Runnable> mTaskQueue;
    private OnPreOrderChangedListener mOnPreOrderChangedListener;
    /**
     * Set by stop(); the poll tick reschedules itself only while this is false.
     */
    private boolean isStop = false;
    /**
     * Maps table number to the count of pending (_Status 1) pre-orders in the selected sources; it
     * is rebuilt by fireWebStoreOrderChanged and is null until the first rebuild.
     */
    private HashMap<String, Integer> mExistTableNoMap;

    private PreOrderChecker(Context context) {
        this.context = context;
        mTaskQueue = new LinkedBlockingQueue<>();
        executorService = new ThreadPoolExecutor(2, 5, 0, TimeUnit.MILLISECONDS, mTaskQueue);
        // Built without a Looper argument, so it handles messages on the thread that creates the
        // singleton, while worker tasks post to it from pool threads.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == WHAT_INTERVAL) {
                    if (mTaskQueue.size() < 3) {
                        executorService.execute(new CheckPreOrderTask());
                    }
                    // Clearing pending ticks before posting the next keeps a single tick
                    // scheduled, even if start() queued one meanwhile.
                    uiHandler.removeMessages(WHAT_INTERVAL);
                    if (!isStop) {
                        uiHandler.sendEmptyMessageDelayed(WHAT_INTERVAL, INTERVAL);
                    }
                } else if (msg.what == WHAT_ON_CHANGED) {
                    fireWebStoreOrderChanged();
                } else if (msg.what == WHAT_ON_NEW_ORDER_TIP) {
                    String tableNames = (String) msg.obj;
                    IorderNotificationHelper.notify(context, "收到新订单", "收到新订单", tableNames + "有新订单，请及时处理。", false, false);
                    SoundPlayUtil.play(context, SoundPlayUtil.NEW_ORDER);
                }
            }
        };
    }

    /**
     * Every call, not only the first, initialises sound playback, schedules a listener refresh
     * after 2 seconds, makes sure both tables exist and prunes old rows. The context is used only
     * on the first call, when it must be non-null.
     */
    public synchronized static PreOrderChecker getInstance(Context context) {
        if (instance == null) {
            if (context == null) {
                throw new NullPointerException("content is null");
            }
            instance = new PreOrderChecker(context);
        }

        SoundPlayUtil.init();
        // The delayed refresh also reaches a listener that is set after getInstance returns.
        instance.uiHandler.postDelayed(new Runnable(){
            @Override
            public void run() {
                if(instance != null){
                    instance.fireWebStoreOrderChanged();
                }
            }
        }, 2000);
        DBInterface.checkAndCreateTable(PreOrder.class);
        DBInterface.checkAndCreateTable(PreOrderDetail.class);
        clearPreOrderForDatabase();
        return instance;
    }

    public static void init(Context context) {
        getInstance(context);
    }

    private synchronized static void clearPreOrderForDatabase() {
        // The row with the highest integer RowVersion is read before pruning and written back
        // afterwards. This keeps the local maximum version, so the next poll still asks the server
        // only for newer orders.
        List<PreOrder> orders = DBInterface.readByWhere(PreOrder.class, "cast(RowVersion as integer)=(SELECT MAX(cast(RowVersion as integer)) FROM PreOrder)");
        if (orders.isEmpty()) {
            return;
        }
        PreOrder maxPreOrder = orders.get(0);
        Database db = DBInterface.openWritableDatabase();
        try {
            db.beginTransaction();
            //只保留 _Status = 1 的数据
            DBInterface.deleteByWhere(db, PreOrderDetail.class, "OrderId IN(SELECT _ID FROM PreOrder WHERE _Status!=1)");
            DBInterface.deleteByWhere(db, PreOrder.class, "_Status!=1");
            // The max-version order is saved again even if its status was not 1, so getMaxVersion
            // returns the same value after pruning.
            DBInterface.saveOrUpdate(db, maxPreOrder);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Collects the pre-order ids carried by taken dishes, skipping empty ones, and marks those
     * orders handled; nothing is called when no dish carries an id.
     */
    public static void markSuccess(ExActivity activity, List<TakeDishInfo> list) {
        List<String> preOrderIDs = new ArrayList<>();
        for (TakeDishInfo item : list) {
            if (StringUtil.isNotEmpty(item.getPreOrderID())) {
                preOrderIDs.add(item.getPreOrderID());
            }
        }
        if (!preOrderIDs.isEmpty()) {
            getInstance(activity).markSuccess(preOrderIDs);
        }
    }

    public static void deleteOld(final int beforeDay){
        // Runs on a background thread so the deletes stay off the caller's thread; details go
        // first because their subquery needs the parent rows that the second delete removes.
        new AsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void... params) {
                // Millis.DAY keeps the product in long arithmetic; for example, beforeDay = 7 gives 7
                // * 86,400,000 = 604,800,000 ms. Rows without receive_time are deleted as well,
                // except the highest-version rows, which keep the local max version.
                long beforeDayTime = System.currentTimeMillis() - beforeDay * Millis.DAY;
                String where = "(receive_time is null or receive_time<" + beforeDayTime + ") and cast(RowVersion as integer)<(SELECT MAX(cast(RowVersion as integer)) FROM PreOrder)";
                DBInterface.deleteByWhere(PreOrderDetail.class, "OrderId IN(SELECT _ID FROM PreOrder WHERE " + where + ")");
                DBInterface.deleteByWhere(PreOrder.class, where);
                return null;
            }
        }.execute();
    }

    public void setOnPreOrderChangedListener(OnPreOrderChangedListener listener) {
        mOnPreOrderChangedListener = listener;
    }

    /**
     * Restarts polling with an immediate tick and listens for message-queue broadcasts; a failed
     * registration is swallowed, so timer polling still runs.
     */
    public void start() {
        isStop = false;
        uiHandler.removeMessages(WHAT_INTERVAL);
        uiHandler.sendEmptyMessage(WHAT_INTERVAL);

        try{
            ExApplication.get().registerReceiver(mqReceiver, ZeroMqHandler.FILTER);
        }catch(Exception e){

        }
    }

    /**
     * Stops future ticks, but a check already queued or running still finishes and may still post
     * a change.
     */
    public void stop() {
        isStop = true;
        uiHandler.removeMessages(WHAT_INTERVAL);

        try{
            ExApplication.get().unregisterReceiver(mqReceiver);
        }catch(Exception e){

        }
    }

    private BroadcastReceiver mqReceiver = new BroadcastReceiver(){

        @Override
        @SuppressWarnings("unchecked")
        public void onReceive(Context context, Intent intent) {

            String message = intent.getStringExtra("message");
            Map<String, Object> jo=null;
            try{
                // A message that is not valid JSON, or that parses to null, is ignored.
                jo = (Map<String, Object>) GsonUtil.fromJson(message, TypeToken.getMap(LinkedHashMap.class, String.class, Object.class));
            }catch(Exception ex){
                return;
            }
            if (jo == null) return;

            String eventName = (String) jo.get("EVENT_NAME");
            // Both new-order events queue the same check under the same backlog limit as the timer
            // tick.
            if ("NOTIFY_NEW_ORDER".equals(eventName)) {
                Log.e("NOTIFY_NEW_ORDER", "receive new pre order from mq");
                if (mTaskQueue.size() < 3) {
                    executorService.execute(new CheckPreOrderTask());
                }
            }else if("NOTIFY_NEW_WIFI_ORDER".equals(eventName)){
                Log.e("NOTIFY_NEW_ORDER", "receive new pre order from mq");
                if (mTaskQueue.size() < 3) {
                    executorService.execute(new CheckPreOrderTask());
                }
            }
        }
    };

    /**
     * Runs on the handler thread and recomputes the table counts from the database before
     * notifying, so the listener reads fresh values through getDeskPreOrderExist.
     */
    private void fireWebStoreOrderChanged() {
        mExistTableNoMap = _getDeskPreOrderExist();
        if (mOnPreOrderChangedListener != null) {
            mOnPreOrderChangedListener.onChanged();
        }
    }

    public HashMap<String, Integer> getDeskPreOrderExist() {
        return mExistTableNoMap;
    }

    private HashMap<String, Integer> _getDeskPreOrderExist() {
        String inSQLSourceFilter = getSQLInSourceFilter();
        // With no source selected, the result is an empty map and the database is not queried.
        if (StringUtil.isEmpty(inSQLSourceFilter))
            return new HashMap<>();
        Cursor cursor = DBInterface.rawQuery("SELECT TableNO,COUNT(1) FROM PreOrder WHERE _Status = 1 AND Source IN(" + inSQLSourceFilter + ") GROUP BY TableNO");
        HashMap<String, Integer> map = new HashMap<>();
        while (cursor.moveToNext()) {
            String tableNO = cursor.getString(0);
            Integer count = cursor.getInt(1);
            map.put(tableNO, count);
        }
        cursor.close();
        return map;
    }

    /**
     * Builds the quoted list for an SQL IN clause from the selected source enum names. For
     * example, sources X and Y give ",'X','Y'", and removing the leading comma leaves "'X','Y'";
     * no selection gives "".
     */
    private String getSQLInSourceFilter() {
        List<PreOrder.ESource> items = ParamSettingFragment.getPreOrderFilterSources();
        String sqlIn = "";
        for (PreOrder.ESource item : items) {
            sqlIn += ",'" + item.name() + "'";
        }
        if (sqlIn.startsWith(",")) {
            sqlIn = sqlIn.substring(1);
        }
        return sqlIn;
    }

    public List<PreOrder> getPreOrderList() {
        String inSQLSourceFilter = getSQLInSourceFilter();
        if (StringUtil.isEmpty(inSQLSourceFilter))
            return new ArrayList<>();
        return DBInterface.readByWhere(PreOrder.class, "_Status=1 AND Source IN(" + inSQLSourceFilter + ")");
    }

    public List<PreOrder> getPreOrderList(String tableNO) {
        String inSQLSourceFilter = getSQLInSourceFilter();
        if (StringUtil.isEmpty(inSQLSourceFilter))
            return new ArrayList<>();
        return DBInterface.readByWhere(PreOrder.class, "TableNO=? AND _Status=1 AND Source IN(" + inSQLSourceFilter + ")", tableNO);
    }

    public List<PreOrderDetail> getPreOrderDetailList(String orderId) {
        return DBInterface.readByWhere(PreOrderDetail.class, "OrderId=?", orderId);
    }

    public OpenUser getOpenUser(String orderId){
        List<OpenUser> openUsers = DBInterface.readByWhere(OpenUser.class, "orderId=?", orderId);
        if(openUsers != null && !openUsers.isEmpty()){
            return openUsers.get(0);
        }
        return null;
    }

    public boolean hasPreOrder(String tableNO) {
        return mExistTableNoMap != null && mExistTableNoMap.containsKey(tableNO);
    }

    public boolean hasPreOrder() {
        return mExistTableNoMap != null && !mExistTableNoMap.isEmpty();
    }

    /**
     * Sums the cached per-table counts; for example, {T1: 2, T2: 1} gives 3. The result is 0
     * before the first rebuild.
     */
    public Integer getPreOrderCount() {
        Integer count = 0;
        if (mExistTableNoMap != null) {
            for (String key : mExistTableNoMap.keySet()) {
                count += mExistTableNoMap.get(key);
            }
        }
        return count;
    }

    /**
     * Returns null both before the first rebuild and for a table with no pending orders.
     */
    public Integer getPreOrderCount(String tableNO) {
        if (mExistTableNoMap != null) {
            return mExistTableNoMap.get(tableNO);
        }
        return null;
    }

    /**
     * Sets _Status to 2 for each id that exists, all in one transaction, skipping unknown ids. It
     * then posts a change message so the counts are rebuilt on the handler thread.
     */
    private void markSuccess(List<String> preOrderIDs) {
        Database db = DBInterface.openWritableDatabase();
        try {
            db.beginTransaction();
            for (String orderId : preOrderIDs) {
                if (DBInterface.existByWhere(db, PreOrder.class, "_ID=?", orderId)) {
                    DBInterface.updateByWhere(db, PreOrder.class, "_Status=2", "_ID=?", orderId);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        uiHandler.sendEmptyMessage(WHAT_ON_CHANGED);
    }

    private class CheckPreOrderTask implements Runnable {
        @Override
        public void run() {
            // Without a network connection the check does nothing and waits for the next tick or
            // event.
            if (NetworkUtils.isAvailable(context)) {
                execute();
            }
        }

        private void execute() {
            // Returns at once if another download is under way; tasks that pass this check at the
            // same moment wait on the lock and run one after another.
            if (M_DOWNLOAD_STATUS[0]) {
                return;
            }
            synchronized (M_DOWNLOAD_STATUS) {
                M_DOWNLOAD_STATUS[0] = true;
                try {
                    Database db = DBInterface.openWritableDatabase();
                    //获取本地的最大version
                    String maxVersion = getMaxVersion(db);
                    // An empty table gives version "0", so the first sync asks the server for
                    // every order.
                    List<PreOrder> list = getServerPreOrder(maxVersion);
                    if (list != null && list.size() > 0) {
                        saveOrUpdatePreOrderList(db, list);
                        uiHandler.sendEmptyMessage(WHAT_ON_CHANGED);

                        // The tip covers only orders from selected sources and subscribed tables,
                        // but every downloaded order is saved above regardless.
                        List<PreOrder> subscribeList = filterSubscribeType(list);
                        subscribeList = filterSubscribeTable(subscribeList);
                        if (subscribeList.size() > 0) {
                            String tableNames = getHasNewPreOrderTableNames(subscribeList);
                            if (StringUtil.isNotEmpty(tableNames)) {
                                Message message = new Message();
                                message.what = WHAT_ON_NEW_ORDER_TIP;
                                message.obj = tableNames;
                                uiHandler.sendMessage(message);
                            }
                        }
                    }
                } finally {
                    // Cleared in finally, so an exception from HTTP or the database does not leave
                    // later checks skipping forever.
                    M_DOWNLOAD_STATUS[0] = false;
                }
            }
        }

        private String getHasNewPreOrderTableNames(List<PreOrder> list) {
            StringBuilder tablesName = new StringBuilder();
            for (PreOrder item : list) {
                // Only orders still pending (_Status "1") on a subscribed table are named. For
                // example, tables A and B give "A,B" once the trailing comma is cut.
                if ("1".equals(item._Status) && ParamSettingFragment.subscribeTable(item.TableNO)) {
                    tablesName.append(getTableNameByNumber(item.TableNO));
                    tablesName.append(",");
                }
            }
            String names = tablesName.toString();
            if(StringUtil.isNotEmpty(names)){
                names = names.substring(0, names.length() - 1);
            }
            return names;
        }

        /**
         * Falls back to a label with the raw table number when no table with that number is found.
         */
        private String getTableNameByNumber(String tableNo) {
            DishTable table = DishTable.findByBH(tableNo);
            if (table == null) {
                return "桌台号：" + tableNo;
            } else {
                return table.getMc();
            }
        }

        private String getMaxVersion(Database db) {
            // Casting to integer makes the maximum numeric, so version "10" ranks above "9", which
            // a text comparison would reverse.
            String result = DBInterface.readString(db, "select max(cast(RowVersion as integer)) from PreOrder");
            if (StringUtil.isEmpty(result)) {
                return "0";
            }
            return result;
        }

        private List<PreOrder> getServerPreOrder(String maxVersion) {
            // Returns null when the HTTP call or the XML head fails; the caller treats null as
            // nothing new.
            HttpResult<String> result = HttpAccess.getPreOrdersV2(maxVersion);
            if (result.isSuccess()) {
                XMLHeadV2 parse = XMLHeadV2.parse(result.getData());
                if (parse.isSuccess()) {
                    return XPathUtils.formatList(PreOrder.class, parse.getNodeList("preorders"));
                }
            }
            return null;
        }
    }

    /**
     * 过滤掉关注来源的之外的预定单
     *
     * @param list list
     */
    private List<PreOrder> filterSubscribeType(List<PreOrder> list) {
        // The selected sources are copied into a set for lookups in the loop below.
        List<PreOrder.ESource> filter = ParamSettingFragment.getPreOrderFilterSources();
        Set<PreOrder.ESource> setFilter = new HashSet<>();
        for (PreOrder.ESource item : filter) {
            setFilter.add(item);
        }
        List<PreOrder> subList = new ArrayList<>();
        for (PreOrder item : list) {
            // Orders with a null Source are dropped; a Source that matches no enum constant makes
            // valueOf throw, and such orders are kept.
            if (item.Source != null) {
                try{
                    PreOrder.ESource type = PreOrder.ESource.valueOf(item.Source);
                    if (setFilter.contains(type)) {
                        subList.add(item);
                    }
                }catch(Exception ex){
                    subList.add(item);
                }
            }
        }
        return subList;
    }

    /**
     * 过滤掉关注桌子之外的预定单
     *
     * @param list list
     */
    private List<PreOrder> filterSubscribeTable(List<PreOrder> list) {
        // A null desk list means no table filter, so every order passes; orders without a table
        // number are always kept.
        if (ParamSettingFragment.getPreOrderFilterDesktopList() == null) {
            return list;
        }
        List<PreOrder> subList = new ArrayList<>();
        for (PreOrder item : list) {
            if (item.TableNO != null) {
                if (ParamSettingFragment.subscribeTable(item.TableNO)) {
                    subList.add(item);
                }
            } else {
                subList.add(item);
            }
        }
        return subList;
    }

    /**
     * The whole batch is one transaction. Each order gets a receive_time, which deleteOld later
     * compares against, and an order already stored under the same _ID is updated in place instead
     * of being saved again.
     */
    private synchronized void saveOrUpdatePreOrderList(Database db, List<PreOrder> list) {
        try {
            db.beginTransaction();
            for (PreOrder item : list) {
                item.setReceive_time(System.currentTimeMillis());
                if (DBInterface.existByWhere(db, PreOrder.class, "_ID=?", item._ID)) {
                    String _ID = item._ID;
                    item.id = null;
                    DBInterface.updateByWhere(db, item, "_ID=?", _ID);
                } else {
                    DBInterface.saveOrUpdate(db, item);
                }
                // The order's details and open user are deleted and written again, so lines the
                // server no longer sends disappear locally.
                DBInterface.deleteByWhere(db, PreOrderDetail.class, "OrderId=?", item._ID);
                saveOrUpdatePreOrderDetailList(db, item.PreOrderDetails);
                DBInterface.deleteByWhere(db, OpenUser.class, "OrderId=?", item._ID);
                if(item.open_user != null){
                    // Links the open user to this order so that getOpenUser can find it by order
                    // id.
                    item.open_user.setOrderId(item._ID);
                }
                saveOrUpdatePreOrderOpenUser(db, item.open_user);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void saveOrUpdatePreOrderOpenUser(Database db, OpenUser open_user) {
        if(open_user == null){
            return ;
        }
        // Open users are matched by open_id, so one user shared by several orders stays as a
        // single row, updated on each download.
        if (DBInterface.existByWhere(db, OpenUser.class, "open_id=?", open_user.open_id)) {
            String ID = open_user.open_id;
            open_user.open_id = null;
            open_user.id = null;
            DBInterface.updateByWhere(db, open_user, "open_id=?", ID);
        } else {
            DBInterface.saveOrUpdate(db, open_user);
        }
    }

    private void saveOrUpdatePreOrderDetailList(Database db, List<PreOrderDetail> m_order_list) {
        // The order must carry a non-null detail list; iterating null throws before the
        // transaction is marked successful.
        for (PreOrderDetail item : m_order_list) {
            if (DBInterface.existByWhere(db, PreOrderDetail.class, "_ID=?", item._ID)) {
                String _ID = item._ID;
                item._ID = null;
                item.id = null;
                DBInterface.updateByWhere(db, item, "_ID=?", _ID);
            } else {
                DBInterface.saveOrUpdate(db, item);
            }
        }
    }

    /**
     * Called on the handler thread after the table counts have been rebuilt.
     */
    public interface OnPreOrderChangedListener {
        void onChanged();
    }

}
