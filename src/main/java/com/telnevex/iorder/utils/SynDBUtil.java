/*
 * syn2Local runs the sync in three phases over the Step list built by catalogue(). First each
 * Step's load() fills its records field from one server call, then every Step's store() writes
 * those records, then package totals and caches are refreshed. V1Step and V2Step share the reply
 * checks for the two XML reply formats, and a few steps override load or store directly. Progress
 * and failures go through log and fail, which write to Logcat and, when a callback is given, hand
 * it a SynDbLog. load must run before store, since store reads the records that load left behind.
 */
package com.telnevex.iorder.utils;

import android.util.Log;

import com.telnevex.core.ndb.DBInterface;
import com.telnevex.core.ndb.Database;
import com.telnevex.core.ndb.Dto;
import com.telnevex.iorder.db.BackReason;
import com.telnevex.iorder.db.CancelPreOrderReason;
import com.telnevex.iorder.db.CookWay;
import com.telnevex.iorder.db.CookWayGroup;
import com.telnevex.iorder.db.CustomerRequirement;
import com.telnevex.iorder.db.DepartmentGroup;
import com.telnevex.iorder.db.DiscountCard;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.db.DishGroup;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.db.IOrderPackage;
import com.telnevex.iorder.db.MealSection;
import com.telnevex.iorder.db.PackageDish;
import com.telnevex.iorder.db.Payment;
import com.telnevex.iorder.db.PrintGroup;
import com.telnevex.iorder.db.ReserveType;
import com.telnevex.iorder.db.SystemParam;
import com.telnevex.iorder.db.TableGroup;
import com.telnevex.iorder.db.TempPackage;
import com.telnevex.iorder.db.TempPackageDish;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.model.XMLHeadV2;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.v3model.AutoAddDish;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.NodeList;

/**
 * Copies the server's catalogue into the local tables. Every catalogue call is read first; only
 * when all of them answered are the tables replaced, in one transaction, so a failed sync leaves
 * the previous catalogue in place. The database identifier read at the start is stored last
 * (DbIdentifierUtils), so an unfinished sync is tried again on the next check.
 */
public class SynDBUtil {

    private static final String TAG = "SynDBUtil";

