package com.syvinia.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import generalClass.GameSDK;
import generalClass.MResource;

import icf.Json;
import icf.rsa;
import icf.tools;

import java.util.HashMap;

public class PlatformActivity extends AppCompatActivity {

    private WebView webview;
    private String title="";
    private HashMap<String, String> interfaceQuery;
    private HashMap<String, String> interfaceQuery2;

    public GameSDK getGameSDK() {
        return GameSDK.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MResource.getIdByName(getApplication(), "layout", "pref_charge"));
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        // May be null when the intent has no "title" extra; it is applied in onResume.
        title = intent.getStringExtra("title");
        webview = (WebView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "webview"));
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.setWebViewClient(new WebViewClient() {
            // Loading the URL into the same view and returning true keeps every followed link
            // inside this WebView instead of handing it to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if ("cancel://".equals(url)) {
                    finish();
                    return true;
                }
                view.loadUrl(url);
                return true;
            }
        });

        // Only this first load is wrapped with the encrypted query; pages reached later through
        // links are loaded as given.
        webview.loadUrl(getEncryptMsg(url));

        // getSupportActionBar returns null when the theme has no action bar, so the call throws
        // and only a debug line is logged.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            Log.d("DEBUG_MSG", "cannot render action bar");
        }
    }

    /**
     * A new cipher and key are set up on every call, and interfaceQuery is replaced each time, so
     * only the most recent query is kept.
     */
    public String getEncryptMsg(String url) {
        rsa rsaCipher = new rsa();
        String encrypted_msg;
        rsaCipher.initKey();
        HashMap<String, String> param = new HashMap<>();
        param.put("mgoUid", getGameSDK().getSaveData("uid"));
        param.put("token", getGameSDK().getSaveData("token"));
        param.put("time", getGameSDK().getTimeStamp());
        param.put("gameId", "hts");
        encrypted_msg = rsaCipher.encrypt(Json.json_encode(param));
        interfaceQuery = new HashMap<>();
        interfaceQuery.put("v", encrypted_msg);
        return tools.mapToUrl(url, interfaceQuery);
    }


    @Override
    public void onResume() {
        super.onResume();
        setTitle(title);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
