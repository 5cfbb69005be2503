// Stand-in for Google Play in-app billing (not rebuilt here): a product's store listing.
package googlePlayBilling;

import org.json.JSONObject;

public class SkuDetails {
    private final String mSku;
    private final String mPrice;
    private final long mPriceMicros;
    private final String mCurrency;

    SkuDetails(String sku, JSONObject o) {
        mSku = sku;
        mPrice = o.optString("price");
        mPriceMicros = o.optLong("price_amount_micros");
        mCurrency = o.optString("price_currency_code");
    }

    public String getSku() {
        return mSku;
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

    @Override
    public String toString() {
        return "SkuDetails: " + mSku + " " + mPrice;
    }
}
