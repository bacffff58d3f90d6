/*
 * The update check answer plus the static call that fetches it. getUpdate sends a GET to "update"
 * with the common parameters and adapts the ApiCallback to the simpler ActivityCallback.
 */
package fr.belvoto.telenet.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import fr.belvoto.telenet.model.response.ApiCallback;
import fr.belvoto.telenet.model.response.BaseApiResponse;
import fr.belvoto.telenet.network.NetworkingHelper;

import okhttp3.Response;

/**
 * Whether a newer version of the app exists, with the text and store page the update popup shows.
 */
public class Update extends BaseApiResponse {

    @Expose
    @SerializedName("canUpdate")
    private boolean canUpdate;

    @Expose
    @SerializedName("message")
    private String message;

    @Expose
    @SerializedName("url")
    private String url;

    public boolean isCanUpdate() {
        return canUpdate;
    }

    public String getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }

    public static void getUpdate(final ActivityCallback<Update> callback) {
        NetworkingHelper.getInstance().call(false, "update", NetworkingHelper.getInstance().getCommonParameters(true),
                new TypeToken<Update>() { }, new ApiCallback<Update>() {
                    @Override
                    public void onSuccess(Response response, Update update) {
                        callback.onResponse(update);
                    }

                    @Override
                    public void onFailed(Error error, Update update) {
                        callback.onError(error);
                    }
                });
    }
}
