/*
 * Plain result record of three public strings: ID, NAME and AMOUNT.
 */
package com.telnevex.iorder.db;

import com.telnevex.iorder.http.result.NTO;

public class ClearingAccount implements NTO{
	public String ID;
	public String NAME;
	public String AMOUNT;
}
