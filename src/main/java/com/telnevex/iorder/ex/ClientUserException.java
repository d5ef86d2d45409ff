/*
 * Unchecked exception that only passes a detail message up to RuntimeException.
 */
package com.telnevex.iorder.ex;

public class ClientUserException extends RuntimeException {

    public ClientUserException(String detailMessage) {
        super(detailMessage);
    }

}
