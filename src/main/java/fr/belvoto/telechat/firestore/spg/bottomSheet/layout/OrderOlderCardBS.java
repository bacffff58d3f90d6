/*
 * Pays with a stored Braintree card by asking the fragment for its saved payment methods and
 * passing one to the store activity. The fetch answers asynchronously, so the result arrives
 * through a listener registered on the fragment just before the request is made, and the outcome
 * is decided inside that listener rather than in the click handler.
 */
package fr.belvoto.telechat.firestore.spg.bottomSheet.layout;

import android.util.Log;
import android.view.View;

import com.braintreepayments.api.PaymentMethod;
import com.braintreepayments.api.interfaces.PaymentMethodNoncesUpdatedListener;

import fr.belvoto.telechat.R;
import fr.belvoto.telechat.firestore.spg.bottomSheet.BottomSheetDialog;
import fr.belvoto.telechat.firestore.spg.bottomSheet.PaymentStep;
import fr.belvoto.telechat.model.Product;
import fr.belvoto.telechat.views.StoreActivity;

/**
 * Pay with the card kept earlier: the first of Braintree's saved payment methods is paid with
 * like a new nonce. With no fragment or no saved card the card is typed on the form.
 */
public class OrderOlderCardBS {

    private final Product product;
    private final BottomSheetDialog sheet;
    private final StoreActivity activity;

    public OrderOlderCardBS(Product product, BottomSheetDialog sheet, StoreActivity activity) {
        this.product = product;
        this.sheet = sheet;
        this.activity = activity;
    }

    public View getLayout(BottomSheetDialog.ViewResult result) {
        View view = sheet.getLayoutInflater().inflate(R.layout.bs_old_card, null);
        view.findViewById(R.id.bs_old_card_pay).setOnClickListener(v -> {
            if (sheet.mBraintreeFragment == null) {
                result.onResult(PaymentStep.FORM);
                return;
            }
            // The listener is added before the fetch starts so the answer cannot arrive with
            // nobody listening; each click registers one more listener on the fragment.
            sheet.mBraintreeFragment.addListener((PaymentMethodNoncesUpdatedListener) nonces -> {
                Log.i("DEBUG", "OrderOlderCardBS: saved cards=" + nonces.size());
                // With two saved cards only nonces.get(0) is used; with none, the user is sent to
                // type a card.
                if (nonces.isEmpty())
                    result.onResult(PaymentStep.FORM);
                else
                    activity.onPaymentMethodNonceCreated(nonces.get(0));
            });
            PaymentMethod.getPaymentMethodNonces(sheet.mBraintreeFragment);
        });
        return view;
    }
}