    /**
     * Runs the whole sync on the calling thread (a background thread). Each step is reported to
     * the callback; a failed step is reported with isError() and ends the sync.
     *
     * @return true when every table was replaced and the identifier stored
     */
    public static synchronized boolean syn2Local(UtilCallback<SynDbLog> callback) {
        // The method is static synchronized, so a second caller waits until the first sync ends.
        // The list is built fresh on each call, and its order is both the download order and the
        // store order.
        List<Step> steps = catalogue();
        String identifier;
        log(callback, "正在获取数据库版本...");
        try {
            // Read before anything else and held until the end; a failure here stops the sync
            // before any table is touched.
            identifier = DbIdentifierUtils.readServerVersion();
        } catch (Exception e) {
            return fail(callback, "获取数据库版本失败：" + message(e), e);
        }

        // Progress counts from 1: with the 20 steps of catalogue(), the messages run from (1/20)
        // to (20/20).
        int total = steps.size();
        for (int i = 0; i < total; i++) {
            Step step = steps.get(i);
            log(callback, "正在下载" + step.name + "(" + (i + 1) + "/" + total + ")...");
            try {
                // A failed step returns at once and leaves the later steps unloaded; since no
                // store has run yet, the tables are untouched.
                step.records = step.load();
            } catch (Exception e) {
                return fail(callback, "下载" + step.name + "失败：" + message(e), e);
            }
        }

        log(callback, "正在保存数据...");
        Database db = DBInterface.openWritableDatabase();
        try {
            // Every store runs inside one transaction; setTransactionSuccessful is reached only
            // when all of them return, and endTransaction in the finally block closes the
            // transaction either way.
            db.beginTransaction();
            try {
                for (Step step : steps) {
                    step.store(db);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            // Any exception from a store lands here and ends the sync as a save failure, including
            // the IllegalStateException that Step.store throws on a failed insert.
            return fail(callback, "保存数据失败：" + message(e), e);
        }

        // The caches still hold the old catalogue; the package totals read the new dishes.
        DbIdentifierUtils.resetAllCache();
        try {
            // Runs after the commit, so a failure here leaves the new tables in place but skips
            // saveVersion, and the next check syncs again.
            IOrderPackage.updateAllTotalPrice();
        } catch (Exception e) {
            return fail(callback, "计算套餐价格失败：" + message(e), e);
        }
        IOrderPackage.clearCache();
        // Each failure path above returns before this line, so the identifier is saved only after
        // every step succeeded.
        DbIdentifierUtils.saveVersion(identifier);
        log(callback, "数据同步完成");
        return true;
    }

    private static List<Step> catalogue() {
        List<Step> steps = new ArrayList<>();
        steps.add(new Step("系统参数", SystemParam.class) {
            @Override
            List<? extends Dto> load() throws Exception {
                XMLHead head = v1(HttpAccess.getSystemParam());
                // The whole Body forms a single SystemParam record, so its table holds one row
                // after the sync.
                return Collections.singletonList(XPathUtils.format(SystemParam.class, head.getBodyNodeList()));
            }
        });
        steps.add(new V1Step("菜品分类", DishGroup.class) {
            @Override
            HttpResult<String> request() {
                return HttpAccess.getDishGroups();
            }
        });
        steps.add(new V1Step("菜品", Dish.class) {
            @Override
            HttpResult<String> request() {
                return HttpAccess.getDishes();
            }
        });
        steps.add(new V1Step("厅区", TableGroup.class) {
            @Override
            HttpResult<String> request() {
                return HttpAccess.getTableGroups();
            }
        });
        steps.add(new V1Step("坐台", DishTable.class) {
            @Override
            HttpResult<String> request() {
                return HttpAccess.getDishTables();
            }
        });
        steps.add(new V1Step("客户要求", CustomerRequirement.class) {
            @Override
            HttpResult<String> request() {
                return HttpAccess.getCustomerRequirements();
            }
        });
        steps.add(new V1Step("退菜原因", BackReason.class) {
            @Override
            HttpResult<String> request() {
                return HttpAccess.getBackReason();
            }
        });
        steps.add(new V1Step("做法", CookWay.class) {
            @Override
            HttpResult<String> request() {
                return HttpAccess.getCookWays();
            }
        });
        steps.add(new V1Step("做法分组", CookWayGroup.class) {
            @Override
            HttpResult<String> request() {
                return HttpAccess.getCookWayGroups();
            }
        });
        steps.add(new V1Step("套餐", IOrderPackage.class) {
            @Override
            HttpResult<String> request() {
                return HttpAccess.getPackages();
            }
        });
        steps.add(new V1Step("套餐菜品", PackageDish.class) {
            @Override
            HttpResult<String> request() {
                return HttpAccess.getPackageDishs();
            }
        });
        steps.add(new Step("临时套餐", TempPackage.class) {
            @Override
            List<? extends Dto> load() throws Exception {
                XMLHead head = v1(HttpAccess.getTempPackages());
                // Records are read from the TempPackages element of the Body rather than from the
                // Body itself.
                return XPathUtils.formatList(TempPackage.class, head.getBodyNodeList("TempPackages"));
            }

            @Override
            @SuppressWarnings("unchecked")
            void store(Database db) {
                // The dishes hang on the new package ids, so TempPackage stores both tables.
                DBInterface.deleteAll(TempPackageDish.class);
                // This override writes through TempPackage.save rather than row by row, so the
                // insert-result check in Step.store does not apply to these tables.
                DBInterface.deleteAll(TempPackage.class);
                TempPackage.save((List<TempPackage>) records);
            }
        });
        steps.add(new V1Step("支付方式", Payment.class) {
            @Override
            HttpResult<String> request() {
                return HttpAccess.getPayments();
            }

            @Override
            List<? extends Dto> load() throws Exception {
                // super.load() performs the V1 reply checks and parsing; genChildJson is then
                // called on each Payment before it is stored.
                List<? extends Dto> list = super.load();
                for (Dto payment : list) {
                    ((Payment) payment).genChildJson();
                }
                return list;
            }
        });
        steps.add(new V1Step("折扣卡", DiscountCard.class) {
            @Override
            HttpResult<String> request() {
                return HttpAccess.getDiscountCard();
            }
        });
        steps.add(new V2Step("打印组", PrintGroup.class, "print_groups") {
            @Override
            HttpResult<String> request() {
                return HttpAccess.getPrintGroup();
            }
        });
        steps.add(new V2Step("部门", DepartmentGroup.class, "department_groups") {
            @Override
            HttpResult<String> request() {
                return HttpAccess.getDepartmentGroup();
            }
        });
        steps.add(new V2Step("取消预点原因", CancelPreOrderReason.class, "cancel_reasons") {
            @Override
            HttpResult<String> request() {
                return HttpAccess.getPreorderCancelReasons();
            }
        });
        steps.add(new V2Step("餐段", MealSection.class, "meal_sections") {
            @Override
            HttpResult<String> request() {
                return HttpAccess.getMealSection();
            }
        });
        steps.add(new V2Step("预订类型", ReserveType.class, "reserve_types") {
            @Override
            HttpResult<String> request() {
                return HttpAccess.getReserveType();
            }
        });
        steps.add(new Step("自动加菜", AutoAddDish.class) {
            @Override
            List<? extends Dto> load() throws Exception {
                // This call returns typed data directly, so there is no XML head to check, only
                // the request's success flag.
                HttpResult<List<AutoAddDish>> result = HttpAccess.getTableAutoAddDishList();
                if (!result.isSuccess()) {
                    throw new Exception(result.getMsg());
                }
                List<AutoAddDish> list = result.getData();
                // A null list becomes empty, so store still clears the table and then inserts
                // nothing.
                return list == null ? new ArrayList<AutoAddDish>() : list;
            }
        });
        return steps;
    }

    /**
     * One catalogue table: how its records are read from the server and stored.
     */
    private abstract static class Step {
        final String name;
        final Class<? extends Dto> cls;
        /**
         * Set by load() during the download phase and read by store(); it stays null until load
         * has run.
         */
        List<? extends Dto> records;

        Step(String name, Class<? extends Dto> cls) {
            this.name = name;
            this.cls = cls;
        }

        abstract List<? extends Dto> load() throws Exception;

        /** Replaces the table's rows with the records read; runs inside the sync's transaction. */
        void store(Database db) {
            DBInterface.deleteAll(cls);
            for (Dto dto : records) {
                // A negative insert result counts as a failure, and the exception message is
                // prefixed with the step name.
                if (DBInterface.insert(db, dto) < 0) {
                    throw new IllegalStateException(name + "写入失败");
                }
            }
        }
    }

    /** A V1 call whose Body holds one element per record. */
    private abstract static class V1Step extends Step {
        V1Step(String name, Class<? extends Dto> cls) {
            super(name, cls);
        }

        abstract HttpResult<String> request();

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        List<? extends Dto> load() throws Exception {
            XMLHead head = v1(request());
            // The raw cast lets one generic call parse into whichever Dto class the step was built
            // with.
            return XPathUtils.formatList((Class) cls, head.getBodyNodeList());
        }
    }

    /** A V2 call whose records sit under one list element of the root. */
    private abstract static class V2Step extends Step {
        final String listTag;

        V2Step(String name, Class<? extends Dto> cls, String listTag) {
            super(name, cls);
            this.listTag = listTag;
        }

        abstract HttpResult<String> request();

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        List<? extends Dto> load() throws Exception {
            HttpResult<String> result = request();
            if (!result.isSuccess()) {
                throw new Exception(result.getMsg());
            }
            XMLHeadV2 head = XMLHeadV2.parse(result.getData());
            if (!head.isSuccess()) {
                throw new Exception(head.getResultMsg());
            }
            // listTag names the root's list element, e.g. print_groups for the print group step.
            NodeList nodes = head.getNodeList(listTag);
            return XPathUtils.formatList((Class) cls, nodes);
        }
    }

    /** The head of a successful V1 reply; a failed request or Result throws with its message. */
    static XMLHead v1(HttpResult<String> result) throws Exception {
        // The transport result is checked first, then the Result inside the XML. Either failure
        // becomes an Exception with the server's message, which syn2Local reports.
        if (!result.isSuccess()) {
            throw new Exception(result.getMsg());
        }
        XMLHead head = XMLHead.parse(result.getData());
        if (!head.isSuccess()) {
            throw new Exception(head.getResultMsg());
        }
        return head;
    }

    private static void log(UtilCallback<SynDbLog> callback, String msg) {
        Log.d(TAG, msg);
        if (callback != null) {
            callback.callback(new SynDbLog(msg));
        }
    }

    private static boolean fail(UtilCallback<SynDbLog> callback, String msg, Exception e) {
        Log.e(TAG, msg, e);
        if (callback != null) {
            callback.callback(new SynDbLog(msg, true));
        }
        // The result is always false, so callers can write return fail(...) and end the sync in
        // one statement.
        return false;
    }

    private static String message(Exception e) {
        String msg = e.getMessage();
        // A null message falls back to the class name, so an IOException without a message is
        // reported as IOException.
        return msg == null ? e.getClass().getSimpleName() : msg;
    }
}
