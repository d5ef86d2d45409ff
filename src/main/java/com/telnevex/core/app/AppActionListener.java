/*
 * Callback that receives a broadcast's action string together with its full intent.
 */
package com.telnevex.core.app;

import android.content.Intent;

public interface AppActionListener {
	void onReceiveBroadcast(String action, Intent intent);
}
