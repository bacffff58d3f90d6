/*
 * Offers two ways to enter a new card: the payment page opened in InsideBrowserSPG, or the form
 * inside the sheet. Opening the page reports WAITING right after startActivity, without waiting
 * for the browser to close, so the sheet shows the waiting step while the page is open.
 */
package fr.belvoto.telechat.firestore.spg.bottomSheet.layout;

import android.content.Intent;
import android.view.View;

import fr.belvoto.telechat.R;
import fr.belvoto.telechat.firestore.spg.bottomSheet.BottomSheetDialog;
import fr.belvoto.telechat.firestore.spg.bottomSheet.InsideBrowserSPG;
import fr.belvoto.telechat.firestore.spg.bottomSheet.PaymentStep;
import fr.belvoto.telechat.model.Product;

/**
 * Pay with a new card: on the payment page (then wait for the payment's outcome), or by typing the card here.
 */
public class OrderNewCardBS {

    private final Product product;
    private final BottomSheetDialog sheet;
    private final String url;

    public OrderNewCardBS(Product product, BottomSheetDialog sheet, String url) {
        this.product = product;
        this.sheet = sheet;
        this.url = url;
    }

    public View getLayout(BottomSheetDialog.ViewResult result) {
        View view = sheet.getLayoutInflater().inflate(R.layout.bs_new_card, null);
        view.findViewById(R.id.bs_new_card_page).setOnClickListener(v -> {
            Intent intent = new Intent(sheet.getContext(), InsideBrowserSPG.class);
            // The extras keyed "urlInside" and "title" carry the page and the product name to
            // InsideBrowserSPG.
            intent.putExtra("urlInside", url);
            intent.putExtra("title", product.getName());
            sheet.startActivity(intent);
            result.onResult(PaymentStep.WAITING);
        });
        // The form path moves the sheet to FORM without leaving the app.
        view.findViewById(R.id.bs_new_card_form).setOnClickListener(v -> result.onResult(PaymentStep.FORM));
        return view;
    }
}
