package com.fentezo.bloodwulin2;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A device UUID kept in the "device_id.xml" preferences of AppActivity.m_Context, so every call
 * returns the same value once it has been made.
 */
public class UuidFactory {
	private static final String PREFS_FILE = "device_id.xml";
	private static final String PREFS_DEVICE_ID = "device_id";
	// 部分设备共用的错误 ANDROID_ID
	private static final String BAD_ANDROID_ID = "9774d56d682e549c";

	public UUID getDeviceUuid() {
		SharedPreferences prefs = AppActivity.m_Context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		String id = prefs.getString(PREFS_DEVICE_ID, null);
		if (id != null) {
			return UUID.fromString(id);
		}

		String androidId = Settings.Secure.getString(AppActivity.m_Context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		UUID uuid;
		if (androidId != null && !BAD_ANDROID_ID.equals(androidId)) {
			uuid = UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8));
		} else {
			uuid = UUID.randomUUID();
		}
		prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
		return uuid;
	}
}
