/*
 * Calls the client's network layer against the API that TestSupport.startApi serves, with each
 * test starting logged in with the in-app token. Got records the outcome of a call whether the
 * call takes an ApiCallback or an ActivityCallback, and await waits until one of the two paths has
 * run. Helpers fetch products, build base64 purchase receipts, buy, fetch the user for a token and
 * fetch update info. The tests check the returned values, the error codes and, for refused
 * purchases, the body parsed along with the error. The API keeps its state for the whole run, so
 * tests that change it use their own user or restore the value.
 */
package fr.belvoto.telenet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.util.Base64;

import com.android.installreferrer.api.ReferrerDetails;
import com.androidnetworking.AndroidNetworking;
import com.google.gson.reflect.TypeToken;

import fr.belvoto.TestSupport;
import fr.belvoto.apiserver.ApiServer;
import fr.belvoto.telechat.model.Purchase;
import fr.belvoto.telechat.model.response.ConsentResponse;
import fr.belvoto.telechat.model.response.ProductResponse;
import fr.belvoto.telechat.model.response.PurchaseResponse;
import fr.belvoto.telechat.network.NetworkHelper;
import fr.belvoto.telenet.events.ConnectionErrorEvent;
import fr.belvoto.telenet.helpers.EnvironmentHelper;
import fr.belvoto.telenet.model.ActivityCallback;
import fr.belvoto.telenet.model.Api;
import fr.belvoto.telenet.model.Error;
import fr.belvoto.telenet.model.Update;
import fr.belvoto.telenet.model.response.ApiCallback;
import fr.belvoto.telenet.model.response.BaseApiResponse;
import fr.belvoto.usermanagement.model.TLMQUser;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The client's calls against the API stand-in, and ApiCallback's rules. */
@RunWith(RobolectricTestRunner.class)
public class NetworkingTest {

    /** Records the answer of a call, whichever callback kind the call takes. */
    private static class Got<T> extends ApiCallback<T> implements ActivityCallback<T> {
        /**
         * value is set by a success, error by a failure, and body only by onFailed.
         */
        T value;
        T body;
        Error error;
        boolean done;

        /**
         * ApiCallback outcomes are forwarded to the ActivityCallback methods, so done and the
         * fields are set the same way whichever interface the call uses.
         */
        @Override
        public void onSuccess(Response response, T parsed) {
            onResponse(parsed);
        }

        @Override
        public void onFailed(Error failure, T parsed) {
            body = parsed;
            onError(failure);
        }

        @Override
        public void onResponse(T response) {
            value = response;
            done = true;
        }

        @Override
        public void onError(Error failure) {
            error = failure;
            done = true;
        }

        /**
         * Fails with "no answer" if neither path runs before waitFor gives up. It returns itself
         * so a call can be chained.
         */
        Got<T> await() {
            assertTrue("no answer", TestSupport.waitFor(() -> done));
            return this;
        }
    }

    /**
     * Counts ConnectionErrorEvents while this instance is registered on the EventBus, which
     * happens only in the network failure test.
     */
    private int connectionErrors;

    @Subscribe
    public void onConnectionError(ConnectionErrorEvent event) {
        connectionErrors++;
    }

    @Before
    public void setUp() {
        TestSupport.startApi();
        TestSupport.login("token-inapp");
    }

    private static Got<ProductResponse> products(boolean spg) {
        Got<ProductResponse> got = new Got<>();
        NetworkHelper.getInstance().getProducts("chat", spg, got);
        return got.await();
    }

