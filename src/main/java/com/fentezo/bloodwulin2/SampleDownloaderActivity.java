package com.fentezo.bloodwulin2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import org.cocos2dx.lib.Cocos2dxHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Makes the game data ready: unzips the expansion file main.19.<package>.obb from the OBB folder
 * into the writable path, writes the marker main.19.txt and starts AppActivity again. Without
 * the expansion file it shows a message and writes no marker.
 * The unpack runs inline in onCreate.
 */
public class SampleDownloaderActivity extends Activity {
	private static final String TAG = "SampleDownloader";
	private static final String MARKER = "main.19.txt";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String obbName = "main.19." + getPackageName() + ".obb";
		File obb = new File(getObbDir(), obbName);
		if (!obb.isFile()) {
			showMessage("找不到遊戲資料檔 " + obbName + "，請重新下載遊戲");
			return;
		}

		String writablePath = Cocos2dxHelper.getCocos2dxWritablePath();
		try {
			unzip(obb, new File(writablePath));
			new FileOutputStream(new File(writablePath, MARKER)).close();
		} catch (IOException e) {
			Log.e(TAG, "unzip " + obb + " failed", e);
			showMessage("解壓遊戲資料檔 " + obbName + " 失敗，請重新下載遊戲");
			return;
		}

		Log.d(TAG, "game data ready in " + writablePath);
		startActivity(new Intent(this, AppActivity.class));
		finish();
	}

	private void showMessage(String message) {
		Log.e(TAG, message);
		TextView view = new TextView(this);
		view.setText(message);
		setContentView(view);
	}

	private static void unzip(File zip, File destDir) throws IOException {
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		try {
			byte[] buffer = new byte[64 * 1024];
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File out = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				OutputStream os = new FileOutputStream(out);
				try {
					int n;
					while ((n = in.read(buffer)) > 0) {
						os.write(buffer, 0, n);
					}
				} finally {
					os.close();
				}
			}
		} finally {
			in.close();
		}
	}
}
