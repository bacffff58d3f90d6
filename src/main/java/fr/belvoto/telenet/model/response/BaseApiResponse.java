/*
 * Base of the response classes: Gson fills api from the "api" key, and ApiCallback treats an
 * answer as a success only when that block's ok is 1.
 */
package fr.belvoto.telenet.model.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import fr.belvoto.telenet.model.Api;

/**
 * Every answer of the API carries the api block.
 */
public class BaseApiResponse {
    @Expose
    @SerializedName("api")
    private Api api;

    public Api getApi() {
        return api;
    }

    @Override
    public String toString() {
        return "BaseApiResponse{" +
                "api=" + api +
                '}';
    }
}
