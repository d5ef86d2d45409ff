package com.telnevex.core.ndb.store;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The table an entity class maps to: its name, its @Table version and its columns, the row id
 * column first.
 */
public class SQLiteTable {

    private final String name;
    private final int version;
    private final List<SQLiteTableColumn> list = new ArrayList<>();
    private final Map<String, SQLiteTableColumn> byName = new HashMap<>();

    public SQLiteTable(String name, int version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }

    public List<SQLiteTableColumn> getList() {
        return list;
    }

    /**
     * Replaces the columns with one per field, in the order given. The list object stays the same.
     */
    public void parseFields(List<Field> fields) {
        list.clear();
        byName.clear();
        for (Field field : fields) {
            SQLiteTableColumn column = new SQLiteTableColumn(field);
            list.add(column);
            byName.put(column.getName().toLowerCase(Locale.US), column);
        }
    }

    /**
     * Column names are matched without regard to case, as SQLite does.
     */
    public SQLiteTableColumn getColumn(String columnName) {
        return byName.get(columnName.toLowerCase(Locale.US));
    }

    public String getCreateSQL() {
        StringBuilder sb = new StringBuilder("CREATE TABLE ").append(quote(name)).append(" (");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(list.get(i).getDefinition());
        }
        return sb.append(')').toString();
    }

    public static String quote(String identifier) {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }
}
