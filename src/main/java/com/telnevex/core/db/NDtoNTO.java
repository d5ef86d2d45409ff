/*
 * Type that is both a Dto and an NTO, adding no members of its own.
 */
package com.telnevex.core.db;

import com.telnevex.core.ndb.Dto;
import com.telnevex.iorder.http.result.NTO;

public class NDtoNTO extends Dto implements NTO {
}
