/*
 * Unchecked exception for failed SQL. Its message carries the statement and its parameters, and
 * the original failure is kept as the cause so that callers can test its type with isCause.
 */
package com.telnevex.core.ndb.throwable;

import com.telnevex.core.ndb.util.StringUtil;

public class DBSqlException extends RuntimeException {

    public DBSqlException(String sql, Throwable throwable) {
        super(sql, throwable);
    }

    /**
     * The message reads sql[...], params[...]. A null statement prints as NULL, and the parameters
     * are joined with commas.
     */
    public DBSqlException(String sql, Throwable throwable, String... params) {
        super("sql[" + (sql == null ? "NULL" : sql) + "], params[" + StringUtil.join(params, ",") + "]", throwable);
    }

    public DBSqlException(String sql, Throwable throwable, Object... params) {
        super("sql[" + (sql == null ? "NULL" : sql) + "], params[" + StringUtil.join(params, ",") + "]", throwable);
    }

    /**
     * Returns true only when a cause exists and is the given class or a subclass of it. With no
     * cause it returns false.
     */
    public boolean isCause(Class<? extends Throwable> classThrow) {
        Throwable throwable = getCause();
        if (throwable != null) {
            return classThrow.isAssignableFrom(throwable.getClass());
        }
        return false;
    }
}
