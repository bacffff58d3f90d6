/*
 * Checks the model classes on their own: how Offer finds its price and timer labels and splits
 * prices given in micros, how Purchase formats its price, how Product.getSeenProducts shows or
 * hides a view from the seen flags of the offers in DataStorage, that DataStorage keeps fetched
 * consents when a later fetch fails, and how DeepLinkManager turns the last deep link into a
 * started activity. The tests share the DataStorage and DeepLinkManager singletons, so each sets
 * the state it reads before calling.
 */
package fr.belvoto.telechat.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import fr.belvoto.TestSupport;
import fr.belvoto.telechat.enums.PaymentType;
import fr.belvoto.telechat.model.response.ConsentObject;
import fr.belvoto.telechat.model.response.ConsentResponse;
import fr.belvoto.telechat.tools.DataStorage;
import fr.belvoto.telechat.views.StoreActivity;
import fr.belvoto.telenet.model.ActivityCallback;
import fr.belvoto.telenet.model.Error;
import fr.belvoto.toolbox.DeepLink.DeepLinkManager;
import fr.belvoto.usermanagement.model.TLMQUser;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    private static final Gson GSON = new Gson();

    @Test
    public void pricePartsAndLabels() {
        // Label kinds match whatever their case: 'Timer' is found as the timer label and 'PRICE'
        // as the price label.
        Offer offer = GSON.fromJson("{id:'OF1',labels:[{kind:'Timer',x:1},{kind:'PRICE',x:2}]}", Offer.class);
        assertEquals(2, offer.getPriceLabel().getX());
        assertEquals(1, offer.getTimerLabel().getX());
        // With no matching label, or no labels at all, the getters return null.
        assertNull(GSON.fromJson("{labels:[{kind:'timer'}]}", Offer.class).getPriceLabel());
        assertNull(new Offer().getTimerLabel());

        // Prices are in micros: 4990000 / 1000000 = 4.99, split into the integer part "4" and the
        // decimals "99".
        offer.setPriceAmountMicros(4990000L);
        assertEquals("4", offer.getLeftPartPrice());
        assertEquals("99", offer.getDecimalPartPrice());
        // Below one unit the decimal part is the whole amount: 5000 micros is 0.005 and comes back
        // as "0.005". With no price set the decimal part is empty.
        offer.setPriceAmountMicros(5000L);
        assertEquals("0.005", offer.getDecimalPartPrice());
        assertEquals("", new Offer().getDecimalPartPrice());

        Product product = new Product();
        product.setPriceAmountMicros(19990000L);
        assertEquals("19", product.getLeftPartPrice());
        assertEquals("99", product.getDecimalPartPrice());
        assertEquals("", new Product().getDecimalPartPrice());
    }

    @Test
    public void purchasePriceFormatting() {
        // The price string is in micros, as for Offer: "4990000" becomes "4.99". Null or
        // unparsable text gives an empty string and no exception.
        assertEquals("4.99", new Purchase("P1", "r", "4990000", "EUR", true).getPrice());
        assertEquals("0.005", new Purchase("P1", "r", "5000", "EUR", true).getPrice());
        assertEquals("", new Purchase("P1", "r", null, "EUR", true).getPrice());
        assertEquals("", new Purchase("P1", "r", "abc", "EUR", true).getPrice());
    }

    @Test
    public void seenProductsVisibility() {
        Offer first = GSON.fromJson("{id:'A'}", Offer.class);
        Offer second = GSON.fromJson("{id:'B'}", Offer.class);
        DataStorage.getInstance().setListOffers(Arrays.asList(first, second));
        TextView view = new TextView(RuntimeEnvironment.getApplication());

        // With no current user the view is shown whatever the offers' flags are.
        DataStorage.getInstance().setCurrentUser(null);
        // The view is made INVISIBLE first, so a VISIBLE result can only come from
        // getSeenProducts.
        view.setVisibility(View.INVISIBLE);
        Product.getSeenProducts(view, PaymentType.SPG);
        assertEquals(View.VISIBLE, view.getVisibility());

        DataStorage.getInstance().setCurrentUser(GSON.fromJson("{id:'U9'}", TLMQUser.class));
        // setSeen marks only the offer it is called on. While one of the two offers is unseen the
        // view stays visible; it is hidden once both are seen.
        first.setSeen();
        assertTrue(first.isSeen());
        assertFalse(second.isSeen());
        Product.getSeenProducts(view, PaymentType.SPG);
        assertEquals(View.VISIBLE, view.getVisibility());

        second.setSeen();
        Product.getSeenProducts(view, PaymentType.SPG);
        assertEquals(View.INVISIBLE, view.getVisibility());
    }

    @Test
    public void consentKeptOnlyOnSuccess() {
        TestSupport.startApi();
        TestSupport.login(null);
        // A one-element array lets the callback write a result that the lambda given to waitFor
        // can read.
        ConsentResponse[] answer = {null};
        DataStorage.getInstance().getConsent(callback(answer));
        assertTrue(TestSupport.waitFor(() -> answer[0] != null));
        ConsentObject kept = DataStorage.getInstance().getConsents();
        assertNotNull(kept);

        // An unknown token makes the same call end in onError, and the consents stored by the
        // earlier fetch must stay as they were.
        TestSupport.login("unknown-token");
        Error[] error = {null};
        DataStorage.getInstance().getConsent(new ActivityCallback<ConsentResponse>() {
            @Override
            public void onResponse(ConsentResponse response) { }

            @Override
            public void onError(Error e) {
                error[0] = e;
            }
        });
        assertTrue(TestSupport.waitFor(() -> error[0] != null));
        // Compared by content: a consent call a former test left in flight may still land with the same answer.
        assertEquals(kept.toString(), DataStorage.getInstance().getConsents().toString());
    }

    @Test
    public void deepLinkOpensStoreWithExtras() {
        // The store path opens StoreActivity and copies the offers query value into the "offers"
        // extra, with no "products" extra.
        DeepLinkManager.getInstance().setLastDeepLinkUri(Uri.parse("https://voyance.page.link/store?offers=P1"));
        DeepLinkManager.getInstance().executeLastDeepLink();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("P1", started.getStringExtra("offers"));
        assertNull(started.getStringExtra("products"));

        // No activity is queued after the first one: neither running the same link again nor a
        // chat link carrying products starts one.
        DeepLinkManager.getInstance().executeLastDeepLink();
        DeepLinkManager.getInstance().setLastDeepLinkUri(Uri.parse("https://voyance.page.link/chat?products=P1"));
        DeepLinkManager.getInstance().executeLastDeepLink();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * Fills the slot only on a response. An error leaves it null, so the waitFor on it times out
     * and the assertion fails.
     */
    private static ActivityCallback<ConsentResponse> callback(ConsentResponse[] answer) {
        return new ActivityCallback<ConsentResponse>() {
            @Override
            public void onResponse(ConsentResponse response) {
                answer[0] = response;
            }

            @Override
            public void onError(Error error) { }
        };
    }
}
