/*
 * Static helpers over the stored History table: recording the current screen in the background,
 * reading all records newest first, deleting records, and reopening the record with the highest
 * id. Reopening starts that record's activity class with its saved extras.
 */
package com.telnevex.core.history;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.ndb.DBInterface;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HistoryUtil {

    /**
     * Sorts the list read from the database in place by saveTime, newest first; a null read
     * returns null.
     */
    public static List<History> readHistories(Context context) {
        List<History> histories = DBInterface.readAll(History.class);
        if (histories != null) {
            return sort(histories);
        }
        return null;
    }

    /**
     * Runs on a daemon thread at minimum priority so the caller is not blocked, which means a null
     * getHistory throws on that thread and not on the caller's. After each insert, if the table
     * holds more than 120 rows, deleteByMinId is called once.
     */
    public static void recordHistory(final ExActivity context) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final History history = context.getHistory();
                if (history == null) {
                    throw new RuntimeException("You must rewrite the ExActivity's method getHistory to support history function");
                }
                DBInterface.insertWithoutEqualsMaxId(history);
                final int rowCount = DBInterface.getRowCount(History.class);
                if (rowCount > 120) {
                    DBInterface.deleteByMinId(History.class);
                }
            }
        });
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Orders by saveTime descending and moves null entries to the end; with times 5 and 9, the
     * record with 9 comes first.
     */
    private static List<History> sort(List<History> histories) {
        Collections.sort(histories, new Comparator<History>() {
            @Override
            public int compare(History object1, History object2) {
                if (object1 == object2) {
                    return 0;
                } else if (object1 == null) {
                    return 1;
                } else if (object2 == null) {
                    return -1;
                } else {
                    if (object1.saveTime > object2.saveTime) {
                        return -1;
                    } else if (object1.saveTime < object2.saveTime) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            }
        });
        return histories;
    }

    public static int remove(int id) {
        return DBInterface.delete(History.class, String.valueOf(id));
    }

    public static int removeAll() {
        return DBInterface.deleteAll(History.class);
    }

    public static History getLastHistory() {
        return DBInterface.readByMaxId(History.class);
    }

    /**
     * The auto_into_last_learn preference defaults to true, so reopening happens unless it has
     * been set false; the result tells whether an activity was started.
     */
    public static boolean checkAndIntoLastHistory(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isInto = sp.getBoolean("auto_into_last_learn", true);
        if (isInto) {
            return intoLastHistory(context);
        }
        return false;
    }

    public static boolean intoLastHistory(Context context) {
        History history = getLastHistory();
        if (history != null) {
            Intent intent = new Intent();
            intent.setClass(context, history.clazz);
            history.putDataToIntent(intent);
            context.startActivity(intent);
            return true;
        }
        return false;
    }
}
