/*
 * Returns at most the last 500 log lines, each with its time and a trailing newline, by running
 * logcat -d and reading its output to the end.
 */
package com.fentezo.bloodwulin2;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Reads the app's recent log through logcat. Returns "" when logcat cannot be run.
 */
public class LogCatch {
	public static String getLog() {
		StringBuilder sb = new StringBuilder();
		try {
			Process process = Runtime.getRuntime().exec(
					new String[] { "logcat", "-d", "-v", "time", "-t", "500" });
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append('\n');
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, even after some lines were read, yields an empty string.
			return "";
		}
		return sb.toString();
	}
}
