/*
 * Stand-in of Google Play's billing service (the Play Store side of in-app billing API 3). It answers
 * unpaid: billing supported, SKU details from its catalogue (play-catalogue.json beside it, read from
 * the class path), nothing owned, and a buy intent that opens nothing that pays (no activity answers
 * it, so its result is RESULT_CANCELED). Only a test's own addOwnedPurchase call makes a purchase owned.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayBillingStandIn extends IInAppBillingService.Stub {

    private static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, DEVELOPER_ERROR = 5, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
    /** Owned purchases by purchase token: {sku, purchase JSON, signature}. */
    private final Map<String, String[]> owned = new LinkedHashMap<>();

    public PlayBillingStandIn(Context context) {
        this.context = context;
        try (InputStream in = PlayBillingStandIn.class.getResourceAsStream("play-catalogue.json")) {
            JSONArray items = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < items.length(); i++) {
                catalogue.put(items.getJSONObject(i).getString("productId"), items.getJSONObject(i));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Play catalogue unreadable", e);
        }
    }

    /** A test's own call: the purchase (Play's purchase JSON, with purchaseToken) becomes owned. */
    public synchronized void addOwnedPurchase(String json, String signature) throws JSONException {
        JSONObject purchase = new JSONObject(json);
        owned.put(purchase.getString("purchaseToken"), new String[]{purchase.getString("productId"), json, signature});
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Play also supports "subs" under API 3, but here any type other than "inapp" gets
        // BILLING_UNAVAILABLE.
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null) {
            answer.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
            return answer;
        }
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus) {
            JSONObject item = catalogue.get(sku);
            if (item != null && item.optString("type").equals(type)) details.add(item.toString());
        }
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    /**
     * packageName is not checked against the caller as Play does, and the developer payload is
     * only logged.
     */
    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (!catalogue.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
            return answer;
        }
        for (String[] purchase : owned.values()) {
            if (purchase[0].equals(sku)) {
                answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
                return answer;
            }
        }
        Intent buy = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("PACKAGE_NAME", packageName).putExtra("ITEM_ID", sku).putExtra("ITEM_TYPE", type)
                .putExtra("DEVELOPER_PAYLOAD", developerPayload);
        Log.i("DEBUG", "PlayBillingStandIn: buy intent for " + sku + " payload=" + developerPayload);
        answer.putInt("RESPONSE_CODE", OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        if ("inapp".equals(type)) {
            for (String[] purchase : owned.values()) {
                skus.add(purchase[0]);
                data.add(purchase[1]);
                signatures.add(purchase[2]);
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }
}
