package com.telnevex.core.ndb.config;

import android.content.Context;
import android.content.pm.PackageManager;

import com.telnevex.core.ndb.Database;

/**
 * Holds the app's DBConfig and its one open Database. The database is opened on first use and
 * again after close(), so a config whose name has changed meanwhile opens the new file.
 */
public class DBHelper {

    private static DBConfig sConfig;
    private static Database sDatabase;

    public static synchronized void config(DBConfig config) {
        close();
        sConfig = config;
    }

    public static synchronized Database getDatabase() {
        if (sDatabase == null || !sDatabase.isOpen()) {
            if (sConfig == null) {
                throw new IllegalStateException("DBHelper.config has not been called");
            }
            Context context = sConfig.getContext();
            sDatabase = new Database(context.openOrCreateDatabase(sConfig.getDBName(), Context.MODE_PRIVATE, null), sConfig);
            try {
                onOpen(sConfig, sDatabase);
            } catch (RuntimeException e) {
                close();
                throw e;
            }
        }
        return sDatabase;
    }

    public static synchronized void close() {
        if (sDatabase != null) {
            if (sDatabase.isOpen()) {
                sDatabase.close();
            }
            sDatabase = null;
        }
    }

    /**
     * The database version is the app's version code. When it differs from the stored one (0 for a
     * new file) afterUpdateDBStructure runs in a transaction that then records the new version.
     * The database is already the current one here, so the hooks may use DBInterface's calls.
     */
    private static void onOpen(DBConfig config, Database db) {
        int oldVersion = db.getVersion();
        int newVersion = getVersionCode(config.getContext());
        if (oldVersion != newVersion) {
            db.beginTransaction();
            try {
                config.afterUpdateDBStructure(db, oldVersion, newVersion);
                db.setVersion(newVersion);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        config.onOpen(db);
    }

    @SuppressWarnings("deprecation")
    private static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
