/*
 * Application subclass whose onCreate runs only the framework's default startup.
 */
package com.fentezo.bloodwulin2;

import android.app.Application;

public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
