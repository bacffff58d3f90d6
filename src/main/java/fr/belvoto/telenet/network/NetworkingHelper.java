/*
 * Builds, signs and sends the API requests through AndroidNetworking. Its context comes from
 * EnvironmentHelper, so EnvironmentHelper.init has to run before the first request. A request is
 * built from the common parameters, then the caller's own fields, then call, which adds the
 * signature and sends everything to the base url plus the path.
 */
package fr.belvoto.telenet.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.android.installreferrer.api.ReferrerDetails;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.google.gson.reflect.TypeToken;

import fr.belvoto.telenet.helpers.EnvironmentHelper;
import fr.belvoto.telenet.model.response.ApiCallback;
import fr.belvoto.telenet.model.response.BaseApiResponse;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Common parameters, signature and calls of the API.
 */
public class NetworkingHelper {

    /**
     * Key in the default shared preferences under which the token is read.
     */
    public static final String AUTH_TOKEN_KEY = "auth_token";

    private static NetworkingHelper uniqueInstance = null;

    private NetworkingHelper() { }

    public static synchronized NetworkingHelper getInstance() {
        if (uniqueInstance == null) {
            uniqueInstance = new NetworkingHelper();
        }
        return uniqueInstance;
    }

    private Context getContext() {
        return EnvironmentHelper.getInstance().getContext();
    }

    /**
     * The token stored by the login, or null when the user has none.
     */
    public String getAuthToken() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getString(AUTH_TOKEN_KEY, null);
    }

    /**
     * Returns a new mutable map each time so callers can add their own fields. version falls back
     * to "0" when the package info cannot be read, and language is the default locale's language
     * code, such as "fr". The token is added only when asked for and stored non-empty.
     */
    public Map<String, String> getCommonParameters(boolean withToken) {
        Map<String, String> params = new HashMap<>();
        params.put("app", getContext().getPackageName());
        params.put("platform", "android");
        try {
            params.put("version", getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            params.put("version", "0");
        }
        params.put("language", Locale.getDefault().getLanguage());
        String token = getAuthToken();
        if (withToken && token != null && !token.isEmpty()) {
            params.put("token", token);
        }
        return params;
    }

    /**
     * Adds "signature": SHA-256 of the path followed by the parameters sorted by name.
     */
    public void signParams(Map<String, String> params, String path) {
        // For path "consents" and {platform=android, app=x}, the hashed text is
        // "consents&app=x&platform=android". The TreeMap sorts the names, so HashMap order does
        // not matter, and null values are skipped. Parameters put after this call are not covered,
        // so call signs last.
        StringBuilder signed = new StringBuilder(path);
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (entry.getValue() != null) {
                signed.append('&').append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(signed.toString().getBytes(StandardCharsets.UTF_8))) {
                // Each byte becomes two lowercase hex digits, e.g. -1 gives "ff", so the signature
                // is 64 characters long; Locale.ROOT keeps the digits ASCII.
                hex.append(String.format(Locale.ROOT, "%02x", b));
            }
            params.put("signature", hex.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Signs the parameters for the path and sends them in the query string.
     */
    public <T> void call(boolean post, String path, Map<String, String> params, TypeToken<T> typeToken, ApiCallback<? super T> callback) {
        signParams(params, path);
        String url = EnvironmentHelper.getInstance().getApiUrl() + path;
        ANRequest.Builder builder = post ? AndroidNetworking.post(url) : AndroidNetworking.get(url);
        // The path is the request tag, which AndroidNetworking can use to cancel requests by path;
        // the answer is parsed with the TypeToken and handed to the callback.
        builder.addQueryParameter(params)
                .setTag(path)
                .setPriority(Priority.MEDIUM)
                .build().getAsOkHttpResponseAndParsed(typeToken, callback);
    }

    public void updateRegistrationId(String registrationId, ApiCallback<BaseApiResponse> callback) {
        Map<String, String> params = getCommonParameters(true);
        params.put("registrationId", registrationId);
        call(true, "users/registration_id", params, new TypeToken<BaseApiResponse>() { }, callback);
    }

    public void attributions(ReferrerDetails referrerDetails, ApiCallback<BaseApiResponse> callback) {
        Map<String, String> params = getCommonParameters(true);
        params.put("referrer", referrerDetails.getInstallReferrer());
        params.put("clickTime", String.valueOf(referrerDetails.getReferrerClickTimestampSeconds()));
        params.put("installTime", String.valueOf(referrerDetails.getInstallBeginTimestampSeconds()));
        call(true, "attributions", params, new TypeToken<BaseApiResponse>() { }, callback);
    }
}
