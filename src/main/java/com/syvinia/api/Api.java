/*
 * Sends an SDK request. The HashMap is form-encoded by toForm and posted by
 * AppActivity.executeHttpPost on an AsyncTask worker thread. The reply is then parsed on the UI
 * thread and handed to the CallBack. Both call variants end in the url one; the Context variant
 * always posts to MgoConfig.apiUrl.
 */
package com.syvinia.api;

import android.content.Context;
import android.os.AsyncTask;

import com.fentezo.bloodwulin2.AppActivity;

import generalClass.MgoConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a form to the SDK's server off the UI thread and answers on the UI thread: onResponse with
 * the raw reply, then onSuccess(status, msg, data) for status 1 or onFail(status, msg).
 */
public class Api {

    public interface CallBack {
        void onSuccess(String status, String message, String data);
        void onFail(String status, String message);
        void onResponse(String response);
    }

    /**
     * The context argument is not read.
     */
    public void call(Context context, HashMap<String, String> info, CallBack callBack) {
        call(MgoConfig.apiUrl, info, callBack);
    }

    public void call(final String url, final HashMap<String, String> info, final CallBack callBack) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return AppActivity.executeHttpPost(url, toForm(info));
            }

            @Override
            protected void onPostExecute(String response) {
                // Runs before any parsing, so the caller sees the raw reply even when it is not
                // JSON.
                callBack.onResponse(response);
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("status");
                    // getString coerces a numeric status, so both "1" and 1 in the reply count as
                    // success.
                    if ("1".equals(status)) {
                        callBack.onSuccess(status, json.optString("msg"), json.optString("data"));
                    } else {
                        callBack.onFail(status, json.optString("msg"));
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON, or has no status, ends here with the fixed status
                    // "-100".
                    callBack.onFail("-100", "No Result Return");
                }
            }
        }.execute();
    }

    private static String toForm(HashMap<String, String> info) {
        StringBuilder form = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : info.entrySet()) {
                // Example: {a=1, b=x y} becomes "a=1&b=x+y", in the HashMap's iteration order.
                if (form.length() > 0) {
                    form.append('&');
                }
                // A null value is sent as an empty field rather than the text null.
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return form.toString();
    }
}
