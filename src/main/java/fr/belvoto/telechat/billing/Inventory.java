/*
 * Holds what queryInventoryAsync gathered, keyed by SKU: one SkuDetails and one owned Purchase per
 * SKU. The helper fills it through the package-private add methods.
 */
package fr.belvoto.telechat.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What an inventory query found: SKU details and owned purchases, by SKU.
 */
public class Inventory {
    public Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    public Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    /**
     * Returns a copy of the keys, so changing the list leaves the map alone.
     */
    public List<String> getAllOwnedSkus() {
        return new ArrayList<String>(mPurchaseMap.keySet());
    }

    void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }

    /**
     * A second purchase for the same SKU replaces the first.
     */
    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
