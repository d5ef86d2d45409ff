/*
 * Maps one reflected field to one SQLite column. The constructor derives the column's SQL type
 * from the field type and its @Column annotation, and getDefinition turns that type into the
 * CREATE TABLE fragment that SQLiteTable joins. getValue converts the field's value into a
 * bindable null, Long, Double or String, and setValue reads a cursor column back into the field by
 * the field's declared type. Values of other types go through one shared Gson instance as JSON
 * text, using the field's generic type so that a list field is read back with its element type.
 * copy moves the raw field value between two instances.
 */
package com.telnevex.core.ndb.store;

import android.database.Cursor;

import com.google.gson.Gson;
import com.telnevex.core.ndb.inject.Column;

import java.lang.reflect.Field;
import java.math.BigDecimal;

/**
 * One column of a table, bound to the field it is read from and written to. Values are stored as
 * INTEGER (whole numbers, booleans as 1/0), REAL, NUMERIC (BigDecimal), or TEXT (strings, enum
 * names, class names, and other objects as JSON).
 */
public class SQLiteTableColumn {

    /**
     * One Gson serves every column; a Gson instance may be used from several threads.
     */
    private static final Gson GSON = new Gson();

    private final String name;
    private final Field field;
    private final Column column;
    private final String sqlType;

    /**
     * A field without @Column is the row id column.
     */
    public SQLiteTableColumn(Field field) {
        // Lets get and set reach private fields; done once here so that no later read or write
        // needs it.
        field.setAccessible(true);
        this.field = field;
        this.name = field.getName();
        // Null when the field has no @Column; that marks the id column for isIdColumn and
        // getDefinition.
        this.column = field.getAnnotation(Column.class);
        // The SQL type is fixed at construction: an int field gives INTEGER, and a String field
        // with len 500 gives VARCHAR(500).
        this.sqlType = sqlType(field.getType(), column);
    }

    public String getName() {
        return name;
    }

    public boolean isIdColumn() {
        return column == null;
    }

    public boolean hasDefault() {
        // An empty def, which is the annotation's default, means the column has no DEFAULT clause.
        return column != null && column.def().length() > 0;
    }

    /**
     * The column part of CREATE TABLE, e.g. "BH" TEXT UNIQUE DEFAULT '1'.
     */
    public String getDefinition() {
        StringBuilder sb = new StringBuilder(SQLiteTable.quote(name)).append(' ').append(sqlType);
        // The id column gets only PRIMARY KEY; UNIQUE and DEFAULT are never added to it.
        if (column == null) {
            sb.append(" PRIMARY KEY");
            return sb.toString();
        }
        if (column.unique()) {
            sb.append(" UNIQUE");
        }
        if (hasDefault()) {
            // Single quotes in def are doubled so the value stays one SQL string literal: def it's
            // gives DEFAULT 'it''s'.
            sb.append(" DEFAULT '").append(column.def().replace("'", "''")).append('\'');
        }
        return sb.toString();
    }

    private static String sqlType(Class<?> type, Column column) {
        // An explicit type wins over the field type. Any casing of "json" maps to TEXT, and any
        // other text is upper-cased, so "text" gives TEXT.
        if (column != null && column.type().length() > 0) {
            return "json".equalsIgnoreCase(column.type()) ? "TEXT" : column.type().toUpperCase();
        }
        if (type == Integer.class || type == int.class || type == Long.class || type == long.class
                || type == Short.class || type == short.class || type == Byte.class || type == byte.class
                || type == Boolean.class || type == boolean.class) {
            return "INTEGER";
        } else if (type == Double.class || type == double.class || type == Float.class || type == float.class) {
            return "REAL";
        } else if (type == BigDecimal.class) {
            return "NUMERIC";
        } else if (type == String.class && column != null && column.len() > 0) {
            // len applies only to String fields; for any other type it is ignored.
            return "VARCHAR(" + column.len() + ")";
        }
        // Enums, Character, Class, JSON objects and String without len all end up here as TEXT.
        return "TEXT";
    }

    /**
     * The field's value as it is bound to a statement: null, Long, Double or String.
     */
    public Object getValue(Object dto) {
        Object value;
        try {
            value = field.get(dto);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (value == null) {
            return null;
        }
        Class<?> type = field.getType();
        if (value instanceof String) {
            return value;
        } else if (value instanceof Boolean) {
            // Booleans are stored as 1/0, which matches setValue's non-zero test.
            return ((Boolean) value) ? 1L : 0L;
        } else if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        } else if (value instanceof Float || value instanceof Double) {
            return ((Number) value).doubleValue();
        } else if (value instanceof BigDecimal) {
            // toPlainString avoids exponent notation, so 1E+3 is stored as "1000", which new
            // BigDecimal in setValue reads back.
            return ((BigDecimal) value).toPlainString();
        } else if (value instanceof Enum) {
            // Stored by constant name; setValue reads it back with Enum.valueOf, so a stored name
            // with no matching constant throws IllegalArgumentException on load.
            return ((Enum<?>) value).name();
        } else if (value instanceof Class) {
            return ((Class<?>) value).getName();
        } else if (value instanceof Character) {
            return value.toString();
        }
        // The generic type matters here: a List<Foo> field is written with Foo's fields rather
        // than as a raw list.
        return GSON.toJson(value, field.getGenericType());
    }

    /**
     * Sets the field from the cursor's column. A NULL goes into the field only when the column
     * can be null (and the field is not primitive); otherwise the field keeps its value.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setValue(Object dto, Cursor cursor, int index) {
        Class<?> type = field.getType();
        Object value;
        // NULL is tested first because getInt and its relatives return 0 for NULL, which could not
        // be told apart from a stored 0.
        if (cursor.isNull(index)) {
            // With canull false (the default) the field keeps its current value, such as one set
            // by the entity's initializer. A primitive field can't hold null. A non-primitive id
            // field (no @Column) does take null.
            if (type.isPrimitive() || (column != null && !column.canull())) {
                return;
            }
            value = null;
        } else if (type == String.class) {
            value = cursor.getString(index);
        } else if (type == Integer.class || type == int.class) {
            value = cursor.getInt(index);
        } else if (type == Long.class || type == long.class) {
            value = cursor.getLong(index);
        } else if (type == Short.class || type == short.class) {
            value = cursor.getShort(index);
        } else if (type == Byte.class || type == byte.class) {
            // Cursor has no byte getter, so the int is narrowed and wraps: a stored 300 becomes
            // 44.
            value = (byte) cursor.getInt(index);
        } else if (type == Boolean.class || type == boolean.class) {
            // Any non-zero integer reads as true, so 2 is true as well.
            value = cursor.getLong(index) != 0;
        } else if (type == Double.class || type == double.class) {
            value = cursor.getDouble(index);
        } else if (type == Float.class || type == float.class) {
            value = cursor.getFloat(index);
        } else if (type == BigDecimal.class) {
            value = new BigDecimal(cursor.getString(index));
        } else if (type == Character.class || type == char.class) {
            value = cursor.getString(index).charAt(0);
        } else if (type.isEnum()) {
            value = Enum.valueOf((Class<? extends Enum>) type, cursor.getString(index));
        } else if (type == Class.class) {
            try {
                // Reads back the name written by getValue's getName.
                value = Class.forName(cursor.getString(index));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        } else {
            value = GSON.fromJson(cursor.getString(index), field.getGenericType());
        }
        try {
            field.set(dto, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Copies this column's field from one object to another of the same class.
     */
    public void copy(Object from, Object to) {
        try {
            // Copies the reference, so a mutable value such as a list ends up shared by both
            // objects.
            field.set(to, field.get(from));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
