package com.telnevex.core.ndb;

import android.database.Cursor;

import com.telnevex.core.ndb.config.DBHelper;
import com.telnevex.core.ndb.inject.Column;
import com.telnevex.core.ndb.inject.Table;
import com.telnevex.core.ndb.store.SQLiteTable;
import com.telnevex.core.ndb.store.SQLiteTableColumn;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static access to the tables of @Table entity classes. A table is named after its class and has
 * the row id column "id" plus one column per @Column field; it is created or brought up to date
 * the first time a call uses it. Where clauses are SQL after WHERE (they may end with ORDER BY or
 * LIMIT) with '?' for each of the given arguments. Calls without a Database use the app's open
 * database (DBHelper).
 */
public class DBInterface {

    private static final Map<Class<?>, SQLiteTable> TABLES = new HashMap<>();

    public static Database openWritableDatabase() {
        return DBHelper.getDatabase();
    }

    /**
     * Closes the database; the next call opens it again.
     */
    public static void forceClose() {
        DBHelper.close();
    }

    public static SQLiteTable getSQLiteTable(Class<? extends Dto> cls) {
        synchronized (TABLES) {
            SQLiteTable table = TABLES.get(cls);
            if (table == null) {
                Table annotation = cls.getAnnotation(Table.class);
                if (annotation == null) {
                    throw new IllegalArgumentException(cls.getName() + " has no @Table");
                }
                table = new SQLiteTable(cls.getSimpleName(), annotation.ver());
                table.parseFields(getColumnFields(cls));
                TABLES.put(cls, table);
            }
            return table;
        }
    }

