/*
 * Drives the SPG payment sheet that StoreActivity shows through each of its steps, and tests the
 * InsideBrowserSPG payment page. Before each test a user signs in, the store loads its three
 * products, and the first one is clicked, which records paymentId and opens the sheet. Steps are
 * found through step(), which requires a single child in bottom_sheet. Outcomes are read from the
 * step on show, the activities started and what ApiServer recorded for PayPal. Payment
 * notifications arrive as OnPaymentResponse events on the default EventBus.
 */
package fr.belvoto.telechat.firestore.spg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braintreepayments.api.models.CardNonce;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;

import fr.belvoto.TestSupport;
import fr.belvoto.apiserver.ApiServer;
import fr.belvoto.telechat.R;
import fr.belvoto.telechat.events.OnPaymentResponse;
import fr.belvoto.telechat.firestore.spg.bottomSheet.BottomSheetDialog;
import fr.belvoto.telechat.firestore.spg.bottomSheet.InsideBrowserSPG;
import fr.belvoto.telechat.views.StoreActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The SPG payment sheet, step by step, from a product click in the store (user with card and PayPal). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class PaymentSheetTest {

    private ActivityController<StoreActivity> controller;
    private StoreActivity store;
    /**
     * The first of the store's lastPaymentIds once the sheet opens. Events and ApiServer records
     * are matched on it.
     */
    private String paymentId;
    private String url;

    /** A product click: the store asks for a payment url and opens the sheet at DETAILS. */
    @Before
    public void clickFirstProduct() {
        TestSupport.signIn("token-spg");
        controller = Robolectric.buildActivity(StoreActivity.class).setup();
        store = controller.get();
        RecyclerView list = store.findViewById(R.id.store_list_store);
        // The list fills from the API asynchronously, so the click waits for all three rows.
        assertTrue(TestSupport.waitFor(() -> list.getChildCount() == 3));
        list.getChildAt(0).findViewById(R.id.main_layout).performClick();
        // The sheet is a fragment that gets its view later, so both must exist before any step is
        // read.
        assertTrue(TestSupport.waitFor(() -> sheet() != null && sheet().getView() != null));
        paymentId = store.lastPaymentIds.get(0);
        url = RuntimeEnvironment.getApplication().getString(fr.belvoto.telenet.R.string.api_url) + "pay/" + paymentId;
    }

    private BottomSheetDialog sheet() {
        return (BottomSheetDialog) store.getSupportFragmentManager().findFragmentByTag(BottomSheetDialog.TAG);
    }

    /** The step on show; it must hold the view `id`. */
    private View step(int id) {
        // The sheet may still be building its view after a click or an event, so this waits for
        // it.
        TestSupport.waitFor(() -> sheet().getView() != null);
        ViewGroup container = sheet().getView().findViewById(R.id.bottom_sheet);
        // Exactly one step is on show at a time, so a leftover or missing step fails here.
        assertEquals(1, container.getChildCount());
        View view = container.getChildAt(0).findViewById(id);
        // The failure message names the missing view by its resource name.
        assertNotNull("step with " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id), view);
        return view;
    }

    private void click(int id) {
        step(id).performClick();
    }

    private String text(int id) {
        return ((TextView) step(id)).getText().toString();
    }

    @Test
    public void cardOnThePaymentPage() {
        assertEquals("10 crédits", text(R.id.bs_details_name));
        // The price text is in French format, with a comma and the euro sign after the number.
        assertEquals("4,99 €", text(R.id.bs_details_price));
        click(R.id.bs_details_buy);
        click(R.id.bs_choose_card);
        click(R.id.bs_save_card_yes);
        // The save-card choice is kept on the sheet before the page opens.
        assertTrue(sheet().getSaveCard());
        click(R.id.bs_new_card_page);

        // Choosing the new-card page starts InsideBrowserSPG with the payment url and the product
        // name, while the sheet waits at its progress step.
        Intent page = shadowOf(store).getNextStartedActivity();
        assertEquals(InsideBrowserSPG.class.getName(), page.getComponent().getClassName());
        assertEquals(url, page.getStringExtra("urlInside"));
        assertEquals("10 crédits", page.getStringExtra("title"));
        step(R.id.bs_waiting_progress);
    }

    @Test
    public void cardTypedHereWithoutBraintree() {
        // No Braintree fragment exists, and with none, even a complete form ends on the error
        // step.
        assertNull(store.mBraintreeFragment);
        click(R.id.bs_details_buy);
        click(R.id.bs_choose_old_card);
        click(R.id.bs_old_card_pay);
        click(R.id.bs_form_pay);
        // An empty form stops at the card number, with an error set on its field.
        assertNotNull(((EditText) step(R.id.bs_form_number)).getError());

        ((EditText) step(R.id.bs_form_number)).setText("4111111111111111");
        ((EditText) step(R.id.bs_form_expiry)).setText("12/30");
        click(R.id.bs_form_pay);
        // Number and expiry alone are not enough: the cvv field gets the error next.
        assertNotNull(((EditText) step(R.id.bs_form_cvv)).getError());
        ((EditText) step(R.id.bs_form_cvv)).setText("123");
        click(R.id.bs_form_pay);
        assertEquals("Votre paiement n'a pas pu être effectué.", text(R.id.bs_error_message));
    }

    @Test
    public void braintreeNonceRefusedByTheServer() throws Exception {
        // The nonce is built from JSON as Braintree would hand it back. The sheet waits, then
        // shows the error step once the server answers.
        store.onPaymentMethodNonceCreated(CardNonce.fromJson("{\"creditCards\":[{\"nonce\":\"nonce-test\",\"description\":\"\","
                + "\"details\":{\"cardType\":\"Visa\",\"lastTwo\":\"11\",\"lastFour\":\"1111\"}}]}"));
        step(R.id.bs_waiting_progress);
        assertTrue(TestSupport.waitFor(() -> sheet().getView().findViewById(R.id.bs_error_message) != null));
    }

    @Test
    public void paypalApprovedSendsSuccess() throws Exception {
        click(R.id.bs_details_buy);
        click(R.id.bs_choose_paypal);
        click(R.id.bs_paypal_pay);
        ShadowActivity.IntentForResult started = shadowOf(store).getNextStartedActivityForResult();
        // PayPal's payment screen is started for a result with code 7777, the code that
        // payPalResult answers with.
        assertEquals(7777, started.requestCode);
        assertEquals(PaymentActivity.class.getName(), started.intent.getComponent().getClassName());
        PayPalPayment payment = started.intent.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT);
        // Amount, currency and description are joined into one string so all three are checked at
        // once.
        assertEquals("4.99 EUR 10 crédits", payment.toJSONObject().getString("amount") + " "
                + payment.toJSONObject().getString("currency_code") + " " + payment.toJSONObject().getString("short_description"));

        payPalResult(confirmation("approved"));
        step(R.id.bs_waiting_progress);
        // An approved proof makes the app send status "success", with the proof's id, to
        // purchases/paypal.
        assertEquals("success", sentToPaypal().get("status"));
        assertEquals("PAYPAL-1", sentToPaypal().get("paypalPaymentId"));
    }

    @Test
    public void paypalOtherStateOrNoConfirmationSendsError() throws Exception {
        // Any proof state other than "approved" is sent as "error".
        payPalResult(confirmation("created"));
        assertEquals("error", sentToPaypal().get("status"));
        payPalResult(null);
        // The second call replaces the record for this payment; with no confirmation, it carries
        // no PayPal id.
        assertTrue(TestSupport.waitFor(() -> sentToPaypal().get("paypalPaymentId") == null));
        assertEquals("error", sentToPaypal().get("status"));
        step(R.id.bs_waiting_progress);
    }

    @Test
    public void successNotificationAndClose() {
        // An event for a payment not started here is ignored, and the sheet stays at DETAILS.
        EventBus.getDefault().post(new OnPaymentResponse("not-started-here", 1, "Autre paiement"));
        step(R.id.bs_details_buy);

        EventBus.getDefault().post(new OnPaymentResponse(paymentId, 1, "Vos crédits sont arrivés."));
        // Status 1 for this payment removes it from the pending ids and shows the success step.
        assertFalse(store.lastPaymentIds.contains(paymentId));
        assertEquals("Vos crédits sont arrivés.", text(R.id.bs_success_message));
        click(R.id.bs_success_close);
        TestSupport.waitFor(() -> sheet() == null);
        assertNull(sheet());
    }

    @Test
    public void errorNotificationAndOtherStatus() {
        // Status 3 drops the id but leaves the sheet at DETAILS. Below, status 2 for a known id
        // shows the error step with the event's message.
        EventBus.getDefault().post(new OnPaymentResponse(paymentId, 3, "Statut inconnu"));
        assertTrue(store.lastPaymentIds.isEmpty());
        step(R.id.bs_details_buy);

        // An event acts only for an id among the store's pending ones, so this id is added first.
        store.addPaymentId("PAY-AUTRE");
        EventBus.getDefault().post(new OnPaymentResponse("PAY-AUTRE", 2, "Carte refusée."));
        assertEquals("Carte refusée.", text(R.id.bs_error_message));
    }

    @Test
    public void sheetRecreatedByTheSystemCloses() {
        // After recreate the sheet is gone, rather than restored with the activity.
        store = controller.recreate().get();
        assertTrue(TestSupport.waitFor(() -> sheet() == null));
    }

    @Test
    public void paymentPageInsideBrowser() {
        Intent intent = new Intent(store, InsideBrowserSPG.class).putExtra("urlInside", url).putExtra("title", "10 crédits");
        ActivityController<InsideBrowserSPG> controller = Robolectric.buildActivity(InsideBrowserSPG.class, intent).setup();
        InsideBrowserSPG page = controller.get();
        WebView web = page.findViewById(R.id.cguWebView);
        View progress = page.findViewById(R.id.progressBar);
        assertEquals("10 crédits", ((TextView) page.findViewById(R.id.title)).getText().toString());
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The WebView stays hidden until a page finishes, and the progress bar shows while a page
        // loads.
        assertEquals(View.INVISIBLE, web.getVisibility());

        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageFinished(web, url);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.INVISIBLE, progress.getVisibility());
        client.onPageStarted(web, url, null);
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertEquals(View.VISIBLE, progress.getVisibility());

        client.onReceivedError(web, -2, "net", url);
        // A load error replaces the page with an empty local one and shows a dialog. The page
        // finishes only after its positive button is pressed.
        assertEquals("file:///android_asset/empty.html", shadowOf(web).getLastLoadedUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(page.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.waitFor(page::isFinishing));
    }

    @Test
    public void backAndCloseFinishThePage() {
        Intent intent = new Intent(store, InsideBrowserSPG.class).putExtra("urlInside", url).putExtra("title", "");
        InsideBrowserSPG page = Robolectric.buildActivity(InsideBrowserSPG.class, intent).setup().get();
        // Back is consumed and finishes the page. The close button does the same on a fresh page,
        // since the first one is already finishing.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(page.isFinishing());

        page = Robolectric.buildActivity(InsideBrowserSPG.class, intent).setup().get();
        page.findViewById(R.id.cgv_back).performClick();
        assertTrue(page.isFinishing());
    }

    /** PayPal's confirmation with the proof's state (made as PayPal's activity would hand it back). */
    private static PaymentConfirmation confirmation(String state) throws Exception {
        // The constructors are private, so reflection builds the objects. The proof gets the given
        // state and the id "PAYPAL-1", and the confirmation gets no payment.
        Constructor<ProofOfPayment> proof = ProofOfPayment.class.getDeclaredConstructor(String.class, String.class, String.class, String.class, String.class);
        proof.setAccessible(true);
        Constructor<PaymentConfirmation> confirmation = PaymentConfirmation.class.getDeclaredConstructor(String.class, PayPalPayment.class, ProofOfPayment.class);
        confirmation.setAccessible(true);
        return confirmation.newInstance("sandbox", null, proof.newInstance(state, "PAYPAL-1", "", "sale", ""));
    }

    private void payPalResult(PaymentConfirmation confirmation) {
        Intent data = new Intent();
        if (confirmation != null)
            data.putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION, confirmation);
        // The recorded map is captured first, and the wait compares references, so this relies on
        // ApiServer storing a new map for each request.
        Map<String, String> before = sentToPaypal();
        shadowOf(store).callOnActivityResult(7777, Activity.RESULT_OK, data);
        assertTrue(TestSupport.waitFor(() -> sentToPaypal() != before));
    }

    /** What the API stand-in recorded from purchases/paypal for this payment. */
    @SuppressWarnings("unchecked")
    private Map<String, String> sentToPaypal() {
        try {
            Field field = ApiServer.class.getDeclaredField("paypalResults");
            field.setAccessible(true);
            // Returns null when nothing has been recorded for paymentId yet.
            return ((Map<String, Map<String, String>>) field.get(null)).get(paymentId);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
