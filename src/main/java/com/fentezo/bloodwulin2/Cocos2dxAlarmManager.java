package com.fentezo.bloodwulin2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schedules and cancels the local-notification alarms built by AppActivity.addMsgNotification.
 * Each alarm broadcasts to Cocos2dxNotification with the json as an extra; the request code is
 * the notification id, so the same id replaces or cancels the earlier alarm.
 */
public class Cocos2dxAlarmManager {
	private static final String TAG = "MsgNotification";

	public static void alarmNotify(Context context, String json) {
		try {
			JSONObject j = new JSONObject(json);
			int id = j.getInt("id");
			// triggerOffset is in seconds from now; intervalAtMillis is in milliseconds.
			long first = System.currentTimeMillis() + j.optLong("triggerOffset", 0) * 1000L;

			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			PendingIntent pi = getPendingIntent(context, id, json);
			if ("once".equals(j.optString("tag"))) {
				am.set(AlarmManager.RTC_WAKEUP, first, pi);
			} else {
				am.setRepeating(AlarmManager.RTC_WAKEUP, first, j.getLong("intervalAtMillis"), pi);
			}
			Log.d(TAG, "alarmNotify, id=" + id + ", at=" + first);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void cancelNotify(Context context, int id) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(getPendingIntent(context, id, null));
	}

	// Extras do not take part in PendingIntent equality, so a json-less intent matches for cancel.
	private static PendingIntent getPendingIntent(Context context, int id, String json) {
		Intent intent = new Intent(context, Cocos2dxNotification.class);
		if (json != null) {
			intent.putExtra(Cocos2dxNotification.EXTRA_JSON, json);
		}
		return PendingIntent.getBroadcast(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
