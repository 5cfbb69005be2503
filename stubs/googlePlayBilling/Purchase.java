// Stand-in for Google Play in-app billing (not rebuilt here): a purchase record, parsed
// from the store's JSON. The stand-in store never makes one; test code may.
package googlePlayBilling;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String mItemType;
    private final String mSku;
    private final String mOriginalJson;
    private final String mSignature;

    // Throws IllegalArgumentException when jsonPurchaseInfo is not a JSON object.
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) {
        JSONObject o;
        try {
            o = new JSONObject(jsonPurchaseInfo);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Bad purchase JSON: " + jsonPurchaseInfo, e);
        }
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mSku = o.optString("productId");
    }

    public String getSku() {
        return mSku;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
