/*
 * Keeps a process-wide stack of OpenBillInfo: push adds on top, current peeks at the top (null
 * when empty), and remove drops every entry identical to the argument from anywhere in the stack.
 */
package com.telnevex.iorder.ui;

import com.telnevex.iorder.model.OpenBillInfo;

import java.util.Iterator;
import java.util.LinkedList;

public class SelectDishOpenBillInfoHolder {
	private static LinkedList<OpenBillInfo> mOpenBillInfoStack = new LinkedList<OpenBillInfo>();
	
	public static OpenBillInfo current(){
		return mOpenBillInfoStack.peek();
	}
	
	static void push(OpenBillInfo info){
		mOpenBillInfoStack.push(info);
	}
	
	static void remove(OpenBillInfo info){
		Iterator<OpenBillInfo> iterator = mOpenBillInfoStack.iterator();
		while (iterator.hasNext()) {
			OpenBillInfo o = iterator.next();
			if (info == o) {
				iterator.remove();
			}
		}
	}
}
