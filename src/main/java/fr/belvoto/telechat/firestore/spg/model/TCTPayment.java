package fr.belvoto.telechat.firestore.spg.model;

/**
 * A payment of the payment sheet as the Firestore chat knows it (the chat itself is outside this code).
 */
public class TCTPayment {
}
