/*
 * Callback that receives a Database together with one entity of type T.
 */
package com.telnevex.core.ndb.util;

import com.telnevex.core.ndb.Database;

public interface ForeachCallback<T> {

    void callback(Database db, T entity);
}
