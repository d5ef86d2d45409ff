/*
 * Generic page container with a list field; its constructor accepts a list plus page index, page
 * count and total numbers.
 */
package com.telnevex.core.bean;

import java.util.List;

public class PageBean<T> {

	private List<T> list;
	
	public PageBean(List<T> list, Integer pageIndex, Integer pageCount,Integer totalNum){
	} 
}
