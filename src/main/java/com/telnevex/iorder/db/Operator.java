/*
 * Plain result object holding an operator's ID, name and password as public strings.
 */
package com.telnevex.iorder.db;

import com.telnevex.iorder.http.result.NTO;

public class Operator implements NTO {
	public String ID; 
	public String Name;
	public String Password;
}
