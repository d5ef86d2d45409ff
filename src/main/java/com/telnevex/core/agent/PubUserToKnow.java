/*
 * Decides on each call whether to fetch and show a server-supplied notice dialog, keeping a launch
 * counter and the last shown notice id with its show count in shared preferences. execute reads
 * the counter and, when it exceeds the threshold, starts a background thread that asks
 * RemoteAccess for the notice, passing the stored id and count. A successful result is posted with
 * what 200 to a Handler created on the calling thread, which runs showUserToKnowWithControl. That
 * method compares the notice with the stored state, saves the new "id|count" string, and either
 * lets the activity handle the notice through a reflective onShowUserToKnow hook or builds a
 * dialog of up to three buttons whose URIs executeUri dispatches. The counter is incremented on
 * every call, after the threshold check, whether or not a request was started.
 */
package com.telnevex.core.agent;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.dto.UserToKnow;
import com.telnevex.core.remote.NetResult;
import com.telnevex.core.remote.RemoteAccess;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.AppkeyUtils;
import com.telnevex.core.utils.HandlerUtil;
import com.telnevex.core.utils.SharedPreferencesUtils;
import com.telnevex.core.utils.URIUtils;
import com.telnevex.iorder.dialog.AlertDialog;

import java.lang.reflect.Method;
import java.util.HashMap;

