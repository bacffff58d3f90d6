/*
 * Builds the error step of the payment sheet. getLayout inflates the error view and fills it with
 * the message from the event set by setEvent, or with the default string. It wires the close
 * button to report DISMISS through the sheet's result callback.
 */
package fr.belvoto.telechat.firestore.spg.bottomSheet.layout;

import android.view.View;
import android.widget.TextView;

import fr.belvoto.telechat.R;
import fr.belvoto.telechat.events.OnPaymentResponse;
import fr.belvoto.telechat.firestore.spg.bottomSheet.BottomSheetDialog;
import fr.belvoto.telechat.firestore.spg.bottomSheet.PaymentStep;

/**
 * The payment's error: the event's message, or a plain one; close dismisses the sheet.
 */
public class ErrorBS {

    private final BottomSheetDialog sheet;
    private OnPaymentResponse event;

    public ErrorBS(BottomSheetDialog sheet) {
        this.sheet = sheet;
    }

    /**
     * Must be called before getLayout for the event's message to appear; otherwise the default
     * text is shown.
     */
    public void setEvent(OnPaymentResponse event) {
        this.event = event;
    }

    public View getLayout(BottomSheetDialog.ViewResult result) {
        // Inflated with no parent; the caller places the returned view.
        View view = sheet.getLayoutInflater().inflate(R.layout.bs_error, null);
        String message = (event != null && event.getMessage() != null) ? event.getMessage() : sheet.getString(R.string.bs_error_default);
        ((TextView) view.findViewById(R.id.bs_error_message)).setText(message);
        view.findViewById(R.id.bs_error_close).setOnClickListener(v -> result.onResult(PaymentStep.DISMISS));
        return view;
    }
}
