/*
 * Models a store product read from JSON and offers static helpers that load products and offers
 * into DataStorage. getProducts(section, type, callback) is the entry point: it stores the
 * products, offers and payment type before calling back, and the other two helpers reuse it with
 * the "chat" section. getSeenProducts fetches only when no offers are cached, then
 * checkSeenProducts shows a credit-offer TextView when the current user has not yet seen some
 * offer. The seen check uses the same "userId_offerId" key that Offer writes.
 */
package fr.belvoto.telechat.model;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import fr.belvoto.telechat.enums.PaymentType;
import fr.belvoto.telechat.model.response.ProductResponse;
import fr.belvoto.telechat.network.NetworkHelper;
import fr.belvoto.telechat.tools.DataStorage;
import fr.belvoto.telechat.tools.Utils;
import fr.belvoto.telenet.model.ActivityCallback;
import fr.belvoto.telenet.model.Error;
import fr.belvoto.telenet.model.response.ApiCallback;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

import okhttp3.Response;

public class Product implements Serializable {
    private static final long serialVersionUID = -6722738450487718155L;

    public Product() {
    }

    @SerializedName("appId")
    @Expose
    public String appId;

    @SerializedName("description")
    @Expose
    public String description;

    @SerializedName("consumable")
    @Expose
    public boolean consumable;

    @SerializedName("groupId")
    @Expose
    public String groupId;

    @SerializedName("id")
    @Expose
    public String id;

    @SerializedName("name")
    @Expose
    public String name;

    @SerializedName("imageUrl")
    @Expose
    public String img;

    @SerializedName("flag")
    @Expose
    public String flag;

    @SerializedName("storeProductId")
    @Expose
    public String storeProductId;

    @SerializedName("title")
    @Expose
    private String title;

    @SerializedName("credits")
    @Expose
    public Integer credits;

    @SerializedName("currencyCode")
    @Expose
    public String currencyCode;

    /**
     * These store fields have no Gson annotations and are filled through the setters.
     */
    private String price;

    private Long priceAmountMicros;

    private String currency;

    private String details;

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getAppId() {
        return appId;
    }

    public String getDescription() {
        return description;
    }

