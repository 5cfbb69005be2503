// Stand-in for Google Play in-app billing (not rebuilt here): plays the Play Store
// billing service, which here ALWAYS answers unpaid. Products and prices come from
// the resource /googlePlayBilling/catalogue.json. Answers arrive on the main thread.
package googlePlayBilling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class IabHelper {
    private static final String TAG = "DEBUG_MSG";
    private static final String CATALOGUE = "/googlePlayBilling/catalogue.json";

    // Play billing response codes.
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    public static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    private boolean mDisposed;

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("startSetup");
        post(() -> listener.onIabSetupFinished(
                new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        logDebug("queryInventoryAsync " + moreSkus);
        final Inventory inv = new Inventory();
        IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        if (querySkuDetails && moreSkus != null) {
            try {
                JSONObject catalogue = readCatalogue();
                for (String sku : moreSkus) {
                    JSONObject item = catalogue.optJSONObject(sku);
                    if (item != null) {
                        inv.addSkuDetails(new SkuDetails(sku, item));
                    }
                }
            } catch (IOException | JSONException e) {
                Log.e(TAG, "Cannot read billing catalogue", e);
                result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Cannot read the product catalogue.");
            }
        }
        final IabResult answer = result;
        post(() -> listener.onQueryInventoryFinished(answer, inv));
    }

    // The stand-in store takes no payment: every purchase flow ends unpaid, at once.
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData) {
        logDebug("launchPurchaseFlow " + sku + " (stand-in store: unpaid)");
        post(() -> listener.onIabPurchaseFinished(
                new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null));
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        logDebug("consumeAsync " + purchase.getSku());
        if (listener == null) {
            return;
        }
        post(() -> listener.onConsumeFinished(purchase,
                new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())));
    }

    // No purchase flow of this helper ever waits for an activity result.
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        logDebug("dispose");
        mDisposed = true;
    }

    // Delivers an answer later on the main thread, unless the helper was disposed meanwhile.
    private void post(final Runnable callback) {
        mMainHandler.post(() -> {
            if (!mDisposed) {
                callback.run();
            }
        });
    }

    private static JSONObject readCatalogue() throws IOException, JSONException {
        try (InputStream in = IabHelper.class.getResourceAsStream(CATALOGUE)) {
            if (in == null) {
                throw new IOException("missing resource " + CATALOGUE);
            }
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, "IabHelper: " + msg);
        }
    }
}
