// Stand-in for Google Play in-app billing (not rebuilt here): a product's store listing.
package googlePlayBilling;

import org.json.JSONObject;

public class SkuDetails {
    private final String mSku;
    private final String mType;
    private final String mPrice;
    private final long mPriceMicros;
    private final String mCurrency;
    private final String mTitle;
    private final String mDescription;

    SkuDetails(String sku, JSONObject o) {
        mSku = sku;
        mType = o.optString("type", IabHelper.ITEM_TYPE_INAPP);
        mPrice = o.optString("price");
        mPriceMicros = o.optLong("price_amount_micros");
        mCurrency = o.optString("price_currency_code");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
    }

    public String getSku() {
        return mSku;
    }

    public String getType() {
        return mType;
    }

    // Formatted price text, e.g. "HK$8.00".
    public String getPrice() {
        return mPrice;
    }

    // Price in micros (1,000,000 = one unit of currency). Name spelled as the callers use it.
    public long getPriceMirco() {
        return mPriceMicros;
    }

    // ISO 4217 currency code, e.g. "HKD".
    public String getCurrency() {
        return mCurrency;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + mSku + " " + mPrice;
    }
}
