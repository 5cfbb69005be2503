/*
 * Static helpers report device and system identifiers, reading TelephonyManager, WifiManager,
 * Build fields and /proc/cpuinfo through AppActivity.m_Context, which must already be set. Each
 * getter that uses a service or reads a file catches its own failures and returns a default: an
 * empty string, or null for the CPU serial. Several getters reuse others: getName returns the
 * model, getCpuModel the CPU serial, and both identifier getters the getMacAddress value.
 */
package com.fentezo.bloodwulin2;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.io.InputStreamReader;
import java.io.LineNumberReader;

public class DeviceInfo {
	private static TelephonyManager getTelephonyManager() throws Exception {
		TelephonyManager telephonyManager = (TelephonyManager) AppActivity.m_Context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Turns a null service into an exception so each caller's catch block returns its default.
		if (telephonyManager == null) {
			throw (new Exception("get TelephoneyManager fail!"));
		} else {
			return telephonyManager;
		}
	}

	private static WifiManager getWifiManager() throws Exception {
		WifiManager wifiManager = (WifiManager) AppActivity.m_Context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			throw (new Exception("get WifiManager fail!"));
		} else {
			return wifiManager;
		}
	}

	public static final String getDeviceId() {
		// only for android
		String deviceId = "";
		try {
			TelephonyManager tm = getTelephonyManager();
			// The result stays "" when the telephony service cannot be obtained or the call
			// throws.
			deviceId = tm.getDeviceId();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return deviceId;
	}

	public static final String getName() {
		return getModel();
	}

	public static final String getModel() {
		return android.os.Build.MODEL;
	}

	public static final String getManufacturer() {
		return android.os.Build.MANUFACTURER;
	}

	public static final String getSerial() {
		String DEFUALT_SERIAL = "";
		String serial = DEFUALT_SERIAL;
		try {
			TelephonyManager tm = getTelephonyManager();
			// Reads the same telephony device id as getDeviceId, and logs the failure before
			// returning "".
			serial = tm.getDeviceId();
		} catch (Exception ex) {
			System.out.println("java get device id fail!");
			ex.printStackTrace();
		}
		return serial;
	}

	public static final String getMacAddress() {
		String addr = "";
		try {
			TelephonyManager tm = getTelephonyManager();
			UuidFactory factory = new UuidFactory();
			// Joins the telephony device id and the UuidFactory device UUID by plain string
			// concatenation; no hardware address is read here.
			addr = tm.getDeviceId() + factory.getDeviceUuid();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return addr;
	}

	public static final String getWifiMacAddress() {
		String addr = "";
		try {
			WifiManager wm = getWifiManager();
			if (wm == null) {
				throw new Exception("get WifiManager fail!");
			}
			// When Wi-Fi is off, it is switched on just for the read and then off again, leaving
			// it in the state it was found.
			if (wm.isWifiEnabled())
				addr = wm.getConnectionInfo().getMacAddress();
			else {
				wm.setWifiEnabled(true);
				addr = wm.getConnectionInfo().getMacAddress();
				wm.setWifiEnabled(false);// 还原状态
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return addr;
	}

	public static final String getSimCountryCode() {
		String countryCode = "";
		try {
			TelephonyManager tm = getTelephonyManager();
			countryCode = tm.getSimCountryIso();
		} catch (Exception ex) {
				System.out.println("java get sim card country code fail!");
			ex.printStackTrace();
		}
		return countryCode;
	}

	public static final String getSimSerial() {
		String simSerial = "";
		try {
			TelephonyManager tm = getTelephonyManager();
			simSerial = tm.getSimSerialNumber();
		} catch (Exception ex) {
			System.out.println("java get sim serial fail!");
			System.out.println(ex.toString());
		}
		return simSerial;
	}

	public static final String getCpuSerial() {
		String str = "", strCPU = "", cpuAddress = null;
		InputStreamReader ir = null;
		LineNumberReader input = null;
		try {
			Process pp = Runtime.getRuntime().exec("cat /proc/cpuinfo");
			ir = new InputStreamReader(pp.getInputStream());
			input = new LineNumberReader(ir);
			// Reads lines until the first one containing "Serial" and takes the trimmed text after
			// its first colon, so "Serial : abc" gives "abc". Without such a line, or on error,
			// the result is null.
			for (; null != str;) {
				str = input.readLine();
				if (str != null) {
					strCPU = str.trim();// 去空格
					if (strCPU.indexOf("Serial") > -1) {// 查找字符串。没有时为-1
						cpuAddress = strCPU.substring(strCPU.indexOf(":") + 1,
								strCPU.length()).trim();
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (input != null) {
					input.close();
				}
				if (ir != null) {
					ir.close();
				}
			} catch (Exception ex) {
				System.out.println("java get cpu reader stream close exception!");
				ex.printStackTrace();
			}
		}
		return cpuAddress;
	}

	public static final String getCpuModel() {
		return getCpuSerial();
	}

	public static final String getSystemName() {
		return "Android";
	}

	public static final String getSystemVersion() {
		// Joins the release string with the API level in parentheses; a release R at API level 28
		// gives "R(28)".
		return android.os.Build.VERSION.RELEASE + "("+android.os.Build.VERSION.SDK_INT+")";
	}

	public static final String getIdentifier() {
		return getMacAddress();
	}

	public static final String getIdentifierForVendor() {
		return getMacAddress();
	}
}
