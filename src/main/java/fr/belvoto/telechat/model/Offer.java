/*
 * Models an offer record that Gson fills from the annotated fields, together with store details
 * (title, price, micro-unit amount, currency, details, image, product) that are set afterwards
 * through setters. Labels are looked up by their kind, and the price is split into whole and
 * two-digit parts for display. The seen state is kept per user and offer under the key
 * "userId_offerId" through Utils, which is the same key Product.checkSeenProducts reads.
 */
package fr.belvoto.telechat.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import fr.belvoto.telechat.tools.DataStorage;
import fr.belvoto.telechat.tools.Utils;

import java.util.List;
import java.util.Locale;

public class Offer {
    public Offer() {
    }

    @SerializedName("id")
    @Expose
    public String id;

    @SerializedName("storeProductId")
    @Expose
    public String storeProductId;

    @SerializedName("groupId")
    @Expose
    public String groupId;

    @SerializedName("consumable")
    @Expose
    public Boolean consumable;

    @SerializedName("backgroundImageUrl")
    @Expose
    public String backgroundImageURL;

    @SerializedName("deepLink")
    @Expose
    public String deepLinkUrl;

    /**
     * Stays null when the JSON has no labels; the label lookups below check for this before
     * scanning.
     */
    @SerializedName("labels")
    @Expose
    public List<OfferLabel> labels = null;

    /**
     * Unlike the fields above, these store fields carry no Gson annotations and are filled through
     * the setters below.
     */
    private String title;

    private String price;

    private Long priceAmountMicros;

    private String currency;

    private String details;

    private String img;

    private Product product;

    public String getId() {
        return id;
    }

    public String getStoreProductId() {
        return storeProductId;
    }

    public String getGroupId() {
        return groupId;
    }

    public Boolean getConsumable() {
        return consumable;
    }

    public String getBackgroundImageURL() {
        return backgroundImageURL;
    }

    public List<OfferLabel> getLabels() {
        return labels;
    }

    public String getDeeplinkUrl() {
        return deepLinkUrl;
    }

    /**
     * Scans the labels in order and returns the first whose kind equals "price", ignoring case.
     * Returns null when labels is null or empty, or when no label matches.
     */
    public OfferLabel getPriceLabel() {
        if (labels != null && labels.size() > 0) {
            for (int i = 0; i < labels.size(); i++) {
                if (labels.get(i).getKind().equalsIgnoreCase("price")) {
                    return labels.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Works like getPriceLabel but matches the kind "timer".
     */
    public OfferLabel getTimerLabel() {
        if (labels != null && labels.size() > 0) {
            for (int i = 0; i < labels.size(); i++) {
                if (labels.get(i).getKind().equalsIgnoreCase("timer")) {
                    return labels.get(i);
                }
            }
        }
        return null;
    }

    /**
     * True only when title, price and details have all been set. Image, currency and the micro
     * amount are not checked.
     */
    public boolean withStoreInformations() {
        return title != null && price != null && details != null;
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

    public void setPrice(String price) {
        this.price = price;
    }

    public Long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    /**
     * Integer division drops the fraction, so 12990000 micros gives "12".
     */
    public String getLeftPartPrice() {
        return String.valueOf((int) (priceAmountMicros / 1000000));
    }

    public String getDecimalPartPrice() {
        try{
            // The micro amount is unboxed here, so a null amount throws and the catch below
            // returns "".
            Double decimalPrice = (double)priceAmountMicros / 1000000;
            String decimalPart = "";
            if (priceAmountMicros >= 10000) {
                // Locale.ROOT forces a '.' separator and two decimals. For 12990000 micros this
                // gives "12.99", and the last two characters "99" are returned.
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

    public void setPriceAmountMicros(Long priceAmountMicros) {
        this.priceAmountMicros = priceAmountMicros;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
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

    /**
     * Reads the flag stored under "currentUserId_offerId". Unlike setSeen, it does not check for a
     * missing current user first.
     */
    public Boolean isSeen() {
        return Utils.getOfferSeen(DataStorage.getInstance().getCurrentUser().getId() + "_" + getId());
    }

    /**
     * Saves the seen flag only when a current user with a non-null id exists; otherwise the call
     * does nothing.
     */
    public void setSeen() {
        if (DataStorage.getInstance().getCurrentUser() != null && DataStorage.getInstance().getCurrentUser().getId() != null) {
            Utils.saveOfferSeen(DataStorage.getInstance().getCurrentUser().getId() + "_" + getId());
        }
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "Offer{" +
                "id='" + id + '\'' +
                ", storeProductId='" + storeProductId + '\'' +
                ", groupId='" + groupId + '\'' +
                ", consumable=" + consumable +
                ", backgroundImageURL='" + backgroundImageURL + '\'' +
                ", labels=" + labels +
                ", title='" + title + '\'' +
                ", price='" + price + '\'' +
                ", priceAmountMicros=" + priceAmountMicros +
                ", currency='" + currency + '\'' +
                ", details='" + details + '\'' +
                ", img='" + img + '\'' +
                ", deepLinkUrl'" + deepLinkUrl + '\'' +
                '}';
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }
}