    /**
     * The id field, then the @Column fields of the class and its superclasses in order of their
     * column id.
     */
    public static List<Field> getColumnFields(Class<? extends Dto> cls) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != Dto.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class) && !Modifier.isStatic(field.getModifiers())) {
                    fields.add(field);
                }
            }
        }
        Collections.sort(fields, new Comparator<Field>() {
            @Override
            public int compare(Field f1, Field f2) {
                return Float.compare(f1.getAnnotation(Column.class).id(), f2.getAnnotation(Column.class).id());
            }
        });
        try {
            fields.add(0, Dto.class.getDeclaredField("id"));
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
        return fields;
    }

    public static void checkAndCreateTable(Class<? extends Dto> cls) {
        checkAndCreateTable(openWritableDatabase(), cls);
    }

    public static void checkAndCreateTable(Database db, Class<? extends Dto> cls) {
        table(db, cls);
    }

    private static SQLiteTable table(Database db, Class<? extends Dto> cls) {
        SQLiteTable table = getSQLiteTable(cls);
        db.checkTable(table);
        return table;
    }

    private static String tableName(Database db, Class<? extends Dto> cls) {
        return SQLiteTable.quote(table(db, cls).getName());
    }

    // ---- reading

    public static <T extends Dto> List<T> readAll(Class<T> cls) {
        Database db = openWritableDatabase();
        return readBySQL(db, cls, "SELECT * FROM " + tableName(db, cls));
    }

    public static <T extends Dto> List<T> readByWhere(Class<T> cls, String where, String... args) {
        Database db = openWritableDatabase();
        return readBySQL(db, cls, "SELECT * FROM " + tableName(db, cls) + " WHERE " + where, args);
    }

    /**
     * Reads only the named columns (e.g. "RS"); the other fields keep their initial values.
     */
    public static <T extends Dto> List<T> readNeedByWhere(Class<T> cls, String columns, String where, String... args) {
        Database db = openWritableDatabase();
        return readBySQL(db, cls, "SELECT " + columns + " FROM " + tableName(db, cls) + " WHERE " + where, args);
    }

    public static <T extends Dto> List<T> readBySQL(Class<T> cls, String sql, String... args) {
        Database db = openWritableDatabase();
        table(db, cls);
        return readBySQL(db, cls, sql, args);
    }

    private static <T extends Dto> List<T> readBySQL(Database db, Class<T> cls, String sql, String... args) {
        Cursor cursor = db.rawQuery(sql, args);
        try {
            return cursorToClassList(cls, cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns null when no row has this id.
     */
    public static <T extends Dto> T read(Class<T> cls, String id) {
        List<T> list = readByWhere(cls, "id=?", id);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Returns null when the table is empty.
     */
    public static <T extends Dto> T readByMaxId(Class<T> cls) {
        Database db = openWritableDatabase();
        List<T> list = readBySQL(db, cls, "SELECT * FROM " + tableName(db, cls) + " ORDER BY id DESC LIMIT 1");
        return list.isEmpty() ? null : list.get(0);
    }

    public static boolean existByWhere(Class<? extends Dto> cls, String where, String... args) {
        return existByWhere(openWritableDatabase(), cls, where, args);
    }

    public static boolean existByWhere(Database db, Class<? extends Dto> cls, String where, String... args) {
        Cursor cursor = db.rawQuery("SELECT 1 FROM " + tableName(db, cls) + " WHERE " + where, args);
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public static int getRowCount(Class<? extends Dto> cls) {
        Database db = openWritableDatabase();
        return Integer.parseInt(readString(db, "SELECT COUNT(*) FROM " + tableName(db, cls)));
    }

    /**
     * The caller closes the cursor.
     */
    public static Cursor rawQuery(String sql, String... args) {
        return openWritableDatabase().rawQuery(sql, args);
    }

    /**
     * The first column of the first row as text, or null when there is no row.
     */
    public static String readString(String sql, String... args) {
        return readString(openWritableDatabase(), sql, args);
    }

    public static String readString(Database db, String sql, String... args) {
        return cursorToString(db.rawQuery(sql, args));
    }

    /**
     * The first column of the first row as text, or null; the cursor is closed.
     */
    public static String cursorToString(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * One object per remaining row of the cursor, its fields set from the columns of the same name
     * (other columns are ignored). The cursor is left open.
     */
    public static <T extends Dto> List<T> cursorToClassList(Class<T> cls, Cursor cursor) {
        SQLiteTable table = getSQLiteTable(cls);
        String[] names = cursor.getColumnNames();
        SQLiteTableColumn[] columns = new SQLiteTableColumn[names.length];
        for (int i = 0; i < names.length; i++) {
            columns[i] = table.getColumn(names[i]);
        }
        List<T> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            T dto = newInstance(cls);
            for (int i = 0; i < columns.length; i++) {
                if (columns[i] != null) {
                    columns[i].setValue(dto, cursor, i);
                }
            }
            list.add(dto);
        }
        return list;
    }

    private static <T> T newInstance(Class<T> cls) {
        try {
            java.lang.reflect.Constructor<T> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + cls.getName(), e);
        }
    }

    // ---- writing

    private static boolean isNew(Dto dto) {
        return dto.id == null || dto.id <= 0 || Status.NEW.toString().equals(dto.status);
    }

    /**
     * Inserts the record as a new row (keeping its id when it has one and is not NEW), sets its id
     * and returns it; returns -1 and leaves the record as it was when the insert fails.
     */
    public static int insert(Database db, Dto dto) {
        try {
            return doInsert(db, dto);
        } catch (RuntimeException e) {
            android.util.Log.e("DBInterface", "insert failed", e);
            return -1;
        }
    }

    private static int doInsert(Database db, Dto dto) {
        SQLiteTable table = table(db, dto.getClass());
        boolean isNew = isNew(dto);
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (SQLiteTableColumn column : table.getList()) {
            Object value = column.getValue(dto);
            if (column.isIdColumn() ? isNew : (value == null && column.hasDefault())) {
                continue;
            }
            names.add(SQLiteTable.quote(column.getName()));
            values.add(value);
        }
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        String sql = "INSERT INTO " + SQLiteTable.quote(table.getName()) + " (" + android.text.TextUtils.join(",", names)
                + ") VALUES (" + marks + ")";
        int id = (int) db.executeInsert(sql, values.toArray());
        dto.id = id;
        dto.status = null;
        return id;
    }

    /**
     * Inserts all records in one transaction.
     */
    public static void insertList(Database db, List<? extends Dto> list) {
        db.beginTransaction();
        try {
            for (Dto dto : list) {
                doInsert(db, dto);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Inserts the record unless it equals (by its equals) the row with the largest id.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Dto> void insertWithoutEqualsMaxId(T dto) {
        T last = readByMaxId((Class<T>) dto.getClass());
        if (last == null || !last.equals(dto)) {
            doInsert(openWritableDatabase(), dto);
        }
    }

    public static void saveOrUpdate(Dto dto) {
        saveOrUpdate(openWritableDatabase(), dto);
    }

    /**
     * A record without an id is inserted. One with an id rewrites all columns of that row, or is
     * inserted with that id when the row is gone.
     */
    public static void saveOrUpdate(Database db, Dto dto) {
        if (isNew(dto)) {
            doInsert(db, dto);
            return;
        }
        SQLiteTable table = table(db, dto.getClass());
        List<String> sets = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (SQLiteTableColumn column : table.getList()) {
            if (!column.isIdColumn()) {
                sets.add(SQLiteTable.quote(column.getName()) + "=?");
                values.add(column.getValue(dto));
            }
        }
        values.add(dto.id);
        String sql = "UPDATE " + SQLiteTable.quote(table.getName()) + " SET " + android.text.TextUtils.join(",", sets)
                + " WHERE id=?";
        if (db.executeUpdateDelete(sql, values.toArray()) == 0) {
            doInsert(db, dto);
        }
    }

    /**
     * Writes the record's non-null columns (never the id) into the rows the where clause selects;
     * returns how many rows changed.
     */
    public static int updateByWhere(Database db, Dto dto, String where, String... args) {
        SQLiteTable table = table(db, dto.getClass());
        List<String> sets = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (SQLiteTableColumn column : table.getList()) {
            Object value = column.getValue(dto);
            if (!column.isIdColumn() && value != null) {
                sets.add(SQLiteTable.quote(column.getName()) + "=?");
                values.add(value);
            }
        }
        if (sets.isEmpty()) {
            return 0;
        }
        Collections.addAll(values, (Object[]) args);
        return db.executeUpdateDelete("UPDATE " + SQLiteTable.quote(table.getName()) + " SET "
                + android.text.TextUtils.join(",", sets) + " WHERE " + where, values.toArray());
    }

    /**
     * Runs UPDATE with the given SET clause (e.g. "YJ=?,TCZJ=?") and where clause; args fill the
     * '?' of both in that order. Returns how many rows changed.
     */
    public static int updateByWhere(Database db, Class<? extends Dto> cls, String set, String where, String... args) {
        return db.executeUpdateDelete("UPDATE " + tableName(db, cls) + " SET " + set + " WHERE " + where, (Object[]) args);
    }

    /**
     * Updates the rows the where clause selects as updateByWhere does, or inserts the record when
     * there is none.
     */
    public static void updateOrInsertByWhere(Dto dto, String where, String... args) {
        Database db = openWritableDatabase();
        db.beginTransaction();
        try {
            if (updateByWhere(db, dto, where, args) == 0) {
                doInsert(db, dto);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ---- deleting

    public static int delete(Class<? extends Dto> cls, String id) {
        return deleteByWhere(cls, "id=?", id);
    }

    public static int deleteAll(Class<? extends Dto> cls) {
        Database db = openWritableDatabase();
        return db.executeUpdateDelete("DELETE FROM " + tableName(db, cls));
    }

    public static void deleteByMinId(Class<? extends Dto> cls) {
        Database db = openWritableDatabase();
        String name = tableName(db, cls);
        db.executeUpdateDelete("DELETE FROM " + name + " WHERE id=(SELECT MIN(id) FROM " + name + ")");
    }

    public static int deleteByWhere(Class<? extends Dto> cls, String where, String... args) {
        return deleteByWhere(openWritableDatabase(), cls, where, args);
    }

    public static int deleteByWhere(Database db, Class<? extends Dto> cls, String where, String... args) {
        return db.executeUpdateDelete("DELETE FROM " + tableName(db, cls) + " WHERE " + where, (Object[]) args);
    }
}
