/*
 * Models the user the API returns and fetches it. getUser asks "users/me" through
 * NetworkingHelper, the body is parsed into UserResponse, and the caller's callback gets either
 * that response's user or the API error. Fields are only filled by Gson, as the class has no
 * setters.
 */
package fr.belvoto.usermanagement.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import fr.belvoto.telenet.model.ActivityCallback;
import fr.belvoto.telenet.model.Error;
import fr.belvoto.telenet.model.response.ApiCallback;
import fr.belvoto.telenet.model.response.BaseApiResponse;
import fr.belvoto.telenet.network.NetworkingHelper;

import java.util.List;

import okhttp3.Response;

/**
 * The signed-in user: its credits and the ways it may pay ("in_app" for Google Play).
 */
public class TLMQUser {

    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("credits")
    @Expose
    private int credits;

    @SerializedName("paymentMethods")
    @Expose
    private List<String> paymentMethods;

    public String getId() {
        return id;
    }

    public int getCredits() {
        return credits;
    }

    public List<String> getPaymentMethods() {
        return paymentMethods;
    }

    @Override
    public String toString() {
        return "TLMQUser{id='" + id + "', credits=" + credits + ", paymentMethods=" + paymentMethods + '}';
    }

    /**
     * The user of the stored auth token.
     */
    public static void getUser(final ActivityCallback<TLMQUser> callback) {
        NetworkingHelper.getInstance().call(false, "users/me", NetworkingHelper.getInstance().getCommonParameters(true),
                new TypeToken<UserResponse>() { }, new ApiCallback<UserResponse>() {
                    @Override
                    public void onSuccess(Response response, UserResponse userResponse) {
                        // Passes on the "user" member of the body. If the body had no such key
                        // this is null, and it does not count as an error.
                        callback.onResponse(userResponse.user);
                    }

                    @Override
                    public void onFailed(Error error, UserResponse userResponse) {
                        callback.onError(error);
                    }
                });
    }

    /**
     * Matches a body of the form {"user": {...}}, on top of whatever BaseApiResponse reads.
     */
    static class UserResponse extends BaseApiResponse {
        @SerializedName("user")
        @Expose
        TLMQUser user;
    }
}
