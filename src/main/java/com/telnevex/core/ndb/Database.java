package com.telnevex.core.ndb;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.telnevex.core.ndb.config.DBConfig;
import com.telnevex.core.ndb.config.UpdateTableMethod;
import com.telnevex.core.ndb.store.SQLiteTable;
import com.telnevex.core.ndb.store.SQLiteTableColumn;
import com.telnevex.core.ndb.throwable.DBSqlException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's open database: an android SQLiteDatabase plus the tables already checked against
 * their entity classes. Statements take their values as bound arguments.
 */
public class Database {

    private static final String TAG = "Database";

    /**
     * Records the @Table version each table was built with.
     */
    private static final String VERSION_TABLE = "ndb_table_version";

    private final SQLiteDatabase mDb;
    private final DBConfig mConfig;
    private final Set<String> mCheckedTables = ConcurrentHashMap.newKeySet();

    public Database(SQLiteDatabase db, DBConfig config) {
        mDb = db;
        mConfig = config;
        execSQL("CREATE TABLE IF NOT EXISTS " + VERSION_TABLE + " (name TEXT PRIMARY KEY, ver INTEGER)");
    }

    /**
     * Transactions nest; each begin needs its endTransaction (in a finally). The tracer reports a
     * transaction that keeps the database locked too long.
     */
    public void beginTransaction() {
        DatabaseTransactionTracer tracer = DatabaseTransactionTracer.getInstance();
        tracer.beginStart();
        mDb.beginTransaction();
        tracer.beginEnd();
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
        DatabaseTransactionTracer.getInstance().success();
    }

    public void endTransaction() {
        try {
            mDb.endTransaction();
        } finally {
            DatabaseTransactionTracer.getInstance().end();
        }
    }

    public String getPath() {
        return mDb.getPath();
    }

    public int getVersion() {
        return mDb.getVersion();
    }

    public void setVersion(int version) {
        mDb.setVersion(version);
    }

    public boolean isOpen() {
        return mDb.isOpen();
    }

    public void close() {
        mDb.close();
    }

    private void printSQL(String sql, Object[] args) {
        if (mConfig.isPrintSQL()) {
            Log.d(TAG, sql + " " + java.util.Arrays.toString(args));
        }
    }

    void execSQL(String sql, Object... args) {
        printSQL(sql, args);
        try {
            mDb.execSQL(sql, args);
        } catch (SQLException e) {
            throw new DBSqlException(sql, e, args);
        }
    }

    Cursor rawQuery(String sql, String... args) {
        printSQL(sql, args);
        try {
            return mDb.rawQuery(sql, args);
        } catch (SQLException e) {
            throw new DBSqlException(sql, e, args);
        }
    }

    /**
     * Returns the new row id.
     */
    long executeInsert(String sql, Object... args) {
        printSQL(sql, args);
        SQLiteStatement statement = null;
        try {
            statement = compile(sql, args);
            return statement.executeInsert();
        } catch (SQLException e) {
            throw new DBSqlException(sql, e, args);
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Returns the number of rows changed.
     */
    int executeUpdateDelete(String sql, Object... args) {
        printSQL(sql, args);
        SQLiteStatement statement = null;
        try {
            statement = compile(sql, args);
            return statement.executeUpdateDelete();
        } catch (SQLException e) {
            throw new DBSqlException(sql, e, args);
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    private SQLiteStatement compile(String sql, Object[] args) {
        SQLiteStatement statement = mDb.compileStatement(sql);
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg == null) {
                statement.bindNull(i + 1);
            } else if (arg instanceof Long || arg instanceof Integer || arg instanceof Short || arg instanceof Byte) {
                statement.bindLong(i + 1, ((Number) arg).longValue());
            } else if (arg instanceof Double || arg instanceof Float) {
                statement.bindDouble(i + 1, ((Number) arg).doubleValue());
            } else if (arg instanceof byte[]) {
                statement.bindBlob(i + 1, (byte[]) arg);
            } else if (arg instanceof Boolean) {
                statement.bindLong(i + 1, (Boolean) arg ? 1 : 0);
            } else {
                statement.bindString(i + 1, arg.toString());
            }
        }
        return statement;
    }

    /**
     * Creates the table when it is missing. With UpdateTableMethod.VERSION an existing table whose
     * recorded version differs from the class's @Table version is rebuilt: the rows are copied into
     * the new layout by the columns both layouts have, columns only the new one has take their
     * default, and rows that break a new UNIQUE column are dropped. Each table is checked once per
     * open database, except inside a transaction, which may still roll the table back. The check
     * runs in a transaction, which keeps other threads out. It takes no lock: a thread holding one
     * while it waits for another thread's transaction could block that thread's next check.
     */
    void checkTable(SQLiteTable table) {
        String name = table.getName();
        if (mCheckedTables.contains(name)) {
            return;
        }
        boolean inTransaction = mDb.inTransaction();
        beginTransaction();
        try {
            if (!existsTable(name)) {
                execSQL(table.getCreateSQL());
            } else if (mConfig.getUpdateTableMethod() == UpdateTableMethod.VERSION
                    && !Integer.valueOf(table.getVersion()).equals(readVersion(name))) {
                rebuild(table);
            }
            execSQL("INSERT OR REPLACE INTO " + VERSION_TABLE + " (name, ver) VALUES (?, ?)", name, table.getVersion());
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
        if (!inTransaction) {
            mCheckedTables.add(name);
        }
    }

    private boolean existsTable(String name) {
        Cursor cursor = rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", name);
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    private Integer readVersion(String name) {
        Cursor cursor = rawQuery("SELECT ver FROM " + VERSION_TABLE + " WHERE name=?", name);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : null;
        } finally {
            cursor.close();
        }
    }

    private void rebuild(SQLiteTable table) {
        String name = SQLiteTable.quote(table.getName());
        String old = SQLiteTable.quote(table.getName() + "_ndb_old");
        execSQL("ALTER TABLE " + name + " RENAME TO " + old);
        execSQL(table.getCreateSQL());

        Set<String> oldColumns = new HashSet<>();
        Cursor cursor = rawQuery("PRAGMA table_info(" + old + ")");
        try {
            int nameIndex = cursor.getColumnIndexOrThrow("name");
            while (cursor.moveToNext()) {
                oldColumns.add(cursor.getString(nameIndex).toLowerCase(Locale.US));
            }
        } finally {
            cursor.close();
        }
        List<String> common = new ArrayList<>();
        for (SQLiteTableColumn column : table.getList()) {
            if (oldColumns.contains(column.getName().toLowerCase(Locale.US))) {
                common.add(SQLiteTable.quote(column.getName()));
            }
        }
        if (!common.isEmpty()) {
            String columns = android.text.TextUtils.join(",", common);
            execSQL("INSERT OR IGNORE INTO " + name + " (" + columns + ") SELECT " + columns + " FROM " + old);
        }
        execSQL("DROP TABLE " + old);
    }
}
