/*
 * Watches connectivity broadcasts and forwards network type changes to native code. The two static
 * fields hold the last reported type and subtype, and -1 for both means no active network.
 * onReceive compares the active network with them, updates them, and posts a GL-thread
 * notification only on a change, so repeated broadcasts for the same network stay silent. set_type
 * and set_sub_type let other code seed that cached state. isConnectionFast classifies a
 * type/subtype pair without touching it.
 */
package com.fentezo.bloodwulin2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkChangeReceiver extends BroadcastReceiver {
	// 定义网络状态
	private static int mType = -1;
	private static int mSubType = -1;

	public static void set_type(int value) {
		mType = value;
	}

	public static void set_sub_type(int value) {
		mSubType = value;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// 判断网络是否变化
		ConnectivityManager connectMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// 判断是否是移动网络，wifi
		NetworkInfo mNetworkInfo = connectMgr.getActiveNetworkInfo();
		if (mNetworkInfo != null) {
			// 判断网络类型或子类型是否变化
			if (mType != mNetworkInfo.getType()
					|| mSubType != mNetworkInfo.getSubtype()) {
				mType = mNetworkInfo.getType();
				mSubType = mNetworkInfo.getSubtype();

				// The runnable reads the static fields when it runs on the GL thread, not when it
				// is posted, so it reports whatever state is current at that moment. It needs
				// AppActivity.m_Context to be set.
				AppActivity.m_Context.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						nativeOnNetworkChange(mType, mSubType);
					}
				});
			}
		} else if (mType != -1 || mSubType != -1) {
			mType = -1;
			mSubType = -1;

			AppActivity.m_Context.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					nativeOnNetworkChange(mType, mSubType);
				}
			});
		}
	}

	/**
	 * Wi-Fi counts as fast and any other non-mobile type as slow. For mobile, EDGE gives false,
	 * HSDPA gives true, and unlisted subtypes count as slow.
	 */
	public static boolean isConnectionFast(int type, int subType) {
		if (type == ConnectivityManager.TYPE_WIFI) {
			return true;
		} else if (type == ConnectivityManager.TYPE_MOBILE) {
			switch (subType) {
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				return false;
			case TelephonyManager.NETWORK_TYPE_CDMA:
				return false;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				return false;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				return true;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				return true;
			case TelephonyManager.NETWORK_TYPE_GPRS:
				return false;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				return true;
			case TelephonyManager.NETWORK_TYPE_HSPA:
				return true;
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				return true;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				return true;
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return false;
			default:
				return false;
			}
		}
		return false;
	}

	// 通知原生层网络变化
	private native void nativeOnNetworkChange(int type, int subType);
}