public class PubUserToKnow {
    /**
     * Preference key under which the last notice id and the number of times it was shown are
     * stored as "id|count".
     */
    private static final String PUB_USER_TO_KNOW = "PubUserToKnow";
    /**
     * afterRunCount is a threshold on the stored launch counter; with the counter's default of 1,
     * execute(activity, 0) fetches on the very first call because 1 > 0.
     */
    public static void execute(final Activity activity, int afterRunCount) {
        int runCount = readRunCount(activity);
        if (runCount > afterRunCount) {
            // The no-argument Handler binds to the looper of the thread calling execute, so
            // execute must be called from a thread with a looper, normally the UI thread, where
            // the dialog is then shown.
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 200) {
                        UserToKnow utk = (UserToKnow) msg.obj;
                        showUserToKnowWithControl(activity, utk);
                    }
                }
            };
            final String appkey = AppkeyUtils.Get(activity);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The stored state is read here on the worker thread only to send it with the
                    // request; showUserToKnowWithControl reads it again on the UI thread before
                    // deciding.
                    int[] utkInfo = getUserToKnowInfo(activity);
                    NetResult<UserToKnow> result = RemoteAccess.findUserToKnow(appkey, utkInfo[0], utkInfo[1]);
                    // On failure nothing is posted, so no dialog appears and the stored notice
                    // state stays unchanged.
                    if (result.isSuccess()) {
                        HandlerUtil.send(handler, 200, result.getResult());
                    }
                }
            }).start();
        }
        // Runs after the count was read, so the next call sees one more; for example the first
        // call reads the default 1 and stores 2.
        markRunCount(activity);
    }
    /**
     * Threshold 0 means a fetch on every call, since the counter starts at 1 and is incremented on
     * each call.
     */
    public static void execute(ExActivity activity) {
        execute(activity, 0);
    }
    private static int readRunCount(Context context) {
        SharedPreferences sp = SharedPreferencesUtils.getMinJieKaiFaProperties(context);
        return sp.getInt("app_run_count", 1);
    }
    /**
     * Reads the counter again rather than taking a value from readRunCount, then stores it plus
     * one with a synchronous commit.
     */
    private static int markRunCount(Context context) {
        SharedPreferences sp = SharedPreferencesUtils.getMinJieKaiFaProperties(context);
        int runCount = sp.getInt("app_run_count", 1) + 1;
        sp.edit().putInt("app_run_count", runCount).commit();
        return runCount;
    }
    private static int[] getUserToKnowInfo(Activity context) {
        // The default "0|0" means no notice has been shown yet; the pipe is escaped because split
        // takes a regular expression, and a stored value without two numeric parts makes
        // Integer.valueOf or the index throw.
        String[] states = SharedPreferencesUtils.getMinJieKaiFaProperties(context).getString(PUB_USER_TO_KNOW, "0|0").split("\\|");
        int id = Integer.valueOf(states[0]);
        int showCount = Integer.valueOf(states[1]);
        return new int[] {id, showCount};
    }
    private static void showUserToKnowWithControl(Activity activity, UserToKnow utk) {
        int[] utkInfo = getUserToKnowInfo(activity);
        int id = utkInfo[0];
        int showCount = utkInfo[1];
        SharedPreferences.Editor editor = SharedPreferencesUtils.getMinJieKaiFaProperties(activity).edit();
        // The same notice as stored is shown again only while the server's show limit exceeds the
        // local count; for example limit 3 with stored count 2 saves "id|3" and shows it, while
        // stored count 3 skips it.
        if (utk.getId() == id) {
            if (utk.getShowCount() > showCount) {
                showCount ++;
                editor.putString(PUB_USER_TO_KNOW, id + "|" + showCount);
                showUserToKnow(activity, utk);
                // The commit happens after showUserToKnow returns, so the count is saved even when
                // the activity's hook handles the notice.
                editor.commit();
            }
        } else if (utk.getId() > id) {
            editor.putString(PUB_USER_TO_KNOW, utk.getId() + "|1");
            showUserToKnow(activity, utk);
            editor.commit();
        }
    }

    private static void showUserToKnow(Activity activity, UserToKnow utk) {
        boolean execute = false;
        try {
            // Any activity with a public onShowUserToKnow(UserToKnow) method can take over
            // display; a true result suppresses the default dialog, and any exception, including a
            // missing method, falls back to it.
            Method method = activity.getClass().getMethod("onShowUserToKnow", UserToKnow.class);
            if (method != null) {
                Object obj = method.invoke(activity, utk);
                if (obj instanceof Boolean) {
                    execute = (Boolean) obj;
                }
            }
        } catch (Exception e) {
        }

        if (execute) {
            return;
        }


        final UserToKnow uk = utk;
        final Activity ac = activity;
        // The content is rendered as HTML; the positive button is always added, the neutral and
        // negative ones only when the notice has them, and each passes its URI to executeUri and
        // then cancels the dialog.
        AlertDialog.Builder builder = AlertDialog.createBuilder(activity)
                .setTitle(uk.getTitle())
                .setMessage(Html.fromHtml(uk.getContent()))
                .setPositiveButton(uk.getBtnOneText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        String url = uk.getBtnOneUri();
                        executeUri(url, ac);
                        dialog.cancel();
                    }
                });
        if (uk.hasBtnTwo()) {
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String url = uk.getBtnTwoUri();
                    executeUri(url, ac);
                    dialog.cancel();
                }
            };
            builder.setNeutralButton(uk.getBtnTwoText(), clickListener);
        }
        if (uk.hasBtnThree()) {
            builder.setNegativeButton(uk.getBtnThreeText(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String url = uk.getBtnThreeUri();
                    executeUri(url, ac);
                    dialog.cancel();
                }
            });
        }
        // Showing is skipped for a finishing activity so no window is opened for an activity being
        // torn down.
        if(!activity.isFinishing()) {builder.create().show();}
    }

    private static void executeUri (String url, Activity activity) {
        if (url != null && url.startsWith("toAction://")) {
            String action = url.substring(11).trim();
            if ("feedback".equals(action)) {
                try {
                    Method method = activity.getClass().getMethod("toFeedback");
                    if (method != null) {
                        method.invoke(activity);
                    }
                } catch (Exception e) {
                }
            } else {
                try {
                    HashMap<String, String> map = new HashMap<String, String>();
                    try {
                        // Example: "my.ACTION?id=5&tab=2" gives action "my.ACTION" with string
                        // extras id=5 and tab=2; pairs without "=" are dropped, and only the first
                        // "=" separates key from value.
                        if (action.contains("?")) {
                            String data = action.substring(action.indexOf("?") + 1);
                            action = action.substring(0, action.indexOf("?"));
                            String ds[] = data.split("&");
                            for (String d : ds) {
                                if (d.contains("=")) {
                                    map.put(d.substring(0, d.indexOf("=")), d.substring(d.indexOf("=") + 1));
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    Intent intent = new Intent(action);
                    for (String key : map.keySet()) {
                        intent.putExtra(key, map.get(key));
                    }
                    // A failure to start the activity, such as no matching activity, is ignored
                    // here, whereas the ACTION_VIEW branch below shows the exception message as a
                    // toast.
                    activity.startActivity(intent);
                } catch (Exception e) {
                }
            }
        } else {
            try {
                Uri uri = URIUtils.create(url);
                if (uri != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    activity.startActivity(intent);
                }
            } catch (Exception e) {
                AlertUtil.toast(e.getMessage());
            }
        }
    }
}
