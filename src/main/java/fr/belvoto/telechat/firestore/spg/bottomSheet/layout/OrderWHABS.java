/*
 * Starts PayPal's own checkout screen for the product's price. The configuration and the payment
 * travel to PaymentActivity as intent extras, and the screen is launched from StoreActivity rather
 * than the sheet, so its result lands in StoreActivity's onActivityResult. The result callback is
 * never called here, so the sheet stays on this step until something else moves it.
 */
package fr.belvoto.telechat.firestore.spg.bottomSheet.layout;

import android.content.Intent;
import android.view.View;

import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;

import fr.belvoto.telechat.R;
import fr.belvoto.telechat.firestore.spg.bottomSheet.BottomSheetDialog;
import fr.belvoto.telechat.model.Product;
import fr.belvoto.telechat.views.StoreActivity;

import java.math.BigDecimal;

/**
 * Pay with PayPal: PayPal's PaymentActivity answers StoreActivity for request 7777.
 */
public class OrderWHABS {

    private final Product product;
    private final BottomSheetDialog sheet;
    private final StoreActivity activity;

    public OrderWHABS(Product product, BottomSheetDialog sheet, StoreActivity activity) {
        this.product = product;
        this.sheet = sheet;
        this.activity = activity;
    }

    public View getLayout(BottomSheetDialog.ViewResult result) {
        View view = sheet.getLayoutInflater().inflate(R.layout.bs_paypal, null);
        view.findViewById(R.id.bs_paypal_pay).setOnClickListener(v -> {
            // The client id is a setting shipped empty.
            PayPalConfiguration config = new PayPalConfiguration()
                    .environment(PayPalConfiguration.ENVIRONMENT_SANDBOX)
                    .clientId(activity.getString(R.string.paypal_client_id));
            // The price string becomes the amount as a decimal, e.g. "4.99" gives 4.99; a string
            // that is not a plain decimal makes the BigDecimal constructor throw. The product name
            // is the payment's description, and SALE asks for an immediate sale.
            PayPalPayment payment = new PayPalPayment(new BigDecimal(product.getPrice()), product.getCurrencyCode(),
                    product.getName(), PayPalPayment.PAYMENT_INTENT_SALE);
            Intent intent = new Intent(activity, PaymentActivity.class);
            intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
            intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
            activity.startActivityForResult(intent, 7777);
        });
        return view;
    }
}
