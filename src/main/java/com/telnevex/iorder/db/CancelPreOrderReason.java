/*
 * Stored and parsed pair of a reason code and its text. The text lives in the field value, is
 * mapped under the name "reason" and is read through getReason.
 */
package com.telnevex.iorder.db;

import com.telnevex.core.db.NDtoNTO;
import com.telnevex.core.ndb.inject.Column;
import com.telnevex.core.ndb.inject.Table;
import com.telnevex.iorder.http.result.NtoField;

@Table(ver = 5)
public class CancelPreOrderReason extends NDtoNTO {
    @Column(canull = true, id = 10f)
    @NtoField(name = "code")
    public String code;
    @Column(canull = true, id = 11f)
    @NtoField(name = "reason")
    public String value;

    public CancelPreOrderReason() {
    }

    public CancelPreOrderReason(String code, String value) {
        this.code = code;
        this.value = value;
    }

    public String getCode() {
        return code;
    }

    public String getReason() {
        return value;
    }
}
