/*
 * Parses one Play purchase JSON into fields when constructed and keeps the raw JSON and the
 * signature beside them. Only malformed JSON makes the constructor throw.
 */
package fr.belvoto.telechat.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Google Play purchase, read from Play's purchase JSON, with the signature Play gave it.
 */
public class Purchase {
    String mItemType;
    String mOrderId;
    String mSku;
    int mPurchaseState;
    String mDeveloperPayload;
    String mToken;
    String mOriginalJson;
    String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        // Invalid JSON throws JSONException to the caller; IabHelper turns that into a
        // bad-response result.
        JSONObject o = new JSONObject(mOriginalJson);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        // Missing fields give "" for strings and 0 for the state.
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        // Reads token, else purchaseToken, else ""; for {"purchaseToken":"p"} the token is "p".
        mToken = o.optString("token", o.optString("purchaseToken"));
        mSignature = signature;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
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
