/*
 * NTO with public fields for one consumer entry of a bill. getType/setType and getCount/setCount
 * read and write consumer_type and num under other names.
 */
package com.telnevex.iorder.model;

import com.telnevex.iorder.http.result.NTO;

import java.math.BigDecimal;

public class BillConsumer implements NTO {
	public String bill_no;
	public Integer id;
	public String consumer_type;
	public int num;
	public BigDecimal create_time;
	public String operator_no;
	
	public String getType() {
		return consumer_type;
	}
	public void setType(String type) {
		this.consumer_type = type;
	}
	public int getCount() {
		return num;
	}
	public void setCount(int count) {
		this.num = count;
	}
}
