/*
 * Static helpers that run the reservation screens' server calls and keep a local record of dishes
 * picked for a reservation. Each remote method reads the current session, starts an async task,
 * and in its result lambda parses the XML reply, giving parsed data to the callback or showing an
 * alert or toast. addUpdateReserve, cancelReserve and setReserveDishes also give failures to the
 * callback. The local half stores picked dishes as JSON in ReserveTakeDishRecord rows through
 * DBInterface; reSaveReserveTakeDishes later reads that JSON back into TakeDishManager.
 * readByReserveId keeps one row per reservation, and deleteOld trims rows by update time.
 */
package com.telnevex.iorder.ui.handler;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.ndb.DBInterface;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.app.session.SessionHandler;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.db.Reserve;
import com.telnevex.iorder.db.ReserveDish;
import com.telnevex.iorder.db.ReserveTable;
import com.telnevex.iorder.db.ReserveTakeDishRecord;
import com.telnevex.iorder.db.TakeDishInfo;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.model.XMLHeadV2;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.ui.UtilCallbackTwoParam;
import com.telnevex.iorder.ui.async.AddReserveTask;
import com.telnevex.iorder.ui.async.CancelReserveTask;
import com.telnevex.iorder.ui.async.GetReserveDishTask;
import com.telnevex.iorder.ui.async.GetReserveStatisticsTask;
import com.telnevex.iorder.ui.async.LoadReserveDetailTask;
import com.telnevex.iorder.ui.async.LoadReserveListTask;
import com.telnevex.iorder.ui.async.SearchCustomerTask;
import com.telnevex.iorder.ui.async.SetReserveDishTask;
import com.telnevex.iorder.ui.async.UpdateReserveTask;
import com.telnevex.iorder.utils.GsonUtil;
import com.telnevex.iorder.utils.Millis;
import com.telnevex.iorder.utils.TypeToken;
import com.telnevex.iorder.utils.XPathUtils;
import com.telnevex.iorder.v3model.CustomerInfo;
import com.telnevex.os.AsyncTask;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReserveHandler {

    /**
     * Pending delayed list loads, keyed by workDate and sectionNo joined with a dash. A key stays
     * here from scheduling until its runnable starts, and loadReserveList uses it to drop repeat
     * requests.
     */
    private static Map<String, Runnable> mRunningTask = new HashMap<>();

    /**
     * Debounces list loading: the first call for a key schedules a load 500 ms later, and further
     * calls with the same key before it fires return at once. Those later calls' activity,
     * showLoading and callback are dropped, so the first caller's arguments win. For workDate "W"
     * and sectionNo 2 the key is "W-2"; a null sectionNo gives "W-null".
     */
    public static void loadReserveList(String workDate, Integer sectionNo, ExActivity activity,
                                       boolean showLoading, UtilCallbackTwoParam<List<Reserve>, List<ReserveTable>> callback) {
        String key = workDate + "-" + sectionNo;
        if (mRunningTask.containsKey(key)) {
            return;
        }
        Runnable runnable = () -> {
            // The key is removed before the request starts, so a new call made while the request
            // is in flight schedules another load instead of being ignored.
            mRunningTask.remove(key);
            loadReserveListInternal(workDate, sectionNo, activity, showLoading, callback);
        };
        mRunningTask.put(key, runnable);
        ExApplication.postDelayed(runnable, 500);
    }

    /**
     * Does the actual fetch. One reply carries both the reservations and their tables as separate
     * node lists, and both go to the callback together.
     */
    private static void loadReserveListInternal(String workDate,
                                                Integer sectionNo, ExActivity activity,
                                                boolean showLoading, UtilCallbackTwoParam<List<Reserve>, List<ReserveTable>> callback) {
        Session session = SessionHandler.readSession();
        if (showLoading)
            activity.showProgressDialog("正在获取预订信息...");
        new LoadReserveListTask(workDate, sectionNo, session, result -> {
            // Runs on every result, including when showLoading was false and no dialog was opened.
            activity.closeProgressDialog();
            if (result.isSuccess()) {
                XMLHeadV2 head = XMLHeadV2.parse(result.getData());
                if (head.isSuccess()) {
                    List<Reserve> reserveList = XPathUtils.formatList(Reserve.class, head.getNodeList("reserves"));
                    List<ReserveTable> reserveTableList = XPathUtils.formatList(ReserveTable.class, head.getNodeList("tables"));
                    // A null callback still performs the request and shows any errors; only the
                    // delivery of the parsed lists is skipped.
                    if (callback != null)
                        callback.callback(reserveList, reserveTableList);
                } else {
                    AlertUtil.alert(activity, head.getResultMsg());
                }
            } else {
                AlertUtil.alert(activity, result.getMsg());
            }
        }).execute();
    }

    /**
     * Unlike the list load, there is no debounce and the progress dialog is always shown. The
     * callback is only reached on success; both failure kinds end in an alert.
     */
    public static void loadReserveDetail(Integer reserveId, ExActivity activity, UtilCallback<Reserve> callback) {
        activity.showProgressDialog("加载中...");
        Session session = SessionHandler.readSession();
        new LoadReserveDetailTask(session, reserveId, result -> {
            activity.closeProgressDialog();
            if (result.isSuccess()) {
                XMLHeadV2 head = XMLHeadV2.parse(result.getData());
                if (head.isSuccess()) {
                    // The reservation comes from the reply body while its tables come from a
                    // separate "tables" list, so they are joined here before the callback sees
                    // them.
                    Reserve reserve = XPathUtils.format(Reserve.class, head.getBodyNodeList("reserve"));
                    List<ReserveTable> reserveTable = XPathUtils.formatList(ReserveTable.class, head.
                            getNodeList("tables"));
                    reserve.setTables(reserveTable);
                    callback.callback(reserve);
                } else {
                    AlertUtil.alert(activity, head.getResultMsg());
                }
            } else {
                AlertUtil.alert(activity, result.getMsg());
            }
        }).execute();
    }

    /**
     * Reports through the callback with the literal "success", or otherwise the server's message
     * or the transport message, so callers compare against "success". No dialog or alert is shown
     * here.
     */
    public static void addUpdateReserve(List<ReserveTable> tables, Reserve reserve, boolean sendSms, UtilCallback<String> callback) {
        UtilCallback<HttpResult<String>> myCallback = result -> {
            if (result.isSuccess()) {
                XMLHeadV2 head = XMLHeadV2.parse(result.getData());
                if (head.isSuccess()) {
                    String reserveId = head.getTextContent("reserve_id");
                    // Writes the id from the reply back into the passed reservation. After a
                    // successful add, a later call with the same object goes through
                    // UpdateReserveTask.
                    reserve.id = Integer.valueOf(reserveId);
                    callback.callback("success");
                } else {
                    callback.callback(head.getResultMsg());
                }
            } else {
                callback.callback(result.getMsg());
            }
        };
        Session session = SessionHandler.readSession();
        // A null id selects the add path; any id selects update. Both tasks get the same result
        // handler.
        if (reserve.getId() == null) {
            new AddReserveTask(session, sendSms, reserve, tables, myCallback).execute();
        } else {
            new UpdateReserveTask(session, sendSms, reserve, tables, myCallback).execute();
        }
    }

    /**
     * Uses the same "success" or message convention as addUpdateReserve and shows no UI itself.
     */
    public static void cancelReserve(Integer reserveId, String reason, boolean sendMsg, UtilCallback<String> callback) {
        Session session = SessionHandler.readSession();
        new CancelReserveTask(session, reserveId, reason, sendMsg, result -> {
            if (result.isSuccess()) {
                XMLHeadV2 head = XMLHeadV2.parse(result.getData());
                if (head.isSuccess()) {
                    callback.callback("success");
                } else {
                    callback.callback(head.getResultMsg());
                }
            } else {
                callback.callback(result.getMsg());
            }
        }).execute();

    }


    /**
     * Server-side failures are shown as an alert dialog, while transport failures are shown as a
     * shorter toast.
     */
    public static void getReserveStatistics(ExActivity activity) {
        Session session = SessionHandler.readSession();
        new GetReserveStatisticsTask(session, httpResult -> {
            if (httpResult.isSuccess()) {
                XMLHeadV2 head = XMLHeadV2.parse(httpResult.getData());
                if (head.isSuccess()) {
                    String todayReserve = head.getTextContent("reserve_count");
                    String noArrive = head.getTextContent("not_arrived_count");
                } else {
                    AlertUtil.alert(activity, head.getResultMsg());
                }
            } else {
                AlertUtil.toast(activity, httpResult.getMsg());
            }
        }).execute();
    }

    /**
     * Needs no session and parses nothing: the task's data is already a CustomerInfo. On failure
     * the callback is never called and nothing is shown.
     */
    public static void searchCustomer(String telephone, UtilCallback<CustomerInfo> callback) {
        new SearchCustomerTask(telephone, httpResult -> {
            if (httpResult.isSuccess()) {
                callback.callback(httpResult.getData());
            }
        }).execute();
    }

    /**
     * Parses with the older XMLHead format and reads the dishes straight from the body list. The
     * callback runs only on success; errors end in a toast, and a null result is ignored silently.
     */
    public static void getReserveDishes(String reserveId, ExActivity activity, UtilCallback<List<ReserveDish>> callback) {
        Session session = SessionHandler.readSession();
        new GetReserveDishTask(reserveId, session, httpResult -> {
            if (httpResult != null && httpResult.isSuccess()) {
                XMLHead head = XMLHead.parse(httpResult.getData());
                if (head.isSuccess()) {
                    List<ReserveDish> reserveDishes = XPathUtils.formatList(ReserveDish.class, head.getBodyNodeList());
                    callback.callback(reserveDishes);
                } else if (StringUtil.isNotEmpty(head.getResultMsg())) {
                    AlertUtil.toast(head.getResultMsg());
                }
            } else if (httpResult != null)
                AlertUtil.toast(activity, httpResult.getMsg());
        }).execute();
    }

    /**
     * The callback always receives exactly one boolean: true only when both the transport and the
     * parsed reply succeed. This holds even for a null result, so callers can always clear their
     * waiting state.
     */
    public static void setReserveDishes(String reserveId, BigDecimal bcAmount, ExActivity activity, List<ReserveDish> reserveDishList, UtilCallback<Boolean> callback) {
        Session session = SessionHandler.readSession();
        SetReserveDishTask task = new SetReserveDishTask(reserveId, session, bcAmount, reserveDishList, result -> {
            if (result != null && result.isSuccess()) {
                XMLHead head = XMLHead.parse(result.getData());
                if (head.isSuccess()) {
                    callback.callback(true);
                } else {
                    if (StringUtil.isNotEmpty(head.getResultMsg())) {
                        AlertUtil.toast(head.getResultMsg());
                    }
                    callback.callback(false);
                }
            } else {
                if (result != null) {
                    AlertUtil.toast(activity, result.getMsg());
                }
                callback.callback(false);
            }
        });
        task.execute();
    }

    /**
     * Persists the picked dishes for one reservation as JSON. A null or empty list is stored as an
     * empty string rather than deleting the row. The newest existing row is reused and its update
     * time refreshed; otherwise a new row is created.
     */
    public static void saveReserveRecord(String reserveId, List<TakeDishInfo> infos) {
        String dishString = "";
        if (infos != null && !infos.isEmpty()) {
            dishString = GsonUtil.toJson(infos);
        }
        Long updateTime = System.currentTimeMillis();
        ReserveTakeDishRecord record = readByReserveId(reserveId);
        if (record != null) {
            record.setUpdateTime(updateTime);
            record.setDishListJson(dishString);
        } else {
            record = new ReserveTakeDishRecord(reserveId, dishString, updateTime);
        }
        DBInterface.saveOrUpdate(record);
    }

    /**
     * Loads a reservation's dishes into TakeDishManager. The local JSON record is preferred when
     * one exists; otherwise the server's dish list is converted. An empty server list does
     * nothing, even when a local record exists.
     */
    public static void reSaveReserveTakeDishes(String reserveId, List<ReserveDish> reserveDishList) {
        if (reserveDishList == null || reserveDishList.isEmpty()) {
            return;
        }
        ReserveTakeDishRecord record = readByReserveId(reserveId);
        if (record == null) {
            //没本地记录,按菜品编号重建
            for (ReserveDish rd : reserveDishList) {
                // Server dishes are matched to the local catalog by dish number. Numbers not in
                // the catalog are skipped, so the rebuilt list can be shorter than the server's.
                Dish dish = DishListDataHandler.findDishByBH(rd.getDishNo());
                if (dish == null) {
                    continue;
                }
                TakeDishInfo info = TakeDishInfo.convertFromDish(dish, reserveId);
                info.setCount(rd.getQuantity());
                info.setPrice(rd.getPrice());
                info.setName(dish.getName());
                info.setPackagesID(rd.getSetMealNo());
                info.setPackAddIndex(rd.getSetMealSerial());
                info.setCookWay(rd.getCookWay());
                // Each rebuilt item gets the current time in milliseconds as its assist remark.
                // Items created in the same millisecond can share a value.
                info.setAssistRemark(String.valueOf(System.currentTimeMillis()));
                TakeDishManager.addDish(info);
            }
        } else {
            String json = record.getDishListJson();
            if (StringUtil.isNotEmpty(json)) {
                // The saved JSON is turned back into TakeDishInfo objects, the reverse of
                // saveReserveRecord.
                List<TakeDishInfo> localRecords = GsonUtil.fromJson(json, TypeToken.getList(TakeDishInfo.class));
                if (!localRecords.isEmpty()) {
                    for (TakeDishInfo itemInfo : localRecords) {
                        // nullId is called on each restored item before it is handed to
                        // TakeDishManager.
                        itemInfo.nullId();
                        TakeDishManager.addDish(itemInfo);
                    }
                }
            }
        }
    }

    public static void deleteReserveDishes(String reserveId) {
        TakeDishManager.removeAll(reserveId);
    }

    /**
     * Returns the newest row for the reservation by updateTime and deletes every older row.
     * Callers therefore see at most one row per reservation, and duplicates are cleaned up as a
     * side effect of reading. An empty result gives null.
     */
    private static ReserveTakeDishRecord readByReserveId(String reserveId) {
        List<ReserveTakeDishRecord> records = DBInterface.readByWhere(ReserveTakeDishRecord.class, "reserveId = ? order by updateTime desc", reserveId);
        if (records.isEmpty()) {
            return null;
        }
        ReserveTakeDishRecord result = records.remove(0);
        if (!records.isEmpty()) {
            for (ReserveTakeDishRecord record : records) {
                DBInterface.delete(ReserveTakeDishRecord.class, record.getId());
            }
        }
        return result;
    }

    /**
     * Runs off the main thread and removes every take-dish record not updated within the last
     * beforeDay days. A beforeDay of 0 sets the cutoff at the current time, so it clears nearly
     * all records.
     */
    public static void deleteOld(int beforeDay) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Millis.DAY forces long arithmetic. For beforeDay = 30 the span is 2,592,000,000 ms,
                // which would overflow int.
                long beforeDayTime = System.currentTimeMillis() - beforeDay * Millis.DAY;
                // The cutoff is concatenated into the where clause as a plain long millisecond
                // value; only rows strictly older than it are deleted.
                DBInterface.deleteByWhere(ReserveTakeDishRecord.class, "updateTime<" + beforeDayTime);
                return null;
            }
        };
        task.execute();
    }
}
