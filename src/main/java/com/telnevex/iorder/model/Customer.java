package com.telnevex.iorder.model;

import com.telnevex.iorder.http.result.NTO;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString for these fields.
 */
@Data
public class Customer implements NTO{
	
	public String BH;// 条码
	public String XM;// 姓名
	public String XB;// 性别
	public String SJH;// 手机号
	public String KH;//卡号

}
