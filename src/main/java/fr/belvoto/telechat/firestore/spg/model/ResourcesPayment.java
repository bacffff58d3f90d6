/*
 * Gson model whose two string fields are filled from "paymentId" and "url", with the api block
 * inherited from BaseApiResponse; a missing key leaves its field null.
 */
package fr.belvoto.telechat.firestore.spg.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import fr.belvoto.telenet.model.response.BaseApiResponse;

/**
 * Answer of purchases/credit_card_mobile: the payment id and the payment page url.
 */
public class ResourcesPayment extends BaseApiResponse {

    @SerializedName("paymentId")
    @Expose
    public String paymentId;

    @SerializedName("url")
    @Expose
    public String url;

    @Override
    public String toString() {
        // Prints the inherited api block alongside the two fields.
        return "ResourcesPayment{" +
                "paymentId='" + paymentId + '\'' +
                ", url='" + url + '\'' +
                ", api=" + getApi() +
                '}';
    }
}
