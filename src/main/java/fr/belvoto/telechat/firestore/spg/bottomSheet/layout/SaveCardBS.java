/*
 * Asks whether to keep the card and records the answer on the sheet through setSaveCard before
 * reporting NEW_CARD, so the choice is stored by the time the next step runs. Both buttons lead to
 * the same step and differ only in the flag they set.
 */
package fr.belvoto.telechat.firestore.spg.bottomSheet.layout;

import android.view.View;

import fr.belvoto.telechat.R;
import fr.belvoto.telechat.firestore.spg.bottomSheet.BottomSheetDialog;
import fr.belvoto.telechat.firestore.spg.bottomSheet.PaymentStep;

/**
 * Whether to keep the card for later payments; either answer goes on to the new card step.
 */
public class SaveCardBS {

    private final BottomSheetDialog sheet;

    public SaveCardBS(BottomSheetDialog sheet) {
        this.sheet = sheet;
    }

    public View getLayout(BottomSheetDialog.ViewResult result) {
        View view = sheet.getLayoutInflater().inflate(R.layout.bs_save_card, null);
        view.findViewById(R.id.bs_save_card_yes).setOnClickListener(v -> {
            sheet.setSaveCard(true);
            result.onResult(PaymentStep.NEW_CARD);
        });
        view.findViewById(R.id.bs_save_card_no).setOnClickListener(v -> {
            sheet.setSaveCard(false);
            result.onResult(PaymentStep.NEW_CARD);
        });
        return view;
    }
}
