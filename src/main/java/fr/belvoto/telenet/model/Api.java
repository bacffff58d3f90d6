/*
 * Holds the status block of an API reply (ok flag, timestamp, execution duration, error) and
 * offers two static requests that send a registration id or install-referrer details through
 * NetworkingHelper. Each request wraps the caller's ActivityCallback in an ApiCallback: on success
 * it hands on the Api taken from the parsed BaseApiResponse, and on failure it logs the error and
 * response, then passes the error on.
 */
package fr.belvoto.telenet.model;

import android.util.Log;

import com.android.installreferrer.api.ReferrerDetails;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import fr.belvoto.telenet.model.response.ApiCallback;
import fr.belvoto.telenet.model.response.BaseApiResponse;
import fr.belvoto.telenet.network.NetworkingHelper;

import okhttp3.Response;

public class Api {
    @Expose
    @SerializedName("ok")
    private int ok;

    @Expose
    @SerializedName("at")
    private long at;

    @Expose
    @SerializedName("exec_duration")
    private String exec_duration;

    @Expose
    @SerializedName("error")
    private Error error;

    /**
     * Fields keep their defaults (0, 0L, null) until deserialization fills them.
     */
    public Api() { }

    public int getOk() {
        return ok;
    }

    public long getAt() {
        return at;
    }

    public String getExec_duration() {
        return exec_duration;
    }

    public Error getError() {
        return error;
    }

    /**
     * The only setter, so error can be replaced after parsing while the other fields stay
     * read-only.
     */
    public void setError(Error error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "Api{" +
                "ok=" + ok +
                ", at=" + at +
                ", exec_duration='" + exec_duration + '\'' +
                ", error=" + error +
                '}';
    }

    public static void updateRegistrationId(String registrationId, final ActivityCallback<Api> callback) {
        // onSuccess calls baseResponse.getApi() with no null check, so it relies on a non-null
        // parsed response.
        ApiCallback networkCallback = new ApiCallback<BaseApiResponse>() {

            @Override
            public void onSuccess(final okhttp3.Response httpResponse, BaseApiResponse baseResponse) {
                callback.onResponse(baseResponse.getApi());
            }

            @Override
            public void onFailed(fr.belvoto.telenet.model.Error error, BaseApiResponse baseResponse) {
                // Both values are null-checked before toString so the logging cannot throw, and
                // the error is forwarded unchanged even when it is null.
                Log.e("TeleNet", "[Api] : onFailed() with error=" + (error != null ? error.toString() : null));
                Log.e("TeleNet", "[Api] : onFailed() with response=" + (baseResponse != null ? baseResponse.toString() : null));
                callback.onError(error);
            }
        };
        NetworkingHelper.getInstance().updateRegistrationId(registrationId, networkCallback);
    }

    /**
     * Same callback wiring as updateRegistrationId; only the request NetworkingHelper sends
     * differs.
     */
    public static void attributions(final ReferrerDetails referrerDetails, final ActivityCallback<Api> callback) {
        ApiCallback networkCallback = new ApiCallback<BaseApiResponse>() {

            @Override
            public void onSuccess(final okhttp3.Response httpResponse, BaseApiResponse baseResponse) {
                callback.onResponse(baseResponse.getApi());
            }

            @Override
            public void onFailed(fr.belvoto.telenet.model.Error error, BaseApiResponse baseResponse) {
                Log.e("TeleNet", "[Api] : onFailed() with error=" + (error != null ? error.toString() : null));
                Log.e("TeleNet", "[Api] : onFailed() with response=" + (baseResponse != null ? baseResponse.toString() : null)
                );
                callback.onError(error);
            }
        };
        NetworkingHelper.getInstance().attributions(referrerDetails, networkCallback);
    }
}
