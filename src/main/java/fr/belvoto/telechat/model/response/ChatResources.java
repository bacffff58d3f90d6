/*
 * Gson model filled from the "texts" object, one text per key. The public no-argument constructor
 * lets it be built empty, and toString prints the whole map.
 */
package fr.belvoto.telechat.model.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import fr.belvoto.telenet.model.response.BaseApiResponse;

import java.util.Map;

/**
 * Texts the chat screens show, loaded once at start.
 */
public class ChatResources extends BaseApiResponse {

    @SerializedName("texts")
    @Expose
    private Map<String, String> texts;

    public ChatResources() {
    }

    @Override
    public String toString() {
        return "ChatResources{texts=" + texts + '}';
    }
}
