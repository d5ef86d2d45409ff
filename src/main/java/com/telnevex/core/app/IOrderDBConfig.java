/*
 * Database configuration that the DBConfig base class reads for the app's main SQLite file: the
 * wrapped file name, SQL printing turned off and version-driven table updates. Its post-update
 * hook can also copy rows from a separate older database file into the new one.
 */
package com.telnevex.core.app;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telnevex.core.config.Config;
import com.telnevex.core.ndb.CheckAndCreateTableUtil;
import com.telnevex.core.ndb.DBInterface;
import com.telnevex.core.ndb.Database;
import com.telnevex.core.ndb.Dto;
import com.telnevex.core.ndb.Status;
import com.telnevex.core.ndb.config.DBConfig;
import com.telnevex.core.ndb.config.UpdateTableMethod;
import com.telnevex.core.ndb.store.SQLiteTable;
import com.telnevex.core.ndb.store.SQLiteTableColumn;
import com.telnevex.iorder.db.TakeDishInfo;
import com.telnevex.iorder.utils.DbIdentifierUtils;
import com.qualenix.logger.Log;

import java.util.HashMap;
import java.util.List;

public class IOrderDBConfig extends DBConfig {
    private static final HashMap<Class<? extends Dto>, String> mCacheColumnsStringMap = new HashMap<>();

    public IOrderDBConfig(Context context) {
        super(context);
    }

    @Override
    public boolean isPrintSQL() {
        return false;
    }

    @Override
    protected String getDBName() {
        return AppIdTool.wrap("iorder.db");
    }

    @Override
    public void onOpen(Database db) {
        Log.d("IOrderDBConfig", "onOpen:" + db.getPath());
    }

    @Override
    public UpdateTableMethod getUpdateTableMethod() {
        return UpdateTableMethod.VERSION;
    }

    /**
     * Runs after the base class has updated the structure. It applies CheckAndCreateTableUtil to
     * every class in com.telnevex.iorder, clears the stored identifier version when the version
     * changed, and below version 95 imports take-dish rows from the old database.
     */
    @Override
    public void afterUpdateDBStructure(Database db, int oldVersion, int newVersion) {
        super.afterUpdateDBStructure(db, oldVersion, newVersion);
        // Runs on every call, even when oldVersion equals newVersion.
        CheckAndCreateTableUtil.createAllInPackage(getContext(), db, "com.telnevex.iorder");
        if (oldVersion != newVersion) {
            Log.d("IOrderDBConfig", "DbIdentifierUtils.clearVersion");
            DbIdentifierUtils.clearVersion(getContext());
        }
        // Example: an upgrade from version 94 imports the old rows; from 95 upward nothing is
        // imported.
        if (oldVersion < 95) {
            moveTakeDishInfoList(getContext(), db);
        }

    }

    private static void moveTakeDishInfoList(Context context, Database db) {
        // The helper's onCreate and onUpgrade do nothing, so opening only attaches to the file;
        // getWritableDatabase creates an empty file when none exists, and the query below then
        // throws.
        SQLiteOpenHelper helper = new SQLiteOpenHelper(context, "mjkf_db_name", null, Config.VERSION_CODE) {
            @Override
            public void onCreate(SQLiteDatabase sqLiteDatabase) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            }
        };

        SQLiteDatabase oldDb = helper.getWritableDatabase();
        Cursor cursor = null;

        // Every exception is swallowed, so a failed read or insert lets the upgrade carry on
        // without an error; the finally block always closes the cursor and the old database.
        try {
            Class<TakeDishInfo> cls = TakeDishInfo.class;
            // Reads a fixed column list; a column missing from the old table makes the query
            // throw.
            cursor = oldDb.rawQuery("SELECT id,AssistRemark,ExDishNO,PackAddIndex,PackagesID,PreOrderID,billNO,cookWay,count,dishNO,groupNO,name,price,printFlag,tmpDish,unit,unitStr,weightUnit,zs FROM TakeDishInfo",
                    new String[]{});
            List<TakeDishInfo> oldList = DBInterface.cursorToClassList(cls, cursor);
            for (TakeDishInfo takeDishInfo : oldList) {
                // Every imported row is marked NEW before it is inserted into the new database.
                takeDishInfo.status = Status.NEW.toString();
            }
            cursor.close();
            DBInterface.insertList(db, oldList);
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            oldDb.close();
        }

    }

    private static String getColumnsString(Class<? extends Dto> c) {
        String sql = mCacheColumnsStringMap.get(c);
        if (sql != null) {
            return sql;
        } else {
            StringBuilder sb = new StringBuilder();
            SQLiteTable sqLiteTable = DBInterface.getSQLiteTable(c);
            List<SQLiteTableColumn> list = sqLiteTable.getList();
            if (list.isEmpty()) {
                sqLiteTable.parseFields(DBInterface.getColumnFields(c));
            }

            for (SQLiteTableColumn field : list) {
                sb.append(field.getName());
                sb.append(",");
            }

            int len = sb.length();
            sb.delete(len - 1, len);
            sql = sb.toString();
            mCacheColumnsStringMap.put(c, sql);
            return sql;
        }
    }
}
