/*
 * Stores the activity handed to sdkInit; sdkExit does nothing, and APPID is not read here.
 */
package com.fentezo.bloodwulin2;

import android.util.Log;

public class ReyunSDK {
	// 日志输出
	private static final String TAG = "ReyunSdk";
	private static final String APPID = "YOUR_REYUN_APP_ID";
	private static AppActivity _gameActivity = null;

	public static void sdkInit(AppActivity gameActivity) {
		Log.d(TAG, "setCurrentActivity calling...");
		_gameActivity = gameActivity;
	}

	public static void sdkExit() {
	}
}
