/*
 * Answer of the products call, parsed by Gson: the lists under "products" and "offers" beside the
 * inherited api block. Either list is null, not empty, when its key is absent.
 */
package fr.belvoto.telechat.model.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import fr.belvoto.telechat.model.Offer;
import fr.belvoto.telechat.model.Product;
import fr.belvoto.telenet.model.response.BaseApiResponse;

import java.util.List;

public class ProductResponse extends BaseApiResponse {

    @SerializedName("products")
    @Expose
    private List<Product> products;

    @SerializedName("offers")
    @Expose
    private List<Offer> offers;

    public List<Product> getProducts() {
        return products;
    }

    public List<Offer> getOffers() {
        return offers;
    }
}
