/*
 * Shows the three payment choices and maps each button straight to the next step through the
 * sheet's callback, with no other work. A new card first goes to SAVE_CARD, where the user decides
 * about keeping the card, rather than to the card entry itself; PayPal maps to WHA.
 */
package fr.belvoto.telechat.firestore.spg.bottomSheet.layout;

import android.view.View;

import fr.belvoto.telechat.R;
import fr.belvoto.telechat.firestore.spg.bottomSheet.BottomSheetDialog;
import fr.belvoto.telechat.firestore.spg.bottomSheet.PaymentStep;
import fr.belvoto.telechat.model.Product;

/**
 * The ways to pay: a new card, the card kept earlier, or PayPal.
 */
public class OrderChoosePaymentBS {

    private final Product product;
    private final BottomSheetDialog sheet;
    private final String url;

    public OrderChoosePaymentBS(Product product, BottomSheetDialog sheet, String url) {
        this.product = product;
        this.sheet = sheet;
        this.url = url;
    }

    public View getLayout(BottomSheetDialog.ViewResult result) {
        View view = sheet.getLayoutInflater().inflate(R.layout.bs_choose_payment, null);
        view.findViewById(R.id.bs_choose_card).setOnClickListener(v -> result.onResult(PaymentStep.SAVE_CARD));
        view.findViewById(R.id.bs_choose_old_card).setOnClickListener(v -> result.onResult(PaymentStep.OLD_CARD));
        view.findViewById(R.id.bs_choose_paypal).setOnClickListener(v -> result.onResult(PaymentStep.WHA));
        return view;
    }
}
