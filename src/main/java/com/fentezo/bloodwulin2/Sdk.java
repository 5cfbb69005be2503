/*
 * Bridges the native game layer and an account SDK through static methods. Requests from native
 * code either run locally or are forwarded to AccountSdk, and results go back through the
 * on*Callback methods. Each callback posts a Runnable to the GL thread that calls the matching
 * native method. Every path that posts work dereferences AppActivity.m_Context, so it must be set
 * before these methods are used. sdkInit answers at once with the channel, and sdkExit at once
 * reports a leave.
 */
package com.fentezo.bloodwulin2;

import android.util.Log;

public class Sdk {
	// 日志输出
	private static final String TAG = "Sdk";

	public static final String APP_ID = "";
	/**
	 * Mutable channel name that sdkGetChannel returns and sdkInit reports to native code.
	 */
	public static String Channel = "gosdk";
	public static boolean debugMode = true;

	private static AppActivity _gameActivity = null;

	/**
	 * Stores the activity only in _gameActivity; the callbacks use AppActivity.m_Context instead.
	 */
	public static void setCurrentActivity(AppActivity gameActivity) {
		Log.d(TAG, "setCurrentActivity calling...");
		_gameActivity = gameActivity;
	}

	public static void onResume() {

	}

	public static void onPause() {
	}

	public static void onDestroy() {
	}

	public static void sdkInit() {
		Log.d(TAG, "sdkInit calling...");
		onInitCallback(sdkGetChannel());
	}

	public static void sdkAutoLogin() {
		Log.d(TAG, "sdkAutoLogin calling...");
		sdkLogin();
	}

	public static void sdkLogin() {
		Log.d(TAG, "SdkLogin calling...");
		// Posts an empty task to the UI thread, so login here never triggers onLoginCallback.
		AppActivity.m_Context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * Always returns an empty string.
	 */
	public static String sdkGetUDID() {
		return "";
	}

	public static String sdkGetChannel() {
		Log.d(TAG, "sdkGetChannel calling...");
		return Channel;
	}

	public static void sdkLogout() {
		Log.d(TAG, "sdkLogout calling...");
	}

	public static void sdkShowToolBar(final boolean isShow) {
		Log.d(TAG, "sdkShowToolBar calling...");
		AppActivity.m_Context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * Passes true as bReLogin, so native code receives a leave notice with re-login set.
	 */
	public static void sdkExit() {
		Log.d(TAG, "sdkExit calling...");
		onLeavedCallback(true);
	}

	public static void sdkFacai(int serverId, int charId, String charName,
								int charLvl, String notifyUrl,
								int itemId, float amount, String callbackInfo,
								String customOrderId, String itemName, String itemDesc) {
		Log.d(TAG, "sdkFacai calling...");
		// Logs the call and passes every argument unchanged to AccountSdk.sdkFacai.
		AccountSdk.sdkFacai(serverId, charId, charName, charLvl, notifyUrl,
				itemId, amount, callbackInfo, customOrderId, itemName, itemDesc);
	}

	public static void sdkExtend(int type, String json) {
		Log.d(TAG, "sdkExtend calling...");
		AccountSdk.sdkExtend(type, json);
	}

	public static void onInitCallback(final String channel) {
		AppActivity.m_Context.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				// Catching Throwable keeps a failing native call, including an unlinked native
				// method, from escaping into the GL thread; the error is only logged.
				try {
					Log.d(TAG, "callback init notification to C++");
					nativeOnSDKInit(channel);
				} catch (Throwable e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		});
	}

	/**
	 * Unlike the other callbacks, this native call has no try/catch, so its errors propagate on
	 * the GL thread.
	 */
	static void onLoginCallback(final String openuid, final String token, final String account, final String mobile) {
		AppActivity.m_Context.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "callback login notification to C++");
				nativeOnSDKLogin(openuid, token, account, mobile);
			}
		});
	}

	static void onLogoutCallback() {
		AppActivity.m_Context.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				try {
					Log.d(TAG, "callback logout notification to C++");
					nativeOnSDKLogout();
				} catch (Throwable e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		});
	}

	static void onLeavedCallback(final boolean bReLogin) {
		AppActivity.m_Context.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				try {
					Log.d(TAG, "callback leave notification to C++");
					nativeOnSDKLeave(bReLogin);
				} catch (Throwable e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		});
	}

	static void onFacaiCallback(final boolean bResult) {
		AppActivity.m_Context.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				try {
					Log.d(TAG, "callback facai notification to C++");
					nativeOnSDKFacai(bResult);
				} catch (Throwable e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		});
	}

	static void onExtendCallback(final int type, final String json) {
		AppActivity.m_Context.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				try {
					Log.d(TAG, "callback extend notification to C++");
					nativeOnSDKExtend(type, json);
				} catch (Throwable e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		});
	}

	private static native void nativeOnSDKInit(String channel);

	private static native void nativeOnSDKLogin(String openuid, String token, String account, String mobile);

	private static native void nativeOnSDKLogout();

	private static native void nativeOnSDKLeave(boolean bReLogin);

	private static native void nativeOnSDKFacai(boolean bResult);

	private static native void nativeOnSDKExtend(int type, String json);
}
