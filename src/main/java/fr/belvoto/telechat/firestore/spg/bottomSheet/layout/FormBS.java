/*
 * Shows a card form inside the payment sheet and, on pay, hands the typed card to Braintree for
 * tokenising. The fields are checked before the Braintree fragment, so ERROR is reported only once
 * all three fields hold text. When tokenising starts, the click handler reports no step itself and
 * leaves the next move to whatever receives the nonce.
 */
package fr.belvoto.telechat.firestore.spg.bottomSheet.layout;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.braintreepayments.api.Card;
import com.braintreepayments.api.models.CardBuilder;

import fr.belvoto.telechat.R;
import fr.belvoto.telechat.firestore.spg.bottomSheet.BottomSheetDialog;
import fr.belvoto.telechat.firestore.spg.bottomSheet.PaymentStep;

/**
 * The card typed here, tokenised by Braintree. The nonce reaches the fragment's listener
 * (StoreActivity.onPaymentMethodNonceCreated), which moves the sheet on.
 */
public class FormBS {

    private final BottomSheetDialog sheet;

    public FormBS(BottomSheetDialog sheet) {
        this.sheet = sheet;
    }

    public View getLayout(BottomSheetDialog.ViewResult result) {
        View view = sheet.getLayoutInflater().inflate(R.layout.bs_form, null);
        EditText number = view.findViewById(R.id.bs_form_number);
        EditText expiry = view.findViewById(R.id.bs_form_expiry);
        EditText cvv = view.findViewById(R.id.bs_form_cvv);
        view.findViewById(R.id.bs_form_pay).setOnClickListener(v -> {
            // Fields are checked in the order number, expiry, cvv, and only the first blank one
            // gets the error. A field holding only spaces counts as blank because of trim.
            for (EditText field : new EditText[]{number, expiry, cvv}) {
                if (TextUtils.isEmpty(field.getText().toString().trim())) {
                    field.setError(sheet.getString(R.string.bs_form_required));
                    return;
                }
            }
            // No fragment: its key was refused by the SDK, nothing can be tokenised.
            if (sheet.mBraintreeFragment == null) {
                Log.i("DEBUG", "FormBS: no Braintree fragment");
                result.onResult(PaymentStep.ERROR);
                return;
            }
            // The values are trimmed again here, so leading and trailing spaces never reach
            // Braintree.
            Card.tokenize(sheet.mBraintreeFragment, new CardBuilder()
                    .cardNumber(number.getText().toString().trim())
                    .expirationDate(expiry.getText().toString().trim())
                    .cvv(cvv.getText().toString().trim())
                    .validate(false));
        });
        return view;
    }
}
