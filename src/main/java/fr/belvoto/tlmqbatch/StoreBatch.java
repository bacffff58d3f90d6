package fr.belvoto.tlmqbatch;

import com.batch.android.Batch;

/**
 * Store events sent to Batch.
 */
public class StoreBatch {

    public static void trackPurchase(String sku) {
        Batch.User.trackEvent("STORE_PURCHASE", sku);
    }
}
