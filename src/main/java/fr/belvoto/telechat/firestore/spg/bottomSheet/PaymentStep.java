package fr.belvoto.telechat.firestore.spg.bottomSheet;

/**
 * The steps the payment sheet can show, one at a time.
 */
public enum PaymentStep {
    DETAILS,
    NEW_CARD,
    OLD_CARD,
    SUCCESS,
    ERROR,
    CHOOSE_PAYMENT_METHOD,
    WHA,
    FORM,
    SAVE_CARD,
    WAITING,
    DISMISS
}
