package com.telnevex.iorder.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.ndb.DBInterface;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.SharedPreferencesUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.db.CustomerRequirement;
import com.telnevex.iorder.db.DepartmentGroupCache;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.db.DishCache;
import com.telnevex.iorder.db.DishCookWaysDao;
import com.telnevex.iorder.db.DishGroupCache;
import com.telnevex.iorder.db.DishTableCache;
import com.telnevex.iorder.db.IOrderPackage;
import com.telnevex.iorder.db.SystemParam;
import com.telnevex.iorder.db.TableGroupCache;
import com.telnevex.iorder.dialog.AbProgressDialog;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.ReturnCode;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.tool.GiftDishReasons;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.ui.handler.DishListDataHandler;
import com.telnevex.iorder.v3model.AutoAddDish;
import com.telnevex.iorder.v3model.AutoAddDishManager;
import com.telnevex.os.AsyncTask;

/**
 * Keeps the local catalogue in step with the server's. The server names its catalogue's version
 * with GET_DB_IDENTIFIER; the version last copied is stored per shop. A check that finds another
 * version (or no local data) runs the sync (SynDBUtil.syn2Local).
 */
public class DbIdentifierUtils {

    private static final String TAG = "DbIdentifierUtils";
    private static final String VERSION_KEY = "db_identifier_version";
    /**
     * Checks made on a screen's resume are skipped for this long after the last one.
     */
    private static final long CHECK_ON_RESUME_INTERVAL = Millis.MINUTE;

    private static boolean checking = false;
    private static long lastCheckTime = 0;

    /**
     * Told on the main thread how a check ended: onDone after a sync, onNoChanged when the local
     * catalogue was already the server's. A failed check tells neither.
     */
    public abstract static class OnDoneListener {

        public abstract void onDone();

        public void onNoChanged() {
        }
    }

    public static void checkAndSynDb(ExActivity activity, OnDoneListener listener) {
        checkAndSynDb(activity, false, false, listener);
    }

    /**
     * @param isCheckOnResume a check from a screen's resume, skipped when one ran within the last
     *                        minute
     * @param silent          no progress dialog and no alert when the check or sync fails
     */
    public static void checkAndSynDb(final ExActivity activity, boolean isCheckOnResume, final boolean silent,
                                     final OnDoneListener listener) {
        synchronized (DbIdentifierUtils.class) {
            if (checking) {
                return;
            }
            if (isCheckOnResume && System.currentTimeMillis() - lastCheckTime < CHECK_ON_RESUME_INTERVAL) {
                return;
            }
            checking = true;
        }
        new HttpAsyncTask<Void, SynDbLog, Boolean>(activity) {
            private SynDbLog lastLog;

            @Override
            protected HttpResult<Boolean> doInBackground() {
                String version;
                try {
                    version = readServerVersion();
                } catch (Exception e) {
                    return getErrorResult("获取数据库版本失败：" + e.getMessage());
                }
                if (version.equals(getCurrentVersion(activity)) && hasData(activity)) {
                    return new HttpResult<Boolean>(false);
                }
                boolean done = SynDBUtil.syn2Local(new UtilCallback<SynDbLog>() {
                    @Override
                    public void callback(SynDbLog log) {
                        lastLog = log;
                        publishProgress(log);
                    }
                });
                if (!done) {
                    return getErrorResult(lastLog != null ? lastLog.getMsg() : "数据同步失败");
                }
                // The dish images follow the catalogue: the server's DishImages list is fetched
                // and what changed is downloaded (a failure there is only logged).
                publishProgress(new SynDbLog("正在同步菜品图片..."));
                DishImageSynUtils.synchronize(activity);
                return new HttpResult<Boolean>(true);
            }

            @Override
            protected void onProgressUpdate(SynDbLog... values) {
                if (silent || !activity.isActivity()) {
                    return;
                }
                AbProgressDialog dialog = getProgressDialog();
                if (dialog == null) {
                    setProgressDialog(AbProgressDialog.show(activity, null, values[0].getMsg(), false, false));
                } else {
                    dialog.setMessage(values[0].getMsg());
                }
            }

            @Override
            protected void onSuccess(Boolean changed) {
                if (changed) {
                    listener.onDone();
                } else {
                    listener.onNoChanged();
                }
            }

            @Override
            protected void onFailure(int errCode, String errMsg) {
                Log.w(TAG, "checkAndSynDb: " + errMsg);
                if (!silent) {
                    super.onFailure(errCode, errMsg);
                }
            }

            @Override
            protected void onComplete(HttpResult<Boolean> result) {
                // A dialog shown on the first progress entry is not closed by the task itself.
                AbProgressDialog dialog = getProgressDialog();
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                synchronized (DbIdentifierUtils.class) {
                    checking = false;
                    lastCheckTime = System.currentTimeMillis();
                }
            }
        }.execute();
    }

