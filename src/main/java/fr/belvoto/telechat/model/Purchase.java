/*
 * Holds a store purchase (product id, receipt, micro-unit price, currency, consumable flag, store
 * product id) and sends it to the server through createPurchase. On success it replaces the
 * current user in DataStorage, posts an OnRefreshCredits event, re-fetches products with the
 * stored payment type, and then passes the server message to the caller. On failure it logs the
 * error and forwards it.
 */
package fr.belvoto.telechat.model;

import android.util.Log;

import fr.belvoto.telechat.events.OnRefreshCredits;
import fr.belvoto.telechat.model.response.PurchaseResponse;
import fr.belvoto.telechat.network.NetworkHelper;
import fr.belvoto.telechat.tools.DataStorage;
import fr.belvoto.telenet.model.ActivityCallback;
import fr.belvoto.telenet.model.Error;
import fr.belvoto.telenet.model.response.ApiCallback;

import java.io.Serializable;
import java.util.Locale;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class Purchase implements Serializable {
    private static final long serialVersionUID = 9184068715067512036L;

    public Purchase(String productId, String receipt, String price, String currencyCode, boolean consumable) {
        this.productId = productId;
        this.receipt = receipt;
        this.price = price;
        this.currencyCode = currencyCode;
        this.consumable = consumable;
    }

    private String productId;

    private String receipt;

    /**
     * Held as a string of micro units, which getPrice parses.
     */
    private String price;

    private String currencyCode;

    /**
     * The constructor always overwrites this default.
     */
    private boolean consumable = true;

    public String getProductId() {
        return productId;
    }

    public String getReceipt() {
        return receipt;
    }

    /**
     * Parses the price as a long micro amount and divides it by one million. "4990000" gives
     * "4.99" through the Locale.ROOT two-decimal format. A null or non-numeric price throws
     * NumberFormatException, and the catch returns "".
     */
    public String getPrice() {
        try{
            long result = Long.parseLong(price);
            Double decimalResult = (double)result / 1000000;
            if (result >= 10000) {
                return String.format(Locale.ROOT, "%.2f", decimalResult);
            } else {
                return String.valueOf(decimalResult);
            }
        } catch (Exception e) {
            return "";
        }
    }

    public boolean isConsumable() {
        return consumable;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getStoreProductId() {
        return storeProductId;
    }

    public void setStoreProductId(String storeProductId) {
        this.storeProductId = storeProductId;
    }

    /**
     * The constructor does not set this field; it is filled only through setStoreProductId.
     */
    private String storeProductId;

    @Override
    public String toString() {
        return "Purchase{" +
                "productId='" + productId + '\'' +
                ", receipt='" + receipt + '\'' +
                ", price='" + price + '\'' +
                ", currencyCode='" + currencyCode + '\'' +
                ", storeProduct='" + storeProductId + '\'' +
                '}';
    }

    public static void createPurchase(Purchase purchase, final ActivityCallback<String> callback) {
        ApiCallback<PurchaseResponse> responseCallback = new ApiCallback<PurchaseResponse>() {
            @Override
            public void onSuccess(Response response, PurchaseResponse purchaseResponse) {
                // The response's user replaces the stored current user, so the credits shown after
                // the event posted next come from this user.
                DataStorage.getInstance().setCurrentUser(purchaseResponse.getUser());
                EventBus.getDefault().post(new OnRefreshCredits());
                // Runs the product refresh with an empty callback and ignores any exception it
                // throws, so the caller's callback below is still reached.
                try {
                    Product.getProducts(DataStorage.getInstance().getPaymentType());
                } catch (Exception e) {}
                callback.onResponse(purchaseResponse.getMessage());
            }

            @Override
            public void onFailed(Error error, PurchaseResponse purchaseResponse) {
                Log.e("Horoscope-Model-Purchase", "onFailed() with error=" + error.toString());
                // Calls toString on the failure response, so it relies on a response object being
                // passed even on failure.
                Log.e("Horoscope-Model-Purchase", "onFailed() with response=" + purchaseResponse.toString());
                callback.onError(error);
            }
        };

        NetworkHelper.getInstance().createPurchase(purchase, responseCallback);
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }
}
