/*
 * Turns an alarm broadcast into a status-bar notification. The json extra written by
 * Cocos2dxAlarmManager supplies the id, ticker, title and text. The id is both the notification id
 * and the request code of the tap intent, and doCancal removes a shown notification by that same
 * id. A json that fails to parse is only printed and shows nothing.
 */
package com.fentezo.bloodwulin2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the alarms set by Cocos2dxAlarmManager and shows the notification described by the
 * json extra; tapping it opens AppActivity.
 */
public class Cocos2dxNotification extends BroadcastReceiver {
	private static final String TAG = "MsgNotification";
	/**
	 * Shared key: Cocos2dxAlarmManager puts the alarm json under this name.
	 */
	static final String EXTRA_JSON = "json";
	private static final String CHANNEL_ID = "game";

	@Override
	public void onReceive(Context context, Intent intent) {
		String json = intent.getStringExtra(EXTRA_JSON);
		Log.d(TAG, "onReceive, json=" + json);
		try {
			JSONObject j = new JSONObject(json);
			int id = j.getInt("id");

			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification.Builder builder;
			// Channels exist from Android O on; creating the same channel id again on each alarm
			// keeps the existing channel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "game",
						NotificationManager.IMPORTANCE_DEFAULT));
				builder = new Notification.Builder(context, CHANNEL_ID);
			} else {
				builder = new Notification.Builder(context);
			}

			Intent open = new Intent(context, AppActivity.class);
			open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// A request code per id keeps the tap intents of different notifications apart, so
			// FLAG_UPDATE_CURRENT does not reuse another notification's intent.
			PendingIntent contentIntent = PendingIntent.getActivity(context, id, open,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			builder.setSmallIcon(context.getApplicationInfo().icon)
					.setTicker(j.optString("ticker"))
					.setContentTitle(j.optString("title"))
					.setContentText(j.optString("text"))
					.setContentIntent(contentIntent)
					.setAutoCancel(true);
			// A notification still showing with the same id is replaced.
			nm.notify(id, builder.build());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void doCancal(Context context, int id) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(id);
	}
}
