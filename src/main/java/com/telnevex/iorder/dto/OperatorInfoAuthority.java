/*
 * Carries one authority entry of an operator, holding only its id.
 */
package com.telnevex.iorder.dto;

import com.telnevex.iorder.http.result.NTO;

public class OperatorInfoAuthority implements NTO {
    public String id;
}
