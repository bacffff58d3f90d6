package fr.belvoto.telenet.model.response;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseAndParsedRequestListener;

import fr.belvoto.telenet.events.ConnectionErrorEvent;
import fr.belvoto.telenet.model.Error;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

/**
 * Maps an answer of the API: ok 1 goes to onSuccess, a refusal to onFailed with the api error, and a
 * network failure posts ConnectionErrorEvent then goes to onFailed without a body.
 */
public abstract class ApiCallback<T> implements OkHttpResponseAndParsedRequestListener<T> {

    public abstract void onSuccess(Response response, T parsed);

    public abstract void onFailed(Error error, T parsed);

    @Override
    public void onResponse(Response okHttpResponse, T response) {
        BaseApiResponse base = response instanceof BaseApiResponse ? (BaseApiResponse) response : null;
        if (base != null && base.getApi() != null && base.getApi().getOk() == 1) {
            onSuccess(okHttpResponse, response);
        } else {
            Error error = base != null && base.getApi() != null ? base.getApi().getError() : null;
            onFailed(error != null ? error : new Error(okHttpResponse.code(), "Réponse invalide"), response);
        }
    }

    @Override
    public void onError(ANError anError) {
        EventBus.getDefault().post(new ConnectionErrorEvent());
        onFailed(new Error(anError.getErrorCode(), anError.getErrorDetail()), null);
    }
}