    /**
     * Runs the given sync task when the server's version differs from the stored one (or there is
     * no local data); the task itself copies the catalogue (SynDBUtil.syn2Local).
     */
    public static void checkAndSynDb(final Activity activity, final HttpAsyncTask<Void, SynDbLog, Boolean> synTask) {
        new AsyncTask<Void, Void, HttpResult<Boolean>>() {
            @Override
            protected HttpResult<Boolean> doInBackground(Void... params) {
                try {
                    String version = readServerVersion();
                    return new HttpResult<Boolean>(!version.equals(getCurrentVersion(activity)) || !hasData(activity));
                } catch (Exception e) {
                    return new HttpResult<Boolean>(new ReturnCode(-1, "获取数据库版本失败：" + e.getMessage()));
                }
            }

            @Override
            protected void onPostExecute(HttpResult<Boolean> result) {
                if (activity.isFinishing()) {
                    return;
                }
                if (!result.isSuccess()) {
                    AlertUtil.alert(activity, result.getMsg());
                } else if (result.getData()) {
                    synTask.execute();
                } else {
                    AlertUtil.toast("数据库已同步完成。");
                }
            }
        }.execute();
    }

    /**
     * Fetches GET_SYSTEMPARAM and stores it, e.g. after a new server address was accepted.
     */
    public static void syncSystemParam() {
        SystemParamLoader.loadHttp(new UtilCallback<SystemParam>() {
            @Override
            public void callback(SystemParam param) {
                Log.d(TAG, "syncSystemParam: " + param.HotelName);
            }
        });
    }

    /**
     * The version of the catalogue last copied from the server; empty when none was.
     */
    public static String getCurrentVersion(Context context) {
        return SharedPreferencesUtils.getMinJieKaiFaProperties(context).getString(VERSION_KEY, "");
    }

    /**
     * Forgets the stored version, so the next check copies the catalogue again.
     */
    public static void clearVersion(Context context) {
        SharedPreferencesUtils.getMinJieKaiFaProperties(context).edit().remove(VERSION_KEY).apply();
    }

    static void saveVersion(String version) {
        SharedPreferencesUtils.getMinJieKaiFaProperties(ExApplication.get()).edit().putString(VERSION_KEY, version).apply();
    }

    /**
     * Lets the next check run at once, even one from a resume.
     */
    public static synchronized void clearChecking() {
        checking = false;
        lastCheckTime = 0;
    }

    /**
     * Whether the local tables hold a catalogue (any dish).
     */
    public static boolean hasData(Context context) {
        return DBInterface.getRowCount(Dish.class) > 0;
    }

    /**
     * Empties the in-memory copies of the catalogue; they reload from the local tables.
     */
    public static void resetAllCache() {
        SystemParamLoader.clearCache();
        DishCache.clear();
        DishGroupCache.clear();
        DishTableCache.clear();
        TableGroupCache.clear();
        DepartmentGroupCache.clear();
        CustomerRequirement.clearAllCache();
        DishCookWaysDao.clearAllCache();
        CookWayListUtil.clearCache();
        IOrderPackage.clearCache();
        AutoAddDish.clearCache();
        AutoAddDishManager.clearCache();
        GiftDishReasons.clearCache();
        DishListDataHandler.clearAllCache();
    }

    /**
     * For a shop change: the caches belong to the previous shop, and the new one is checked at
     * once.
     */
    public static void clearAllCache() {
        resetAllCache();
        clearChecking();
    }

    /**
     * The server's catalogue version (GET_DB_IDENTIFIER, in ResultMsg); throws with the failure's
     * message.
     */
    static String readServerVersion() throws Exception {
        XMLHead head = SynDBUtil.v1(HttpAccess.getDbIdentifier());
        String version = head.getResultMsg();
        if (StringUtil.isEmpty(version)) {
            throw new Exception("服务器未返回数据库版本");
        }
        return version;
    }
}
