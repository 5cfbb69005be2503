package com.fentezo.bloodwulin2;

import android.os.Build;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Posts a crash log to the crash-report server on the calling thread.
 */
public class CrashCatchHandler {
	private static final String TAG = "CrashCatchHandler";

	public static void sendToServer(String log) {
		// The system property lets tests point the report at a local server.
		String url = System.getProperty("mgo.crashUrl",
				"https://sdk.dorvalia.com/service/game/V2/crash.php");
		try {
			String data = "log=" + URLEncoder.encode(log, "UTF-8")
					+ "&device=" + URLEncoder.encode(Build.MODEL, "UTF-8");
			String result = AppActivity.executeHttpPost(url, data);
			Log.d(TAG, "crash report sent, result=" + result);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
