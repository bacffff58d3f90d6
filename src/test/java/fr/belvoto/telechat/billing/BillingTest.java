/*
 * Exercises the in-app purchase flows end to end. FlowPayment launches purchases and sends bought
 * ones to the server, FlowConsumption consumes owned ones, and IabHelper talks to the
 * PlayBillingStandIn registered for Play's bind intent. Each test reads the outcome from the
 * dialog shown, the handler messages, the purchases play still owns, the user's credits and the
 * analytics hits. Tests that reach the server call ready() first, which signs in and waits for
 * IabHelper setup.
 */
package fr.belvoto.telechat.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.PlayBillingStandIn;
import com.google.android.gms.analytics.GoogleAnalytics;

import fr.belvoto.TestSupport;
import fr.belvoto.telechat.R;
import fr.belvoto.telechat.model.Product;
import fr.belvoto.telechat.tools.DataStorage;
import fr.belvoto.telenet.model.ActivityCallback;
import fr.belvoto.telenet.model.Error;
import fr.belvoto.usermanagement.model.TLMQUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private static final String SKU = "fr.belvoto.voyance.credits10";
    private PlayBillingStandIn play;
    private Activity activity;
    private IabHelper helper;
    /**
     * Every Message.what the flow's handler receives, in order.
     */
    private final List<Integer> handled = new ArrayList<>();
    /**
     * The last dialog popup() returned, so the next call waits for a newer one.
     */
    private AlertDialog shown;

    @Before
    public void setUp() {
        play = TestSupport.registerPlayBilling();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        helper = new IabHelper(activity, Security.getKeyTLMQ());
    }

    private FlowPayment flow(boolean consumable) {
        // Each flow is for SKU, and "P1" ends up as productMBEId in the purchase payload, as
        // productClickStartsPlayPurchaseWithPayload checks. The boolean marks the purchase as
        // consumable.
        return new FlowPayment(helper, activity, activity, SKU, "P1", consumable, new Handler(Looper.getMainLooper(), m -> handled.add(m.what)));
    }

    private void ready() {
        TestSupport.startApi();
        TestSupport.login("token-inapp");
        helper.startSetup(result -> { });
        assertTrue(TestSupport.waitFor(() -> helper.mSetupDone));
    }

    /** Play's purchase JSON for a purchase the test makes owned at the stand-in. */
    private Purchase own(String orderId, String sku, String mbeId, boolean consumable) throws Exception {
        // A price of 4990000 becomes "4.99" in the tracking that
        // serverCreditsConsumesTracksAndNotifies asserts.
        String payload = new JSONObject().put("price", 4990000).put("currencyCode", "EUR").put("productMBEId", mbeId).put("isConsumable", consumable).toString();
        String json = new JSONObject().put("orderId", orderId).put("packageName", "fr.belvoto.voyance").put("productId", sku).put("purchaseTime", 1700000000000L)
                .put("purchaseState", 0).put("developerPayload", payload).put("purchaseToken", "tok-" + System.nanoTime()).toString();
        play.addOwnedPurchase(json, "c2lnbmF0dXJl");
        return new Purchase("inapp", json, "c2lnbmF0dXJl");
    }

    private int owned() {
        // Asks play for the owned "inapp" purchases, using billing API version 3 and no
        // continuation token, and counts them.
        return play.getPurchases(3, "fr.belvoto.voyance", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size();
    }

    /** The message of the next dialog that is not the wait dialog, once every billing job has ended. */
    private String popup() {
        // A new dialog only counts once it is not the ProgressDialog and IabHelper has no async
        // job left. This makes the assertions run after consumption has ended.
        assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != shown
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) && !helper.mAsyncInProgress));
        shown = ShadowAlertDialog.getLatestAlertDialog();
        return String.valueOf(shadowOf(shown).getMessage());
    }

    private ShadowActivity.IntentSenderRequest launch() {
        flow(true).launchPayment();
        // The purchase intent reaches the activity asynchronously, so the last request is read
        // only after it appears. It stays null if it never does.
        TestSupport.waitFor(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        return shadowOf(activity).getLastIntentSenderRequest();
    }

    private static int credits() {
        TLMQUser[] user = {null};
        TLMQUser.getUser(new ActivityCallback<TLMQUser>() {
            public void onResponse(TLMQUser u) { user[0] = u; }
            public void onError(Error error) { }
        });
        // If the user has not arrived within waitFor's limit, the next line throws
        // NullPointerException.
        TestSupport.waitFor(() -> user[0] != null);
        return user[0].getCredits();
    }

    @Test
    public void inAppStoreStartConsumesNothingWhenNothingOwned() {
        TestSupport.startApi();
        // Clearing the products first makes the wait for non-null products below prove that the
        // flow loaded them itself.
        DataStorage.getInstance().setProducts(null);
        FlowConsumption.forceConsumptionAllConsumableOwnedProducts(helper, activity);
        assertTrue(TestSupport.waitFor(() -> DataStorage.getInstance().getProducts() != null));
        assertTrue(helper.mSetupDone);
        // No dialog at all: with nothing owned, there is nothing to consume and nothing to report.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void productClickStartsPlayPurchaseWithPayload() throws Exception {
        ShadowActivity.IntentSenderRequest request = launch();
        // 10001 is the request code the purchase is launched with. The extras come from the buy
        // intent that play built.
        assertEquals(10001, request.requestCode);
        Intent buy = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        assertEquals(SKU, buy.getStringExtra("ITEM_ID"));
        JSONObject payload = new JSONObject(buy.getStringExtra("DEVELOPER_PAYLOAD"));
        assertEquals(4990000, payload.getLong("price"));
        assertEquals("EUR", payload.getString("currencyCode"));
        assertEquals("P1", payload.getString("productMBEId"));
        assertTrue(payload.getBoolean("isConsumable"));
    }

    @Test
    public void purchaseFailingSignatureCheckShowsPurchaseFailed() throws Exception {
        launch();
        Purchase bought = own("GPA.sig", SKU, "P1", true);
        Intent data = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", bought.getOriginalJson())
                .putExtra("INAPP_DATA_SIGNATURE", bought.getSignature());
        // A result for another request code is refused (false). The purchase's own code is handled
        // (true) and, for this purchase, ends in the failure popup.
        assertFalse(helper.handleActivityResult(7, Activity.RESULT_OK, data));
        assertTrue(helper.handleActivityResult(10001, Activity.RESULT_OK, data));
        assertEquals(activity.getString(R.string.dialog_purchase_fail_inapp_msg), popup());
    }

    @Test
    public void cancelShowsNoDialogButPlayRefusalDoes() throws Exception {
        launch();
        assertTrue(helper.handleActivityResult(10001, Activity.RESULT_CANCELED, new Intent()));
        // Cancelling at Play shows nothing.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        own("GPA.owned", SKU, "P1", true);
        flow(true).launchPayment(); // Play answers 7: already owned
        assertEquals(activity.getString(R.string.dialog_purchase_fail_inapp_msg), popup());
    }

    @Test
    public void serverCreditsConsumesTracksAndNotifies() throws Exception {
        ready();
        int before = credits();
        int hits = GoogleAnalytics.getInstance(activity).getHits().size();
        // The order id carries nanoTime, so the server has never credited it. A repeated id gets
        // "already credited" instead, as the consumption test shows.
        flow(true).sendToServerChatProduct(own("GPA.ok-" + System.nanoTime(), SKU, "P1", true), activity, activity);
        assertEquals("Vos 10 crédits ont été ajoutés.", popup());
        // Exactly one handler message, 666, is sent on success.
        assertEquals(Collections.singletonList(666), handled);
        assertEquals(0, owned());
        // The current user in DataStorage is updated to 10 credits more than the server reported
        // before.
        assertEquals(before + 10, DataStorage.getInstance().getCurrentUser().getCredits());
        List<Map<String, String>> sent = GoogleAnalytics.getInstance(activity).getHits();
        assertEquals(hits + 1, sent.size());
        // One new hit is sent, whose revenue "&tr" is the payload's 4990000 divided by 1,000,000,
        // which gives "4.99".
        assertEquals("4.99", sent.get(hits).get("&tr"));
    }

    @Test
    public void paymentRefusalsConsumeAsFlowPaymentSays() throws Exception {
        ready();
        // A refunded purchase is consumed, so play owns nothing afterwards.
        flow(false).sendToServerChatProduct(own("GPA.refunded-1", SKU, "P1", false), activity, activity);
        assertEquals("Cet achat a été remboursé.", popup());
        assertEquals(0, owned());
        // An unknown sku and product are not consumed, so this purchase is still owned. Neither
        // refusal sends a handler message.
        flow(false).sendToServerChatProduct(own("GPA.x", "fr.belvoto.voyance.gone", "PX", false), activity, activity);
        assertEquals("Reçu invalide ou produit inconnu.", popup());
        assertEquals(1, owned());
        assertTrue(handled.isEmpty());
    }

    @Test
    public void consumptionConsumesCreditedAndKeepsAlreadyCredited() throws Exception {
        ready();
        Product product = new Product();
        product.id = "P1";
        product.consumable = true;
        product.storeProductId = SKU;
        // The stored products are set so that the purchase's SKU and P1 are known as a consumable
        // product.
        DataStorage.getInstance().setProducts(new ArrayList<>(Collections.singletonList(product)));
        Purchase purchase = own("GPA.c-" + System.nanoTime(), SKU, "P1", true);
        Inventory inventory = new Inventory();
        inventory.addPurchase(purchase);
        FlowConsumption.searchConsumeProduct(inventory, helper, activity);
        assertEquals("Vos 10 crédits ont été ajoutés.", popup());
        assertEquals(0, owned());
        // Owning the same purchase again, with the same order id, gets "already credited" and
        // leaves it owned.
        play.addOwnedPurchase(purchase.getOriginalJson(), purchase.getSignature());
        FlowConsumption.searchConsumeProduct(inventory, helper, activity);
        assertEquals("Ce reçu a déjà été crédité.", popup());
        assertEquals(1, owned());
    }
}
