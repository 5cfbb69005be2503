/*
 * Holds sharing entry points and bitmap helpers. The public share methods only log their arguments
 * and the private ones have empty bodies, so none of them sends anything. bmpToByteArray turns a
 * bitmap into PNG bytes, and buildTransaction makes a time-based identifier.
 */
package com.fentezo.bloodwulin2;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;

public class SocialUtils {
	public static final String TAG = "SocialUtils";
	
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    private static final int THUMB_SIZE = 48;

	public static void registerWeixin() {
		Log.d(TAG, "registerWeixin");
	}
    
    public static void wxShareTextTimeLine(String text) {
	}
    
    public static void wxShareTextSession(String text) {
	}
    
    private static void wxShareText(String text, int targetScene) {
	}
    
    public static void wxShareImageTimeLine(String imgFilePath) {
    	Log.d(TAG, "wxShareImageTimeLine, " + imgFilePath);
	}
    
    public static void wxShareImageSession(String imgFilePath) {
    	Log.d(TAG, "wxShareImageSession, " + imgFilePath);
	}
    
    private static void wxShareImage(String imgFilePath, int targetScene) {
    }
    
    private static String buildTransaction(final String type) {
        // With type "img" and a clock reading of 1000 ms the result is "img1000", and a null type
        // gives just "1000"; two calls in the same millisecond return the same string.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 does not change the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        // Recycling happens after compress has finished encoding; once recycled, the caller must
        // not draw or compress the bitmap again.
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
    
    public static void wxShareUrlTimeLine(String url, String title, String desc){
    	Log.d(TAG, "wxShareUrlTimeLine, " + url + "," + title + "," + desc);
    }
    
    public static void wxShareUrlSession(String url, String title, String desc){
    	Log.d(TAG, "wxShareUrlSession, " + url + "," + title + "," + desc);
    }
    
    private static void wxShareUrl(String url, String title, String desc, int targetScene){
    }
    
    private static native void nativeOnSocialUtilsResp(int resp);
}
