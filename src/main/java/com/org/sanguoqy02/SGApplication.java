/*
 * Application subclass whose onCreate does nothing beyond calling the superclass.
 */
package com.org.sanguoqy02;

import android.app.Application;

public class SGApplication extends Application {
	private static final String APP_ID = "YOUR_APP_ID";
    private static final String APP_Key = "YOUR_APP_KEY";

	@Override
	public void onCreate() {
		super.onCreate();

	}
}
