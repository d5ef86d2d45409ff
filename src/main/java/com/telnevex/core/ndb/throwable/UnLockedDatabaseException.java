/*
 * Unchecked exception that carries only a caller-supplied message.
 */
package com.telnevex.core.ndb.throwable;

public class UnLockedDatabaseException extends RuntimeException {
    public UnLockedDatabaseException(String message) {
        super(message);
    }
}
