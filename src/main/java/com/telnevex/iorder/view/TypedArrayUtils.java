/*
 * Obtains each given attribute array from an AttributeSet in turn and calls the callback once for
 * every attribute that actually has a value, then recycles the array.
 */
package com.telnevex.iorder.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public class TypedArrayUtils {
	public static void eachObtain(Context context, AttributeSet set, TypedArrayCallback callback, int[]... attrs){
		for (int[] attr : attrs) {

			TypedArray ta = context.obtainStyledAttributes(set, attr);

			// The index count covers only attributes present in the set. The callback gets
			// ta.getIndex(i), which is a position in attr, not the loop counter.
			int count = ta.getIndexCount();
			for (int i = 0; i < count; i++) {
				callback.callback(ta,attr, ta.getIndex(i));
			}
			// Recycled after all callbacks return, so a callback must not keep ta.
			ta.recycle();
		}
	}

	public interface TypedArrayCallback{
		public void callback(TypedArray ta, int[] attr,int index);
	}

}
