/*
 * Fills the first sheet step with the product's name, its description and a price written in
 * French style, and moves to the payment choice when buy is pressed.
 */
package fr.belvoto.telechat.firestore.spg.bottomSheet.layout;

import android.view.View;
import android.widget.TextView;

import fr.belvoto.telechat.R;
import fr.belvoto.telechat.firestore.spg.bottomSheet.BottomSheetDialog;
import fr.belvoto.telechat.firestore.spg.bottomSheet.PaymentStep;
import fr.belvoto.telechat.model.Product;

import java.util.Currency;
import java.util.Locale;

/**
 * First step: the product's name, description and price; buy goes to the choice of payment.
 */
public class ProductDetailsBS {

    private final Product product;
    private final BottomSheetDialog sheet;

    public ProductDetailsBS(Product product, BottomSheetDialog sheet) {
        this.product = product;
        this.sheet = sheet;
    }

    public View getLayout(BottomSheetDialog.ViewResult result) {
        // After inflating, the price is built from the raw string with every dot turned into a
        // comma, then a space and the currency's symbol as shown in France. An unknown or null
        // currency code makes Currency.getInstance throw before the view is returned.
        View view = sheet.getLayoutInflater().inflate(R.layout.bs_product_details, null);
        ((TextView) view.findViewById(R.id.bs_details_name)).setText(product.getName());
        ((TextView) view.findViewById(R.id.bs_details_description)).setText(product.getDescription());
        // "4.99" in EUR shows "4,99 €".
        String symbol = Currency.getInstance(product.getCurrencyCode()).getSymbol(Locale.FRANCE);
        ((TextView) view.findViewById(R.id.bs_details_price)).setText(product.getPrice().replace(".", ",") + " " + symbol);
        view.findViewById(R.id.bs_details_buy).setOnClickListener(v -> result.onResult(PaymentStep.CHOOSE_PAYMENT_METHOD));
        return view;
    }
}
