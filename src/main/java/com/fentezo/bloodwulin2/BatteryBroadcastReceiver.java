package com.fentezo.bloodwulin2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.util.Log;

/**
 * Forwards the battery level (percent) to native code on the GL thread, skipping broadcasts
 * whose level equals the last one forwarded.
 */
public class BatteryBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "BatteryReceiver";

	// 上次通知原生层的电量
	private static int mLevel = -1;

	@Override
	public void onReceive(Context context, Intent intent) {
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		if (level < 0 || scale <= 0) {
			return;
		}
		final int percent = level * 100 / scale;
		if (percent == mLevel) {
			return;
		}
		mLevel = percent;

		AppActivity.m_Context.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "battery level: " + percent);
				nativeOnBatteryChange(percent);
			}
		});
	}

	// 通知原生层电量变化
	private native void nativeOnBatteryChange(int level);
}