    public boolean isConsumable() {
        return consumable;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getId() {
        return id;
    }

    public String getStoreProductId() {
        return storeProductId;
    }

    /**
     * Returns the title field, not name; name is read only by toString.
     */
    public String getName() {
        return title;
    }

    public String getFlag() {
        return flag;
    }

    /**
     * Requires a title, details and a strictly positive micro price. The amount is unboxed, so it
     * has to be set before this is called.
     */
    public boolean withStoreInformations() {
        return title != null && priceAmountMicros > 0 && details != null;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Integer division of the micro amount: 7500000 gives "7".
     */
    public String getLeftPartPrice() {
        return String.valueOf((int) (priceAmountMicros / 1000000));
    }

    public String getDecimalPartPrice() {
        try{
            Double decimalPrice = (double)priceAmountMicros / 1000000;
            String decimalPart = "";
            if (priceAmountMicros >= 10000) {
                // With Locale.ROOT, 7500000 micros formats as "7.50", and the last two characters
                // "50" are returned. A null amount throws on unboxing and falls into the catch,
                // which returns "".
                String priceFormatted = String.format(Locale.ROOT, "%.2f", decimalPrice);
                decimalPart = priceFormatted.substring(priceFormatted.length()-2, priceFormatted.length());
            } else {
                decimalPart = String.valueOf(decimalPrice);
            }
            return decimalPart;
        } catch (Exception e) {
            return "";
        }
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setPriceAmountMicros(Long priceAmountMicros) {
        this.priceAmountMicros = priceAmountMicros;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    @Override
    public String toString() {
        return "Product{" +
                "appId='" + appId + '\'' +
                ", consumable='" + consumable + '\'' +
                ", groupId='" + groupId + '\'' +
                ", price='" + price + '\'' +
                ", id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", flag='" + flag + '\'' +
                ", storeProductId='" + storeProductId + '\'' +
                '}';
    }

    /**
     * Fetches products and offers for a section. Storage is filled before the callback runs, so
     * callbacks such as checkSeenProducts read the new offer list. On failure the error is logged
     * and handed to the callback.
     */
    public static void getProducts(String section, PaymentType type, final ActivityCallback<List<Product>> callback) {
        ApiCallback<ProductResponse> responseCallback = new ApiCallback<ProductResponse>() {
            @Override
            public void onSuccess(Response response, ProductResponse productResponse) {
                DataStorage.getInstance().setProducts(productResponse.getProducts());
                DataStorage.getInstance().setListOffers(productResponse.getOffers());
                // The stored payment type is what Purchase.createPurchase reads later to refresh
                // the lists.
                DataStorage.getInstance().setPaymentType(type);
                // Calls size() on both lists, so it depends on the response holding non-null
                // product and offer lists before the callback runs.
                Log.i("DEBUG", "Product=" + productResponse.getProducts().size() + " Offers=" + productResponse.getOffers().size());
                callback.onResponse(productResponse.getProducts());
            }

            @Override
            public void onFailed(Error error, ProductResponse productResponse) {
                Log.e("Horoscope-Networking", "onFailed() with error=" + error.toString());
                callback.onError(error);
            }
        };
        // The network helper takes only a flag, which is true when the type is SPG.
        NetworkHelper.getInstance().getProducts(section, type == PaymentType.SPG, responseCallback);
    }

    /**
     * Refreshes the "chat" section with a callback that does nothing. Its only effect is the
     * storage update done in the success handler.
     */
    public static void getProducts(PaymentType type) {
        ActivityCallback<List<Product>> callback = new ActivityCallback<List<Product>>() {
            @Override
            public void onResponse(List<Product> response) {

            }

            @Override
            public void onError(Error error) {

            }
        };

        Product.getProducts("chat", type, callback);
    }

    /**
     * Reuses the cached offers when there are any. When the list is null or empty, it fetches the
     * "chat" section first and runs the seen check only after a successful response. On error the
     * view is left unchanged.
     */
    public static void getSeenProducts(TextView txtOffreCredit, PaymentType type) {
        ActivityCallback<List<Product>> callback = new ActivityCallback<List<Product>>() {
            @Override
            public void onResponse(List<Product> response) {
                checkSeenProducts(txtOffreCredit);
            }

            @Override
            public void onError(Error error) {
            }
        };

        if (DataStorage.getInstance().getListOffers() == null || (DataStorage.getInstance().getListOffers() != null && DataStorage.getInstance().getListOffers().size() == 0)) {
            Product.getProducts("chat", type, callback);
        } else {
            checkSeenProducts(txtOffreCredit);
        }
    }

    /**
     * Shows the view when there is no current user. Returns without a change when no offer list is
     * stored, and an empty list also leaves the visibility as it was.
     */
    private static void checkSeenProducts(TextView txtOffreCredit) {
        if (DataStorage.getInstance().getCurrentUser() == null) {
            txtOffreCredit.setVisibility(View.VISIBLE);
            return;
        }

        if (DataStorage.getInstance().getListOffers() == null) {
            return;
        }

        // Each seen offer sets the view to INVISIBLE, and the first unseen offer sets it to
        // VISIBLE and stops the loop. For offers [A seen, B unseen], the view goes INVISIBLE and
        // then VISIBLE.
        for (Offer offer : DataStorage.getInstance().getListOffers()) {
            if (!Utils.getOfferSeen(DataStorage.getInstance().getCurrentUser().getId() + "_" + offer.getId())) {
                txtOffreCredit.setVisibility(View.VISIBLE);
                break;
            } else {
                txtOffreCredit.setVisibility(View.INVISIBLE);
            }
        }
    }
}
