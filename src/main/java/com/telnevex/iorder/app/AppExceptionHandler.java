/*
 * Catches uncaught exceptions app-wide, decides from app configuration whether a crash report
 * should be built, and then hands the crash to the handler that was default before it. The
 * constructor captures that earlier handler and start installs this one, so crashes still reach
 * it. isSendError reads the error policy string, and _dealInOrEx applies its include or exclude
 * class lists.
 */
package com.telnevex.iorder.app;

import com.telnevex.core.app.ExApplication;
import com.telnevex.core.config.Config;
import com.telnevex.core.dto.AppConfig;
import com.telnevex.core.utils.AppConfigUtils;
import com.telnevex.core.utils.ComputeExpUtil;
import com.telnevex.core.utils.MobileInfoUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AppExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler handler;
    private ExApplication mExApplication;

    public AppExceptionHandler(ExApplication application) {
        mExApplication = application;
        // Captures whatever default handler exists at construction, before start replaces it.
        handler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /*
     * Throwable ex是应用程序没有拦截的异常（应用程序的某个地方出错了。崩溃了）
     */
    @Override
    public void uncaughtException(Thread thread, final Throwable throwable) {
        Throwable ex = throwable;
        // Only one level of cause is unwrapped for the decision and the report; the earlier
        // handler still gets the original throwable.
        if (ex.getCause() != null) {
            ex = ex.getCause();
        }

        if (!Config.DEV && isSendError(ex)) {
            StringBuilder buffer = new StringBuilder();

            StackTraceElement[] s = ex.getStackTrace();
            buffer.append(ex.getClass());
            buffer.append(":");
            buffer.append(ex.getMessage());
            buffer.append("<br/>");

            for (StackTraceElement e : s) {
                buffer.append(e);
                buffer.append("<br/>");
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    String dev_info = MobileInfoUtil.GetMobileInfo().toString();
                    String errorInfo = "<p>" + dev_info.replace("\r\n", "<br/>") + "</p>" + buffer
                            .toString();
                }
            }).start();

            try {
                // Gives the background thread up to a second to run before the crash is passed on.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }

            if (handler != null)
                handler.uncaughtException(thread, throwable);
        } else {
            if (handler != null)
                handler.uncaughtException(thread, throwable);
        }
    }

    @SuppressWarnings("unchecked")
    private boolean isSendError(Throwable ex) {
        boolean isSend = true;
        // Only the exact string false for the proguard resource enables the policy checks; any
        // other value means no report.
        Object proguard = mExApplication.getApplicationResource("proguard");
        if ("false".equals(proguard)) {
            // 当proguard为false的时候才判断异常的配置，否则直接配置为不发送
            AppConfig ac = AppConfigUtils.Get(ExApplication.get());
            if (ac == null)
                return true;
            String ert = ac.getErrorRecTactics();
            if (ert == null)
                ert = "";
            ert = ert.trim();
            // Policy forms: empty or none sends, refuse blocks, a JSON object applies version and
            // class rules, and ex[...] or in[...] apply class lists; anything else keeps the
            // default of sending.
            if ("".equals(ert) || "none".equals(ert)) {
                isSend = true;
            } else if ("refuse".equals(ert)) {
                isSend = false;
            } else if (ert.matches("^\\{.*?\\}$")) {
                try {
                    JSONObject jsonErt = new JSONObject(ert);
                    if (!jsonErt.has("vConfig"))
                        return isSend;
                    String t = jsonErt.getString("vConfig");
                    // Every v in the expression becomes the version code, so with code 210082 the
                    // expression v>=210000 turns into 210082>=210000; only a Boolean true result
                    // lets sendConfig run, and anything else blocks sending.
                    t = t.replace("v", String.valueOf(Config.VERSION_CODE));
                    Object compute = ComputeExpUtil.compute(t);
                    if (compute != null && (compute instanceof Boolean) && (Boolean) compute) {
                        if (jsonErt.has("sendConfig")) {
                            isSend = _dealInOrEx(jsonErt.getString("sendConfig"), ex, isSend);
                        }
                    } else {
                        isSend = false;
                    }
                } catch (JSONException e) {
                    // Malformed JSON is logged and leaves the default of sending.
                    e.printStackTrace();
                }
            } else if (ert.matches("^ex\\[.*?]$") || ert.matches("^in\\[.*?]$")) {
                isSend = _dealInOrEx(ert, ex, isSend);
            }
        } else {
            isSend = false;
        }
        return isSend;
    }


    private static boolean _dealInOrEx(String errorRecTactics, Throwable ex, boolean isSend) {
        if (errorRecTactics.matches("^ex\\[.*?]$")) {
            isSend = true;
            // Strips the three-character prefix and the closing bracket: ex[a.B, c.D] leaves a.B,
            // c.D.
            errorRecTactics = errorRecTactics.substring(3, errorRecTactics.length() - 1).trim();
            String[] exs = errorRecTactics.split(",");
            for (String str : exs) {
                try {
                    // Matching compares exact classes, so a subclass of a listed exception does
                    // not match; names that fail to load are skipped.
                    if (ex.getClass().equals(Class.forName(str.trim()))) {
                        isSend = false;
                        break;
                    }
                } catch (ClassNotFoundException e) {
                }
            }
        } else if (errorRecTactics.matches("^in\\[.*?]$")) {
            // An in list inverts the default: nothing is sent unless the exception's class is
            // listed.
            isSend = false;
            errorRecTactics =
                    errorRecTactics.substring(3, errorRecTactics.length() - 1).trim();
            String[] ins = errorRecTactics.split(",");
            for (String str : ins) {
                try {
                    if (ex.getClass().equals(Class.forName(str.trim()))) {
                        isSend = true;
                        break;
                    }
                } catch (ClassNotFoundException e) {
                }
            }
        }
        return isSend;
    }

    public void start() {
        // 设置该APP_UncaughtExceptionHandler为程序的默认的异常处理
        Thread.setDefaultUncaughtExceptionHandler(this);
    }
}
