/*
 * Answer of the purchases call: besides the api block, the user as the server returns it and a
 * message string; both stay null when absent.
 */
package fr.belvoto.telechat.model.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import fr.belvoto.telenet.model.response.BaseApiResponse;
import fr.belvoto.usermanagement.model.TLMQUser;

public class PurchaseResponse extends BaseApiResponse {

    @SerializedName("user")
    @Expose
    private TLMQUser user;

    @SerializedName("message")
    @Expose
    private String message;

    public TLMQUser getUser() {
        return user;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "PurchaseResponse{api=" + getApi() + ", user=" + user + ", message='" + message + "'}";
    }
}
