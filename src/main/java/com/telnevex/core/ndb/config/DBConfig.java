package com.telnevex.core.ndb.config;

import android.content.Context;

import com.telnevex.core.ndb.Database;

/**
 * What the app tells DBHelper about its database: the file name, how tables are updated, and
 * hooks run when the database is opened.
 */
public abstract class DBConfig {

    private final Context mContext;

    public DBConfig(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Name of the database file under the app's databases folder.
     */
    protected abstract String getDBName();

    /**
     * When true every statement is logged with its arguments.
     */
    public boolean isPrintSQL() {
        return false;
    }

    public UpdateTableMethod getUpdateTableMethod() {
        return UpdateTableMethod.VERSION;
    }

    /**
     * Called inside a transaction when the database was created (oldVersion 0) or the app's
     * version code changed since the last open; the new version is recorded after it returns.
     */
    public void afterUpdateDBStructure(Database db, int oldVersion, int newVersion) {
    }

    /**
     * Called each time the database has been opened.
     */
    public void onOpen(Database db) {
    }
}
