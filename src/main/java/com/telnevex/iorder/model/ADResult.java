/*
 * Ad lookup reply that pairs a nullable Boolean success flag with the returned ADPlace.
 */
package com.telnevex.iorder.model;

public class ADResult {
    private Boolean success;
    private Object[] slidesList;
    private ADPlace adPlace;

    public Boolean getSuccess() {
        return success;
    }

    public ADPlace getAdPlace() {
        return adPlace;
    }
}
