package com.calvemex.warsound;

import android.app.Application;

/**
 * The application object, reachable from code that has no Context of its own.
 */
public class App extends Application {

	private static App instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static App getInstance() {
		return instance;
	}
}
