/*
 * Application subclass that, once onCreate runs, is reachable through static get and holds a
 * Handler built on the thread running onCreate. reportError does nothing here.
 */
package com.telnevex.core.app;

import android.os.Handler;

public class Application extends android.app.Application {

	private Handler uiHandler;
	private static Application application;

	public Application() {
	}
	
	@Override
	public void onCreate() {
		uiHandler = new Handler();
		application = this;
		super.onCreate();
	}
	
	public static Application get(){
		return application;
	}
	
	@SuppressWarnings("UnusedParameters")
	public void reportError(Throwable error){
	}
	
	public Handler getHandler(){
		return uiHandler;
	}
	
}
