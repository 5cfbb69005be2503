/*
 * Wraps the AppsFlyer SDK in a lazily created singleton. startTracking sets the device id,
 * currency and uninstall tracking before it starts tracking. The event methods send login, invite,
 * share and purchase events whose names come from MgoConfig. conversion registers a listener that
 * stores install conversion data, and callConversionAPI sends that data to the server through
 * GameSDK once, guarded by a saved flag.
 */
package statistic;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import generalClass.AsyncNetworking;
import generalClass.GameSDK;
import generalClass.MgoConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Appsflyer {
    //start data
    private Map<String, String> conversionData = new HashMap<>();

    private void setConversionData(Map<String, String> conversionData) {
        this.conversionData = conversionData;
    }

    public Map<String, String> getConversionData() {
        return conversionData;
    }

    //end data

    //general method
    public static Appsflyer getInstance() {
        return Appsflyer.Holder.INSTANCE;
    }

    public MgoConfig getMgoConfig() {
        return GameSDK.getInstance().getMgoConfig();
    }

    /**
     * INSTANCE is created the first time getInstance touches Holder, and class initialization
     * makes this thread-safe without locks.
     */
    private static class Holder {
        static final Appsflyer INSTANCE = new Appsflyer();
    }
    //end general method

    //start tracking
    public void startTracking(Context context) {
        // The context must be an Activity, or the cast throws ClassCastException. Deep-link data
        // is sent both before and after the configuration calls.
        AppsFlyerLib.getInstance().sendDeepLinkData((Activity) context);
        String android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // IMEI collection is turned off, and the Android ID is supplied as the device identifier
        // instead.
        AppsFlyerLib.getInstance().setCollectIMEI(false);
        AppsFlyerLib.getInstance().setAndroidIdData(android_id);
        AppsFlyerLib.getInstance().setCurrencyCode("HKD");
        AppsFlyerLib.getInstance().sendDeepLinkData((Activity) context);

        AppsFlyerLib.getInstance().enableUninstallTracking("YOUR_GCM_SENDER_ID");
        AppsFlyerLib.getInstance().startTracking(((Activity) context).getApplication(), "YOUR_APPSFLYER_DEV_KEY");
    }
    //end start tracking

    //start normal tracking method
    public void setCustomerId(String uid) {
        AppsFlyerLib.getInstance().setCustomerUserId(uid);
    }

    //user login
    public void login(Context context, String source) {
        // Each login sends two events with the same source value: the configured name for this
        // source and the standard af_login.
        String name = getMgoConfig().getAppsFlyerTag("login", source);
        HashMap<String, Object> eventValue = new HashMap<>();
        eventValue.put("source", source);
        AppsFlyerLib.getInstance().trackEvent(context, name, eventValue);
        AppsFlyerLib.getInstance().trackEvent(context, "af_login", eventValue);
    }

    public void invite(Context context, String platform, String msg, String status, String error) {
        String name = getMgoConfig().getAppsFlyerTag("invite", platform);
        HashMap<String, Object> eventValue = new HashMap<>();
        eventValue.put("inviteFrom", platform);
        eventValue.put(AFInAppEventParameterName.DESCRIPTION, msg);
        eventValue.put("status", status);
        eventValue.put("error", error);
        // An empty error string counts as success and uses the configured event name. Any other
        // value, including null because "".equals(null) is false, is sent as inviteFail.
        if ("".equals(error)) {
            AppsFlyerLib.getInstance().trackEvent(context, name, eventValue);
        } else {
            AppsFlyerLib.getInstance().trackEvent(context, "inviteFail", eventValue);
        }
    }

    //share
    public void share(Context context, String platform, String msg, String status, String error) {
        String name = getMgoConfig().getAppsFlyerTag("share", platform);
        HashMap<String, Object> eventValue = new HashMap<>();
        eventValue.put("shareFrom", platform);
        eventValue.put(AFInAppEventParameterName.DESCRIPTION, msg);
        eventValue.put("status", status);
        eventValue.put("error", error);
        // Uses the same success and failure split as invite, with shareFail as the failure event.
        if ("".equals(error)) {
            AppsFlyerLib.getInstance().trackEvent(context, name, eventValue);
        } else {
            AppsFlyerLib.getInstance().trackEvent(context, "shareFail", eventValue);
        }
    }

    //purchase
    public void purchase(Context context, String platform, String productId, String currency, long price) {
        String name = getMgoConfig().getAppsFlyerTag("purchase", platform);
        HashMap<String, Object> eventValue = new HashMap<>();
        // Content type is fixed as "consume" and quantity as 1, so each call reports one item,
        // with price sent as a long revenue in the given currency.
        eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, "consume");
        eventValue.put(AFInAppEventParameterName.CONTENT_ID, productId);
        eventValue.put(AFInAppEventParameterName.REVENUE, price);
        eventValue.put(AFInAppEventParameterName.QUANTITY, 1);
        eventValue.put(AFInAppEventParameterName.CURRENCY, currency);
        AppsFlyerLib.getInstance().trackEvent(context, name, eventValue);
    }

    //conversion data in the on install
    public void conversion(Context context) {
        Log.d("DEBUG_MSG", "conversion");
        AppsFlyerLib.getInstance().registerConversionListener(context, new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                Log.d("DEBUG_MSG", "onInstallConversionDataLoaded");
                // Only install conversion data is kept; app-open attribution data is logged and
                // dropped.
                setConversionData(conversionData);
            }

            @Override
            public void onInstallConversionFailure(String errorMessage) {
                Log.d("DEBUG_MSG", "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
                Log.d("DEBUG_MSG", "onAppOpenAttribution");

            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d("DEBUG_MSG", "onAttributionFailure");
            }
        });
    }

    public void callConversionAPI(String uid) {
        GameSDK gameSDK = GameSDK.getInstance();
        // isConversionStart is saved before the server call and never cleared here, so the data is
        // sent at most once per saved client state, even if the request fails.
        String conversionStarted = gameSDK.getSaveData("isConversionStart", null);
        Log.d("DEBUG_MSG", "Start callConversionAPI : " + conversionStarted);
        if (conversionStarted == null) {
            gameSDK.setSaveInClient("isConversionStart", "true");
            gameSDK.conversion(uid, conversionData, new AsyncNetworking.CallBack() {
                @Override
                public void next(JSONObject json) {
                    Log.d("DEBUG_MSG", "already conversion message data to server");
                }

                @Override
                public void next(String status, String message, JSONArray data) {
                    Log.d("DEBUG_MSG", "already conversion message data to server 2 ");
                }
            });
            Log.d("DEBUG_MSF", "set callConversionAPI ");
        }
    }
}
