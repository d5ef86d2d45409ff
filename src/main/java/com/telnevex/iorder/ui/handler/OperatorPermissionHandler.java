/*
 * Answers whether the operator holds a permission, caching each definite server answer in a static
 * map. On a cache miss it queries the server in the background, stores the result, and then calls
 * hasPermission again so the answer comes from the cache.
 */
package com.telnevex.iorder.ui.handler;

import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHeadV2;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.utils.HttpAsyncTask;

import java.util.HashMap;

public class OperatorPermissionHandler {

	private static HashMap<String, Boolean> mPermissionMap = new HashMap<>();

	/**
	 * Drops every cached answer, so each permission is fetched again on its next check.
	 */
	public synchronized static void clear(){
		mPermissionMap.clear();
	}

	public static void hasPermission(final String permission, final UtilCallback<Boolean> callback) {
		Boolean result = mPermissionMap.get(permission);
		if(result != null){
			callback.callback(result);
			return;
		}
		new HttpAsyncTask<Void, Void, Boolean>() {
			private volatile boolean mRequestFailed;

			@Override
			protected HttpResult<Boolean> doInBackground() {
				HttpResult<String> result = HttpAccess.checkPermission(permission);
				if(result.isSuccess()){
					XMLHeadV2 head = XMLHeadV2.parse(result.getData());
					if(head.isSuccess()){
						return new HttpResult<>(true);
					}
				}
				// Only a failed HTTP call skips the cache and is retried on the next check; a
				// refused XML head is cached as false.
				mRequestFailed = !result.isSuccess();
				return new HttpResult<>(false);
			}

			@Override
			protected void onSuccess(Boolean success) {
				if(mRequestFailed){
					callback.callback(success);
					return;
				}
				mPermissionMap.put(permission, success);

				OperatorPermissionHandler.hasPermission(permission, callback);
			}
		}.execute();
	}
}
