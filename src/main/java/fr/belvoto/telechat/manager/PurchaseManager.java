/*
 * Sends one Google Analytics transaction hit per store purchase, built by hand from Measurement
 * Protocol parameter keys. The tracker is created lazily on the first send from the application's
 * tracking id and is then reused by the single shared instance.
 */
package fr.belvoto.telechat.manager;

import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import fr.belvoto.telechat.R;
import fr.belvoto.telechat.TeleChat;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports store purchases to Google Analytics.
 */
public class PurchaseManager {

    private static PurchaseManager uniqueInstance = null;
    private Tracker tracker;

    public synchronized static PurchaseManager getInstance() {
        if (uniqueInstance == null) {
            uniqueInstance = new PurchaseManager();
        }
        return uniqueInstance;
    }

    /**
     * One transaction hit: the store order id, the price in units and the currency the server
     * was sent, and the store SKU.
     */
    public void sendNewTransactionToGoogleAnalytics(fr.belvoto.telechat.model.Purchase purchaseMBE, fr.belvoto.telechat.billing.Purchase purchase) {
        if (tracker == null)
            tracker = GoogleAnalytics.getInstance(TeleChat.getInstance().getApplication()).newTracker(TeleChat.getInstance().getApplication().getString(R.string.ga_tracking_id));

        Map<String, String> hit = new HashMap<>();
        // Measurement Protocol keys: &t is the hit type, &ti the transaction id, &ta the
        // affiliation (always "Google Play"), &tr the revenue, &cu the currency code and &in the
        // item name. Revenue is passed as the price string, unchanged.
        hit.put("&t", "transaction");
        hit.put("&ti", purchase.getOrderId());
        hit.put("&ta", "Google Play");
        hit.put("&tr", purchaseMBE.getPrice());
        hit.put("&cu", purchaseMBE.getCurrencyCode());
        hit.put("&in", purchase.getSku());
        Log.i("DEBUG", "PurchaseManager: transaction " + hit);
        tracker.send(hit);
    }
}
