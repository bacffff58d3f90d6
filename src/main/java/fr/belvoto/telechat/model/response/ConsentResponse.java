/*
 * Answer of the consents call: the api block from BaseApiResponse plus the consent block, which
 * Gson leaves null when the answer has none.
 */
package fr.belvoto.telechat.model.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import fr.belvoto.telenet.model.response.BaseApiResponse;

public class ConsentResponse extends BaseApiResponse {

    @SerializedName("consent")
    @Expose
    public ConsentObject consent;

    @Override
    public String toString() {
        return "ConsentResponse{api=" + getApi() + ", consent=" + consent + '}';
    }
}
