/*
 * Inflates a view with no controls and ignores the callback, so this step never moves the sheet
 * itself and ends only when another part changes the step.
 */
package fr.belvoto.telechat.firestore.spg.bottomSheet.layout;

import android.view.View;

import fr.belvoto.telechat.R;
import fr.belvoto.telechat.firestore.spg.bottomSheet.BottomSheetDialog;

/**
 * The payment in progress, until its outcome arrives.
 */
public class WaitingBS {

    private final BottomSheetDialog sheet;

    public WaitingBS(BottomSheetDialog sheet) {
        this.sheet = sheet;
    }

    public View getLayout(BottomSheetDialog.ViewResult result) {
        return sheet.getLayoutInflater().inflate(R.layout.bs_waiting, null);
    }
}
