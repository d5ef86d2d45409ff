/*
 * Creates a receiver and runs its onCreate with the given application; the new instance is not
 * kept in any field here.
 */
package com.telnevex.core.app;

public class AppActionReceiver extends AbAppActionReceiver {

	public static void init(ExApplication application) {
		AppActionReceiver sAppActionReceiver = new AppActionReceiver();
		sAppActionReceiver.onCreate(application);
	}

}
