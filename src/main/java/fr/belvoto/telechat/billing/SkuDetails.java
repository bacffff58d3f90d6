/*
 * Parses one Play product-details JSON into fields when constructed and keeps the raw JSON for
 * toString. Absent fields become empty strings or 0.
 */
package fr.belvoto.telechat.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as Google Play describes it (Play's details JSON).
 */
public class SkuDetails {
    String mItemType;
    String mSku;
    String mPrice;
    long mPriceAmountMicros;
    String mPriceCurrencyCode;
    String mTitle;
    String mDescription;
    String mJson;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(mJson);
        // The key under which Inventory stores these details.
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        // Price in millionths of the currency unit: 1990000 means 1.99.
        mPriceAmountMicros = o.optLong("price_amount_micros");
        mPriceCurrencyCode = o.optString("price_currency_code");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
