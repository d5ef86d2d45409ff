/*
 * Abstract hooks for storing and taking keyed forwarded values, looking up resource strings, and
 * setup when the application is created.
 */
package com.telnevex.core.app;

public abstract class ApplicationHandler {
	
	public abstract void putForwardParams(String key, Object val);
	
	public abstract Object takeForwardParams(String key);
	
	public abstract String getApplicationResource(String key);

	public abstract void onCreate(ExApplication application);

}
