/*
 * Builds the store's three requests on top of NetworkingHelper. Each one starts from the common
 * parameters with the token, adds its own fields and hands them to call, which signs and sends
 * them. The TypeToken chosen for each call decides which response class Gson fills.
 */
package fr.belvoto.telechat.network;

import com.google.gson.reflect.TypeToken;

import fr.belvoto.telechat.model.Purchase;
import fr.belvoto.telechat.model.response.ConsentResponse;
import fr.belvoto.telechat.model.response.ProductResponse;
import fr.belvoto.telechat.model.response.PurchaseResponse;
import fr.belvoto.telenet.model.response.ApiCallback;
import fr.belvoto.telenet.network.NetworkingHelper;

import java.util.Map;

/**
 * The store's calls to the API.
 */
public class NetworkHelper {

    private static NetworkHelper uniqueInstance = null;

    private NetworkHelper() { }

    public static synchronized NetworkHelper getInstance() {
        if (uniqueInstance == null) {
            uniqueInstance = new NetworkHelper();
        }
        return uniqueInstance;
    }

    public void getProducts(String section, boolean spg, ApiCallback<ProductResponse> callback) {
        Map<String, String> params = NetworkingHelper.getInstance().getCommonParameters(true);
        params.put("section", section);
        // spg is sent as "1" or "0", and the products request is a GET.
        params.put("spg", spg ? "1" : "0");
        NetworkingHelper.getInstance().call(false, "products", params, new TypeToken<ProductResponse>() { }, callback);
    }

    public void createPurchase(Purchase purchase, ApiCallback<PurchaseResponse> callback) {
        Map<String, String> params = NetworkingHelper.getInstance().getCommonParameters(true);
        params.put("productId", purchase.getProductId());
        params.put("receipt", purchase.getReceipt());
        params.put("price", purchase.getPrice());
        params.put("currencyCode", purchase.getCurrencyCode());
        // consumable is sent as "true" or "false"; this request is a POST, though its fields still
        // travel in the query string.
        params.put("consumable", String.valueOf(purchase.isConsumable()));
        params.put("storeProductId", purchase.getStoreProductId());
        NetworkingHelper.getInstance().call(true, "purchases", params, new TypeToken<PurchaseResponse>() { }, callback);
    }

    public void getConsentUrl(ApiCallback<ConsentResponse> callback) {
        // Only the common parameters are sent, by GET.
        NetworkingHelper.getInstance().call(false, "consents", NetworkingHelper.getInstance().getCommonParameters(true),
                new TypeToken<ConsentResponse>() { }, callback);
    }
}