    private static String receipt(String orderId) {
        // The random purchaseToken makes each receipt new even for the same orderId. The JSON is
        // then base64 encoded.
        String json = "{\"orderId\":\"" + orderId + "\",\"packageName\":\"fr.belvoto.voyance\",\"productId\":\"fr.belvoto.voyance.credits10\","
                + "\"purchaseTime\":1,\"purchaseState\":0,\"developerPayload\":\"\",\"purchaseToken\":\"" + UUID.randomUUID() + "\"}";
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    private static Got<PurchaseResponse> buy(String receipt) {
        Got<PurchaseResponse> got = new Got<>();
        // The price is given in micros: 4990000 for 4.99 EUR.
        NetworkHelper.getInstance().createPurchase(new Purchase("P1", receipt, "4990000", "EUR", true), got);
        return got.await();
    }

    private static Got<TLMQUser> user(String token) {
        TestSupport.login(token);
        Got<TLMQUser> got = new Got<>();
        TLMQUser.getUser(got);
        return got.await();
    }

    private static Update update() {
        Got<Update> got = new Got<>();
        Update.getUpdate(got);
        return got.await().value;
    }

    @Test
    public void productsCarryPricesOnlyForSpg() {
        ProductResponse spg = products(true).value;
        // SPG products carry a price converted from micros; in-app products have none.
        assertEquals("4.99", spg.getProducts().get(0).getPrice());
        assertEquals("fr.belvoto.voyance.credits10", spg.getProducts().get(0).getStoreProductId());
        assertEquals("#FFFFFF", spg.getOffers().get(0).getTimerLabel().getColor());
        assertFalse(spg.getOffers().get(1).getConsumable());
        ProductResponse inApp = products(false).value;
        assertEquals(3, inApp.getProducts().size());
        assertNull(inApp.getProducts().get(0).getPrice());
    }

    @Test
    public void purchaseCreditedOnceAndRefusals() {
        // A user of its own: the server's state lasts the whole test run.
        int credits = user("token-achats").value.getCredits();
        String receipt = receipt("GPA.test-" + UUID.randomUUID());
        Got<PurchaseResponse> first = buy(receipt);
        // A new receipt adds the product's 10 credits to the balance read before the purchase.
        assertEquals(credits + 10, first.value.getUser().getCredits());
        assertTrue(first.value.getMessage().contains("10 crédits"));

        Got<PurchaseResponse> again = buy(receipt);
        // The same receipt is refused the second time with code 2003, and the body parsed with the
        // error reports ok as 0. The orderId GPA.refunded-1 gives 2006, and text that isn't a
        // receipt gives 2004.
        assertEquals(2003, again.error.getCode());
        assertEquals(0, again.body.getApi().getOk());
        assertEquals(2006, buy(receipt("GPA.refunded-1")).error.getCode());
        assertEquals(2004, buy("pas un reçu").error.getCode());
    }

    @Test
    public void consent() {
        Got<ConsentResponse> got = new Got<>();
        NetworkHelper.getInstance().getConsentUrl(got);
        assertTrue(got.await().value.consent.toString().contains("https://"));
    }

    @Test
    public void updateOnlyForNewerVersion() {
        // The finally block puts the server back to 1.0, so later tests see the same latest
        // version even if an assertion fails.
        try {
            ApiServer.setLatestVersion("1.0.1");
            assertTrue(update().isCanUpdate());
            ApiServer.setLatestVersion("1.0");
            Update none = update();
            assertFalse(none.isCanUpdate());
            assertTrue(none.getUrl().startsWith("market://"));
        } finally {
            ApiServer.setLatestVersion("1.0");
        }
    }

    @Test
    public void userOfStoredTokenAndUnknownToken() {
        TLMQUser spg = user("token-spg").value;
        assertEquals("U2", spg.getId());
        assertTrue(spg.getPaymentMethods().contains("paypal"));
        // An unknown token makes the user fetch fail with code 1001.
        assertEquals(1001, user("unknown-token").error.getCode());
    }

    @Test
    public void registrationIdAndAttributions() {
        Got<Api> registration = new Got<>();
        Api.updateRegistrationId("registration-1", registration);
        assertEquals(1, registration.await().value.getOk());

        Bundle referrer = new Bundle();
        referrer.putString("install_referrer", "utm_source=test");
        Got<Api> attributed = new Got<>();
        // Attribution succeeds with an install_referrer value and is refused with code 1002 when
        // the referrer bundle is empty.
        Api.attributions(new ReferrerDetails(referrer), attributed);
        assertEquals(1, attributed.await().value.getOk());
        Got<Api> refused = new Got<>();
        Api.attributions(new ReferrerDetails(new Bundle()), refused);
        assertEquals(1002, refused.await().error.getCode());
    }

    @Test
    public void networkFailurePostsConnectionError() throws Exception {
        int port;
        // Binding port 0 picks a free port. Closing the socket at once leaves nothing listening
        // there, so the request below fails to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        // Registering counts the ConnectionErrorEvents. Unregistering in finally stops this
        // instance from receiving events from later tests.
        EventBus.getDefault().register(this);
        try {
            Got<BaseApiResponse> got = new Got<>();
            String apiUrl = EnvironmentHelper.getInstance().getApiUrl();
            // Requests the API URL with only its port replaced, plus "products", directly through
            // AndroidNetworking, with Got as the ApiCallback.
            AndroidNetworking.get(HttpUrl.get(apiUrl).newBuilder().port(port).build() + "products").build()
                    .getAsOkHttpResponseAndParsed(new TypeToken<BaseApiResponse>() { }, got);
            // A connection failure gives an error with no parsed body and posts exactly one
            // ConnectionErrorEvent.
            assertNotNull(got.await().error);
            assertNull(got.body);
            assertEquals(1, connectionErrors);
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }
}
