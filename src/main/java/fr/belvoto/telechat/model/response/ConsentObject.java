/*
 * Gson model of the consent block: the url and version strings come from the keys of the same name
 * and are null when absent.
 */
package fr.belvoto.telechat.model.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Where the user's consents are shown, and their version.
 */
public class ConsentObject {

    @SerializedName("url")
    @Expose
    private String url;

    @SerializedName("version")
    @Expose
    private String version;

    @Override
    public String toString() {
        return "ConsentObject{url='" + url + "', version='" + version + "'}";
    }
}
